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
 * ValuesContext is the JNDI wrapper layer over
 * Values objects.
 * It provides a Context interface to
 * directly manipulate values objects.
 * 
 */

public class ValuesContext implements Context {

	/**
	 * The interal structure of the remaining objects
	 * in the composite name.
	 */
	private Object _value = null;

	/**
	 * wmrepo name parser.
	 */
	private NameParser _parser = new wmrepoNameParser();

	/**
	 * The parent repository context. The context is used
	 * to check if the entry has been locked for editing.
	 * This prevents the entry from being replaced.
	 */
	private RepositoryContext _parent = null;

	/**
	 * The key of the root entry being read.
	 */
	private String _rootKey = null;

	
	/**
	 * Object constructor.
	 */
	public ValuesContext(Object obj, String key, RepositoryContext context) {
		// obj must be a Values or a Hashtable. Any other type reaches the Hashtable cast in every
		// operation and throws ClassCastException. key and context are passed unchanged to each
		// nested context, so a lock check deep in the tree always tests the root entry.
		_value = obj;
		_parent = context;
		_rootKey = key;
	}

	/**
	 * Adds a new environment property to the environment of this context.
	 *
	 * @param propName the name of the property being added to the environment.
	 * @param propVal the value of the property being added to the environment.
	 * @return the previous value of this property, null if the property was not in the environment.
	 * @exception NamingException if a naming exception occurs.
	 */
	public Object addToEnvironment(String propName, Object propVal) throws NamingException
	{
		throw new OperationNotSupportedException("addToEnvironment() not supported.");
	}

	/**
	 * Binds the name to an object.
	 *
	 * @param name the name to bind; may not be empty.
	 * @param obj the object to be bound.
	 * @exception NamingException if a naming exception occurs.
	 */
	public void bind(String name, Object obj) throws NamingException
	{
		// String names are split by the wmrepo parser, not as composite names.
		bind(getNameParser(name).parse(name), obj);
	}

	/**
	 * Binds the name to an object.
	 *
	 * @param name the name to bind; may not be empty.
	 * @param obj the object to be bound.
	 * @exception NamingException if a naming exception occurs.
	 */
	public void bind(Name name, Object obj) throws NamingException
	{
		Object value = null;

		if(name.isEmpty())
		{
			throw new NamingException("missing object name.");
		}

		if(obj == null)
		{
			throw new NamingException("bind object must not be null");
		}

		if(_value instanceof Values)
		{
			value = ((Values)_value).get(name.get(0));
		}
		else
		{
			value = ((Hashtable)_value).get(name.get(0));
		}

		if(name.size() > 1)
		{
			if(value == null)
			{
				throw new NamingException("name " + name.get(0) + " does not exist, can not bind name " + name.toString());
			}
			else if((value instanceof Values) || (value instanceof Hashtable))
			{
				// Clone first so that remove(0) does not shorten the caller's Name.
				Name remaining = (Name)name.clone();
				remaining.remove(0);

				// The child wraps the same nested map, not a copy, so its put lands in this tree.
				// Intermediate steps check no lock; only the step that writes does.
				ValuesContext vctx = new ValuesContext(value, _rootKey, _parent);

				vctx.bind(remaining, obj);
			}
			else
			{
				throw new NamingException("invalid compound name " + name.toString());
			}
		}
		else
		{
			if(value != null)
			{
				// bind never overwrites an existing name; rebind does.
				throw new NamingException("name " + name.get(0) + " exists, can not bind " + name.toString());
			}

			try
			{
				// Writes need a parent that reports the root entry as locked. With no parent, this
				// context and every nested one are read-only. This NamingException is not a
				// RepositoryException, so it passes through the catch below unchanged.
				if((_parent == null) || (!_parent.isEntryLocked(_rootKey)))
				{
					throw new NamingException("bind failed, entry "+_rootKey+ " not locked");
				}

				if(obj instanceof ValuesContext)
				{
					// Unwrap so the stored value is the raw map; lookup wraps it again. A context
					// from lookup or createSubcontext shares its map, so binding it stores that
					// same map under a second name.
					obj = ((ValuesContext)obj).getObject();
				}

				if(_value instanceof Values)
				{
					((Values)_value).put(name.get(0), obj);
				}
				else
				{
					((Hashtable)_value).put(name.get(0), obj);
				}
			}
			catch(RepositoryException e)
			{
				// Only the message is kept; the RepositoryException is not attached as the cause.
				throw new NamingException(e.getMessage());
			}
		}
	}

