package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.List;
import com.wm.util.synch.ReadWriteLock;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * This is the dependency management class
 *  
 */
public abstract class DependencyManager 
{
	/**
	 * Nodes have the form:
	 * key = object reference to an element
	 * value = array of NSReference objects (possibly empty)
	 *         indicating what nodes are referenced by the keyed object
	 */
	private Hashtable nodes = new Hashtable();
	
	/**
	 * A reader writer lock to allow multiple readers but only one writer.
	 */
	private ReadWriteLock lock = new ReadWriteLock();

    /**
     * True if dependency data is being maintained.
     */
    private boolean enabled = true;

	protected static DependencyManager _instance = null;
		
	protected DependencyManager()
	{
	}

	/**
	 * Any node that has one or more references (paths) to oldVal is changed
	 * so that the reference points to newVal in place of oldVal.
	 * 
	 * @param oldVal  old value being replaced
	 * @param newVal  new value replacing old value
     * @param filter custom filter to use during search
	 * 
     * @throws Exception In the event there is an error during the pathing process.
	 */
	public final void changeReference(Object oldVal, Object newVal, Filter filter)
        throws Exception
	{
		Object[]	refKeys = null;
		Object[]	refValues = null;
		
		// The table is copied under the read lock, and the lock is released before any per-node
		// change runs. The subclass changes therefore work from a snapshot and run without this
		// lock held.
		try {
			// Get read lock and copy the listing of nodes
			lock.getForRead();
			
			// Writers are shut out while the lock is held, so the number of keys enumerated
			// matches the array size.
			refKeys = new Object[nodes.size()];
			refValues = new Object[nodes.size()];
			Enumeration listing = nodes.keys();
			for (int i = 0; listing.hasMoreElements(); i++) {
				refKeys[i] = listing.nextElement();
				refValues[i] = nodes.get(refKeys[i]);
			}
			
		}
		finally {
			// Recover the lock
			lock.release();
		}
		
		
		for (int i = 0; i < refKeys.length; i++) {
			
			Object node = refKeys[i];
			
			// Filter node under consideration, if necessary.
			if (filter != null)
				node = filter.filter(node);
			
			// Remaining items are nodes in which oldVal must be changed to newVal.
			if (node != null) {
				// The references come from the original key, even when the filter returned a
				// different object.
				NSReference [] refs = (NSReference []) refValues[i];
				if (refs != null && refs.length > 0) 
					changeReference(node, refs, oldVal, newVal);
			}
		}
	}

	/**
	 * Apply the change of oldVal to newVal to the references of a single node.
	 * Implemented by subclasses.
	 */
	protected abstract void changeReference (Object ref, NSReference [] refs, Object oldVal, Object newVal)
		throws Exception;	

	
	/**
	 * Return current dependency manager
	 */
	public static DependencyManager current()
	{
		// Null until a subclass assigns _instance.
		return _instance;
	}

	/**
	 * Find all nodes which depend on the node "dependent" and place them in
	 * "parent".
	 */
	private final boolean dependent (Object dependent, List parent, Filter filter, List dependents, Object [] excluded)
	{
		// Runs with the read lock already held by the public caller. Returns true when at least
		// one direct dependent is found at this level.
		boolean 	find = false;
		Enumeration refs = nodes.keys();
		
		while (refs.hasMoreElements()) {
			
			Object node = refs.nextElement();

			// Filter node under consideration, if necessary.
			if (filter != null)
				node = filter.filter(node);

			// Should we exclude this node?
			if (excluded != null) {
				for (int i = 0; i < excluded.length; i++) {
					// Exclusion is by identity, not equals, and applies to the node as returned by
					// the filter.
					if (node == excluded[i]) {
						node = null;
						break;
					}
				}
			}
			
			// Remaining items are nodes that depend on "dependent"
			if(node != null)
			{
				NSReference [] references  = (NSReference [])nodes.get(node);
				// First pass: see if the NSReference objects have the calling
				// "dependent" node in them. If so, build paths array.
				List paths = new List();
				for (int i = 0; i < references.length; i++) {
					// Matching is by identity against the node the reference resolves to, not by
					// name.
					if(dependent == getNode(references[i].getReference()))
						paths.addElement(references[i].getPath());
				}

				if(paths.size() > 0)
				{
					String [] _paths = new String[paths.size()];
					paths.copyInto(_paths);
					Object ref = getReference(node);
					String name = getName(ref);
					NSType type = getType(ref);

					DependentData data = new DependentData(ref.toString()
					  , name, type, _paths, isPublishable(name, type)
					  , isNotification(name, type));
					
					parent.addElement(data);

					// The dependents list holds every node already expanded in this search. A
					// cycle or a shared dependent still gets an entry here, but its own dependents
					// are listed only once, under the first place it was found.
					if(!dependents.contains(node))
					{
						dependents.addElement(node);
						List ref_list = new List();
						if(dependent(node, ref_list, filter, dependents, excluded))
							data.setReferencedBy(ref_list);
					}
					if(!find) find=true;
				}
			}
		}
		
		// All done, indicate if we found anything.
		return find;		 
	}

