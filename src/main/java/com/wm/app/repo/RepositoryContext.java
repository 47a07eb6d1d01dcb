package com.wm.app.repo;

import com.wm.app.repo.jndi.wmrepo.wmrepoNameParser;
import com.wm.util.Values;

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

/**
 * Provides access to the Repository using a naming context.
 *
 *	A RepositoryContext that is a JDNI naming context, and supports
 *	most of the methods expected by <code>javax.naming.Context</code>.
 *	Namespace concepts do not apply to the repository so those methods
 *	that normally rely on namespace do not have method implementations.
 */

public class RepositoryContext implements Context
{
	/**
	 * The <code>RepositoryContextBase</code> object that this RepositoryContext
	 * accesses for its functionality.  For convenience purposes, we know that
	 * the entry in the Repository will exist at the same level as this RepositoryContext.
	 */
	private RepositoryContextBase _context = null;

	/**
	 * <code>RepositoryContextBase</code> instances have a key that associates them
	 * with an entry in the Repository (i.e., entries are Values objects).  This
	 * field stores the Repository's key for this context's Values entry.  For
	 * convenience for the caller and to provide conformance to JDNI compliance,
	 * the context key is the same as the leaf name - the same is true for ValuesContexts.
	 */
	private String _ctxKey = null;

	/**
	 * For the convenience of our callers, the Repository will use the default
	 * JDNI name parser.
	 */
	private NameParser _parser = new wmrepoNameParser();

	/**
	 * Repository access mode indicating that sharing of lock is allowed and
	 * data will be read from the Repository.
	 */
	public static final int READ = RepositoryContextBase.READ;

	/**
	 * Repository access mode indicating that sharing of lock is allowed and
	 * data will be read from the Repository and possibly stored in the Repository
	 * from changes made to a local copy of the Values object.
	 */
	public static final int SHARE = RepositoryContextBase.SHARE;

	/**
	 * Repository access mode indicating that sharing of lock is disallowed and
	 * data will be read-from and written-to the Repository.
	 */
	public static final int EXCLUSIVE = RepositoryContextBase.EXCLUSIVE;

	/**
	 * Repository wait time symbol indicating that the lock request for the entry
	 * should be blocked indefinitely if it can not be granted.
	 */
	public static final int INDEFINITE = RepositoryContextBase.INDEFINITE;

	/**
	 * Value reserved to represent a context that was deleted.
	 */
	public final static int DELETED = RepositoryContextBase.DELETED;

	/**
	 * Creates a RepositoryContext instance.
	 * @param context The RepositoryContextBase object to
	 * use as the basis to implement this RepositoryContext.
	 */
	public RepositoryContext(RepositoryContextBase context)
	{
		// Every repository operation in this class forwards to this object, so a null context only
		// fails later, on first use.
		_context = context;
	}

	/**
	 * Adds a single named Values object to the collection of Values stored in
	 * the Repository.
	 *
	 * <p>Loads a Values object directly into the repository. If an entry already
	 * exists with this key the value will not be added and the method
	 * will return false.</p>
	 *
	 * <p>To avoid multiple threads attempting to add the same named entry
	 * simultaneously, this method may block until it can be assured that
	 * no other thread is attempting to add the entry concurrently.</p>
	 *
	 * @param ctxKey The name of the entry.
	 * @param value The Values object to be added.
	 * @return true if the Values object was successfully added and false if
	 * another Values object already exists with this key.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public boolean add(String ctxKey, Values value) throws RepositoryException
	{
		// Returns false, not an exception, when the key already exists; only a RepositoryException
		// signals a processing error.
		return _context.add(ctxKey, value);
	}

	/**
	 * Unsupported method.
	 */
	public Object addToEnvironment(String propName, Object propVal)
		 throws NamingException
	{
		// No environment is kept, so all environment accessors throw rather than returning an
		// empty table.
		throw new OperationNotSupportedException("addToEnvironment()" +
			" not supported.");
	}

