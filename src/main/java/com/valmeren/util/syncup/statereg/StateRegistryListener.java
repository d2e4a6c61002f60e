package com.valmeren.util.syncup.statereg;

/**
 * Objects implementing this interface can be used to listen to changes in the StateRegistry. The onNodeChange() method
 * is called when a watched node, one of its parents or one of its children changes, also when the changes to the
 * StateRegistry happen on the local host.
 */
public interface StateRegistryListener {

    /**
     * The implementors of this interface can override this method to take action on a change in the node that they need
     * to listen.
     */
    public void onNodeChange();
}