	/**
	 * Closes this context.
	 *
	 * @exception NamingException if a naming exception occurs.
	 */
	public void close() throws NamingException
	{
	}

	/**
	 * Composes the name of this context with a name relative to this context.
	 *
	 * @param name a name in this namespace, relative to this context.
	 * @param prefix the name of this context relative to one of its ancestors.
	 * @return the composition of prefix and name.
	 * @exception NamingException if a naming exception occurs.
	 */
	public String composeName(String name, String prefix) throws NamingException
	{
		// We'll do just a simple parse of the name.
		if(prefix.equals(""))
		{
			// An empty prefix adds no separator. For example, name "b" with prefix "" gives "b".
			return name;
		}

		if(name.equals(""))
		{
			return prefix;
		}

		// Both parts are non-empty here. For example, prefix "a" and name "b" give "a/b".
		return (prefix+"/"+name);
	}

	/**
	 * Composes the name of this context with a name relative to this context.
	 *
	 * @param name a name in this namespace, relative to this context.
	 * @param prefix the name of this context relative to one of its ancestors.
	 * @return the composition of prefix and name.
	 * @exception NamingException if a naming exception occurs.
	 */
	public Name composeName(Name name, Name prefix) throws NamingException
	{
		// Clone so that addAll does not change the caller's prefix. A prefix of [a] and a name of
		// [b, c] give [a, b, c].
		Name result = (Name)prefix.clone();

		result.addAll(name);
		
		return result;
	}

	/**
	 * Creates and binds a new context.
	 *
	 * @param name the name of the context to create; may not be empty.
	 * @return the newly created context.
	 * @exception NamingException if a naming exception occurs.
	 */
	public Context createSubcontext(String name) throws NamingException
	{
		return createSubcontext(getNameParser(name).parse(name));
	}

	/**
	 * Creates and binds a new context.
	 *
	 * @param name the name of the context to create; may not be empty.
	 * @return the newly created context.
	 * @exception NamingException if a naming exception occurs.
	 */
	public Context createSubcontext(Name name) throws NamingException
	{
		try
		{
			Object value = null;
			
			if(name.isEmpty())
			{
				throw new NamingException("missing object name");
			}

			if(_value instanceof Values)
			{
				value = ((Values)_value).get(name.get(0));
			}
			else
			{
				value = ((Hashtable)_value).get(name.get(0));
			}
			
			if(name.size() > 1)
			{
				if(value == null)
				{
					throw new NamingException("name " + name.get(0) + " does not exist, can not bind name " + name.toString());
				}
				else if((value instanceof Values) || (value instanceof Hashtable))
				{
					Name remaining = (Name)name.clone();
					remaining.remove(0);

					ValuesContext vctx = new ValuesContext(value, _rootKey, _parent);

					return vctx.createSubcontext(remaining);
				}
				else
				{
					throw new NamingException("invalid compound name " + name.toString());
				}
			}
			else
			{
				if(value != null)
				{
					throw new NamingException("name " + name.get(0) + " exists, can not create context");
				}
				
				Values obj = new Values();

				try
				{
					// The lock is checked before the put, so a failed check leaves the map
					// unchanged.
					if((_parent == null) || (!_parent.isEntryLocked(_rootKey)))
					{
						throw new NamingException("bind failed, entry "+_rootKey+ " not locked");
					}
					
					if(_value instanceof Values)
					{
						((Values)_value).put(name.get(0), obj);
					}
					else
					{
						((Hashtable)_value).put(name.get(0), obj);
					}
				}
				catch(RepositoryException e)
				{
					throw new NamingException(e.getMessage());
				}

				// The returned context wraps the Values that was just stored, so writes through it
				// change the stored structure.
				return new ValuesContext(obj, _rootKey, _parent);
			}
		}
		finally
		{
			// close() does nothing, so this finally block affects no result or exception.
			close();
		}
	}

