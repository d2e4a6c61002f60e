/*
 * Application connector that on open copies its configuration into the static
 * ClusterManagerProperties and ClusterCommProperties fields, checks the configured load-balancing
 * class, sends one I_AM_ALIVE heartbeat, starts the heartbeat threads and then launches the
 * cluster manager. It serves as its own transaction, so every request shares this instance and its
 * single Document. process answers GetClusterManagerInfo by building a clustermanager element and
 * copying it into the response under a lock. The name and cluster name it reports are the ones set
 * in open, so open must run first.
 */
package com.valmeren.applicationconnector.catsclouder;

import com.valmeren.applicationconnector.catsclouder.communication.ClusterCommProperties;
import com.valmeren.applicationconnector.catsclouder.communication.ClusterManagerAdvertiseSocket;
import com.valmeren.applicationconnector.catsclouder.heartbeat.HeartbeatBuilder;
import com.valmeren.applicationconnector.catsclouder.heartbeat.InterComThread;
import com.valmeren.applicationconnector.catsclouder.heartbeat.PeerMonitor;
import com.valmeren.soap.ApplicationConnector;
import com.valmeren.soap.ApplicationTransaction;
import com.valmeren.soap.BodyBlock;
import com.valmeren.soap.Processor;
import com.valmeren.soap.Request;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 *
 * Application connector that starts the ClusterManager when it is opened
 * and answers GetClusterManagerInfo requests. It acts as its own
 * ApplicationTransaction.
 *
 */


