/*
 * Maps context names to LocalRepositoryContext wrappers over per-context MTValuesHash stores held
 * in a root directory store built by the config. Every name passes through ContextNameParser
 * first, and _activeContexts caches one wrapper per parsed name, so later lookups share the same
 * object. All cache and root changes run inside synchronized(_repositorySync), a lock not declared
 * in this class. Lookups load an existing store into the cache on first use. createContext adds a
 * store, and both deleteContext variants lock the context, delete its store, set its state to 0
 * and drop it from the cache.
 */
package com.wm.app.repo;

import com.wm.util.JournalLogger;
import com.wm.util.queue.MTDirValuesHash;
import com.wm.util.queue.MTValuesHash;
import com.wm.util.queue.ValuesHashException;

import java.util.Enumeration;
import java.util.Hashtable;

public class LocalRepository extends RepositoryBase {

   /**
    * Keyed by the parsed context name, with one LocalRepositoryContext per entry.
    */
   @SuppressWarnings("unchecked")
   private Hashtable              _activeContexts = new Hashtable();
   private ContextNameParser      _ctxNameParser  = new ContextNameParser();
   MTDirValuesHash                _root           = null;

   public LocalRepository(RepositoryConfig config) 
   throws RepositoryException
   {
      _root = config.initLocalRepository();
   }

	/**
	 * Returns true when the name is cached, or when the root has a store for it; in that case the
	 * store is also cached. A ValuesHashException is reported as false, not thrown.
	 */
	public boolean contextExists(String context) throws RepositoryException {
		boolean rc = true;
		String ctxName = null;
		if (JournalLogger.isLogEnabledDebugPlus(5, 55, 67))
			JournalLogger.logDebugPlus(5, 55, 67, context);
		
		if ((context == null) || (context.length() == 0)) {
			throw new IllegalArgumentException("Context name can not be null");
		}
    synchronized (_repositorySync) {
       try {
          ctxName = _ctxNameParser.parse(context);
          // A cache hit skips the root lookup entirely.
          if(_activeContexts.get(ctxName) == null) {
             MTValuesHash vh = _root.get(ctxName);
             if(vh != null) {
                _activeContexts.put(ctxName, new LocalRepositoryContext(ctxName, vh));
             } else {
               rc = false;
             }
          }
        }
        catch (ValuesHashException e) {
           rc = false;
        }
      }
      if (JournalLogger.isLogEnabledDebugPlus(5, 56, 67))
    	  JournalLogger.logDebugPlus(5, 56, 67, context,
                                            (new Boolean(rc)).toString());
      return rc;
   }


   @SuppressWarnings("unchecked")
   public RepositoryContext createContext(String context) throws RepositoryException {
     String ctxName = null;
     LocalRepositoryContext  rcContext = null;

     if (JournalLogger.isLogEnabledDebugPlus(5, 49, 67))
       JournalLogger.logDebugPlus(5, 49, 67, context);

     if ((context == null) || (context.length() == 0)) {
        throw new IllegalArgumentException("Context name can not be null");
     }
     synchronized (_repositorySync) {
       try {
          ctxName = _ctxNameParser.parse(context);
          if( (rcContext = (LocalRepositoryContext)_activeContexts.get(ctxName)) == null ) {
             MTValuesHash vh = _root.createValuesHash(ctxName);
             // A null store from the root is turned into an exception, so callers never receive a
             // context without a store.
             if(vh == null) {
                throw new RepositoryException("Could not create context " + ctxName);
             }
             rcContext = new LocalRepositoryContext(ctxName, vh);
             _activeContexts.put(ctxName, rcContext);
          } 
        }
        catch (ValuesHashException e) {
          throw new RepositoryException(e);
        }
      }
      if (JournalLogger.isLogEnabledDebugPlus(5, 50, 67)) {
        String k = "null";

        if(rcContext != null) k = rcContext.getKey();
        JournalLogger.logDebugPlus(5, 50, 67, k);
      }      
      return new RepositoryContext(rcContext);
   }