	/**
	 * Destroys the named context and removes it from the namespace.
	 *
	 * @param name the name of the context to be destroyed; may not be empty.
	 * @exception NamingException if a naming exception occurs.
	 */
	public void destroySubcontext(String name) throws NamingException
	{
		destroySubcontext(getNameParser(name).parse(name));
	}

	/**
	 * Destroys the named context and removes it from the namespace.
	 *
	 * @param name the name of the context to be destroyed; may not be empty.
	 * @exception NamingException if a naming exception occurs.
	 */
	public void destroySubcontext(Name name) throws NamingException
	{
		try
		{
			Object value = null;

			if(name.isEmpty())
			{
				throw new NamingException("missing object name");
			}

			if(_value instanceof Values)
			{
				value = ((Values)_value).get(name.get(0));
			}
			else
			{
				value = ((Hashtable)_value).get(name.get(0));
			}
			
			if(name.size() > 1)
			{
				if(value == null)
				{
					throw new NamingException("name " + name.get(0) + " does not exist, can not bind name " + name.toString());
				}
				else if((value instanceof Values) || (value instanceof Hashtable))
				{
					Name remaining = (Name)name.clone();
					remaining.remove(0);

					ValuesContext vctx = new ValuesContext(value, _rootKey, _parent);

					vctx.destroySubcontext(remaining);
				}
				else
				{
					throw new NamingException("invalid compound name " + name.toString());
				}
			}
			else
			{
				if(value == null)
				{
					throw new NamingException("name " + name.get(0) + " does not exist, can not delete context "+name.toString());
				}

				try
				{
					if((_parent == null) || (!_parent.isEntryLocked(_rootKey)))
					{
						throw new NamingException("bind failed, entry "+_rootKey+ " not locked");
					}

					// This removes whatever is bound under the name, not only a Values or
					// Hashtable.
					if(_value instanceof Values)
					{
						((Values)_value).remove(name.get(0));
					}
					else
					{
						((Hashtable)_value).remove(name.get(0));
					}
				}
				catch(RepositoryException e)
				{
					throw new NamingException(e.getMessage());
				}
			}
		}
		finally
		{
			// close operation
			close();
		}
	}

	/**
	 * Retrieves the environment in effect for this context.
	 *
	 * @return the environment of this context; never null.
	 * @exception NamingException if a naming exception occurs.
	 */
	public Hashtable getEnvironment() throws NamingException
	{
		// Environment, link and rename operations are not supported and always throw
		// OperationNotSupportedException.
		throw new OperationNotSupportedException("getEnvironment() not supported.");
	}

	/**
	 * Retrieves the full name of this context within its own namespace.
	 *
	 * @return this context's name in its own namespace; never null.
	 * @exception NamingException if a naming exception occurs.
	 */
	public String getNameInNamespace() throws NamingException
	{
		throw new OperationNotSupportedException("getNameInNamespace() not supported.");
	}

	/**
	 * Retrieves the parser associated with the named context.
	 *
	 * @param name the name of the context from which to get the parser.
	 * @return a name parser that can parse compound names into their atomic components.
	 * @exception NamingException if a naming exception occurs.
	 */
	public NameParser getNameParser(String name) throws NamingException
	{
		// The CompositeName constructor throws InvalidNameException, a NamingException, for a
		// malformed string. Otherwise the name is ignored and the same parser is always returned.
		return getNameParser(new CompositeName(name));
	}

	/**
	 * Retrieves the parser associated with the named context.
	 *
	 * @param name the name of the context from which to get the parser.
	 * @return a name parser that can parse compound names into their atomic components.
	 * @exception NamingException if a naming exception occurs.
	 */
	public NameParser getNameParser(Name name) throws NamingException
	{
		return _parser;
	}

	/**
	 * Method to return the internal object as exists
	 * in the pseudo context.
	 */
	public Object getObject()
	{
		return _value;
	}