	/**
	 * Return all nodes which depend on the given node
	 * @param node The node to be searched for
	 * @param filter A custom filter.
	 */
    public final IData getDependent(Object node, Filter filter) {
        return getDependent(node, filter, null);
    }

    /**
     * Return all nodes which depend on the given node
     * @param node The node to be searched for
     * @param filter A custom filter.
     * @param excluded An array of excluded nodes
     */
	public final IData getDependent(Object node, Filter filter, Object [] excluded)
    {
		try 
		{
			lock.getForRead();
			List ref_list = new List();
			List dependents = new List();
			// Seeding the visited list with the starting node keeps a node that depends back on it
			// from expanding it again.
			dependents.addElement(node);
			if(dependent(node, ref_list, filter, dependents, excluded))
			{
				Object ref = getReference(node);
				String name = getName(ref);
				NSType type = getType(ref);
				DependentData data = new DependentData(ref.toString()
				  , name, type, null, isPublishable(name, type)
				  , isNotification(name, type));
				data.setReferencedBy(ref_list);
				return data.getIData();
			}
		}
		finally 
		{
			lock.release();
		}
		return null;
	}

	/**
	 * Return the nodes which depend on the given node, keeping only the
	 * paths reported as invalid for them
	 * @param node The node to be searched for
	 * @param filter A custom filter
	 */
	public final IData getDependentWithInvalidPaths(Object node, Filter filter)
	{
		try 
		{
			lock.getForRead();
			List ref_list = new List();
			List dependents = new List();
			dependents.addElement(node);
			if(dependent(node, ref_list, filter, dependents, null))
			{
				Object ref = getReference(node);
				String name = getName(ref);
				NSType type = getType(ref);
				DependentData data = new DependentData(ref.toString()
				  , name, type, null, isPublishable(name, type)
				  , isNotification(name, type));
				data.setReferencedBy(ref_list);
				// Only direct dependents are checked here, and deeper levels are left as they are.
				// data.refs was copied from ref_list before this loop, so removing elements from
				// ref_list below does not disturb the iteration.
				for(int i=0; i < data.refs.length; i++)
				{
					DependentData d = data.refs[i];
					// The returned array parallels d.paths. A null entry marks a valid path, and a
					// null array means none are invalid.
					d.invalid = getInvalidPaths(d.ref.toString(), d.paths, node);
					if (d.invalid != null) {
						// Keeps only the invalid entries and their paths. For example, paths {a,
						// b, c} with invalid {null, "x", null} become paths {b} and invalid {"x"}.
						// If every entry is null, the dependent stays with empty arrays.
						int num = 0;
						for (int k = 0; k < d.invalid.length; k++)
							if (d.invalid[k] != null) num++;
						String [] paths = new String [num];
						String [] invalid = new String [num];
						for (int k = 0, l = 0; k < d.invalid.length; k++) {
							if (d.invalid[k] != null) {
								paths[l] = d.paths[k];
								invalid[l] = d.invalid[k];
								l++;
							}
						}
						d.paths = paths;
						d.invalid = invalid;						
					} else {
						// Dependents with no invalid paths are dropped from the result.
						ref_list.removeElement(d);						
					}
				}
				// This is checked before setReferencedBy, which ignores an empty list and would
				// leave the removed dependents in place.
				if(ref_list.size() == 0) return null;
				data.setReferencedBy(ref_list);
				return data.getIData();
			}
		}
		finally 
		{
			lock.release();
		}
		return null;
	}

