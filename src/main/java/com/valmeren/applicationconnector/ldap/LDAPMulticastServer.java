/*
 * Announces this directory instance's connection data over multicast under the DirectoryBootstrap
 * name. The constructor opens up to two listening points, one on the network and one on the
 * loopback interface, then loads the supplied bytes into the shared document. The start method
 * broadcasts that payload once on each open point, each GetBootStrapInfo request received later is
 * answered with the same payload, and stop closes the points.
 */
package com.valmeren.applicationconnector.ldap;

import com.valmeren.util.multicast.MulticastProtocol;
import com.valmeren.util.multicast.SOAPMulticastListener;
import com.valmeren.util.multicast.SOAPMulticastPoint;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.XMLException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

/**
 * This class multicasts the Directory server instance connection information, on start and
 * in reply to GetBootStrapInfo requests.
 */
public class LDAPMulticastServer
{
  /**
   * Group and port come from the shared multicast protocol settings, so every point created here
   * joins the same group.
   */
  private InetAddress multicastGroup;
  private int multicastPort;
  private Document doc;
  /**
   * Root node of the loaded bootstrap payload; it is assigned only after initialize has opened the
   * points.
   */
  private int responseNode;
  private MulticastListener multicastlocalloopListener = null;
  private MulticastListener multicastNetWorkListener = null;

  private final static String DIRECTORY_BOOT_STRAP = "DirectoryBootstrap";

  @SuppressWarnings("deprecation")
  public LDAPMulticastServer(byte data[], Document doc) 
    throws UnknownHostException, IOException, XMLException
  {
    this.doc = doc;
    initialize();
    responseNode = doc.load(data);
  }

  @SuppressWarnings("deprecation")
  private void initialize() throws UnknownHostException, IOException
  {
    multicastGroup = MulticastProtocol.getMulticastGroup();
    multicastPort = MulticastProtocol.getMulticastPort();

    try
    {
      // The network point is skipped when the bus is set to loopback-only; an IOException while
      // opening it is swallowed so the loopback point can still be tried.
      if (!EIBProperties.getBoolean("bus.socket.localloop"))
      {
        multicastNetWorkListener = new MulticastListener(
            new SOAPMulticastPoint(multicastGroup, multicastPort, doc));
      }
    }
    catch (IOException ioe)
    {
    }

    try
    {
      // Also listen on the loopback interface 127.0.0.1.
      multicastlocalloopListener = new MulticastListener(
          new SOAPMulticastPoint(multicastGroup,
              multicastPort, doc, NetworkInterface.getByInetAddress(
                  InetAddress.getByName("127.0.0.1"))));
    }
    catch (IOException ioe)
    {
      // Construction fails only when neither point could be opened; with the network point
      // available, a loopback failure is tolerated.
      if (multicastNetWorkListener == null)
      {
        throw ioe;
      }
    }
  }

  public void start() throws IOException
  {
    if (multicastNetWorkListener != null)
    {
      multicastNetWorkListener.start();
    }
    if(multicastlocalloopListener != null)
    {
      multicastlocalloopListener.start();
    }
  }

  private class MulticastListener implements SOAPMulticastListener
  {
    SOAPMulticastPoint soapMulticastPointListener = null;

    MulticastListener(SOAPMulticastPoint soapMulticastPointListener)
    {
      this.soapMulticastPointListener = soapMulticastPointListener;
      this.soapMulticastPointListener
        .registerListener(DIRECTORY_BOOT_STRAP, this);
      this.soapMulticastPointListener.open();
    }

    void start() throws IOException
    {
      try
      {
        if (soapMulticastPointListener != null)
        {
          soapMulticastPointListener.send(DIRECTORY_BOOT_STRAP, responseNode);
        }
      }
      catch (IOException ioe)
      {
        throw ioe;
      }
    }

    void close() throws IOException
    {
      if (soapMulticastPointListener != null)
      {
        soapMulticastPointListener.close();
      }
    }

    
    public boolean onReceive(int soapMessage)
    {
      // Any message without a GetBootStrapInfo element is ignored; a match yields a positive node
      // handle, which triggers a reply with the stored payload. Send failures are dropped, and
      // true is returned in every case.
      int methodNode = Find.firstMatch(soapMessage, "?<GetBootStrapInfo>");
      if (methodNode > 0)
      {
        try
        {
          if (soapMulticastPointListener != null)
          {
            soapMulticastPointListener.send(DIRECTORY_BOOT_STRAP, responseNode);
          }
        }
        catch (IOException ioe)
        {
        }
      }
      return true;
    }
  }

  public void stop() throws IOException 
  { 
    if (multicastNetWorkListener != null)
    {
      multicastNetWorkListener.close();
    }
    if (multicastlocalloopListener != null)
    {
      multicastlocalloopListener.close();
    }
  }
}
