// Stand-in for the COM bridge's ITypeLib: the type library of a stand-in automation object,
// holding the one type that describes its class.
package jp.ne.so_net.ga2.no_ji.jcom;

public class ITypeLib
{
	private final ITypeInfo[] infos;

	ITypeLib(ITypeInfo info)
	{
		infos = new ITypeInfo[] {info};
	}

	public int getTypeInfoCount() throws JComException
	{
		return infos.length;
	}

	public ITypeInfo getTypeInfo(int index) throws JComException
	{
		if (index < 0 || index >= infos.length)
			throw new JComFailException("TYPE_E_ELEMENTNOTFOUND");
		return infos[index];
	}
}
