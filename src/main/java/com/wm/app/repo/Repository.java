package com.wm.app.repo;

import com.wm.app.repo.jndi.wmrepo.wmrepoNameParser;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.ResolveResult;

/**
 * A repository is a container for contexts.
 */

public class Repository implements Context {

  /**
   * Null only when built with the no-arg constructor. Every delegating method assumes it is set.
   */
  protected RepositoryBase _repository;

  /**
   * Shared by all names. getNameParser ignores its argument and always returns this parser.
   */
  private NameParser _parser;

  /**
   * Constructor for a repository without a backing store.
   */
  protected Repository() {
    _repository = null;
    _parser = new wmrepoNameParser();
  }

  /**
   * Constructor for a repository.
   *
   * @param repository  the backing repository.
   */
  protected Repository(RepositoryBase repository) {
    _repository = repository;
    _parser = new wmrepoNameParser();
  }


  /**
   * Not supported.
   *
   * @throws OperationNotSupportedException always.
   */
  public Object addToEnvironment(String propName, Object propVal)
    throws NamingException {
      throw new OperationNotSupportedException("addToEnvironment() not supported.");
    }

  /**
   * Binds a name to an object. The first component must name an
   * existing context.<p>
   *
   * @param name
   *         the name to bind; may not be empty
   * @param obj
   *         the object to bind; possibly null
   * @throws NamingException if a naming exception is encountered
   *
   * @see #rebind
   * @see #unbind
   */
  public void bind(String name, Object obj)
  throws NamingException {
    // Parsed with the repository parser, so component splitting follows wmrepoNameParser rules,
    // not composite-name rules.
    bind(getNameParser(name).parse(name), obj);
  }

 /**
  * Binds a name to an object. The first component must name an
  * existing context.<p>
  *
  * @param name
  *         the name to bind; may not be empty
  * @param obj
  *         the object to bind; possibly null
  * @throws NamingException if a naming exception is encountered
  *
  * @see #rebind
  * @see #unbind
  */
  public void bind(Name name, Object obj)
  throws NamingException {
    // Component 0 names a top-level repository context, and the rest is bound inside it. An empty
    // name resolves to this repository with an empty remainder, which is rejected below.
    ResolveResult res = getJndiContext(name);
    Context ctx = null;
    ctx = ((Context)res.getResolvedObj());
    Name remaining = null;
    if (ctx == null)
      throw new NamingException("context " + name + " does not exist.");

    try {
      remaining = res.getRemainingName();

      if (remaining.isEmpty())
        throw new NamingException("bind operation invalid for context");

      ctx.bind(remaining, obj);
    }
    finally {
      ctx.close();
    }
  }

	/**
	* Closes this context.
	*
	* @throws NamingException if a naming exception is encountered
	*/
	public void close() throws NamingException {}

	/**
	* Composes the name of this context with a name relative to
	* this context.<p>
	*
	* @param name
	*         a name relative to this context
	* @param prefix
	*         the name of this context relative to one of its ancestors
	* @return the composition of <code>prefix</code> and <code>name</code>
	* @throws NamingException if a naming exception is encountered
	* @see #composeName(Name, Name)
	*/
	public String composeName(String name, String prefix)
	    throws NamingException {
		// An empty side returns the other unchanged, so no stray slash appears. For example,
		// ("b","a") gives "a/b" and ("b","") gives "b".
		if (prefix.equals("")) return name;
		if (name.equals("")) return prefix;
		return new StringBuffer(String.valueOf(prefix)).append("/").append(name).toString();
	}

	/**
	* Composes the name of this context with a name relative to
	* this context.<p>
	*
	* @param name
	*         a name relative to this context
	* @param prefix
	*         the name of this context relative to one of its ancestors
	* @return the composition of <code>prefix</code> and <code>name</code>
	* @throws NamingException if a naming exception is encountered
	* @see #composeName(String, String)
	*/
	public Name composeName(Name name, Name prefix)
	    throws NamingException {
		// Clones so the caller's prefix is not altered. For example, prefix a with name b/c gives
		// a/b/c.
		Name result = (Name)prefix.clone();
		result.addAll(name);
		return result;
	}