	/**
	 * Lists the bindings of the names and objects in this context.
	 *
	 * @param name the name of the context to list.
	 * @return an enumeration of bindings.
	 * @exception NamingException if a naming exception occurs.
	 */
	public NamingEnumeration list(String name) throws NamingException
	{
		return list(getNameParser(name).parse(name));
	}

	/**
	 * Lists the bindings of the names and objects in this context.
	 *
	 * @param name the name of the context to list.
	 * @return an enumeration of bindings.
	 * @exception NamingException if a naming exception occurs.
	 */
	public NamingEnumeration list(Name name) throws NamingException
	{
		try
		{
			// An empty name lists this context. Each step strips one component until the name is
			// empty. For a two-component name, the keys listed are those of the map reached
			// through both components.
			if(name.size() > 0)
			{
				Object value = null;

				if(_value instanceof Values)
				{
					value = ((Values)_value).get(name.get(0));
				}
				else
				{
					value = ((Hashtable)_value).get(name.get(0));
				}

				if(value == null)
				{
					throw new NamingException("name " + name.get(0) + " does not exist, can not list name " + name.toString());
				}
				else if((value instanceof Values) || (value instanceof Hashtable))
				{
					Name remaining = (Name)name.clone();
					remaining.remove(0);

					ValuesContext vctx = new ValuesContext(value, _rootKey, _parent);

					return vctx.list(remaining);
				}
				else
				{
					throw new NamingException("invalid context name " + name.toString() + " object not Values or Hashtable");
				}
			}
			else
			{
				// list the current and return
				Enumeration names = null;

				if(_value instanceof Values)
				{
					names = ((Values)_value).keys();
				}
				else
				{
					names = ((Hashtable)_value).keys();
				}

				// ListOfNames is an inner class, so next() reads _value of the context that
				// created it, which is the nested map being listed.
				return new ListOfNames(names);
			}
		}
		finally
		{
			// close operation
			close();
		}
	}

	/**
	 * Lists the bindings of the names and objects in this context.
	 *
	 * @param name the name of the context to list.
	 * @return an enumeration of bindings.
	 * @exception NamingException if a naming exception occurs.
	 */
	public NamingEnumeration listBindings(String name) throws NamingException
	{
		throw new OperationNotSupportedException("listBindings() not supported.");
	}

	/**
	 * Lists the bindings of the names and objects in this context.
	 *
	 * @param name the name of the context to list.
	 * @return an enumeration of bindings.
	 * @exception NamingException if a naming exception occurs.
	 */
	public NamingEnumeration listBindings(Name name) throws NamingException
	{
		throw new OperationNotSupportedException("listBindings() not supported.");
	}

	/**
	 * Retrieves the named object.
	 *
	 * @param name the name of the object to look up.
	 * @exception NamingException if a naming exception occurs.
	 */
	public Object lookup(String name) throws NamingException
	{
		return lookup(getNameParser(name).parse(name));
	}

	/**
	 * Retrieves the named object.
	 *
	 * @param name the name of the object to look up.
	 * @exception NamingException if a naming exception occurs.
	 */
	public Object lookup(Name name) throws NamingException
	{
		Object value = null;
		
		if(name.isEmpty())
		{
			throw new NamingException("missing object name.");
		}
		
		if(_value instanceof Values)
		{
			value = ((Values)_value).get(name.get(0));
		}
		else
		{
			value = ((Hashtable)_value).get(name.get(0));
		}

		if(name.size() > 1)
		{
			if(value == null)
			{
				throw new NamingException("name " + name.get(0) + " does not exist, can not lookup name " + name.toString());
			}
			else if((value instanceof Values) || (value instanceof Hashtable))
			{
				Name remaining = (Name)name.clone();
				remaining.remove(0);

				ValuesContext vctx = new ValuesContext(value, _rootKey, _parent);

				return vctx.lookup(remaining);
			}
			else
			{
				throw new NamingException("invalid compound name " + name.toString());
			}
		}
		else
		{
			if(value == null)
			{
				throw new NamingException("Object "+name.get(0)+" not found.");
			}

			// A nested structure is wrapped so the caller can keep navigating. The wrapper shares
			// the map, so writes through it change this tree.
			if((value instanceof Values) || (value instanceof Hashtable))
			{
				// a nested structure is returned as a ValuesContext
				
				return (new ValuesContext(value, _rootKey, _parent));
			}

			// just return the object.
			
			return value;
		}
	}

