package com.valmeren.management;

import com.valmeren.management.counters.ICounter;

import java.util.Collection;
import java.util.Iterator;

 /** A class that is used to store the managed component of the process and process name. 
 *  It also provides methods related to process to manage the instrumentation. 
 */

public class ManagedProcess {

	/**
	 * Operation codes passed to doForCounters; each value selects one branch of its switch, and
	 * any other value makes that method throw IllegalArgumentException.
	 */
	private static final int COUNTER_OPERATION_RESET = 0;
	private static final int COUNTER_OPERATION_SET_MAW_LENGTH = 1;
	private static final int COUNTER_OPERATION_SET_NUMBER_OF_MAW_SLOTS = 2;
	private static String s_processName;
	
	/** The ManagedComponent representing the process. 
	 * All managed components in the process are being subcomponents of this component. */
	static IManagedComponent s_processComponent;
	
    /** Only constructed internally. */
    private ManagedProcess() {
    	
    }

    /** Set the process name that will be used by the component naming convention.
     * Must be set before creating the managed component.
     * @param processName the name of the process; must be non-null and of non-zero length.
     */
    public static synchronized void setProcessName(String processName) {
         if (processName == null || processName.length() == 0) {
            throw new IllegalArgumentException("processName cannot be null or an empty string");
         }
         // Both branches assign the same value, so a second call simply replaces the name; calling
         // this after createManagedComponent does not rename the component built from the earlier
         // name.
         if (s_processName != null) {
			s_processName = processName;
         }
		s_processName = processName;
    }
    
    /** @return the process name previously set by {@link #setProcessName(java.lang.String)}. */
    public static synchronized String getProcessName() {
		return s_processName;
    }
    
    /** Creates the managed component representing this process. 
     * {@link #setProcessName(java.lang.String)} must be invoked before the first call to this method.
      * This method must be called only once since only one managed component can represent a process.
      * On creation, this component defines the following performance and operation properties:
      * counters: numOfNOMDocuments, numOfNOMNodes:<br>
      * operations: setNOMLeakInfoBaseline, getNOMLeakInfo, clearNOMLeakInfoBaseline, resetCounter, setCounterMAWLength, setCounterMAWSlots
      * @param description the description of the process.
      * @return the created root IManagedComponent.
      */
    public static synchronized IManagedComponent createManagedComponent(String description) {
    	return createManagedComponent("OSProcess", description);
    }
    