  /**
   * Determine if a context exists in the repository.
   *
   * @param context Context name.
   * @return  <b>true</b> if the context with the given name exists.
   * @throws RepositoryException  error occurred while attempting operation.
   */

  public boolean contextExists(String context)
    throws RepositoryException {
      return _repository.contextExists(context);
    }

  /**
   * Create a RepositoryContext having the given name.
   *
   * @param context Context name.
   * @exception  RepositoryException  error occurred while attempting operation.
   * @return  newly created context.
   */

  public RepositoryContext createContext(String context)
  throws RepositoryException {
    return _repository.createContext(context);
  }


  /**
   * Create and bind a new context.
   *
   * @param name
   *        the name of the context to create; may not be empty
   * @return the newly created context
   * @throws NamingException if the context already exists or a naming
   *                         exception is encountered
   *
   * @see #destroySubcontext
   */
  public Context createSubcontext(String name)
    throws NamingException {

    return createSubcontext(getNameParser(name).parse(name));
  }


  /**
   * Create and bind a new context.
   *
   * @param name
   *        the name of the context to create; may not be empty
   * @return the newly created context
   * @throws NamingException if the context already exists or a naming
   *                         exception is encountered
   *
   * @see #destroySubcontext
   */
  public Context createSubcontext(Name name)
    throws NamingException {
      Context ctx = null;
      // Cloned because components are removed while walking, and the caller's Name must stay
      // intact.
      Name remaining = (Name)name.clone();

      try {
        ctx = null;

        // Only the first component is handled here. An existing context is reused unless it is the
        // whole name, and a missing one is created. The rest is delegated to that context.
        if (_repository.contextExists(remaining.get(0))) {
          if (remaining.size() == 1)
            throw new NamingException("context " + remaining.get(0) + " already exists.");

          ctx = _repository.getContext(remaining.get(0));
        } else {
          ctx = _repository.createContext(remaining.get(0));
        }

        remaining.remove(0);

        // A one-component name ends with the top-level context itself.
        if (remaining.isEmpty())
          return ctx;

        return ctx.createSubcontext(remaining);
      }
      catch (RepositoryException re) {
        // Only the message is carried over; the RepositoryException is not attached as cause.
        throw new NamingException(re.getMessage());
      }
      finally {
        if (ctx != null)
          ctx.close();
      }
    }

   /**
   * Delete a RepositoryContext for the given <i>context</i>.
   *
   * @param context
   *          The context to delete.
   * @exception  RepositoryException  error occurred while attempting operation.
   */

  public void deleteContext(RepositoryContext context)
    throws RepositoryException {
      _repository.deleteContext(context);
    }


  /**
   * Delete a RepositoryContext for the given <i>context</i>.
   *
   * @param context
   *          Name of the context to delete.
   * @exception  RepositoryException  error occurred while attempting operation.
   */

  public void deleteContext(String context)
  throws RepositoryException {
    _repository.deleteContext(context);
  }


  /**
   * Destroy and unbind a subcontext.
   *
   * @param name
   *        the name of the subcontext to destroy; may not be empty
   * @throws NamingException if the context does not exist or a naming
   *                         exception is encountered
   *
   * @see #createSubcontext
   */
  public void destroySubcontext(String name)
    throws NamingException {

      destroySubcontext(getNameParser(name).parse(name));
    }

  /**
   * Destroy and unbind a subcontext.
   *
   * @param name
   *        the name of the subcontext to destroy; may not be empty
   * @throws NamingException if the context does not exist or a naming
   *                         exception is encountered
   *
   * @see #createSubcontext
   */
  public void destroySubcontext(Name name)
    throws NamingException {
      Context ctx = null;
      Name remaining = (Name)name.clone();

      try {
        // Unlike createSubcontext, a missing first component is an error here and is never
        // created.
        if (!_repository.contextExists(remaining.get(0)))
          throw new NamingException("context " + remaining.get(0) + " does not exist.");

        // Deeper names are delegated to the top-level context. A single component deletes the
        // top-level context itself.
        if (remaining.size() > 1) {
          ctx = _repository.getContext(remaining.get(0));
          remaining.remove(0);

          ctx.destroySubcontext(remaining);
        } else {
          _repository.deleteContext(remaining.get(0));
        }
      }
      catch (RepositoryException re) {
        throw new NamingException(re.getMessage());
      }
      finally {
        // When no child context was fetched, this repository's close() runs instead, and it does
        // nothing.
        if (ctx != null) {
          ctx.close();
        } else {
          this.close();
        }
      }
    }


