/*
 * Resolves names under the wmrepo: URL scheme against the current Repository, which serves as the
 * root context for each operation. String-named operations go through getRootURLContext, which
 * strips the scheme prefix, parses the rest with the repository's own name parser, and returns the
 * repository together with the remaining name. Name-typed overloads do one of two things. If the
 * first component is the scheme, they rebuild the URL string and delegate to the string form.
 * Otherwise they look up the first component and continue on a context that NamingManager derives
 * from it. The environment table given to the constructor is held by reference and shared with
 * those continuation contexts.
 */
package com.wm.app.repo.jndi.wmrepo;

import com.wm.app.repo.Repository;
import com.wm.app.repo.RepositoryException;

import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ResolveResult;

/**
 * This class implements the javax.naming.Context interface and
 * resolves URLs of type wmrepo: 
 */
public class wmrepoURLContext implements Context {
    
    /**
     * Held by reference, not copied: addToEnvironment and removeFromEnvironment mutate it,
     * getEnvironment returns it, and continuation contexts receive it.
     */
    Hashtable _env 			= null;
    /**
     * Used by getRootURLContext as the root Context for every wmrepo URL.
     */
    Repository _repository	= null;
    
    public wmrepoURLContext(Hashtable env) throws NamingException {
    	_env = env;
        try {
        	// The field starts null, so this check passes on every construction and each new
        	// context fetches Repository.getCurrent(); a RepositoryException becomes a
        	// NamingException that keeps only its message.
        	if (_repository == null) {
        		_repository = Repository.getCurrent();
            } 
        } catch (RepositoryException e) {
            throw new NamingException(e.getMessage());
        }
    }

    public Object addToEnvironment(String propName, Object propVal)
    throws NamingException {
		// Returns the property's previous value, or null if it had none, as Hashtable.put does.
		return _env.put(propName,propVal);
    }
    
    public void bind(String name, Object obj) throws NamingException {
		// see if name is wmrepo URL
		ResolveResult res = getRootURLContext(name);
		Context ctx = (Context)res.getResolvedObj();
		Name remaining = null;
		try {
			remaining = res.getRemainingName();
			// A bare "wmrepo:/" leaves an empty remaining name, meaning the repository root
			// itself, which cannot be a bind target.
			if (remaining.size() == 0) {
			    throw new NamingException(
				    "bind operation invalid for initial context");
			}

			ctx.bind(remaining, obj);
		} finally {
			// The resolved context is the repository itself, so it is closed in finally after each
			// call, whether or not the bind succeeded.
			ctx.close();
		}
    }

    public void bind(Name name, Object obj) throws NamingException {
		if (name.isEmpty()) {
			throw new NamingException("missing name");
		}

		// Example: CompositeName "wmrepo:/a/b" has components "wmrepo:", "a" and "b", and toString
		// joins them back to "wmrepo:/a/b", so the string path can reparse it with the
		// repository's parser.
		if (name.get(0).equals("wmrepo:")) {
		
			bind(name.toString(), obj);
		} else {
			// Otherwise the first component is resolved to an object, and the rest of the name
			// (getSuffix(1)) is handed to the context derived from that object.
			Context ctx = getContinuationContext(name);
			try {
				ctx.bind(name.getSuffix(1), obj);
			} finally {
				ctx.close();
			}
		}
    }

    public void close() {
    }

    public String composeName(String name, String prefix)
    throws NamingException {
		// Empty parts are dropped so that no stray separator appears: ("b", "a") gives "a/b", and
		// ("b", "") gives "b".
		if (prefix.equals("")) {
		    return (name);
		} else if (name.equals("")) {
		    return (prefix);
		}
	
		return (prefix +  "/" + name);

    }

    public Name composeName(Name name, Name prefix) throws NamingException {

		// The clone leaves the caller's prefix untouched, because addAll mutates the Name it is
		// called on.
		Name result = (Name)prefix.clone();
		result.addAll(name);
		return result;
    }

    public Context createSubcontext(String name) throws NamingException {
		// see if name is wmrepo URL
		ResolveResult res = getRootURLContext(name);
		Context ctx = (Context)res.getResolvedObj();
		Name remaining = null;
			
		try {
			remaining = res.getRemainingName();
			// Creating a subcontext at the root itself is rejected, matching bind,
			// destroySubcontext, rebind and unbind.
			if (remaining.size() == 0) {
			    throw new NamingException("can not create initial context");
			}
			return ctx.createSubcontext(remaining);
		} finally {
			ctx.close();
		}
    }