	/**
	 * Convenience method for binding a new entry into the Repository.
	 *
	 * <p>A wrapper method for the {@link #bind(Name,Object)}
	 * method that accepts a <code>String</code> instead of a <code>Name</code>
	 * using the default JDNI <code>NameParser</code> to parse the string.
	 * Invokes the {@link #bind(Name,Object)} method.</p>
	 *
	 * @param name The name of the object to bind.
	 * @param obj The object to bind. Must be of type Values.
	 * @see #bind(Name,Object)
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public void bind(String name, Object obj) throws NamingException
	{
		// The string is first checked as composite-name syntax in getNameParser(String), then
		// parsed by the repository parser; either step can throw NamingException.
		bind(getNameParser(name).parse(name), obj);
	} // bind

	/**
	 * Binds a new entry names in the repository.
	 *
	 * <p>Behavior of this method is a little harder than typical JDNI implementations,
	 * hence the use of the work "convenience."</p>
	 *
	 * <p>When the name parameter specifies a single path name, this method will
	 * add a new entry to the Repository using the specified name as a key.
	 * If an entry already exists at that path, no object will be bound to the
	 * name and an exception will be thrown.</p>
	 *
	 * <p>As in JDNI, when the name parameter specifies a multi-element path name,
	 * this method will locate and set the Values object at
	 * the end of the named path.</p>
	 *
	 * <p>Important to note, in the case of multi-element path names processing
	 * not support rebinding.</p> 
	 *
	 * <p>When providing support for multi-element names the Repository will assume
	 * that the non leaf elements are in fact Values objects that already
	 * exist in the Repository. These Values objects form a Values 'context'
	 * that mirror a normal JDNI context.</p>
	 *
	 * <p>When processing mult-element paths, the Values objects that represent 
	 * the context are <strong>READ/EXCLUSIVE</strong> locked for this processing.
	 * Writing them back to the Repository is dependent on the Values object
	 * being in the repository.</p>
	 *
	 * <p>If a Values object is specified for the leaf node of the name and an object
	 * already exists with the specified name and the name resolves to a Values
	 * object, an error is generated. If the object does not exist, the Values object
	 * is added.</p>
	 *
	 * <p>When providing context support, if the object following the name is a
	 * <code>ValuesContext</code> the repository will operate on the underlying
	 * <code>Values</code> object stored in <code>ValuesContext.getObject()</code> method.</p>
	 *
	 * @param name The object name (key).
	 * @param obj The object to bind.
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public void bind(Name name, Object obj) throws NamingException
	{
		// root stays null until the EXCLUSIVE get succeeds; the catch blocks test it so they
		// release only a lock this call actually took.
		Name tname = null;
		String ctxKey = null;
		Values root = null;

		try
		{
			// Name.get(0) on an empty name throws an index exception, so an empty name is rejected
			// here as a NamingException instead.
			if (name.isEmpty())
				throw new NamingException("missing context name");

			// using iterator to iterate could be problematic, disturbing the other
			// object, lets build it ourselves
			tname = (Name) name.clone();
			// The first component is the top-level repository key; after the removal below, tname
			// holds the path inside that entry. For components [a, b, c], ctxKey is a and tname is
			// [b, c].
			ctxKey = tname.get(0);

			// if there are multiple node values in this name, lets parse it apart.
			tname.remove(0);

			// More than one component: the top-level entry is fetched under an EXCLUSIVE lock, the
			// nested path is handled on it, and the entry is written back with put. A null result
			// is reported as a missing name.
			if (tname.size() > 0)
			{
				// we have to check to verify that the lead node is a context,
				// better get it locked so it does not change
				if ((root = get(ctxKey,EXCLUSIVE)) == null)
					throw new NamingException("name "+ctxKey+" does not exist, can not bind name "+name.get(0));

				// we have to work through the remaining names
				ValuesContext vctx = new ValuesContext(root, ctxKey, this);
				// put runs only if the nested bind returns normally; any exception skips it, and
				// the catch blocks release the EXCLUSIVE lock instead.
				vctx.bind(tname,obj);

				// must store the results, should be unlocked now
				put(ctxKey,root);
			}

			// lets process the leaf node as if it were a RepositoryContext
			else if (obj instanceof Values || obj instanceof ValuesContext)
			{
				// A ValuesContext is bound by the Values returned from its getObject(), not by the
				// wrapper; a RepositoryContext argument is neither type and falls to the error
				// below.
				boolean added;
				if (obj instanceof ValuesContext)
					added = add(ctxKey, ((Values)((ValuesContext)obj).getObject()));
				else
					added = add(ctxKey, (Values)obj);
				if (!added)
					throw new NamingException("name "+ctxKey+" already exists, can not bind name "+name.get(0));
			}
			else // object is not a Values object
				throw new NamingException("invalid object type, expecting Values found "+obj.getClass().getName());
		}
		catch (RepositoryException e)
		{
			// if root is > null > and we have an exception we should unlock this entry
			try { if (root != null) unlockEntry(ctxKey); } catch (RepositoryException e2) { }
			// Only the message survives the conversion. The RepositoryException, or a subclass
			// such as RepositoryNoLockException, is not attached, so Context callers cannot tell
			// them apart by type.
			throw new NamingException(e.getMessage());
		}
		catch (NamingException e)
		{
			// if root is > null > and we have an exception we should unlock this entry
			try { if (root != null) unlockEntry(ctxKey); } catch (RepositoryException e2) { }
			// NamingExceptions from the checks above arrive with root still null, so no unlock is
			// attempted for them.
			throw e;
		}
		finally
		{
			// close() has an empty body, so this finally block changes no state.
			close();
		}

	} // bind


	/**
	 * Unsupported method (no resources to release).
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public void close() throws NamingException
	{
		// no resources to close
	}

	/**
	 * Composes a name from a prefix and a name, separated by "/".
	 */
	public String composeName(String name, String prefix) 
		throws NamingException
	{
		// If either part is empty the other is returned unchanged, so no leading or trailing
		// separator appears. composeName("c", "a/b") gives "a/b/c"; the argument order is name
		// before prefix, as in JNDI.
		if (prefix.equals(""))
			return name;
		if (name.equals(""))
			return prefix;
		return prefix + "/" + name;
	}

	/**
	 * Composes a name by appending the name to a copy of the prefix.
	 */
	public Name composeName(Name name, Name prefix) throws NamingException
	{
		// The prefix is cloned so that addAll leaves the caller's Name unchanged; for prefix [a,
		// b] and name [c] the result is [a, b, c].
		Name result = (Name) (prefix.clone());
		result.addAll(name);
		return result;
	}

