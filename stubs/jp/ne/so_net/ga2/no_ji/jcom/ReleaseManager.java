// Stand-in for the COM bridge's ReleaseManager: keeps the COM objects created in nested scopes and
// releases those of the innermost scope on release(); a released object refuses further calls.
package jp.ne.so_net.ga2.no_ji.jcom;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ReleaseManager
{
	private final LinkedList<List<IDispatch>> scopes = new LinkedList<List<IDispatch>>();

	public ReleaseManager()
	{
		scopes.push(new ArrayList<IDispatch>());
	}

	public synchronized void push()
	{
		scopes.push(new ArrayList<IDispatch>());
	}

	public synchronized void pop()
	{
		if (!scopes.isEmpty())
			scopes.pop();
	}

	/** Releases every object of the innermost scope and ends that scope. */
	public synchronized void release()
	{
		if (scopes.isEmpty())
			return;
		for (IDispatch d : scopes.pop())
			d.released = true;
	}

	synchronized void add(IDispatch d)
	{
		if (scopes.isEmpty())
			scopes.push(new ArrayList<IDispatch>());
		scopes.peek().add(d);
	}
}