    public Context createSubcontext(Name name) throws NamingException {
	
		if (name.isEmpty()) {
			throw new NamingException("missing context name"); 
		}

		// Name starts with scheme?
		if (name.get(0).equals("wmrepo:")) {
			return (createSubcontext(name.toString()));
		} else {
			// resolve the first component and continue from there
			Context ctx = getContinuationContext(name);
			try {
				return ctx.createSubcontext(name.getSuffix(1));
			} finally {
				ctx.close();
			}
		}
    }

    public void destroySubcontext(String name) throws NamingException {
	
		ResolveResult res = getRootURLContext(name);
		Context ctx = (Context)res.getResolvedObj();
		Name remaining = null;
		
		try {
		    remaining = res.getRemainingName();
			if (remaining.size() == 0) {
			    throw new NamingException("can not destory initial context.");
			}

			ctx.destroySubcontext(remaining);
		} finally {
			ctx.close();
		}
    }

    public void destroySubcontext(Name name) throws NamingException {

		if (name.isEmpty()) {
			throw new NamingException("missing context name");
		}
		if (name.get(0).equals("wmrepo:")) {
			destroySubcontext(name.toString());
		} else {
			Context ctx = getContinuationContext(name);
			try {
				ctx.destroySubcontext(name.getSuffix(1));
			} finally {
				ctx.close();
			}
		}
    }
    
    /**
     * Looks up the first component of a name and returns the
     * continuation context for it.
     * n must not be empty.
     *
     * @param n name to resolve
     * @return Context object for n.
     * @throws NamingException if the first component cannot be resolved
     * or no continuation context can be obtained.
     */
    private Context getContinuationContext(Name n) throws NamingException {
        // lookup first component of name
        Object obj = lookup(n.get(0));

        // The first component goes through lookup(String), so it must itself start with "wmrepo:/"
        // or getRootURLContext throws IllegalArgumentException. The CannotProceedException carries
        // the resolved object and the environment; NamingManager uses these to choose a context
        // that can carry on the operation.
        CannotProceedException cpe = new CannotProceedException();
        cpe.setResolvedObj(obj);
        cpe.setEnvironment(_env);
        return NamingManager.getContinuationContext(cpe);
    }

    public Hashtable getEnvironment() throws NamingException {
		// Returns the live table, so changes a caller makes to it affect this context and any
		// continuation contexts built later.
		return _env;
    }

    public String getNameInNamespace() throws NamingException {
		return ""; // empty
    }

    public NameParser getNameParser(String name) throws NamingException {

		ResolveResult res = getRootURLContext(name);
		Context ctx = (Context)res.getResolvedObj();
		try {
		    // With "wmrepo:/" the remaining name is empty, so the parser the repository gives for
		    // its own root is returned.
		    return ctx.getNameParser(res.getRemainingName());
		} finally {
			ctx.close();
		}
    }

    public NameParser getNameParser(Name name) throws NamingException {
		if (name.isEmpty()) {
			throw new NamingException("missing context name");
		}

		if (name.get(0).equals("wmrepo:")) {
			return getNameParser(name.toString());
		} else {
			Context ctx = getContinuationContext(name);
			try {
				return ctx.getNameParser(name.getSuffix(1));
			} finally {
				ctx.close();
			}
		}
    }

    /**
     * @param url wmrepo URL 
     * @return object ResolveResult containing root Context object,
     * and remaining name
     * @throws NamingException if error occurs during resolution
     * @throws IllegalArgumentException if url is not a wmrepo URL
     */
    private ResolveResult getRootURLContext(String url) throws NamingException {
        // The repository is cast and used directly as the root Context; the same object is
        // returned for every URL.
        Context ctx = (Context)_repository;
        Name remaining = null;
 	 	
         // The prefix check runs before any parsing. A name without the scheme raises
         // IllegalArgumentException rather than NamingException, so callers that catch only
         // NamingException do not catch it.
         if (!url.startsWith("wmrepo:/")) {
 		   	throw new IllegalArgumentException(url +
 			" is not a wmrepo URL.");
 		}

        // 8 is the length of "wmrepo:/": "wmrepo:/a/b" yields "a/b", while "wmrepo:/" alone yields
        // null and so an empty remaining name.
        String objName = (url.length() > 8) ? url.substring(8) : null;   
        if (objName == null) {
            remaining = new CompositeName();
        } else {
         	// The repository's parser, not CompositeName syntax, decides how objName splits into
         	// components.
         	remaining = ctx.getNameParser(objName).parse(objName);
        }
	
 		return new ResolveResult(ctx, remaining);
 	}

