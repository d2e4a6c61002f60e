package com.valmeren.web.tools;

import static org.junit.Assert.assertTrue;

import com.valmeren.connector.nom.Connector;
import com.valmeren.soap.ConnectorHost;
import com.valmeren.testutil.Slapd;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.web.WebHost;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page wizard (web/tools/wizard) through the ISAPI host stand-in: a wizard request for a
 * Customers table goes through the gateway to a bus service of this test, which hands it to the
 * Java call connector as the processor does behind the licence check. WebRequestHandler.service
 * writes the pages under web.root from the templates of the install directory's WCP/resource
 * (src/main/install).
 */
public class WizardTest
{
    /**
     * The processor entry is registered under the SOAP node so the gateway can route to it by
     * receiver.
     */
    private static final String WIZARD = "cn=Web Wizard Processor," + Slapd.SOAP_NODE;
    private static ConnectorHost javaCall;
    private static Connector wizard;
    private static File web;

    @BeforeClass
    public static void start() throws Exception
    {
        // The Wizard method calls WebRequestHandler.service. The soapdoc parameter is passed as an
        // i4, the handle of its element.
        javaCall = new ConnectorHost("<configuration implementation=\"com.valmeren.applicationconnector.java.JavaCallHandler\"/>",
            new String[][] {{"Wizard", "<implementation type=\"JavaCall\"><class>com.valmeren.web.tools.wizard.WebRequestHandler</class>"
                + "<method scope=\"out\">service</method><parameters><soapdoc dt=\"i4\" ct=\"elements\"/></parameters></implementation>"}});
        WebHost.start(javaCall);
        // A bus service that hands each request to the Java call connector.
        wizard = WebHost.serve(WIZARD, javaCall);
        // Pages are written into the slapd directory, which WebRequestHandler reads as web.root.
        web = new File(Slapd.get().dir(), "web");
        System.setProperty("web.root", web.getPath());
        // The relative path resolves against the working directory, so the tests must run from the
        // project root.
        System.setProperty(EIBProperties.INSTALL_DIR, new File("src/main/install").getAbsolutePath());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The bus service is stopped before the connector it hands requests to is closed.
        WebHost.stop(wizard, WIZARD);
        javaCall.close();
    }

    /** Sends a wizard request for the Customers table with the given fields and answers the page written. */
    private static String page(String type, String ua, String fields, String file) throws Exception
    {
        // The comma-separated path becomes the folders shop/pages/crm and the page name Customers.
        // A name of 1 with ua html writes an html page, and 2 with wap1.1 writes a mobile page.
        String answer = WebHost.post("/com.valmeren.web.soap.Gateway.wcp?timeout=20000&receiver=" + URLEncoder.encode(WIZARD, "UTF-8"), "text/xml",
            ("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><Wizard xmlns=\"" + Slapd.NAMESPACE + "\"><soapdoc><request>"
                + "<name>" + type + "</name><ua>" + ua + "</ua><overwrite>1</overwrite><tablename>Customers</tablename><path>shop,pages,crm,Customers</path>"
                + "<setparameter><CustomerID datatype=\"varchar(10)\" align=\"left\">ALFKI</CustomerID></setparameter>"
                + "<type><enterfields>" + fields + "</enterfields><zoomlist/></type><find><zoomlist/></find>"
                + "</request></soapdoc></Wizard></SOAP:Body></SOAP:Envelope>").getBytes("UTF-8"));
        // The page is read only after the answer reports that it was generated.
        assertTrue(answer, answer.contains("Page successfully generated"));
        return read(file);
    }

    private static String read(String file) throws Exception
    {
        return new String(Files.readAllBytes(new File(web, file).toPath()), "UTF-8");
    }

    /** An html field is name, data type, description, control, values (of a select) and alignment. */
    @Test
    public void htmlRequestWritesRecordAndFindPages() throws Exception
    {
        // varchar(10) becomes maxLength="10". The values are "code,label" pairs separated by ";",
        // each giving one option, such as BE with the label Belgium.
        String record = page("1", "html",
            "<field><fieldname>CustomerID</fieldname><datatype>varchar(10)</datatype><description>Customer</description><control>input</control><values/><align>left</align></field>"
            + "<field><fieldname>Country</fieldname><datatype>varchar(2)</datatype><description>Country</description><control>select</control><values>NL,Netherlands;BE,Belgium</values><align>left</align></field>",
            "wcpdev/html/shop/pages/crm/Customers.htm");
        assertTrue(record, record.contains("<label>Customer</label>") && record.contains("maxLength=\"10\" name=\"CustomerID\"")
            && record.contains("<option value=\"BE\">Belgium</option>") && record.contains("href=\"/wcpdev/html/shop/pages/crm/findCustomers.htm\""));
        // The setparameter value ALFKI must reach the find page that the record page links to.
        String find = read("wcpdev/html/shop/pages/crm/findCustomers.htm");
        assertTrue(find, find.contains("<CustomerID>ALFKI</CustomerID>"));
    }

    /** A mobile field is name and description. */
    @Test
    public void wapRequestWritesListPage() throws Exception
    {
        // The ua wap1.1 writes under wcpmobile/wap11 as an .asp page.
        String list = page("2", "wap1.1", "<field><fieldname>CustomerID</fieldname><description>Customer</description></field>",
            "wcpmobile/wap11/shop/pages/crm/Customers.asp");
        assertTrue(list, list.contains("title=\"Customers\"") && list.contains("fields.loadXML(\"<enterfields><element><field>CustomerID</field><desc>Customer</desc></element></enterfields>\")"));
    }
}