	/**
	 * Return the references of the given node whose paths are invalid,
	 * or whose referenced node cannot be found.
	 * @param ref The node to be searched
	 * @return the invalid references, or null if there are none
	 */
	public IData getInvalidPaths(Object ref)
	{
		try
		{
			lock.getForRead();
			NSReference [] references  = (NSReference [])nodes.get(ref);
			if(references == null) return null;
			List invalids = new List();
			Object node = getReference(ref);
			String nsname = node.toString();
			for(int i=0; i < references.length; i++)
			{
				Object reference = getNode(references[i].getReference());
				String [] spaths = new String []  {references[i].getPath()};
				String [] paths = null;
				// A reference whose target cannot be found counts as invalid along its whole path.
				if(reference == null) 
				{
					paths = new String [] {references[i].getPath()};
				}
				else
				{
					// Only one path is passed in, so only the first element of the result is used
					// below.
					paths = getInvalidPaths(nsname, spaths, reference);
					if (paths != null && paths[0] == null)
						paths = null;
				}
				if (paths != null) {
                    String name = getName(references[i].getReference());
                    NSType type = getType(references[i].getReference());
                    Object reference2 = getNode(references[i].getReference());
					boolean isPublishable =  isPublishable(name, type);
					boolean isNotification =  isNotification(name, type);

                    String status = "unresolved";
                    // The target is reported as resolved only when it is found and also registered
                    // here.
                    if(reference2 != null && nodes.get(reference2) != null) 
                        status = "resolved";
                    ReferenceData data = new ReferenceData(name, type, spaths[0]
                        ,status, isPublishable, isNotification);
                    data.invalid = paths[0];
					invalids.addElement(data);
				}
			}
			if (invalids.size() == 0) return null;
			else {
                String name = getName(ref);
                NSType type = getType(ref);
                boolean isPublishable =  isPublishable(name, type);
                boolean isNotification =  isNotification(name, type);
                ReferenceData data = new ReferenceData(name, type, null
                        ,"resolved", isPublishable, isNotification);
                // A non-empty list switches the status from resolved to reference.
                data.setReference(invalids);
                return data.getIData();
			}
		}
		finally
		{
			lock.release();
		}
	}

	protected abstract String [] getInvalidPaths(String parent, String[] paths, Object obj);

	protected abstract String getName(Object home);

	protected abstract Object getNode(Object ref);

	/** 
	 * Given a reference and a path, provide a list of all referenceable nodes.
	 * 
	 * @param ref  fully qualified reference
	 * @param path path from reference to referenceable node
	 * @return a list (0 - n) of referenceable node
	 */
	public abstract Object[] getPathNodes(Object ref, String path);
	
	protected abstract Object getReference(Object node);
	
	/**
	 * Returns list of references an object refers to
	 */
	protected abstract NSReference[] getReferenceInfo(Object node);

	/**
	 * Return all reachable paths (through reference) from the given node
	 * @param node The node to be searched
	 */
    public final IData getReferenced(Object node, Filter filter) {

        try {
            lock.getForRead();
		    // The root reference has no path, and getReference must return an NSName here.
		    NSReference ref = new NSReference((NSName)getReference(node), null);
			List listing = new List();
			List ref_list = new List();
			resolve(ref, listing, true, filter, ref_list);
            // With all set, resolve always adds exactly one entry for the root, so element 0
            // exists.
            ReferenceData data = (ReferenceData)listing.elementAt(0);
            // A root with no children in the tree yields null.
            if(data.hasReferences())
                return data.getIData();
		}
		finally 
		{
			lock.release();
		}
        
		return null;
	}

    protected abstract NSType getType(Object node);
	