    public NamingEnumeration list(String name) throws NamingException {
		ResolveResult res = getRootURLContext(name);
		Context ctx = (Context)res.getResolvedObj();
		Name remaining = null;
		try {
		    remaining = res.getRemainingName();
			// Unlike the binding operations, an empty remaining name is allowed here and lists the
			// repository root.
			return ctx.list(remaining);
		} finally {
			ctx.close();
		}
    }
    
    public NamingEnumeration list(Name name) throws NamingException {

		if (name.isEmpty()) {
			throw new NamingException("missing context name");
		}

		if (name.get(0).equals("wmrepo:")) {
			return list(name.toString());
		} else {
			Context ctx = getContinuationContext(name);
			try {
				return ctx.list(name.getSuffix(1));
			} finally {
				ctx.close();
			}
		}
    }

    public NamingEnumeration listBindings(String name) 
    	throws NamingException {
		// listBindings, lookupLink and rename are not supported in either overload and always
		// throw.
		throw new OperationNotSupportedException("listBindings() not supported.");
    }


    public NamingEnumeration listBindings(Name name) 
    	throws NamingException {
		throw new OperationNotSupportedException("listBindings() not supported.");
    }

    public Object lookup(String name) throws NamingException {

		ResolveResult res = getRootURLContext(name);
		Context ctx = (Context)res.getResolvedObj();
		try {
		    // For "wmrepo:/" alone this looks up the empty name, which the repository resolves as
		    // its root.
		    return ctx.lookup(res.getRemainingName());
		} finally {
			ctx.close();
		}
    }

    public Object lookup(Name name) throws NamingException {

		if (name.isEmpty()) {
			throw new NamingException("missing context name");
		}
		if (name.get(0).equals("wmrepo:")) {
			return lookup(name.toString());
		} else {
			Context ctx = getContinuationContext(name);
			try {
				return ctx.lookup(name.getSuffix(1));
			} finally {
				ctx.close();
			}
		}
    }

    public Object lookupLink(String name) throws NamingException {
		throw new OperationNotSupportedException("lookupLink() not supported.");
    }

    public Object lookupLink(Name name) throws NamingException{

		throw new OperationNotSupportedException("lookupLink() not supported.");
    }

    public void rebind(String name, Object obj) 
    	throws NamingException {

		ResolveResult res = getRootURLContext(name);

		Context ctx = (Context)res.getResolvedObj();
		Name remaining = null;
		try {
		    remaining = res.getRemainingName();
			// Same rule as bind: the root itself cannot be rebound.
			if (remaining.size() == 0) {
			    throw new NamingException(
				    "rebind operation invalid for initial context");
			}

			ctx.rebind(remaining, obj);
		} finally {
			ctx.close();
		}
    }
    
    public void rebind(Name name, Object obj) throws NamingException {
		if (name.isEmpty()) {
			throw new NamingException("missing context name");
		}
		if (name.get(0).equals("wmrepo:")) {
			rebind(name.toString(), obj);
		} else {
			Context ctx = getContinuationContext(name);
			try {
				ctx.rebind(name.getSuffix(1), obj);
			} finally {
				ctx.close();
			}
		}
    }
    
    public Object removeFromEnvironment(String propName) 
		throws NamingException {
		// Returns the removed value, or null if the property was not set.
		return _env.remove(propName);
    }


    public void rename(String oldName, String newName) 
    	throws NamingException {
		throw new OperationNotSupportedException("rename() not supported.");
    }
    
    public void rename(Name oldName, Name newName) 
		throws NamingException {
		throw new OperationNotSupportedException("rename() not supported.");
    }

    public void unbind(String name) throws NamingException {
	
		// see if name is wmrepo URL
		ResolveResult res = getRootURLContext(name);
		Context ctx = (Context)res.getResolvedObj();
		Name remaining = null;
		try {
		    remaining = res.getRemainingName();
			// Same rule as bind: the root itself cannot be unbound.
			if (remaining.size() == 0) {
			    throw new NamingException( "unbind operation invalid for initial context");
			}
			ctx.unbind(remaining);
		} finally {
			ctx.close();
		}
    }
    
    public void unbind(Name name) throws NamingException {
		if (name.isEmpty()) {
			throw new NamingException("missing context name");
		}
	
		if (name.get(0).equals("wmrepo:")) {
			unbind(name.toString());
		} else {
			Context ctx = getContinuationContext(name);
			try {
				ctx.unbind(name.getSuffix(1));
			} finally {
				ctx.close();
			}
		}
	}
}
