// Stand-in for an EJB container's naming service (its JNDI InitialContextFactory). The provider
// URL names a deploy directory; the beans of the ejb-jar files in it are served in-process by
// LocalContext.
package ejbcontainer;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class LocalContextFactory implements InitialContextFactory
{
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException
    {
        Object url = environment.get(Context.PROVIDER_URL);
        if (url == null)
        {
            throw new NamingException(Context.PROVIDER_URL + " must name the deploy directory");
        }
        return new LocalContext(url.toString(), environment);
    }
}