	/**
	 * Return the reachable paths (through reference) from the given node,
	 * leaving out branches whose references all resolve.
	 * @param node The node to be searched
	 */
    public final IData getUnResolved(Object node, Filter filter) {
		try 
		{
			lock.getForRead();
            NSReference ref = new NSReference((NSName)getReference(node), null);
			List listing = new List();
			List ref_list = new List();
			// With all cleared, resolve adds nothing when every reference resolves.
			resolve(ref, listing, false, filter, ref_list);
			// nothing is added when every reference resolves
			if(listing.size() == 0)
				return null;
			ReferenceData data = (ReferenceData)listing.elementAt(0);
            if(data.hasReferences())
                return data.getIData();
		}
		finally 
		{
			lock.release();
		}
		return null;
	}

	/**
	 * Check to see if the given node has been registered.
	 */
	public final boolean hasNode(Object node)
	{
		try 
		{
			lock.getForRead();
			return nodes.containsKey(node);
		}
		finally 
		{
			lock.release();
		}
	}
	
    /**
     * Return true if the shared dependency info is being maintained.
     */
    public boolean isEnabled() {
        return enabled;
    }

	protected abstract boolean isNotification(String name, NSType type);

	protected abstract boolean isPublishable(String name, NSType type);
		
	/**
	 * Grab the references of the node provided and register the node. 
	 * These references provide the information necessary to determine
	 * which other nodes a node depends on.
	 * 
	 * @param node  an object
	 * @return true if the node was registered, otherwise false
	 */
	public final boolean register(Object node) 
	{
        if(!enabled)
            return false;
		if(node == null) return false;
		// Reference info is gathered before the write lock is taken. Registering a node again
		// replaces its earlier references.
		NSReference [] references = getReferenceInfo(node);
		if(references == null) return false;
		// Interface nodes are never registered, even though their reference info has already been
		// fetched.
		if (node instanceof NSInterface)
			return false;
		
		try 
		{
			lock.getForWrite();
			nodes.put(node, references);
			return true;
		}
		finally 
		{
			lock.release();
		}
	}
	
	/**
	 * Resolve the references and create a tree (reference hierarchy) of
	 * resolved and unresolved references.
	 */
	private final boolean resolve(NSReference ref, List parent
									, boolean all, Filter filter
									, List resolved) { 
		
		Object node = getNode(ref.getReference());
		
		// Filter node under consideration, if necessary.
		if (filter != null && node != null) {
			// The filter only runs on a node that was found.
			node = filter.filter(node);
		}
		
		NSReference [] references = null;
		if(node != null)
			references = (NSReference [])nodes.get(node);

		// The target could not be found, was filtered out, or was never registered. It becomes an
		// unresolved leaf and makes every ancestor report false.
		if(references == null)
		{
			String name = getName(ref.getReference());
			NSType type = getType(ref.getReference());
			boolean isPublishable = isPublishable(name, type);
			boolean isNotification = isNotification(name, type);
			String path = ref.getPath();
			String status = ReferenceData.STATUS_UNRESOLVED;
			ReferenceData data = new ReferenceData(name, type, path
                 , status, isPublishable, isNotification);
			parent.addElement(data);
			return false;
		}
		else if(references.length == 0)
		{
			// A registered node with no references counts as resolved. It appears in the tree only
			// when all references are requested.
			if(all)
			{
				String name = getName(ref.getReference());
				NSType type = getType(ref.getReference());
				boolean isPublishable = isPublishable(name, type);
				boolean isNotification = isNotification(name, type);
				String path = ref.getPath();
				String status = ReferenceData.STATUS_RESOLVED;
				ReferenceData data = new ReferenceData(name, type, path
                 , status, isPublishable, isNotification);
			    parent.addElement(data);
			}
			return true;
		}
		else
		{
			boolean recursive = false;
			// The resolved list only grows during one walk, so a node met a second time is marked
			// recursive and not expanded, whether it closes a cycle or was already expanded on
			// another branch. This is what stops the walk from looping on circular references.
			if(resolved.contains(node)) recursive = true;
			String name = getName(ref.getReference());
			NSType type = getType(ref.getReference());
			boolean isPublishable = isPublishable(name, type);
			boolean isNotification = isNotification(name, type);
			String path = ref.getPath();
            // A recursive node keeps no children, so it reports true and does not affect its
            // ancestors.
            String status = "reference";
			if(recursive) status = "recursive";
			ReferenceData data = new ReferenceData(name, type, path
                , status, isPublishable, isNotification);

			boolean resolved_all = true;
			if(!recursive)
			{
				resolved.addElement(node);
				List listing = new List();
				for(int i=0; i < references.length; i++)
				{
					if(!resolve(references[i], listing, all, filter, resolved))
						resolved_all = false;
				}
				// When only unresolved references are wanted, a node whose whole subtree resolves
				// is left out of the parent list and reports true.
				if(resolved_all && !all)
					return true;
				data.setReference(listing);
			}
			parent.addElement(data);
			return resolved_all;
		}
	}

