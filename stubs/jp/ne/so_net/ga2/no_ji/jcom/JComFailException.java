// Stand-in for the COM bridge's JComFailException: a COM call that failed (HRESULT failure).
package jp.ne.so_net.ga2.no_ji.jcom;

public class JComFailException extends JComException
{
	public JComFailException(String message)
	{
		super(message);
	}
}
