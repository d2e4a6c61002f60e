// Stand-in for the COM bridge's JComException (the COM host is absent on this machine).
package jp.ne.so_net.ga2.no_ji.jcom;

public class JComException extends Exception
{
	public JComException(String message)
	{
		super(message);
	}
}