    /**
     * Return the names of the nodes accepted by the filter.
     * @param filter Filter
     * @returns array of strings representing names of nodes matching filter, or null if none
     */
	public final String[] search(Filter filter)
	{
		try 
		{
			lock.getForRead();
			Enumeration listing = nodes.keys();
			List refs = new List();
			while(listing.hasMoreElements())
			{
				Object node = listing.nextElement();

				// Filter node under consideration, if necessary.
				if (filter != null) {
                    // The security filter runs first, and a null from either filter leaves the
                    // node out.
                    node = filter.securityFilter(node);
                    if(node != null)
						node = filter.filter(node);						
                }

				if(node != null) 
                    refs.addElement(getName(getReference(node)));					
			}
			// When nothing matches, the result is null, not an empty array.
			String [] refStrings = null;
			if(refs.size() > 0) 
			{
				refStrings = new String[refs.size()];
				refs.copyInto(refStrings);
			}
			return refStrings;
		}
		finally 
		{
			lock.release();
		}
	}


    /**
     * Turn the shared dependency info on or off.
     */
    public void setEnabled(boolean isEnabled) {
        // save the setting
        enabled = isEnabled;

        // if not enabled, release resources
        if(!enabled) {
            try {
                lock.getForWrite();
                nodes = new Hashtable();
            }
            finally {
                lock.release();
            }
        }
    }

	/**
	 * Remove a node as an element that may be depended upon.
	 * 
	 * @param node a registered node
	 * @return true if the node was unregistered, otherwise false
	 */
	public final boolean unregister(Object node) 
	{
        if(!enabled)
            return false;
		if(node == null ) return false;
		try 
		{
			lock.getForWrite();
			nodes.remove(node);
			// Returns true even when the node was not registered.
			return true;
		}
		finally 
		{
			lock.release();
		}
	}
	
    public static interface Filter
    {
        public Object securityFilter(Object node);        
        public Object filter(Object node);
    }
	
    /*
     * This is a storage scheme for containing the dependents of a node.
     */
	private static class DependentData
    {
        // Reference format
        //   name
        //   type
        //   paths
        //   isPub
        //   isNotification 
        //   invalidPaths (optional)
        //   referencedBy (optional)

        public static final String REF_NAME = "name";
        public static final String REF_TYPE = "type";
        public static final String REF_PATHS = "paths";
        public static final String REF_INVALID = "invalidPaths";
        public static final String REF_REFERENCEDBY = "referencedBy";
        public static final String REF_ISPUBLISHABLE = "isPub";
        public static final String REF_ISNOTIFICATION = "isNotification";
        public static final String STATUS_DEPENDENT = "referencedBy";

        String ref;
        String name;
        NSType type;
        boolean isPublishable;
        boolean isNotification;
        String [] paths;
        String [] invalid;
        DependentData [] refs;

        public DependentData(String ref, String name, NSType type
           , String [] paths, boolean isPublishable, boolean isNotification)
        {
            this.ref = ref;
            this.name = name;
            this.type = type;
            this.paths = paths;
            this.isPublishable = isPublishable;
            this.isNotification = isNotification;
        }
        