public class ClusterManagerConnector extends ApplicationConnector
    implements ApplicationTransaction
  {

  /**
   * Lock that serialises use of the shared doc across concurrent requests.
   */
  Object syncObj = new Object();
  String name = null;
  int informationNode = 0;

  /**
   * When the configured algorithm equals this exact class name, open also reads the failover
   * settings.
   */
  private final static String failoverAlgorithm =
      "com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm.FailoverLoadBalancingAlgorithm";

  public ClusterManagerConnector()
  {
    super();
  }

  /**
   * Creates a transaction for the specified CORDYS server request.
   * Note that this class acts as the ApplicationTransaction. So, we return this instance.
   * @param request a CORDYS SOAP server request.
   * @return a transaction for this specific CORDYS server request.
   */
  public ApplicationTransaction createTransaction(Request request)
  {
    // The same instance serves every request, so commit and abort have nothing per-request to
    // finish and are empty.
    return this;
  }

  public boolean canProcess(String method)
  {
    // Only the method name "ClusterManager" is accepted.
    return "ClusterManager".equals(method);
  }

  public void abort()
  {}

  public void commit()
  {}

  public boolean process(BodyBlock body, BodyBlock result)
  {

    //Note that this is executed only when some one sends us a message.

    int request = body.getXMLNode();
    // The local name is used, so a namespace prefix on the request element does not affect the
    // match.
    String method = Node.getLocalName(request);

    // Any other method leaves the result untouched and still returns true.
    if ("GetClusterManagerInfo".equals(method))
      {

        synchronized (syncObj)
        {
          int node = result.getXMLNode();
          // Each call creates a fresh element in the shared doc.
          int infoNode = getInformation();

          Node.duplicateAndAppendToChildren(infoNode, infoNode, node);
          // The original is deleted once copied into the response, so repeated requests do not
          // leave elements behind in doc.
          Node.delete(infoNode);

        }

      }

    return true;
  }

  public void open(Processor processor)
  {

    // Every setting has a default used when its element is missing; a non-numeric serviceport or
    // priority makes parseInt throw out of open.
    int configuration = getConfiguration();

    ClusterCommProperties.CLUSTER_COMM_ADDRESS =
        Node.getDataElement(configuration, "multicastip", "228.5.6.7").trim();

    ClusterManagerProperties.CLUSTER_MANAGER_SERVICE_PORT = Integer.parseInt(
        Node.getDataElement(configuration, "serviceport", "33333").trim());

    ClusterManagerProperties.CLUSTER_MANAGER_PRIORITY = Integer.parseInt(
        Node.getDataElement(configuration, "priority", "1").trim());

    ClusterManagerProperties.CLUSTER_MANAGER_CLUSTER_NAME =
        Node.getDataElement(configuration, "clustername", "defaultcluster")
            .trim();

    ClusterManagerProperties.CLUSTER_MANAGER_ALGORITHM = Node.getDataElement(
        configuration,
        "algorithm",
        "com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm.RoundRobinLoadBalancingAlgorithm").
        trim();

    // Exact string comparison, so the failover settings stay null for any other algorithm;
    // failoverpriority and switchlistener also default to null.
    if (failoverAlgorithm.equals(
        ClusterManagerProperties.CLUSTER_MANAGER_ALGORITHM))
    {
      ClusterManagerProperties.FAILOVERPRIORITIES =
          Node.getDataElement(configuration, "failoverpriority", null);
      ClusterManagerProperties.SWITCHNOTIFIER =
          Node.getDataElement(configuration, "switchlistener", null);
    }

    // An absent debug element gives an empty string to the logger.
    String logType = Node.getDataElement(configuration, "debug", "").trim();
    CatsClouderLogger.initialize(logType);

    // This name is what getInformation reports as the manager's name.
    name  = getProcessor().getConnector().getMiddleware().getName();
	
	// Fall back to round robin unless the configured class implements ILoadBalancingAlgorithm directly.
	int flagImplements=-1;
	try
	{
		// A class that cannot be loaded lands in the catch below and keeps the flag at -1, so
		// round robin is used.
		Class currentClass = Class.forName(ClusterManagerProperties.CLUSTER_MANAGER_ALGORITHM);
		// An interface name also keeps the flag at -1; only interfaces the class lists itself are
		// checked, not those of its superclasses.
		if(!currentClass.isInterface())
		{
			Class[] interfaces = currentClass.getInterfaces();
			if(CatsClouderLogger.ENABLED)
				CatsClouderLogger.logConsole(new StringBuffer().append("THE NUMBER OF INTERFACES IS.............").append(interfaces.length).toString());
			for(int interfaceIndex =0;interfaceIndex<interfaces.length;interfaceIndex++)
			{
				if(interfaces[interfaceIndex].getName().equals("com.valmeren.applicationconnector.catsclouder.interfaces.ILoadBalancingAlgorithm"))
				{
					flagImplements=1;
				}
			}
		}
	}
	catch(Exception e)
	{
		CatsClouderLogger.logConsole(e);
		CatsClouderLogger.logConsole(" maybe we could not find the class so we should use the default");
		flagImplements=-1;
	}
	
	if(flagImplements==-1)
	{
		ClusterManagerProperties.CLUSTER_MANAGER_ALGORITHM = "com.valmeren.applicationconnector.catsclouder.cordysprovider.algorithm.RoundRobinLoadBalancingAlgorithm";
	}
	
    // One heartbeat is sent to the configured address before the heartbeat threads start.
    byte[] data = HeartbeatBuilder.getHandler("I_AM_ALIVE").buildHeartbeatPacket();
    ClusterManagerAdvertiseSocket sock = new ClusterManagerAdvertiseSocket(ClusterCommProperties.CLUSTER_COMM_ADDRESS);
    sock.sendData(data);
    InterComThread ict = new InterComThread();
    PeerMonitor pm = new PeerMonitor();

    ict.start();
    pm.start();

    // Runs ClusterManager.run on this thread, which reads the service port set above, and then
    // starts the command processor thread.
    ClusterManagerLauncher.launchClusterManager(getProcessor().getConnector());

  }

  /**
   * One Document for the life of the connector, shared by all requests through the syncObj lock.
   */
  Document doc = new Document();

  public int getInformation()
  {
    // The element is created in doc and is not freed here; the caller deletes it, as process does
    // after copying it.
    int informationNode = doc.createElement("clustermanager");
    doc.createTextElement("name", name, informationNode);
    doc.createTextElement("clustername",
                          ClusterManagerProperties.CLUSTER_MANAGER_CLUSTER_NAME,
                          informationNode);
    doc.createTextElement("status", "Alive", informationNode);

    return informationNode;
  }

  public void close(Processor processor)
  {
    // Only writes a log line; nothing started in open is stopped here.
    CatsClouderLogger.logConsole(" Dont know what to do here");
  }
}