	/**
	 * Tests RepositoryContext for the existence of an entry with the
	 * specified name (key) and returns <code>true</code> if the entry exists.
	 *
	 * @param ctxKey The name of the entry.
	 * @return Returns <code>true</code> if the entry exists.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public boolean containsKey(String ctxKey) throws RepositoryException
	{
		return _context.containsKey(ctxKey);
	}

	/**
	 * Convenience method for creating a new entry into the Repository and
	 * returning a context for it to support path links.
	 *
	 * <p>A wrapper method for the {@link #createSubcontext(Name)}
	 * method that accepts a <code>String</code> instead of a <code>Name</code>
	 * using the default JDNI <code>NameParser</code> to parse the string.
	 * Invokes the {@link #createSubcontext(Name)} method.</p>
	 *
	 * @param name The name of the context to create.
	 * @return Returns ValuesContext for the newly created entry.
	 * @see #createSubcontext(Name)
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public Context createSubcontext(String name) throws NamingException
	{
		return createSubcontext(getNameParser(name).parse(name));
	} // createSubcontext

	/**
	 * Convenience method creates a new entry names in Repository and returns
	 * the created <code>ValuesContext</code>.
	 *
	 * <p>Behavior of this method is a little harder than typical JDNI implementations,
	 * hence the use of the work "convenience."</p>
	 *
	 * <p>When the name parameter specifies a single path name, this method will
	 * add a new empty entry to the Repository using the specified name as a key.
	 * If an entry already exists at that path, no object will be bound to the
	 * name and an exception will be thrown.</p>
	 *
	 * <p>As in JDNI, when the name parameter specifies a multi-element path name,
	 * this method will locate and create a new Values object at
	 * the end of the named path.</p>
	 *
	 * <p>When providing support for multi-element names the Repository will assume
	 * that the non leaf elements are in fact Values objects that already
	 * exist in the Repository. These Values objects form a Values 'context'
	 * that mirror a normal JDNI context.</p>
	 *
	 * <p>When processing mult-element paths, the Values objects that represent 
	 * the context are <strong>READ/EXCLUSIVE</strong> locked for this processing.
	 * Writing them back to the Repository is dependent on the Values object
	 * being in the repository.</p>
	 *
	 * <p>If a Values object is specified for the leaf node of the name and an object
	 * already exists with the specified name and the name resolves to a Values
	 * object, an error is generated. If the object does not exist, the new Values object
	 * is added and a ValuesContext for the object is returned.</p>
	 *
	 *
	 * @param name The createSubcontext object name (key).
	 * @return Returns ValuesContext for the newly added entry.
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public Context createSubcontext(Name name) throws NamingException
	{
		Name tname = null;
		String ctxKey = null;
		Values root = null;

		try
		{
			// using iterator to iterate could be problematic, disturbing the other
			// object, lets build it ourselves
			tname = (Name) name.clone();
			if (name.isEmpty())
				throw new NamingException("missing object name");

			ctxKey = name.get(0);
			// if there are multiple node values in this name, lets parse it apart.
			tname.remove(0);

			// Multi-component: the nested context is created inside the EXCLUSIVE-locked top-level
			// entry, which is written back before the new context is returned.
			if (tname.size() > 0)
			{
				// we have to check to verify that the lead node is a context,
				// better get it locked so it does not change
				if ((root = get(ctxKey,EXCLUSIVE)) == null)
					throw new NamingException("name "+ctxKey+" does not exist, can not create context "+name.toString());

				// we have to work through the remaining names
				ValuesContext vctx = new ValuesContext(root, ctxKey, this);
				Context nctx = vctx.createSubcontext(tname);

				// must store the results
				put(ctxKey,root);

				return nctx;
			}
			else // lets process the leaf node as if it were a RepositoryContext
			{
				// Single component: a new empty Values becomes the top-level entry, and the
				// returned ValuesContext wraps that same instance under the same key.
				root = new Values();
				if (!add(ctxKey, root))
					throw new NamingException("name "+ctxKey+" already exists, can not create context "+name.toString());
				return new ValuesContext(root, ctxKey, this);
			}
		}
		catch (RepositoryException e)
		{
			// An unlock failure is swallowed so the caller sees the original error.
			try  { if (root != null && tname.size() > 0) unlockEntry(ctxKey); } catch (RepositoryException e2) { }
			throw new NamingException(e.getMessage());
		}
		catch (NamingException e)
		{
			try  { if (root != null && tname.size() > 0) unlockEntry(ctxKey); } catch (RepositoryException e2) { }
			throw e;
		}
		finally
		{
			close();
		}
	} // createSubcontext


	/**
	 * Convenience method for deleting an entry using a string name.
	 * Invokes the {@link #destroySubcontext(Name)} method.
	 */
	public void destroySubcontext(String name) throws NamingException
	{
		destroySubcontext(getNameParser(name).parse(name));
	}