	/**
	 * Retrieves the named object, following links except for the terminal atomic component of the name.
	 *
	 * @param name the name of the object to look up.
	 * @exception NamingException if a naming exception occurs.
	 */
	public Object lookupLink(String name) throws NamingException
	{
		throw new OperationNotSupportedException("lookupLink() not supported.");
	}

	/**
	 * Retrieves the named object, following links except for the terminal atomic component of the name.
	 *
	 * @param name the name of the object to look up.
	 * @exception NamingException if a naming exception occurs.
	 */
	public Object lookupLink(Name name) throws NamingException
	{
		throw new OperationNotSupportedException("lookupLink() not supported.");
	}

	/**
	 * Rebinds the name to an object.
	 *
	 * @param name the name to bind; may not be empty.
	 * @param obj the object to be bound.
	 * @exception NamingException if a naming exception occurs.
	 */
	public void rebind(String name, Object obj) throws NamingException
	{
		rebind(getNameParser(name).parse(name), obj);
	}

	/**
	 * Rebinds the name to an object.
	 *
	 * @param name the name to bind; may not be empty.
	 * @param obj the object to be bound.
	 * @exception NamingException if a naming exception occurs.
	 */
	public void rebind(Name name, Object obj) throws NamingException
	{
		if(name.isEmpty())
		{
			throw new NamingException("missing object name.");
		}
		
		// Null is rejected before the lock check. Hashtable.put would throw NullPointerException
		// for a null value.
		if(obj == null)
		{
			throw new NamingException("rebind object must not be null");
		}
		
		Object value = null;
		
		if(_value instanceof Values)
		{
			value = ((Values)_value).get(name.get(0));
		}
		else
		{
			value = ((Hashtable)_value).get(name.get(0));
		}

		if(name.size() > 1)
		{
			if(value == null)
			{
				throw new NamingException("name " + name.get(0) + " does not exist, can not rebind name " + name.toString());
			}
			else if((value instanceof Values) || (value instanceof Hashtable))
			{
				Name remaining = (Name)name.clone();
				remaining.remove(0);

				ValuesContext vctx = new ValuesContext(value, _rootKey, _parent);

				vctx.rebind(remaining, obj);
			}
			else
			{
				throw new NamingException("invalid compound name " + name.toString());
			}
		}
		else
		{
			try
			{
				if((_parent == null) || (!_parent.isEntryLocked(_rootKey)))
				{
					throw new NamingException("bind failed, entry "+_rootKey+ " not locked");
				}
				
				// This unwraps as bind does, so a rebound context stores its raw, shared map.
				if(obj instanceof ValuesContext)
				{
					obj = ((ValuesContext)obj).getObject();
				}

				if(_value instanceof Values)
				{
					((Values)_value).put(name.get(0), obj);
				}
				else
				{
					((Hashtable)_value).put(name.get(0), obj);
				}
			}
			catch(RepositoryException e)
			{
				throw new NamingException(e.getMessage());
			}
		}
	}

	/**
	 * Removes an environment property from the environment of this context.
	 *
	 * @param propName the name of the property being removed from the environment.
	 * @return the previous value of this property, null if the property was not in the environment.
	 * @exception NamingException if a naming exception occurs.
	 */
	public Object removeFromEnvironment(String propName) throws NamingException
	{
		throw new OperationNotSupportedException("removeFromEnvironment() not supported.");
	}

	/**  
	 * Renames the object bound to oldName to newName. 
	 *
	 * @param oldName the name of the object to be renamed.
	 * @param newName the new name for the object.
	 * @exception NamingException if a naming exception occurs.
	 */
	public void rename(String oldName, String newName) throws NamingException
	{
		throw new OperationNotSupportedException("rename() not supported.");
	}

