package com.valmeren.applicationconnector.uddi;

import static org.junit.Assert.assertTrue;

import com.valmeren.soap.ConnectorHost;
import com.valmeren.xml.nom.Node;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.uddi4j.client.UDDIProxy;
import org.uddi4j.datatype.Name;
import org.uddi4j.datatype.business.BusinessEntity;
import org.uddi4j.datatype.service.BusinessService;
import org.uddi4j.datatype.service.BusinessServices;

/**
 * UDDI calls of the connector's transaction against the registry stand-in: a business published
 * there (with uddi4j's publish API) is found with its service and details; an inquiry URL that
 * no UBR has is a fault. UDDIConnector.open reads its UBR list from the XML store over the bus,
 * which the licence check keeps away here, so the test does the rest of open itself: it hands
 * Util the connector's document and registers the UBR's proxy in the factory as that list would.
 */
public class UDDIConnectorTest
{
    private static UDDIRegistry registry;
    private static ConnectorHost host;
    private static String businessKey;

    @BeforeClass
    public static void start() throws Exception
    {
        registry = new UDDIRegistry(0);
        UDDIProxy publisher = new UDDIProxy();
        publisher.setInquiryURL(registry.inquiryURL());
        publisher.setPublishURL(registry.publishURL());
        String auth = publisher.get_authToken("tester", "secret").getAuthInfoString();
        // An empty key asks the registry to assign one; the assigned key comes back in the reply.
        BusinessEntity business = new BusinessEntity("", "Acme Widgets");
        BusinessService service = new BusinessService("");
        service.setDefaultName(new Name("Quote Service"));
        BusinessServices services = new BusinessServices();
        services.add(service);
        business.setBusinessServices(services);
        Vector entities = new Vector();
        entities.add(business);
        // Every later lookup uses this registry-assigned key.
        businessKey = ((BusinessEntity) publisher.save_business(auth, entities).getBusinessEntityVector().get(0)).getBusinessKey();

        UDDIProxyInfo info = new UDDIProxyInfo();
        info.proxyObject = new UDDIProxy();
        info.proxyObject.setInquiryURL(registry.inquiryURL());
        info.description = "local registry";
        // proxyCache is a private static table keyed by inquiry URL; requests name that URL in
        // inquiryurl, so only a registered URL is served.
        java.lang.reflect.Field cache = UDDIProxyFactory.class.getDeclaredField("proxyCache");
        cache.setAccessible(true);
        ((Hashtable) cache.get(null)).put(registry.inquiryURL(), info);

        // No configuration: the UDDI implementation gets everything from Util's document and the
        // proxy cache.
        host = new ConnectorHost("", new String[][] {
            {"FindBusiness", "<implementation type=\"UDDI\"/>"},
            {"FindService", "<implementation type=\"UDDI\"/>"},
            {"GetBusinessDetails", "<implementation type=\"UDDI\"/>"}});
        // what UDDIConnector.open does before it reads the UBR list
        Util.setDocument(host.getProcessor().getConnector().getDocument());
    }

    @AfterClass
    public static void stop()
    {
        if (host != null)
            host.close();
        if (registry != null)
            registry.stop();
    }

    private static String call(String request) throws Exception
    {
        // Each call runs through a UDDITransaction made on the host's processor.
        return Node.writeToString(host.call(request, t -> new UDDITransaction(host.getProcessor(), t)), false);
    }

    @Test
    public void findsThePublishedBusinessAndItsService() throws Exception
    {
        String found = call("<FindBusiness><inquiryurl>" + registry.inquiryURL() + "</inquiryurl><business>Acme</business></FindBusiness>");
        assertTrue(found, found.contains("<businesskey>" + businessKey + "</businesskey>") && found.contains("<defaultnamestring>Acme Widgets</defaultnamestring>"));
        // An unmatched name answers without any tuple, not with a fault.
        assertTrue(call("<FindBusiness><inquiryurl>" + registry.inquiryURL() + "</inquiryurl><business>Nobody</business></FindBusiness>").indexOf("<tuple>") < 0);

        String services = call("<FindService><inquiryurl>" + registry.inquiryURL() + "</inquiryurl><businesskey>" + businessKey + "</businesskey></FindService>");
        assertTrue(services, services.contains("<defaultnamestring>Quote Service</defaultnamestring>"));

        String details = call("<GetBusinessDetails><inquiryurl>" + registry.inquiryURL() + "</inquiryurl><businesskey>" + businessKey + "</businesskey></GetBusinessDetails>");
        assertTrue(details, details.contains("Acme Widgets") && details.contains("Quote Service") && details.contains(businessKey));
    }

    @Test
    public void unknownRegistryIsAFault() throws Exception
    {
        // This URL is not a key of the proxy cache, which the fault text reports.
        String fault = call("<FindBusiness><inquiryurl>http://127.0.0.1:1/none</inquiryurl><business>Acme</business></FindBusiness>");
        assertTrue(fault, fault.contains("Client.Invalid") && fault.contains("Invalid URL http://127.0.0.1:1/none"));
    }
}