	/**
	 * Convenience method deletes an existing entry and all its sub-entries from
	 * the Repository.
	 *
	 * <p>Behavior of this method is a little harder than typical JDNI implementations,
	 * hence the use of the work "convenience."</p>
	 *
	 * <p>When the name parameter specifies a single path name, this method will
	 * remove the entry from the Repository using the specified name as a key.
	 * If an entry does not exist at that path, an exception will be thrown.</p>
	 *
	 * <p>As in JDNI, when the name parameter specifies a multi-element path name,
	 * this method will locate and delete the entry and all of its sub-<code>Values</code>
	 * at the end of the named path. If an entry does not exist at that path,
	 * an exception will be thrown.</p>
	 *
	 * <p>When providing support for multi-element names the Repository will assume
	 * that the non leaf elements are in fact Values objects The leaf node is
	 * presumed to be a Values object as well. These Values objects form a
	 * Values 'context' that mirror a normal JDNI context.</p>
	 *
	 * <p>When processing mult-element paths, the Values objects that represent 
	 * the context are <strong>READ/EXCLUSIVE</strong> locked for this processing.
	 * Writing them back to the Repository is dependent on the Values object
	 * being in the repository.</p>
	 *
	 * <p>As alluded to above when deleting using a context like name, the last
	 * named element has to be a Values object to delete its sub-elements.</p>
	 *
	 * <p>If the context path can not be built for any reason, an exception will
	 * be thrown.
	 *
	 * @param name The name of the object to unbind. Must exist.
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public void destroySubcontext(Name name) throws NamingException
	{
		String ctxKey = null;
		Name tname = (Name) name.clone();
		Values root = null;

		try
		{
			// using iterator to iterate could be problematic, disturbing the other
			// object, lets build it ourselves
			if (name.isEmpty())
				throw new NamingException("missing object name");

			ctxKey = name.get(0);

			// if there are multiple node values in this name, lets parse it apart.
			tname.remove(0);

			// Only the first component addresses a repository entry; deeper components are
			// destroyed inside it through ValuesContext, and the modified entry is stored back
			// with put.
			if (tname.size() > 0)
			{
				// we have to check to verify that the lead node is a context,
				// better get it locked so it does not change
				if ((root = get(ctxKey,EXCLUSIVE)) == null)
					throw new NamingException("name "+name.get(0)+" does not exist, can not delete context "+name.toString());

				// we have to work through the remaining names
				ValuesContext vctx = new ValuesContext(root, ctxKey, this);
				vctx.destroySubcontext(tname);

				// must store the results, should be unlocked now
				put(ctxKey,root);
			}
			else // lets process the leaf node as if it were a regular context
			{
				// A single component removes the top-level entry itself, including anything nested
				// within its Values.
				if (!remove(ctxKey))
					throw new NamingException("name "+ctxKey+" does not exist, can not delete context "+name.toString());
			}
		}
		catch (RepositoryException e)
		{
			try { if (root != null) unlockEntry(ctxKey); } catch (RepositoryException e2) { }
			throw new NamingException(e.getMessage());
		}
		catch (NamingException e)
		{
			try { if (root != null) unlockEntry(ctxKey); } catch (RepositoryException e2) { }
			throw e;
		}
		finally
		{
			close();
		}
	} // destroySubcontext


	/**
	 * Returns an enumerator object for this collection. Clients can loop through
	 * this collection using methods <code>hasMoreElements()</code> and
	 * <code>nextElement()</code> from the <code>Enumeration</code> interface.
	 * @return The collection enumeration.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public Enumeration elements() throws RepositoryException
	{
		return _context.elements();
	}

	/**
	 * Retrieves the named object with a READ lock, waiting indefinitely.
	 * @param ctxKey The name of the object to lookup. Must exist.
	 * @return Repository Values object accessed.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public Values get(String ctxKey) throws RepositoryException
	{
		// Same as get(ctxKey, READ, INDEFINITE): blocks until the READ lock is granted, and the
		// lock is released with unlockEntry.
		return get(ctxKey, READ, INDEFINITE);
	}

	/**
	 * Retrieves the named object using the lock mode specified in the
	 * lockMode parameter.
	 *
	 * <p>Lock modes must be one of RepositoryContext.READ, RepositoryContext.EXCLUSIVE,
	 * RepositoryContext.SHARE.</p>
	 *
	 * <p>Since an exception can be thrown, callers should always perform operations
	 * requiring this data within the <code>try</code> block, followed immediately
	 * by the <code>finally</code> clause calling the {@link #unlockEntry(String)}
	 * method.</p>
	 *
	 * @param ctxKey The name of the object to lookup. Must exist.
	 * @param lockMode Lock mode flag to be used.
	 * @return Repository Values object accessed.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public Values get(String ctxKey, int lockMode) throws RepositoryException
	{
		// INDEFINITE is -1, so this blocks without timeout; the methods in this class treat a null
		// result as a missing entry.
		return get(ctxKey, lockMode, INDEFINITE);
	} // get


	/**
	 * Retrieves the named object using the lock mode specified in the
	 * lockMode parameter. If the named entry can not be locked within the
	 * amount of time specified by waitSecs parameter an exception is not thrown
	 * and the method returns null.
	 *
	 * <p>Lock modes must be one of RepositoryContext.READ, RepositoryContext.EXCLUSIVE,
	 * RepositoryContext.SHARE.</p>
	 *
	 * <p>Since an exception can be thrown, callers should always perform operations
	 * requiring this data within the <code>try</code> block, followed immediately
	 * by the <code>finally</code> clause calling the {@link #unlockEntry(String)}
	 * method IF a non-null value is returned by this method.</p>
	 *
	 * @param ctxKey The name of the object to lookup. Must exist.
	 * @param lockMode Lock mode flag to be used, values must be READ, SHARE, EXCLUSIVE.
	 * @param waitSecs Blocking time in seconds, values must be INDEFINITE or greater.
	 * @return Repository Values object accessed if the lock request can be granted
	 * within the specified time or null.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public Values get(String ctxKey, int lockMode, int waitSecs) throws RepositoryException
	{
		// Lock mode and wait are passed through without checks here.
		return _context.get(ctxKey, lockMode, waitSecs);
	} // get

	/**
	 * Retrieves the state of this context within the Repository. <code>true</code>
	 * enables, <code>false</code> disables and <code>DELETED</code>
	 * is reserved to mean the context was deleted the Repository
	 * API.
	 * @return <code>true</code> to enable or <code>false</code> to disable.
	 * And DELETED (0) state to indicate the context has been deleted.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public int getContextState() throws RepositoryException
	{
		// The state is an int, and DELETED (0) is told apart from other states only by value.
		return _context.getContextState();
	}

	/**
	 * Unsupported method.
	 */
	public Hashtable getEnvironment() throws NamingException
	{
		throw new OperationNotSupportedException("getEnvironment()" +
			" not supported.");
	}

	/**
	 * Retrieves the key value associated with this RepositoryContext.  Every RepositoryContext
	 * has a key value that the Repository uses to index its location within the repository and
	 * to identify it uniquely.  RepositoryContexts differ from ValuesContexts in that a RepositoryContextBase
	 * instance always is used as the basis for implementing the RepositoryContext functionality
	 * and the RepositoryContextBase instance uses a key to identify the underlying Values object
	 * where the functionality is carried out
	 *
	 * @return The key value associated with this RepositoryContext instance.
	 */
	public String getKey() throws RepositoryException
	{
		return _context.getKey();
	}

	/**
	 * Unsupported method.
	 */
	public String getNameInNamespace() throws NamingException
	{
		throw new OperationNotSupportedException("getNameInNamespace()" +
			" not supported.");
	}

	/**
	 * Get the JDNI name parser.
	 * @param name The name of the context or objects within context.
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public NameParser getNameParser(String name) throws NamingException
	{
		// new CompositeName(name) throws InvalidNameException on malformed composite syntax, such
		// as an unmatched quote. Apart from that check, the built name is unused, because the same
		// parser is returned for every name.
		return getNameParser(new CompositeName(name));
	}

	/**
	 * Get the JDNI name parser. The JDNI name parser parses names relative
	 * to this context that are structured names.
	 * @param name The name of the context or objects within context.
	 * @return The standardized wmrepoNameParser instance/
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public NameParser getNameParser(Name name) throws NamingException
	{
		// There is one parser per RepositoryContext instance, created by the field initializer and
		// shared by all calls.
		return _parser;
	} // getNameParser

	/**
	 * Retrieves the RepositoryContextBase object used as the basis for this RepositoryContext's functionality.
	 *
	 * @see com.wm.app.repo.RepositoryContextBase
	 * @return The RepositoryContextBase object used as the basis for this RepositoryContext's functionality.
	 */
	public Object getObject()
	{
		// Returns the backing RepositoryContextBase, not a Values. bind and rebind unwrap only
		// ValuesContext, so passing a RepositoryContext to them fails the type check.
		return _context;
	}

