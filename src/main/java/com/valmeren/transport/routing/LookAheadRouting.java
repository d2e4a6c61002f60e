package com.valmeren.transport.routing;

import com.valmeren.directory.soap.DN;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.exception.BusException;
import com.valmeren.transport.Middleware;
import com.valmeren.util.Random;
import com.valmeren.util.syncup.SyncUp;
import com.valmeren.util.syncup.SyncUpException;
import com.valmeren.util.syncup.SyncUpNotConfiguredException;
import com.valmeren.util.syncup.statereg.StateRegistry;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;

import java.util.ArrayList;

/**
 * LookAheadRoutingAgent get information about the soap processors and available services, from a SyncUp client,
 * sets up routing of the incoming message based on those informations.
 *
 */
public class LookAheadRouting implements IRouting {

	private SyncUp syncup = null;
	private volatile StateRegistry stateRegistry = null;
	/**
	 * While a connect attempt runs, other callers skip connecting and route straight to the
	 * target.
	 */
	private volatile boolean configuringSycnup = false;
	private boolean syncupNotConfigured = false;
	private LDAPDirectory ldap = null;

	/**
	 * Creates a new instance of class LookAheadRoutingAgent
	 */
	public LookAheadRouting(Middleware middleware) {
		this(middleware.getDirectory());
	}

	private LookAheadRouting(LDAPDirectory ldap) {
		this.ldap = ldap;
	}

	public String[] getAvailableRoutings(String target) throws BusException {
		DN targetDN = DN.getDN(target);
		boolean isSOAPNode = false;
		boolean isSOAPProcessor = false;

		//Connect to SyncUp State registry.
		if (!syncupNotConfigured && !configuringSycnup) {
			if (stateRegistry == null) {
				configuringSycnup = true;
				try {
					connectStateRegistry();
					// Reset only on success; after a SyncUpException it stays true, so no later
					// call tries to connect again.
					configuringSycnup = false;
				} catch (SyncUpException sue) {
					//Ignored; routing falls back to the target itself.
				}
			}
		}

		//LookAheadRouting is only active when connected to sycnup's stateregistry, and syncup is not "not configured".
		if (syncupNotConfigured || stateRegistry == null || !syncup.isConnected() || !targetDN.isDN()) {
			//Route to the target itself. note: No lookahead/load balancing in play here..
			//This means the message is either not directed to a SOAP node/processor, or syncup/directory is never configured/connected.
			return new String[] {target};
		}

		//Get the parent.
		DN parentDN = targetDN.getParent();

		if(parentDN != null) {

			// A target whose parent RDN is "soap nodes" is a SOAP node; one whose grandparent is
			// is a processor.
			isSOAPNode = "soap nodes".equals(parentDN.getRDN().getValue());
			
			//If target is not SOAP node, check if it is a SOAP processor.
			if (!isSOAPNode) {
				DN grandParentDN = parentDN.getParent();
				isSOAPProcessor = (grandParentDN != null) ? "soap nodes".equals(grandParentDN.getRDN().getValue()) : false;
			}
		}

	    String[] result = null;
		if(isSOAPNode) {
			result = this.getAvailableSOAPProcessors(target);

			//Check if we have available soap processors.
			if (result.length == 0) {
				// A SOAP node with no started processor free of problems is an error, not a
				// fallback to the node.
				throw new BusException("No SOAPProcessor available for: '" + target + "'");
			}
		}else if(isSOAPProcessor) {
			//If target SOAP processor is dead, the following throws an BusException.
			if (!this.isAvailableSOAPProcessor(target)) {
					throw new BusException("Failed to send message, since SOAP processor '" + target + "' is not available.");
			}
			result = new String[] {target};
		}else {
			result = new String[] {target};
		}
		return result;
	}

	private StateRegistry connectStateRegistry() throws SyncUpException {
		if (this.stateRegistry == null) {
			synchronized(this) {
				// Checked again under the lock, so two threads racing here connect only once.
				if (this.stateRegistry == null) {
					try {
						syncup = SyncUp.getPrefferedSyncUp(this.ldap);
						stateRegistry = syncup.getStateRegistry();
					} catch (SyncUpNotConfiguredException sunce) {
						// Marks routing as disabled for good; stateRegistry stays null and every
						// later call routes to the target.
						this.syncupNotConfigured = true;
						//It's OK that syncup is not configured on this node!
					} catch (Exception e) {
						throw new SyncUpException("Failed to initiate LookAheadRouting", e);
					}
				}
			}
		}
		return stateRegistry;
	}

	private boolean isAvailableSOAPProcessor(String soapProcessor) {
		boolean available = false;
		int processor = this.stateRegistry.getFirst("<processor name=\"" + soapProcessor + "\"><workerprocess><status>\"Started\".parent.parent.parent");
		// The status match is walked back up three parents to the processor element; a problem
		// child below it marks it unusable.
		int problem = (processor != 0) ? Find.firstMatch(processor, "<><><><problem>") : 0;

		available = (processor != 0 && problem == 0);
		// The node from getFirst is deleted here, whatever the result.
		Node.delete(processor);
		processor = 0;
		
		return available;
	}

	private String[] getAvailableSOAPProcessors(String SOAPNode) {
		int[] availableSOAPProcessorsNodes = this.stateRegistry.get("<processor node=\"" + SOAPNode + "\"><workerprocess><status>\"Started\".parent.parent.parent");
		ArrayList soapProcessorList = new ArrayList();

		try {
			for (int i = 0; i < availableSOAPProcessorsNodes.length; i++) {
				if (Find.firstMatch(availableSOAPProcessorsNodes[i], "<><><><problem>") == 0) {
					soapProcessorList.add(Node.getAttribute(availableSOAPProcessorsNodes[i], "name"));
				}
			}
		} finally {	//Always make sure we free up memory
			for (int i = 0; i < availableSOAPProcessorsNodes.length; i++) {
				Node.delete(availableSOAPProcessorsNodes[i]);
				availableSOAPProcessorsNodes[i] = 0;
			}
		}
		String[] availableSOAPProcessors = (String[])soapProcessorList.toArray(new String[0]);
		String[] randomProcessors = new String[availableSOAPProcessors.length];

		// The order is shuffled on every call, spreading load over the available processors.
		Random.swapRandom(availableSOAPProcessors, randomProcessors);

		return randomProcessors;
	}
    
    public static boolean isAvailable(String organization, String namespace, String method)
    {
        try
        {
            LDAPDirectory ldap = new LDAPDirectory();
            String soapNode = ldap.findSOAPNode(organization, namespace, method);
            // The instance is connected here; without a state registry the method counts as unavailable.
            LookAheadRouting routing = new LookAheadRouting(ldap);
            if (routing.connectStateRegistry() == null)
            {
                return false;
            }
            return (routing.getAvailableSOAPProcessors(soapNode).length > 0)?true:false;
        }
        catch(SyncUpException sue)
        {
            return false;
        }
        catch(DirectoryException de)
        {
            //If we cannot connect to the directory, simply consider the method
            //as being "unavailable".
            return false;
        }
    }

}
