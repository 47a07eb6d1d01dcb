/*
 * Builds wmrepoURLContext instances for JNDI and, when given one or more URL strings, resolves
 * them straight to the bound objects.
 */
package com.wm.app.repo.jndi.wmrepo;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class wmrepoURLContextFactory implements ObjectFactory {

	private Context createURLContext(Hashtable env)
    	throws NamingException {
		return new wmrepoURLContext(env);
    }

	public Object getObjectInstance(Object urlInfo, Name name,
                                Context nameCtx, Hashtable env)
    	throws Exception {

		// With no URL, the caller gets a fresh context it must close itself.
		if (urlInfo == null) {
			return createURLContext(env);
		} else if (urlInfo instanceof String) {
			Context urlCtx = createURLContext(env);
			try {
				return urlCtx.lookup((String)urlInfo);
			} finally {
				urlCtx.close();
			}
		} else if (urlInfo instanceof String[]) {
			String urls[] = (String [])urlInfo;
			if (urls.length == 0) {
				throw new ConfigurationException("wmrepoURLContextFactory: empty URL array");
			}

			Context urlCtx = createURLContext(env);

			NamingException ne = null;
			try {
				// return the first URL that resolves, otherwise the last failure
				for (int i = 0; i < urls.length; i++) {
					try {
						return urlCtx.lookup(urls[i]);
					} catch (NamingException e) {
						ne = e;
					}
				}
				throw ne;
			} finally {
				urlCtx.close();
			}
		}
		// Any other urlInfo type is rejected.
		throw new IllegalArgumentException("argument must be a wmrepo URL string or an array of them");

	}
}