	/**
	 * Method to determine if the entry is locked.
	 * @param entryKey The name of entry whose lock status is being checked.
	 * @return A boolean flag response if the entry is locked.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public boolean isEntryLocked(String entryKey) throws RepositoryException
	{
		return _context.isEntryLocked(entryKey);
	}

	/**
	 * Returns an enumeration object for this collection.  Clients can loop through
	 * this collection using methods <code>hasMoreElement()</code> and
	 * <code>nextElement()</code> from the <code>Enumeration</code> interface.
	 * @return Enumeration of names of all entries within the repository.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public Enumeration keys() throws RepositoryException
	{
		return _context.keys();
	}

	/**
	 * Method to retrieve all names below the specified Values object starting
	 * at the specified name path.
	 *
	 * <p>Names returned in this set are aliased to non-empty Values objects
	 * stored in the repository using the Name in the entry.</p>
	 * 
	 * <p>For details review the JDNI specification.</p>
	 *
	 * @param name Name of the object to list the names of the objects below
	 * the context
	 * @return An enumeration of the Names in the context
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public NamingEnumeration list(String name) throws NamingException
	{
		return list(getNameParser(name).parse(name));
	}

	/**
	 * Method to retrieve all names below the specified Values object starting
	 * at the specified name path.
	 *
	 * <p>Names returned in this set are aliased to non-empty Values objects
	 * stored in the repository using the Name in the entry.</p>
	 * 
	 * <p>For details review the JDNI specification.</p>
	 *
	 * <p>Method behavior must conform to JDNI specification as follows.</p>
	 *
	 * <p>If the desired context is the current context then the Enumerator
	 * returns the names of entries within the Repository. </p>
	 *
	 * <p>If the desired context is another context then the enumeration will
	 * return the Name of the elements in the NamingEnumeration return type.</p>
	 *
	 * <p>Note: JNDI has the line '...bound in the named context...' and it
	 * means the Name in both tag. There is not supposed to be any dereferencing
	 * to get the element name. JNDI does allow the returned Objects to implement
	 * the Context interface, or any specialized version of context. The method
	 * parameter is the name of the context.</p>
	 *
	 * @param name name of the object to list the names of the objects below the context
	 * @return an enumeration of the Names in the context
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public NamingEnumeration list(Name name) throws NamingException
	{
		Name tname = null;
		String objkey = null;

		try
		{
			// using iterator to iterate could be problematic, disturbing the other
			// object, lets build it ourselves
			tname = (Name) name.clone();
			// An empty name lists the top-level repository keys instead of being rejected, unlike
			// the other name-based methods.
			if (name.isEmpty())
				return new ListOfNames(keys());

			objkey = name.get(0);
			Values root = get(objkey);
			if (root == null)
				throw new NamingException("name "+objkey+" does not exist, can not list keys");

			// if there are multiple node values in this name,
			if (tname.size() > 0)
			{
				// the names must be arrays to be removed, build new ones
				tname.remove(0);

				// we have to work through the remaining names
				ValuesContext vctx = new ValuesContext(root, objkey, this);
				return vctx.list(tname);
			}
			else
				return new ListOfNames(root.keys());
		}
		catch (RepositoryException e)
		{
			throw new NamingException(e.getMessage());
		}
		finally
		{
			close();
		}
	}

	/**
	 * Unsupported method.
	 */
	public NamingEnumeration listBindings(String name) 
		throws NamingException
	{
		throw new OperationNotSupportedException(
			"listBindings() not supported.");
	}

	/**
	 * Unsupported method.
	 */
	public NamingEnumeration listBindings(Name name) 
		throws NamingException
	{
		throw new OperationNotSupportedException(
			"listBindings() not supported.");
	}

