package com.valmeren.applicationconnector.catsclouder.interfaces;

/**
 * Base for client requests; STATE is FREE (0) or BUSY (1) and starts FREE.
 */
public abstract class IClientRequest
{
	public static final int FREE=0;//this guy is not read from a socket so keep it free..	SYNCHRONOUS
	public static final int BUSY=1;//this guy is being read from a socket so keep it busy.. ASYNCHRONOUS	
	int STATE = FREE;

	//synchronized request builder actually sets the state to the list so that it  can be free.. and then
	//the whole object can be garbage collected..
	
	public void setState(int state) throws Exception
	{
		this.STATE=state;
	}
	
	public int getState()
	{
		return STATE; 
	}
	
	public abstract byte[] getRequestAsBytes();	
	public abstract String getRequestAsString();
	public abstract void expire();
	public abstract void deAllocateResources();

}