        public IData getIData() {
            final IData data = IDataFactory.create();
            final IDataCursor c = data.getCursor();
            c.first();
            c.insertAfter(REF_NAME, name);
            c.insertAfter(REF_TYPE, type);
            c.insertAfter(REF_PATHS, paths);
            c.insertAfter(REF_ISPUBLISHABLE, String.valueOf(isPublishable));
            c.insertAfter(REF_ISNOTIFICATION, String.valueOf(isNotification));
            if (invalid != null)
                c.insertAfter(REF_INVALID, invalid);

            if (refs != null) {

                int num_res = 0;
                int num_ref = 0;
                // Dependents with no dependents of their own are listed before those that have
                // some. Order within each group is kept.
                for(int i=0; i < refs.length; ++i)
                {
                    final DependentData ref = refs[i];
                    if(ref.refs == null)
                        ++num_res;
                    else
                        ++num_ref;
                }

                final DependentData [] res = new DependentData [num_res];
                final DependentData [] reference = new DependentData [num_ref];

                num_res = 0;
                num_ref = 0;
                for(int i=0; i < refs.length; ++i) {
                    final DependentData ref = refs[i];
                    if(ref.refs == null)
                        res[num_res++] = ref;
                    else
                        reference[num_ref++] = ref;
                }

                final IData [] ordered = new IData [num_res + num_ref];

                int index = 0;

                if(num_res > 0) {
                    for(int i=0; i < res.length; ++i) 
                        ordered[index++] = res[i].getIData();
                }

                if(num_ref > 0) {
                    for(int i=0; i < reference.length; ++i) {
                        ordered[index++] = reference[i].getIData();
                    }
                }

                c.insertAfter(REF_REFERENCEDBY, ordered);
                
            }
            c.destroy();
            return data;
        }
    
        public void setReferencedBy(List list)
        {
            // An empty list leaves refs null, so getIData omits referencedBy.
            if(list.size() == 0) return;
            refs = new DependentData [list.size()];
            list.copyInto(refs);
        }
    }

    /*
     * This is a storage scheme for containing the references of a node.
     */
    private static class ReferenceData
    {
        // Reference format
        //   name
        //   type
        //   path
        //   isPub
        //   isNotification
        //   invalidPath (optional)
        //   status
        //   reference (optional)

        public static final String REF_NAME = "name";
        public static final String REF_TYPE = "type";
        public static final String REF_PATH = "path";
        public static final String REF_STATUS = "status";
        public static final String REF_REFERENCE = "reference";
        public static final String REF_INVALID = "invalidPath";
        public static final String REF_ISPUBLISHABLE = "isPub";
        public static final String REF_ISNOTIFICATION = "isNotification";

        public static final String STATUS_UNRESOLVED = "unresolved";
        public static final String STATUS_RESOLVED = "resolved";
        public static final String STATUS_REFERENCE = "reference";
        public static final String STATUS_RECURSIVE = "recursive";

        String name;
        NSType type;
        String path;
        String invalid;
        boolean isPublishable;
        boolean isNotification;
        String status;
        ReferenceData [] refs;
        String [] paths;
        String [] invalids;

        public ReferenceData(String name, NSType type, String path
            , String status, boolean isPublishable, boolean isNotification)
        {
            this.name = name;
            this.type = type;
            this.path = path;
            this.status = status;
            this.isPublishable = isPublishable;
            this.isNotification = isNotification;
        }
        
 
        public IData getIData() {
            // sortPaths must run first. It fills paths and invalids, which are written below, and
            // merges children that share a name.
            ReferenceData [] r = sortPaths();
            final IData data = IDataFactory.create();
            final IDataCursor c = data.getCursor();
            c.first();
            c.insertAfter(REF_NAME, name);
            c.insertAfter(REF_TYPE, type);
            // The "path" key holds the paths array, not the single path.
            c.insertAfter(REF_PATH, paths);
            c.insertAfter(REF_ISPUBLISHABLE, String.valueOf(isPublishable));
            c.insertAfter(REF_ISNOTIFICATION, String.valueOf(isNotification));
            if (invalids != null) {
                c.insertAfter(REF_INVALID, invalids);
            }
            c.insertAfter(REF_STATUS, status);

            if (r != null) {
                c.insertAfter(REF_REFERENCE, sortStatus(r));
            }

            c.destroy();

            return data;
        }

        boolean hasReferences()
        {
            return refs != null;
        }
        
        public void setReference(List list)
        {
            // An empty list leaves refs and status unchanged. Otherwise the node becomes a
            // reference node.
            if(list.size() == 0) return;
            refs = new ReferenceData [list.size()];
            list.copyInto(refs);
            status = ReferenceData.STATUS_REFERENCE;
        }