	/**
	 * Explicitly requests a lock on the repository.
	 * Locking the repository prevents anyone else from using Repository resources,
	 * until the lock is released via {@link com.wm.app.repo.RepositoryContext#unlockContext}
	 *
	 * @return True If this process was the one to lock the repository.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public boolean lockContext() throws RepositoryException
	{
		return _context.lockContext();
	}

	/**
	 * Specialized locking method that allows one process to acquire a Repository
	 * for any reason.
	 *
	 * <p>Lock modes must be one of RepositoryContext.READ, RepositoryContext.EXCLUSIVE,
	 * RepositoryContext.SHARE.</p>
	 *
	 * <p>Each lock mode causes different types of lock acquisitions and provides correspondingly
	 * intered behavior.</p>
	 *
	 * <ol>
	 *	<li><b>READ</b> Acquires a non-exclusive lock on the Repository entry unless
	 * another process is already using an exclusive lock.  Any number of
	 * non-exclusive locks may be granted on an entry.  This method does
	 * not grant READ access to a THREAD if lock(s) already in place by
	 * that same THREAD.  In the case that the current thread has previously 
	 * locked this entry and calls this method with an exclusive lock request 
	 * be sure to call {@link #unlockEntry(String)} twice to get and release 
	 * the same locks.  The first to lock a repository entry in EXCLUSIVE mode
	 * must also unlock the entry in EXCLUSIVE mode, that same thread can
	 * dummy lock the entry with a READ lock request without release the EXCLUSIVE
	 * lock on the repository entry.  As a matter of correct behavior, this
	 * should be avoided.</li>
	 *	<li><b>SHARE</b> Acquires a non-exclusive lock on the Repository entry
	 * and serves as a signal to other processes that distributed coherency
	 * of the entry in Repository may be co-managed by this and other processes
	 * for the benefit of building coherent non-hierarchial data store in
	 * the Repository. Request for a SHARE mode lock acquire the lock and create
	 * the lock to signal share to other processes.  Requests for EXCLUSIVE lock 
	 * will still be denied if other locks are in place, but 
	 * future requests for SHARE lock modes are not, they gain a share.  This
	 * also signals to the requesting process that others are using the same 
	 * locking to co-manage the entry.</li>
	 * 	<li><b>EXCLUSIVE</b> This method attempts to gain explicit control over the
	 * named entry for the purpose of updating the entry in the Repository.</li>
	 * </ol>
	 *
	 * <p>As with the other lock requests above unless other wise stated the request
	 * may be denied because some other process is holding a lock on the entry.</p>
	 *
	 * <p><i>Important to note that EXCLUSIVE lock requests will not be granted
	 * to the same <code>Thread</code> if it currently holds a SHARE or READ lock.</i></p>
	 *
	 * <p>Since an exception can be thrown, callers should always perform operations
	 * requiring this data within the <code>try</code> block, followed immediately
	 * by the <code>finally</code> clause calling the unlockEntry(String ctxKey)
	 * method.</p>
	 *
	 * @param ctxKey The name of the object to lock. Must exist.
	 * @param lockMode Lock mode flag to be used (READ, SHARE, EXCLUSIVE).
	 * @param waitSecs Blocking time in seconds.
	 * @return true if the lock request was granted.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public boolean lockEntry(String ctxKey, int lockMode, int waitSecs)
		 throws RepositoryException
	{
		// Returns false when the lock is not granted within waitSecs; rebind treats false as
		// failure to obtain the lock.
		return _context.lockEntry(ctxKey, lockMode, waitSecs);
	}


	/**
	 * Retrieves the named object for this context
	 *
	 * @param name the name of the object to lookup
	 *
	 * @return A repository Values object or ValuesContext
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public Object lookup(String name) throws NamingException
	{
		return lookup(getNameParser(name).parse(name));
	}

	/**
	 * Retrieves the named object for this context
	 *
	 * @param name the name of the object to lookup
	 *
	 * @return A repository Values object or ValuesContext
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public Object lookup(Name name) throws NamingException
	{
		Name tname = null;
		Values o = null;
		Object vo = null;

		try
		{
			if (name.isEmpty())
				throw new NamingException("missing context name");

			// using iterator to iterate could be problematic, disturbing the other
			// object, lets build it ourselves
			tname = (Name) name.clone();
			String ctxKey = tname.get(0);
			// One READ get resolves the first component before the method chooses between the
			// nested and single-component paths; a null result is reported as a missing name on
			// either path.
			o = get(ctxKey,READ);

			// if there are multiple node values in this name,
			tname.remove(0);
			if (tname.size() > 0)
			{
				// we have to work through the remaining names

				if (o == null)
					throw new NamingException("name "+ctxKey+" does not exist, can not lookup name "+name.get(0));

				ValuesContext vctx = new ValuesContext(o, ctxKey, this);
				// A null from the nested lookup becomes a NamingException, so lookup never returns
				// null.
				vo = vctx.lookup(tname);
				if (vo == null)
					throw new NamingException("name "+tname.get(0)+" does not exist, can not lookup");
			}
			else // otherwise the leaf node is an Object
			{
				// lets process the leaf node as if it were a context
				if (o == null)
					throw new NamingException("name "+ctxKey+" does not exist, can not lookup");

				// A single component always yields a ValuesContext wrapping the entry, never the
				// bare Values.
				vo = new ValuesContext(o, ctxKey, this);
			}

			return vo;
		}
		catch (RepositoryException e)
		{
			throw new NamingException(e.getMessage());
		}
		finally
		{
			close();
		}
	} // lookup

	/**
	 * Unsupported method.
	 */
	public Object lookupLink(String name) throws NamingException
	{
		throw new OperationNotSupportedException(
			"lookupLink() not supported.");
	}

	/**
	 * Unsupported method.
	 */
	public Object lookupLink(Name name) throws NamingException
	{
		throw new OperationNotSupportedException(
			"lookupLink() not supported.");
	}