   /**
    * Works from the context's own key, not from a parsed name. The lock is released on success,
    * when the state change fails, and when the root delete throws ValuesHashException. Here the
    * cache entry is removed after the state change, while the String variant removes it before.
    */
   public void deleteContext(RepositoryContext context) throws RepositoryException {
      LocalRepositoryContext ctx = (LocalRepositoryContext)context.getObject();
      if (JournalLogger.isLogEnabledDebugPlus(5, 53, 67)) {
        String k = "null";

        if(context != null) k = context.getKey();
        JournalLogger.logDebugPlus(5, 53, 67, k);
      }      
      if(context == null) throw new IllegalArgumentException("Context can not be null");
      synchronized (_repositorySync) {
        try {
          ctx.lockContext();
          // The store is removed from the root before its state is set to 0, so a failed state
          // change leaves the root entry already deleted.
          _root.delete(context.getKey());
          try {
            ctx.setContextState(0);
          } catch (RepositoryException e) {
            ctx.unlockContext();
            throw e;
          }
          _activeContexts.remove(context.getKey());
          ctx.unlockContext();
        }
        catch (ValuesHashException e) {
          ctx.unlockContext();
          throw new RepositoryException(e);
        }
      }
      if (JournalLogger.isLogEnabledDebugPlus(5, 54, 67)) {
        String k = "null";

        if(context != null) k = context.getKey();
        JournalLogger.logDebugPlus(5, 54, 67, k);
      }      
   }


   @SuppressWarnings("unchecked")
   public void deleteContext(String context) throws RepositoryException {
      String ctxName = null;
      LocalRepositoryContext ctx = null;

      if (JournalLogger.isLogEnabledDebugPlus(5, 51, 67))
        JournalLogger.logDebugPlus(5, 51, 67, context);

      if ((context == null) || (context.length() == 0)) {
         throw new IllegalArgumentException("Context name can not be null");
      }
      synchronized (_repositorySync) {
        try {
          ctxName = _ctxNameParser.parse(context);
          ctx = (LocalRepositoryContext)_activeContexts.get(ctxName);
          if(ctx == null) {
             RepositoryContext c = getContext(context);
             if(c != null) {
                ctx = (LocalRepositoryContext)c.getObject();
             }
             // This guards the case where getContext returned a wrapper with no object.
             if(ctx == null) {
                throw new RepositoryException("Context " + ctxName + " does not exist");
             }
          }
          ctx.lockContext();
          _root.delete(ctxName);
          _activeContexts.remove(ctxName);
          try {
            ctx.setContextState(0);
          } catch (RepositoryException e) {
            ctx.unlockContext();
            throw e;
          }
          ctx.unlockContext();
        }
        catch (ValuesHashException e) {
          // On a ValuesHashException, the state is reset and the finally block still releases the
          // lock before the exception is wrapped. ctx is null only if the failure happened before
          // a context was found.
          if(ctx != null) {
            try {
              ctx.setContextState(0);
            } finally {
              ctx.unlockContext();
            }
          }
          throw new RepositoryException(e);
        }
      }
      if (JournalLogger.isLogEnabledDebugPlus(5, 52, 67))
        JournalLogger.logDebugPlus(5, 52, 67, ctxName);

   }


   @SuppressWarnings("unchecked")
   public RepositoryContext getContext(String context) throws RepositoryException {
      String ctxName = null;
      LocalRepositoryContext  rcContext = null;
      if (JournalLogger.isLogEnabledDebugPlus(5, 47, 67))
        JournalLogger.logDebugPlus(5, 47, 67, context);

      if ((context == null) || (context.length() == 0)) {
         throw new IllegalArgumentException("Context name can not be null");
      }
      synchronized (_repositorySync) {
        try {
          ctxName = _ctxNameParser.parse(context);
          if ((rcContext = (LocalRepositoryContext)_activeContexts.get(ctxName)) == null) {
             MTValuesHash vh = _root.get(ctxName);
             if(vh == null) {
               throw new RepositoryException("Could not obtain context " + ctxName); 
             }
             rcContext = new LocalRepositoryContext(ctxName, vh);
             _activeContexts.put(ctxName, rcContext);
          }
        }
        catch (ValuesHashException e) {
          throw new RepositoryException(e);
        }
      }
      if (JournalLogger.isLogEnabledDebugPlus(5, 48, 67)) {
        String k = "null";

        if(rcContext != null) k = rcContext.getKey();
        JournalLogger.logDebugPlus(5, 48, 67, k);
      }      
      return new RepositoryContext(rcContext);
   }

   /**
    * Synchronizes on this object rather than on _repositorySync, and returns the root's own key
    * enumeration.
    */
   public synchronized Enumeration keys() {
     return(_root.keys());
   }
}