  /**
   * Get the RepositoryContext having the given name.
   *
   * @param context
   *          Context name.
   * @exception  RepositoryException  error occurred while attempting operation.
   * @return  the RepositoryContext for the given context.
   */
  public RepositoryContext getContext(String context)
  throws RepositoryException {
    return _repository.getContext(context);
  }


  /**
   * Get the current (default) Repository.
   *
   * @return  the current Repository.
   * @exception  RepositoryException  error occurred while attempting operation.
   *
   */

  public static Repository getCurrent()
  throws RepositoryException {
    try {
      // Runs before RepositoryBase.getCurrent(), which throws if config/repository2.cnf is
      // missing. Each call returns a new wrapper around the shared RepositoryBase.
      FSRepositoryConfig.createDefaultCnf(null);
    } catch (IOException ioe) {
        throw new RepositoryException(ioe);
    }
    return new Repository(RepositoryBase.getCurrent());
  }

  /**
   * Not supported.
   *
   * @throws OperationNotSupportedException always.
   */
  public Hashtable getEnvironment()
    throws NamingException {
      throw new OperationNotSupportedException("getEnvironment() not supported.");
    }

  /**
   * Resolves the first component of the name to a repository context;
   * an empty name resolves to this repository.
   */
  private ResolveResult getJndiContext(Name name)
    throws NamingException {

    Context ctx = null;
    Name remaining = null;

    // An empty name means the repository itself, with nothing left to resolve.
    if (name.isEmpty()) {
      remaining = new CompositeName();
      return new ResolveResult(this, remaining);
    }

    try {
      // Existence is checked before getContext, so a missing name always yields NamingException
      // here.
      if (!this.contextExists(name.get(0)))
        throw new NamingException("context " + name.get(0) + " does not exist.");

      ctx = this.getContext(name.get(0));

      if (ctx == null)
        throw new NamingException("context " + name.get(0) + " does not exist.");

      // Cloned so the caller's Name keeps all components. For example, a/b/c resolves to context a
      // with remainder b/c.
      remaining = (Name)name.clone();
      remaining.remove(0);

    }
    catch (RepositoryException re) {
      throw new NamingException(re.getMessage());
    }
    finally {
      if (ctx != null)
        ctx.close();
    }

    return new ResolveResult(ctx, remaining);
  }

  /**
   * Retrieves the full name of this context within its own namespace.
   *
   * @return  always the empty string
   * @throws NamingException if a naming exception is encountered
   */
  public String getNameInNamespace()
    throws NamingException {
      return "";
    }



  /**
   * Retrieves the parser associated with the named context.
   *
   * @param name
   *         the name of the context from which to get the parser
   * @return a name parser that parses according to the naming convention
   *          of the naming system
   * @throws NamingException if a naming exception is encountered
   */
  public NameParser getNameParser(String name)
    throws NamingException {
      // The CompositeName is built only to reach the Name overload, but its constructor can still
      // throw InvalidNameException on malformed composite syntax.
      return getNameParser(new CompositeName(name));
    }

  /**
   * Retrieves the parser associated with the named context.
   *
   * @param name
   *         the name of the context from which to get the parser
   * @return a name parser that parses according to the naming convention
   *          of the naming system
   * @throws NamingException if a naming exception is encountered
   */
  public NameParser getNameParser(Name name)
    throws NamingException {
      return _parser;
   }

  /**
   * Returns the Object encapsulated.
   * @return the object encapsulated
   */

  public Object getObject() {
    return _repository;
  }

  public Enumeration keys()
    throws RepositoryException {
      return _repository.keys();
    }