	/**
	 * This method puts a Values object into the repository.
	 * the method as ~update but fails if not locked.
	 *
	 * @param ctxKey The name of the object to swap in the repository. Must exist.
	 * @param value The Values object to swap.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public void put(String ctxKey, Values value) throws RepositoryException
	{
		// Per the base contract, the first put of a key adds it and leaves it EXCLUSIVE to this
		// process, and a null key or value fails.
		_context.put(ctxKey, value);
	}

	/**
	 * Convenience method for rebinding an entry in the Repository.
	 *
	 * <p>A wrapper method for the {@link #rebind(Name,Object)}
	 * method that accepts a <code>String</code> instead of a <code>Name</code>
	 * using the default JDNI <code>NameParser</code> to parse the string.
	 * Invokes the {@link #rebind(Name,Object)} method.</p>
	 *
	 * @param name The name of the object to rebind.
	 * @param obj The object to bind. Must be of type Values.
	 * @see #rebind(Name,Object)
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public void rebind(String name, Object obj) throws NamingException
	{
		rebind(getNameParser(name).parse(name), obj);
	}

	/**
	 * Convenience method for updating a new entry into the repository.
	 *
	 * <p>Behavior of this method is a little harder than typical JDNI implementations,
	 * hence the use of the work "convenience."</p>
	 *
	 * <p>When the name parameter specifies a single path name, this method will
	 * set the updated Values in the Repository using the specified name as a key.
	 * If an entry already exists at that path, its contents are replaced with
	 * the new Values, if it does not exist, the new Values it added as a new
	 * entry in the Repository.</p>
	 *
	 * <p>As in JDNI, when the name parameter specifies a multi-element path name,
	 * this method will locate and update the Values at the end of the named path.
	 * In this case, the end of the name must be an Values object, and can not
	 * be empty. If the entry does not exist an exception is thrown.</p>
	 *
	 * <p>When providing support for multi-element names the Repository will assume
	 * that the named element is in fact a Values objects and will resolve this
	 * before doing the writing.</p>
	 *
	 * <p>When processing mult-element paths, the Values objects that represent 
	 * the context are <strong>READ/EXCLUSIVE</strong> locked for this processing.
	 * Writing them back to the Repository is dependent on the Values object
	 * being in the repository.</p>
	 *
	 * <p>Note: If using entry locking the leaf node of the path must be locked
	 * and must remain locked before calling this method, before resolution of
	 * the name with the repository completes in order to assure there are no
	 * changes to the entry that is to be updated.</p>
	 *
	 * <p>When providing context support, if the object following the name is a
	 * <code>ValuesContext</code> the repository will operate on the underlying
	 * <code>Values</code> object stored in <code>ValuesContext.getObject()</code> method.</p>
	 *
	 *
	 * @param name The rebind object name (key).
	 * @param obj The object to bind.
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public void rebind(Name name, Object obj) throws NamingException
	{
		Name tname = null;
		String ctxKey = null;
		Values root = null;
		boolean locked = false;

		try
		{
			if (name.isEmpty())
				throw new NamingException("missing context name");

			// using iterator to iterate could be problematic, disturbing the other
			// object, lets build it ourselves
			tname = (Name) name.clone();
			ctxKey = tname.get(0);

			// if there are multiple node values in this name, lets parse it apart.
			tname.remove(0);
			if (tname.size() > 0)
			{
				// we have to check to verify that the lead node is a context,
				// better get it locked so it does not change
				if ((root = get(ctxKey,EXCLUSIVE)) == null)
					throw new NamingException("name "+ctxKey+" does not exist, can not rebind name ");

				// we have to work through the remaining names
				ValuesContext vctx = new ValuesContext(root, ctxKey, this);
				vctx.rebind(tname,obj);

				// must store the results, should be unlocked now
				put(ctxKey,root);
				 return;
			}
			// lets process the leaf node as if it were a regular context
			else if (obj instanceof Values || obj instanceof ValuesContext)
			{
				// The single-component path takes the EXCLUSIVE lock itself, with an indefinite
				// wait, instead of fetching through get; a false return from lockEntry becomes a
				// NamingException.
				if (lockEntry(ctxKey, EXCLUSIVE, INDEFINITE))
				{
					locked = true;
					if (obj instanceof ValuesContext)
						put(ctxKey, ((Values)((ValuesContext)obj).getObject()));
					else
						put(ctxKey, (Values)obj);
				}
				else
					throw new NamingException("name "+ctxKey+" can not obtain repository lock");
			}
			else // object is not a Values object
				throw new NamingException("invalid object type, expecting Values found "+obj.getClass().getName());
		}
		catch (RepositoryException e)
		{
			// if root is > null > and we have an exception we should unlock this entry
			try { if (root != null || locked) unlockEntry(ctxKey); } catch (RepositoryException e2) { }
			throw new NamingException(e.getMessage());
		}
		catch (NamingException e)
		{
			// if root is > null > and we have an exception we should unlock this entry
			try { if (root != null) unlockEntry(ctxKey); } catch (RepositoryException e2) { }
			throw e;
		}
		finally
		{
			close();
		}
	} // rebind

	/**
	 * Removes an entry from the repository - imediately after removal,
	 * the entry can no longer be accessed via this API.
	 *
	 * @param ctxKey The name of the object to remove. Must exist.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public boolean remove(String ctxKey) throws RepositoryException
	{
		// Returns false when nothing was removed, per the base contract.
		return _context.remove(ctxKey);
	}

	/**
	 * Unsupported method.
	 */
	public Object removeFromEnvironment(String propName)
		 throws NamingException
	{
		throw new OperationNotSupportedException("removeFromEnvironment()" +
			" not supported.");
	}

	/**
	 * Unsupported method.
	 *
	 * <p>From JDNI: This method is intended for simple renames; not cross context renames.</p>
	 */
	public void rename(String oldName, String newName) throws NamingException
	{
		throw new OperationNotSupportedException("rename() not supported.");
	}

	/**
	 * Unsupported method.
	 *
	 * <p>From JDNI: This method is intended for simple renames; not cross context renames.</p>
	 */
	public void rename(Name oldName, Name newName) throws NamingException
	{
		throw new OperationNotSupportedException("rename() not supported.");
	}

