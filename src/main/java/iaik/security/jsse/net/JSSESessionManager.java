package iaik.security.jsse.net;

import iaik.security.ssl.SSLTransport;
import iaik.security.ssl.Session;
import iaik.security.ssl.SessionManager;

import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * Session manager that caches SSL sessions per remote peer and exposes them
 * as an <code>SSLSessionContext</code>.
 */
public class JSSESessionManager extends SessionManager implements SSLSessionContext
{

 
    private int  removedCount;   
    private int  activeCount;  	
    
    /**
     * Session duration time in milliseconds.
     */  
    private long resumePeriod;   
    
    /**
     * Data structure that holds the sessions.
     */
    private SessionCache cache;
    
    /**
     * Time of last run of cleanup.
     */
    private long lastCleanup = -1;

    private static final long DEFAULT_RESUME_PERIOD = 20 * 60 * 1000;  // 20 minutes
       
    /**
     * Interval between cleanups.
     */
    private static final long CLEANUP_INTERVAL = 5 * 60 * 1000;  // 5 minutes
        
    /**
     * Returns the <code>SSLSessionWrapper</code> with the given ID.
     */
    public SSLSession getSession(byte[] id) {
	
        return cache.getById(id);
    }

    /**
     * Returns an <code>Enumeration</code> of the <code>byte[]</code> IDs of all current
     * SSL sessions in this session context.
     */
    public Enumeration getIds() {
		
        return new SessionIdEnumeration(cache.sessionIds());
    }
         
    /**
     * Returns a string representation of this <code>SessionManager</code>.
     */    
    public String toString() { 
	
    	StringBuffer result = new StringBuffer();
	
        result.append("Active sessions in cache: " + activeCount + "\n");
        result.append("Removed sessions: " + removedCount + "\n");    	
        Enumeration keys = cache.peers();
        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            result.append(key);
            result.append(" ->\n");
            Vector sessions = cache.getByPeer((String)key);
            Enumeration values = sessions.elements();
            while(values.hasMoreElements()) {
                Object value = ((SSLSessionWrapper)values.nextElement()).getSession().getID();
                result.append("  ");
                result.append(value);
                result.append('\n');
            }
        }
        return(result.toString());
    }
 
    private boolean isAliveAt(Session session, long time) {
        if (resumePeriod > 0 && time - session.getCreationTime()  > resumePeriod) {
            session.invalidate();
            return false;
        } else {
            return true;
        }
    }
    
    private boolean isAlive(Session session) {
        return isAliveAt(session, System.currentTimeMillis());
    }

    private void expireSessions() {
        long now = System.currentTimeMillis();
        if (now - lastCleanup < CLEANUP_INTERVAL)
            return;
        lastCleanup = now;
        for (Enumeration peers = cache.peers(); peers.hasMoreElements(); ) {
            String peer = (String)peers.nextElement();
            Vector sessions = cache.getByPeer(peer);
            cache.removeByPeer(peer);
            for (int i = sessions.size() - 1; i >= 0; i--) {
                SSLSessionWrapper w = (SSLSessionWrapper)sessions.elementAt(i);
                if (!w.getSession().isValid() || !isAliveAt(w.getSession(), now)) {
                    sessions.removeElementAt(i);
                    activeCount--;
                    removedCount++;
                }
            }
            if (sessions.size() > 0) {
                cache.putByPeer(peer, sessions);
            }
        }
    }
    
    private boolean isMatching(Session session, Object id) {
            
        if (!session.isValid() || !isAlive(session)) return false;
     
        if (id == null) return true;
        
        return id.equals(session.getID());
    }
    
    protected synchronized Session getSession(SSLTransport transport, Object sessionId) {
        
    
        expireSessions();
        
        Object peerInfo; 
        peerInfo = transport.getRemotePeerId(); 
        if (peerInfo == null) {
            return null;
        }
        Vector availableSessions = getSessionsForPeer((String) peerInfo);
        Enumeration sessions = availableSessions.elements();
        while (sessions.hasMoreElements()) {
            SSLSessionWrapper session = (SSLSessionWrapper)sessions.nextElement();
            if (isMatching(session.getSession(), sessionId)) {
                session.setLastAccess(System.currentTimeMillis());
                return session.getSession();
            }
            
        }
        return null;
          
    }

    protected synchronized void cacheSession(SSLTransport transport, Session session) {
  
        expireSessions();
        SSLSessionWrapper sessionToCache = new SSLSessionWrapper(session, this);

        Object peerInfo;   
        peerInfo = transport.getRemotePeerId();         
        
        if (peerInfo == null) {
            return;
        }
        Vector availableSessions = getSessionsForPeer((String) peerInfo);
        if (!transport.getUseClientMode()) {
        	// on the server we only store new sessions
	        if (!availableSessions.contains(sessionToCache)) {
				availableSessions.addElement(sessionToCache);
				activeCount++;
				cache.putByPeer((String)peerInfo, availableSessions);
			}
        } else {
        	// on the client we store the session as default
        	if (availableSessions.size() == 0) {
        		availableSessions.addElement(sessionToCache);
        		activeCount++;
        		cache.putByPeer((String)peerInfo, availableSessions);	
        	} else {
        		// replace the current default session
        		cache.removeByPeer((String)peerInfo);
        		availableSessions.setElementAt(sessionToCache, 0);
        		cache.putByPeer((String)peerInfo, availableSessions);
        	}
        }	 
    }
    
    private Vector getSessionsForPeer(String peer) {
        Vector cachedSessions = cache.getByPeer(peer);
        if (cachedSessions == null) {
            cachedSessions = new Vector(2);
        }
        return cachedSessions;
    }
     
    /**
	 * @return The resume period in seconds.
	 */
	public long getResumePeriod() {
		return resumePeriod / 1000;
	}
	
	/**
	 * Sets the resume period in seconds.
	 * @param resumePeriodSeconds The new resumePeriod to set
	 */
	public void setResumePeriod(long resumePeriodSeconds) {
		this.resumePeriod = resumePeriodSeconds * 1000;
	}
	
    /**
     * Returns the session timeout in seconds: the resume period.
     */
    public int getSessionTimeout() {
        return (int) getResumePeriod();
    }

    /**
     * Sets the session timeout in seconds: the resume period.
     */
    public void setSessionTimeout(int seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException("negative session timeout: " + seconds);
        }
        setResumePeriod(seconds);
    }

    /**
     * Returns 0: the cache is bounded by the resume period, not by a number of sessions.
     */
    public int getSessionCacheSize() {
        return 0;
    }

    /**
     * Accepts any size that is not negative; the cache stays bounded by the resume period only.
     */
    public void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("negative session cache size: " + size);
        }
    }

    /**
     * Initializes a new <code>JSSESessionManager</code> instance.
     */    
    public JSSESessionManager() {
    	cache = new SessionCache(); 
        resumePeriod = DEFAULT_RESUME_PERIOD;
        activeCount = 0;
        removedCount = 0;
    }
   
}