        /**
         * Combine multiple path/status reference nodes into one reference node
         * with a path attribute array.
         */
        private ReferenceData[] sortPaths() {

            // A leaf gets a one-element paths array built from its own path.
            if (paths == null)
            {
                paths = new String [1];
                paths[0] = path;
            }
            if(invalids == null && invalid != null)
            {
                invalids = new String [1];
                invalids[0] = invalid;
            }

            if(refs == null) return null;
            // Children with the same name are merged into the first of them, and the later ones
            // are set to null in refs itself. For example, A(p1), B(p2), A(p3) gives A with paths
            // {p1, p3} and B with {p2}.
            int num_paths = 0;
            for(int i=0; i < refs.length; i++)
            {
                ReferenceData ref1 = refs[i];
                if(ref1 != null)
                {
                    List paths = new List();
                    // An invalids list is kept only when the first child of that name has an
                    // invalid path. Later merged entries add theirs, possibly null, so the list
                    // stays parallel to paths.
                    List invalids = ref1.invalid == null ? null : new List();
                    paths.addElement(ref1.path);
                    if(invalids != null)
                        invalids.addElement(ref1.invalid);
                    num_paths++;
                    for(int j=i+1; j < refs.length; j++)
                    {
                        ReferenceData ref2 = refs[j];
                        if(ref2 != null && ref1.name.equals(ref2.name))
                        {
                            paths.addElement(ref2.path);
                            if(invalids != null)
                                invalids.addElement(ref2.invalid);
                            refs[j] = null;
                        }
                    }
                    ref1.paths = new String [paths.size()];
                    paths.copyInto(ref1.paths);
                    if(invalids != null)
                    {
                        ref1.invalids = new String [invalids.size()];
                        invalids.copyInto(ref1.invalids);
                    }
                }
            }
            ReferenceData [] r = new ReferenceData [num_paths];
            num_paths = 0;
            for(int i=0; i < refs.length; i++)
            {
                if(refs[i] != null) r[num_paths++] = refs[i];
            }
            return r;
        }

        /**
         * The status of an attribute is one of:
         *   reference - contains attribute references
         *   recursive - refers back into the reference hierarchy
         *   resolved - resolves references
         *   unresolved - does not resolve references
         *   
         * This method ensures that the attributes are ordered:
         *   unresolved
         *   resolved
         *   reference (and recursive)
         */
        private IData [] sortStatus(ReferenceData [] refs)
        {
            if(refs == null) return null;

            int num_unres = 0;
            int num_res = 0;
            int num_ref = 0;
            for(int i=0; i < refs.length; ++i)
            {
                ReferenceData ref = refs[i];
                // Anything that is neither resolved nor unresolved, such as reference or
                // recursive, goes last.
                if(STATUS_RESOLVED.equals(ref.status)) ++num_res;
                else if(STATUS_UNRESOLVED.equals(ref.status)) ++num_unres;
                else ++num_ref;
            }

            final ReferenceData [] unres = new ReferenceData [num_unres];
            final ReferenceData [] res = new ReferenceData [num_res];
            final ReferenceData [] reference = new ReferenceData [num_ref];

            num_res = 0;
            num_unres = 0;
            num_ref = 0;
            for(int i=0; i < refs.length; ++i) {
				final ReferenceData ref = refs[i];
                if(STATUS_RESOLVED.equals(ref.status))
                    res[num_res++] = ref;
                else if(STATUS_UNRESOLVED.equals(ref.status))
                    unres[num_unres++] = ref;
                else
                    reference[num_ref++] = ref;
            }

            // Output order is unresolved, then resolved, then the rest, keeping the original order
            // inside each group.
            final IData [] ordered = new IData [num_res + num_unres + num_ref];

            int index = 0;
            if(num_unres > 0) {
                for(int i=0; i < unres.length; ++i) {
                    ordered[index++] = unres[i].getIData();
                }
            }

            if(num_res > 0) {
                for(int i=0; i < res.length; ++i) {
                    ordered[index++] = res[i].getIData();
                }
            }

            if(num_ref > 0) {
                for(int i=0; i < reference.length; ++i) {
                    ordered[index++] = reference[i].getIData();
                }
                return ordered;
            }

            return ordered;
        }
    }
}