	/**
	 * Sets the state of this context within the Repository. <code>true</code>
	 * enables, <code>false</code> disables and <code>DELETED</code>
	 * is reserved to mean the context was deleted the Repository
	 * API.
	 * @param state <code>true</code> to enable or <code>false</code> to disable.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public void setContextState(int state) throws RepositoryException
	{
		_context.setContextState(state);
	}

	/**
	 * Convenience method for unbinding an entry from the Repository.
	 *
	 * <p>A wrapper method for the {@link #unbind(Name)}
	 * method that accepts a <code>String</code> instead of a <code>Name</code>
	 * using the default JDNI <code>NameParser</code> to parse the string.
	 * Invokes the {@link #unbind(Name)} method.</p>
	 *
	 * @param name The unbind object name (key).
	 * @see #unbind(Name)
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public void unbind(String name) throws NamingException
	{
		unbind(getNameParser(name).parse(name));

	}

	/**
	 * Convenience method deletes an existing entry from the Repository.
	 *
	 * <p>Behavior of this method is a little harder than typical JDNI implementations,
	 * hence the use of the work "convenience."</p>
	 *
	 * <p>When the name parameter specifies a single path name, this method will
	 * remove the entry from the Repository using the specified name as a key.
	 * If an entry does not exist at that path, an exception will be thrown.</p>
	 *
	 * <p>As in JDNI, when the name parameter specifies a multi-element path name,
	 * this method will locate and delete the Values at the end of the named path.
	 * If an entry does not exist with that root and the last date value, an
	 * exception will be thrown.</p>
	 *
	 * <p>When providing support for multi-element names the Repository will assume
	 * that the non leaf elements are in fact Values objects The leaf node is
	 * presumed to be a data value in the Values object. These Values objects
	 * form a Values 'context' that mirror a normal JDNI context.</p>
	 *
	 * <p>When processing mult-element paths, the Values objects that represent 
	 * the context are <strong>READ/EXCLUSIVE</strong> locked for this processing.
	 * Writing them back to the Repository is dependent on the Values object
	 * being in the repository.</p>
	 *
	 * <p>As alluded to above when deleting using a context like name, the last
	 * named element has to be a <strong>data</strong> Values object to delete
	 * the next level of Values in the name.</p>
	 *
	 * <p>If the context path can not be built for any reason, an exception will
	 * be thrown.
	 *
	 * @param name The unbind object name (key).
	 * @exception NamingException thrown if an error occurs during processing.
	 */
	public void unbind(Name name) throws NamingException
	{
		Name tname = null;
		String ctxKey = null;
		Values root = null;

		try
		{
			if (name.isEmpty())
				throw new NamingException("missing context name");

			// using iterator to iterate could be problematic, disturbing the other
			// object, lets build it ourselves
			tname = (Name) name.clone();
			ctxKey = tname.get(0);

			// if there are multiple node values in this name, lets parse it apart.
			tname.remove(0);

			// One component removes the whole top-level entry. More components unbind the leaf
			// inside the EXCLUSIVE-locked entry, which is then written back.
			if (tname.size() > 0)
			{
				// we have to work through the remaining names
				// we have to check to verify that the lead node is a context,
				// better get it locked so it does not change
				if ((root = get(ctxKey,EXCLUSIVE)) == null)
					throw new NamingException("name "+ctxKey+" does not exist, can not unbind name ");

				ValuesContext vctx = new ValuesContext(root, ctxKey, this);
				vctx.unbind(tname);

				// must store the results
				put(ctxKey,root);
			}
			// lets process the leaf node as if it were a regular context
			else if (!remove(ctxKey))
				throw new NamingException("name "+ctxKey+" does not exist, can not unbind name ");
		}
		catch (RepositoryException e)
		{
			// if root is > null > and we have an exception we should unlock this entry
			try { if (root != null) unlockEntry(ctxKey); } catch (RepositoryException e2) { }
			throw new NamingException(e.getMessage());
		}
		catch (NamingException e)
		{
			// if root is > null > and we have an exception we should unlock this entry
			try { if (root != null) unlockEntry(ctxKey); } catch (RepositoryException e2) { }
			throw e;
		}
		finally
		{
			close();
		}
	} // unbind

	/**
	 * Releases exclusive control of the repository and returns it to
	 * the inventory of repository resources.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public void unlockContext() throws RepositoryException
	{
		_context.unlockContext();
	}

	/**
	 * Releases exclusive control of the named entry and returns it to
	 * the inventory of repository resources.
	 * @param entryKey The name of the object to unlock. Must exist.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public void unlockEntry(String entryKey) throws RepositoryException
	{
		// Must be paired with each successful get or lockEntry on the same key; per the lockEntry
		// notes, a thread holding two locks on an entry calls this twice.
		_context.unlockEntry(entryKey);
	}


	/**
	 * This method updates a Values object in the repository.
	 *
	 * @param ctxKey The name of the object to swap in the repository. Must exist.
	 * @param value The Values object to swap.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public void update(String ctxKey, Values value) throws RepositoryException
	{
		// Unlike put, update fails with an exception when the key does not already exist.
		_context.update(ctxKey, value);
	}


	/**
	 * Helper object for building and returning enumeration for list requests.
	 */
	class ListOfNames implements NamingEnumeration
	{
		/**
		 * Wraps a key enumeration so list() can return a NamingEnumeration; next() turns each key
		 * into a NameClassPair.
		 */
		private Enumeration _names;

		/**
		 * Constructor initializes the function with the passed enumeration.
		 * @param names An enumeration of the names below the current context.
		 */
		public ListOfNames(Enumeration names)
		{
			_names = names;
		}

		/**
		 * Method to release the enumeration.
		 */
		public void close()
		{
			// nothing to release.
		}

		/**
		 * Method to determine if there are elements left within the enumeration.
		 * @return true or false
		 */
		public boolean hasMore() throws NamingException
		{
			return _names.hasMoreElements();
		} // hasMore

		/**
		 * Method to determine if there are elements left within the enumeration.
		 * @return true or false
		 */
		public boolean hasMoreElements()
		{
			// Enumeration methods cannot throw checked exceptions, so a NamingException here reads
			// as the end of the enumeration.
			try
			{
				return hasMore();
			}
			catch (NamingException e)
			{
				return false;
			}
		} // hasMoreElements

		/**
		 * Method to retrieve the next within the enumeration.
		 * @return Next element.
		 */
		public Object next() throws NamingException
		{
			NameClassPair element = null;
			String className = null;
			// The wrapped enumeration must yield String keys; once it is exhausted, nextElement
			// throws NoSuchElementException before any lookup.
			String tempName = (String)_names.nextElement();

			try
			{
				// The class name is found by fetching the key through the enclosing
				// RepositoryContext's get, which takes a READ lock and waits without timeout.
				className = get(tempName).getClass().getName();
			}
			catch (RepositoryException e)
			{
				// A failed fetch reports the literal text "null" as the class name, so one
				// unreadable entry does not stop the listing.
				className = "null";
			}
			element = new NameClassPair(tempName, className);
			return element;
		} // next 

		/**
		 * Method to retrieve the next within the enumeration.
		 * @return Next element.
		 */
		public Object nextElement()
		{
			try
			{
				return next();
			}
			catch (NamingException e)
			{
				// The NamingException's message is carried over but its type is not, because
				// nextElement can only throw unchecked exceptions.
				throw new NoSuchElementException(e.getMessage());
			}
		} // nextElement 

	} // class ListOfNames

} // class RepositoryContext