  /**
   * Enumerates the names bound in the named context, along with the
   * class names of objects bound to them.
   * An empty name lists the contexts of the repository.<p>
   *
   * @param name
   *         the name of the context to list
   * @return an enumeration of the names and class names of the
   *         bindings in this context.
   * @throws NamingException if a naming exception is encountered
   *
   * @see NameClassPair
   */
  public NamingEnumeration list(String name)
    throws NamingException {

    return list(getNameParser(name).parse(name));
  }


  /**
   * Enumerates the names bound in the named context, along with the
   * class names of objects bound to them.
   * An empty name lists the contexts of the repository.<p>
   *
   * @param name
   *         the name of the context to list
   * @return an enumeration of the names and class names of the
   *         bindings in this context.
   * @throws NamingException if a naming exception is encountered
   *
   * @see NameClassPair
   */
  public NamingEnumeration list(Name name)
    throws NamingException {
      ResolveResult res = getJndiContext(name);
      Context ctx = null;
      ctx = ((Context)res.getResolvedObj());
      Name remaining = null;

      if (ctx == null)
        throw new NamingException("context " + name + " does not exist.");

      try {
        remaining = res.getRemainingName();
        // Tests the full name, not the remainder. An empty name lists the top-level contexts,
        // while a single component lists that context with an empty remainder.
        if (name.isEmpty()) {
          return new ListOfNames(_repository.keys());
        } else {
          return ctx.list(remaining);
        }
      }
      catch (RepositoryException re) {
        throw new NamingException(re.getMessage());
      } finally {
        ctx.close();
      }
    }

  /**
   * Not supported.
   *
   * @throws OperationNotSupportedException always.
   */
  public NamingEnumeration listBindings(String name)
    throws NamingException {

      throw new OperationNotSupportedException("listBindings() not supported.");
    }


  /**
   * Not supported.
   *
   * @throws OperationNotSupportedException always.
   */
  public NamingEnumeration listBindings(Name name)
    throws NamingException {

      throw new OperationNotSupportedException("listBindings() not supported.");
    }

  /**
   * Retrieves the named object.
   * If <tt>name</tt> names only a context, that context is returned;
   * if <tt>name</tt> is empty, this repository is returned.<p>
   *
   * @param name
   *         the name of the object to look up
   * @return  the object bound to <tt>name</tt>
   * @throws NamingException if a naming exception is encountered
   */
  public Object lookup(String name)
    throws NamingException {

      return lookup(getNameParser(name).parse(name));
    }

  /**
   * Retrieves the named object.
   * If <tt>name</tt> names only a context, that context is returned;
   * if <tt>name</tt> is empty, this repository is returned.<p>
   *
   * @param name
   *         the name of the object to look up
   * @return  the object bound to <tt>name</tt>
   * @throws NamingException if a naming exception is encountered
   */
  public Object lookup(Name name)
    throws NamingException {

      ResolveResult res = getJndiContext(name);
      Context ctx = null;
      ctx = ((Context)res.getResolvedObj());
      Name remaining = null;

      if (ctx == null)
        throw new NamingException("context " + name + " does not exist.");

      try {
        remaining = res.getRemainingName();
        // A name with one component returns the top-level context, not an object bound in it.
        if (remaining.isEmpty()) {
          return ctx;
        } else {
          return ctx.lookup(remaining);
        }
      } finally {
        ctx.close();
      }
    }

  /**
   * Not supported.
   *
   * @throws OperationNotSupportedException always.
   */
  public Object lookupLink(String name)
    throws NamingException {
      throw new OperationNotSupportedException("lookupLink() not supported.");

    }

  /**
   * Not supported.
   *
   * @throws OperationNotSupportedException always.
   */
  public Object lookupLink(Name name)
    throws NamingException {
      throw new OperationNotSupportedException("lookupLink() not supported.");
    }

  /**
   * Binds a name to an object, overwriting any existing binding.
   * The first component must name an existing context.<p>
   *
   * @param name
   *         the name to bind; may not be empty
   * @param obj
   *         the object to bind; possibly null
   * @throws NamingException if a naming exception is encountered
   *
   * @see #bind
   * @see #unbind
   */
  public void rebind(String name, Object obj)
    throws NamingException {
      rebind(getNameParser(name).parse(name), obj);
    }