	/**
	 * Renames the object bound to oldName to newName.
	 *
	 * @param oldName the name of the object to be renamed.
	 * @param newName the new name for the object.
	 * @exception NamingException if a naming exception occurs.
	 */
	public void rename(Name oldName, Name newName) throws NamingException
	{
		throw new OperationNotSupportedException("rename() not supported.");
	}

	/**
	 * Method to return the key currently being accessed along
	 * with the contents of said object.
	 */
	public String toString()
	{
		return (new String("Key="+_rootKey+": Object="+_value.toString()));
	}

	/**
	 * Unbinds the named object.
	 *
	 * @param name the name of the object to be unbound; must not be empty.
	 * @exception NamingException if a naming exception occurs.
	 */
	public void unbind(String name) throws NamingException
	{
		unbind(getNameParser(name).parse(name));
	}

	/**
	 * Unbinds the named object.
	 *
	 * @param name the name of the object to be unbound; must not be empty.
	 * @exception NamingException if a naming exception occurs.
	 */
	public void unbind(Name name) throws NamingException
	{
		if(name.isEmpty())
		{
			throw new NamingException("missing object name.");
		}
		
		if(name.size() > 1)
		{
			Object value = null;
			
			if(_value instanceof Values)
			{
				value = ((Values)_value).get(name.get(0));
			}
			else
			{
				value = ((Hashtable)_value).get(name.get(0));
			}

			if(value == null)
			{
				throw new NamingException("name " + name.get(0) + " does not exist, can not unbind name " + name.toString());
			}
			else if((value instanceof Values) || (value instanceof Hashtable))
			{
				Name remaining = (Name)name.clone();
				remaining.remove(0);

				ValuesContext vctx = new ValuesContext(value, _rootKey, _parent);

				vctx.unbind(remaining);
			}
			else
			{
				throw new NamingException("invalid compound name " + name.toString());
			}
		}
		else
		{
			try
			{
				// A single-component name is not looked up first. For a Hashtable, removing a
				// missing key is a no-op, so no error is raised, but the lock is still required.
				if((_parent == null) || (!_parent.isEntryLocked(_rootKey)))
				{
					throw new NamingException("bind failed, entry "+_rootKey+ " not locked");
				}

				if(_value instanceof Values)
				{
					((Values)_value).remove(name.get(0));
				}
				else
				{
					((Hashtable)_value).remove(name.get(0));
				}
			}
			catch(RepositoryException e)
			{
				throw new NamingException(e.getMessage());
			}
		}
	}

	/**
	 * Class for ListOfNames.
	 */
	class ListOfNames implements NamingEnumeration {
		
		/**
		 * Enumeration of names being processed.
		 */
		private Enumeration _names;

		/**
		 * Object constructor.
		 */
		public ListOfNames(Enumeration names)
		{
			_names = names;
		}

		/**
		 * Closes the list
		 */
		public void close()
		{
		}
		
		/**
		 * Checks if there are more elements in the list.
		 */
		public boolean hasMore() throws NamingException
		{
			return _names.hasMoreElements();
		}

		/**
		 * Checks if there are more elements in the list.
		 */
		public boolean hasMoreElements()
		{
			try
			{
				// hasMoreElements cannot throw NamingException, so a failure reads as no more
				// elements.
				return hasMore();
			}
			catch(NamingException e)
			{
				return false;
			}
		}

		/**
		 * Returns the name of the element in the context.
		 */
		public Object next() throws NamingException
		{
			NameClassPair element = null;
			// Keys must be Strings; any other key throws ClassCastException here. The value is
			// read at each call, so the class name reflects the map at that moment.
			String name = (String)_names.nextElement();
			String className = null;

			if(_value instanceof Values)
			{
				className = ((Values)_value).get(name).getClass().getName();
			}
			else
			{
				className = ((Hashtable)_value).get(name).getClass().getName();
			}
			
			element = new NameClassPair(name, className);

			
			
			return element;
		}

		/**
		 * Returns the name of the element in the context.
		 */
		public Object nextElement()
		{
			try
			{
				return next();
			}
			catch(NamingException e)
			{
				// nextElement cannot throw NamingException, so it is converted to the exception
				// the Enumeration contract uses.
				throw new NoSuchElementException(e.getMessage());
			}
		}
	}
	
}
