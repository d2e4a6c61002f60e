/*
 * Lets membership states request the next state and lets timers report expiry. Each timeout passes
 * a state object, and GroupMembership ignores the callback unless that object is still the current
 * state.
 */
package com.valmeren.transport.groupmembership.membership;

public interface IMemberStateControl
{
    public void shiftToGather();
    
    public void shiftToOperational();
    
    public void shiftToCommit();
    
    public void shiftToRecovery();
    
    public void tokenLossTimeout(Object state);
    
    public void tokenRetransmitTimeout(Object state);
    
    public void joinTimeout(Object state);
    
    public void consensusTimeout(Object state);
    
    public void discoveryTimeout(Object state);
}