  /**
   * Binds a name to an object, overwriting any existing binding.
   * The first component must name an existing context.<p>
   *
   * @param name
   *         the name to bind; may not be empty
   * @param obj
   *         the object to bind; possibly null
   * @throws NamingException if a naming exception is encountered
   *
   * @see #bind
   * @see #unbind
   */
  public void rebind(Name name, Object obj)
  throws NamingException {
    ResolveResult res = getJndiContext(name);
    Context ctx = null;
    ctx = ((Context)res.getResolvedObj());
    Name remaining = null;
    if (ctx == null)
      throw new NamingException("context " + name + " does not exist.");

    try {
      remaining = res.getRemainingName();

      if (remaining.isEmpty())
        throw new NamingException("rebind operation invalid for context");

      ctx.rebind(remaining, obj);
    }
    finally {
      ctx.close();
    }
  }

  /**
   * Not supported.
   *
   * @throws OperationNotSupportedException always.
   */
  public Object removeFromEnvironment(String propName)
    throws NamingException {
      throw new OperationNotSupportedException("removeFromEnvironment() not supported.");
    }

 /**
  * Not supported.
  *
  * @throws OperationNotSupportedException always.
  */
  public void rename(String oldName, String newName)
  throws NamingException {
    throw new OperationNotSupportedException("rename() not supported.");

  }

 /**
  * Not supported.
  *
  * @throws OperationNotSupportedException always.
  */
  public void rename(Name oldName, Name newName)
  throws NamingException {
    throw new OperationNotSupportedException("rename() not supported.");

  }

  /**
   * Removes the binding for the given name.<p>
   * The first component must name an existing context.
   *
   * @param name
   *        the name of the binding to remove; may not be empty
   * @throws NamingException if a naming exception is encountered
   *
   * @see #bind
   * @see #rebind
   */
  public void unbind(String name)
    throws NamingException {
      unbind(getNameParser(name).parse(name));
    }


  /**
   * Removes the binding for the given name.<p>
   * The first component must name an existing context.
   *
   * @param name
   *        the name of the binding to remove; may not be empty
   * @throws NamingException if a naming exception is encountered
   *
   * @see #bind
   * @see #rebind
   */
  public void unbind(Name name)
  throws NamingException {
    ResolveResult res = getJndiContext(name);
    Context ctx = null;
    ctx = ((Context)res.getResolvedObj());
    Name remaining = null;
    if (ctx == null)
      throw new NamingException("context " + name + " does not exist.");

    try {
      remaining = res.getRemainingName();

      if (remaining.isEmpty())
        throw new NamingException("unbind operation invalid for context");

      ctx.unbind(remaining);
    }
    finally {
      ctx.close();
    }
  }

  /**
   * Adapts the repository's key enumeration. Each next() fetches the context again only to report
   * its class name.
   */
  class ListOfNames implements NamingEnumeration{

    private Enumeration _names;

    public ListOfNames(Enumeration names) {
      _names = names;
    }

    public void close() {};

    public boolean hasMore() throws NamingException {
      return _names.hasMoreElements();
    }

    public boolean hasMoreElements() {
      try {
        return (this.hasMore());
      } catch (NamingException ne) {
        // Unreachable in practice, because hasMore() here never throws; it exists to satisfy the
        // Enumeration contract.
        return false;
      }
    }

    public Object next()
    throws NamingException {
      NameClassPair element = null;
      try {
        // Keys must be Strings; any other element fails this cast with ClassCastException.
        String name = (String)_names.nextElement();
        String className = _repository.getContext(name).getClass().getName();
        element =  new NameClassPair(name, className);
      } catch (RepositoryException re) {
        throw new NamingException(re.getMessage());
      }
      return element;
    }

    public Object nextElement() {
      try {
        return this.next();
      } catch (NamingException ne) {
        // Enumeration cannot throw NamingException, so a lookup failure surfaces as
        // NoSuchElementException carrying the same message.
        throw new NoSuchElementException(ne.getMessage());
      }
    }
  }
}