    /** Creates the managed component representing this process. 
     * {@link #setProcessName(java.lang.String)} must be invoked before the first call to this method.
     * This method must be called only once since only one managed component can represent a process.
     * On creation, this component defines the following performance and operation properties:
     * counters: numOfNOMDocuments, numOfNOMNodes:<br>
     * operations: setNOMLeakInfoBaseline, getNOMLeakInfo, clearNOMLeakInfoBaseline, resetCounter, setCounterMAWLength, setCounterMAWSlots
     * @param type the value of the "Type" node in the ObjectName instances of this component.
     * @param description the description of the process.
     * @return the created root IManagedComponent.
     */
    public static synchronized IManagedComponent createManagedComponent(String type, String description) {
    	// The name is read here as the root component's name, so it must be set first; the check
    	// runs before the duplicate check, so an unnamed process reports the missing name.
    	if (s_processName == null) {
    		throw new IllegalStateException("Process name has not been set");
    	}
    	// Only one root component may exist per process; a second call fails here and leaves the
    	// first component in place.
    	if (s_processComponent != null) {
    		throw new IllegalStateException("Process is already created");
    	}
    	s_processComponent = ManagedComponentFactory.createRootComponent(type, s_processName, description, new ManagedProcess());
        
        // Add the WCPProp legacy property provider to this component
        s_processComponent.addLegacyPropertyProvider("WCPProp:", new WCPPropertiesLegacySettingProvider());
        
        // The Document class is loaded lazily and cached in documentClass; if it cannot be loaded,
        // classForName throws NoClassDefFoundError and creation stops after the root component is
        // already stored.
        s_processComponent.createPropertyBasedValueCounter("numOfNOMDocuments", "Current number of NOM documents", "totalNumDocuments", documentClass == null ? documentClass = classForName("com.valmeren.xml.nom.Document") : documentClass);
        s_processComponent.createPropertyBasedValueCounter("numOfNOMNodes", "Current number of NOM nodes", "totalNumNodes", documentClass == null ? documentClass = classForName("com.valmeren.xml.nom.Document") : documentClass);
        s_processComponent.createOperationDefinition("setNOMLeakInfoBaseline", "Set a baseline on the number of existing NOM nodes", "setLeakInfoBaseline", documentClass == null ? documentClass = classForName("com.valmeren.xml.nom.Document") : documentClass, null, 1);
        // The threshold parameter defaults to 1 and is bounded to the range 0 through
        // Integer.MAX_VALUE.
        s_processComponent.createOperationDefinition("getNOMLeakInfo", "Get information on leaking NOM nodes since the last baseline", "getLeakInfo", documentClass == null ? documentClass = classForName("com.valmeren.xml.nom.Document") : documentClass, new IParameterDefinition[] {new ParameterDefinition("newTreesThreshold", "A document with less new trees than this threshold, is not reported", new Integer(1), new Integer(0), new Integer(Integer.MAX_VALUE))}, 0);
        s_processComponent.createOperationDefinition("clearNOMLeakInfoBaseline", "Clear the NOM leak info baseline; this releases all related resources and stops collecting related debug information.", "clearLeakInfoBaseline", documentClass == null ? documentClass = classForName("com.valmeren.xml.nom.Document") : documentClass, null, 1);
        
        // These three operations call the public static methods of this class by name, so renaming
        // resetCounter, setCounterMAWLength or setCounterMAWSlots breaks them.
        s_processComponent.createOperationDefinition("resetCounter", "Reset the specified counter on the specified managed component. Can use '*' for component and/or counter", "resetCounter", managedProcessClass == null ? managedProcessClass = classForName("com.valmeren.management.ManagedProcess") : managedProcessClass, new IParameterDefinition[] {new ParameterDefinition("componentName", "The name of the component. Use '*' for all components.", "*"), new ParameterDefinition("counterName", "The name of the counter. Use '*' for all counters.", "*")}, 1);
        // Window length defaults to 5000 milliseconds with a minimum of 1; the slot count below
        // defaults to 50 and is bounded from 2 to 1000, e.g. 5000 ms over 50 slots gives 100 ms
        // per slot.
        s_processComponent.createOperationDefinition("setCounterMAWLength", "Sets the moving average window length (in milliseconds) of the given counter(s) of the given component(s)", "setCounterMAWLength", managedProcessClass == null ? managedProcessClass = classForName("com.valmeren.management.ManagedProcess") : managedProcessClass, new IParameterDefinition[] {new ParameterDefinition("componentName", "The name of the component. Use '*' for all components.", "*"), new ParameterDefinition("counterName", "The name of the counter. Use '*' for all counters.", "*"), new ParameterDefinition("windowLength", "The length of the moving average window in milliseconds", new Integer(5000), new Integer(1), new Integer(Integer.MAX_VALUE))}, 1);
        s_processComponent.createOperationDefinition("setCounterMAWSlots", "Sets the number of slots into which the moving average window of the given counter(s) of the given component(s) is to be subdivided.", "setCounterMAWSlots", managedProcessClass == null ? managedProcessClass = classForName("com.valmeren.management.ManagedProcess") : managedProcessClass, new IParameterDefinition[] {new ParameterDefinition("componentName", "The name of the component. Use '*' for all components.", "*"), new ParameterDefinition("counterName", "The name of the counter. Use '*' for all counters.", "*"), new ParameterDefinition("numOfSlots", "The number of slots in the moving average window", new Integer(50), new Integer(2), new Integer(1000))}, 1);
        
      return s_processComponent;
    } 
    
    /**
     * The component and counter names are passed on unchanged, including the "*" wildcard offered
     * by the operation definitions.
     */
    public static void resetCounter(String componentName, String counterName) {
    	doForCounters(COUNTER_OPERATION_RESET, componentName, counterName, 0);
    }
    
    public static void setCounterMAWLength(String componentName, String counterName, int windowLength) {
    	doForCounters(COUNTER_OPERATION_SET_MAW_LENGTH, componentName, counterName, windowLength);
    }
    
    public static void setCounterMAWSlots(String componentName, String counterName, int numOfSlots) {
    	doForCounters(COUNTER_OPERATION_SET_NUMBER_OF_MAW_SLOTS, componentName, counterName, numOfSlots);
    }
    
    /**
     * Applies one counter operation to every matching counter of every matching subcomponent.
     * Requires createManagedComponent to have run, otherwise s_processComponent is null and this
     * throws NullPointerException. value is ignored for a reset.
     */
    private static void doForCounters(int counterOperationKind, String componentName, String counterName, int value) {
        Collection subComponents = s_processComponent.getSubComponents(componentName);
        Iterator iterComp = subComponents.iterator();
        while (iterComp.hasNext()) {
        	IManagedComponent comp = (IManagedComponent)iterComp.next();
        	Iterator iterCtrDef = comp.getCounterDefinitions(counterName).iterator();
        	while (iterCtrDef.hasNext()) {
        		// The cast assumes every counter definition returned is a CounterDefinition; any
        		// other implementation causes ClassCastException.
        		CounterDefinition counterDef = (CounterDefinition)iterCtrDef.next();
        		ICounter counter = counterDef.getCounter();
        		switch(counterOperationKind) {
        		case COUNTER_OPERATION_RESET: counter.reset(); break;
        		case COUNTER_OPERATION_SET_MAW_LENGTH: counter.setMAWLength(value); break;
        		case COUNTER_OPERATION_SET_NUMBER_OF_MAW_SLOTS: counter.setNumberOfMAWSlots(value); break;
        		default: throw new IllegalArgumentException("Unsupported operation kind: " + counterOperationKind);
        		}
        	}
        }
    }

	static Class documentClass;
	static Class managedProcessClass;
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so callers
     * can use it inside expressions.
     */
    static Class classForName(String className) {
    	try {
    		return Class.forName(className);
    	}
    	catch(ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }
    
}
