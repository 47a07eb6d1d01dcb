package iaik.security.jsse.net;

import iaik.security.ssl.SessionID;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the cached sessions, indexed both by session id and by remote peer id.
 */
class SessionCache {

    /**
     * Contains all sessions, indexed by their id.
     */
    private Hashtable sessionsById;
    
    /**
     * Contains the session lists, indexed by the remote peer id.
     */
    private Hashtable sessionsByPeer = new Hashtable();

    /**
     * Returns the enumeration of all session ids.
     */
    public Enumeration key2s() {
        return sessionsById.keys();
    }
    
    /**
     * Returns the enumeration of all peer ids.
     */
    public Enumeration key1s() {
        return sessionsByPeer.keys();
    }
    
    /**
     * Removes all sessions for the given peer.
     */
    public void removeWithKey1(String key) {
        
        if (key == null) {
            return;
        }
        
        Vector sessions = (Vector)sessionsByPeer.remove(key);
        if (sessions == null) {
            return;
        }
        
        for (int i = 0; i < sessions.size(); i++) {
            SessionIdKey sessionIdKey = new SessionIdKey(
                ((SessionID)((SSLSessionWrapper)sessions.elementAt(i)).getSession().getID()).getID());   
            sessionsById.remove(sessionIdKey);
        }
    }
    
    /**
     * Adds all the sessions for the given peer.
     */
    public void putWithKey1(String key, Vector avaliableSessions) {
        
        if (avaliableSessions == null) {
            return;
        }
        // put them into the id keyed table as well
        for (int i = 0; i < avaliableSessions.size(); i++) {
            SSLSessionWrapper session = (SSLSessionWrapper)avaliableSessions.elementAt(i);
			byte[] id = ((SessionID)session.getSession().getID()).getID();
            SessionIdKey sessionIdKey = new SessionIdKey(id);
            sessionsById.put(sessionIdKey, session);
        }   
        sessionsByPeer.put(key, avaliableSessions);
    }
    
    /**
     * Returns the session with the given id.
     */
    public SSLSessionWrapper getWithKey2(byte[] id) {
        SessionIdKey key = new SessionIdKey(id);
        return (SSLSessionWrapper)sessionsById.get(key);
    }
    
    /**
     * Returns the sessions of the given peer.
     */    
    public Vector getWithKey1(String key) {
        return (Vector)sessionsByPeer.get(key);
    }

    
    public SessionCache() {
        sessionsById = new Hashtable();
    }
    
}
