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
    public Enumeration sessionIds() {
        return sessionsById.keys();
    }
    
    /**
     * Returns the enumeration of all peer ids.
     */
    public Enumeration peers() {
        return sessionsByPeer.keys();
    }
    
    /**
     * Removes all sessions for the given peer.
     */
    public void removeByPeer(String peer) {
        
        if (peer == null) {
            return;
        }
        
        Vector sessions = (Vector)sessionsByPeer.remove(peer);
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
    public void putByPeer(String peer, Vector availableSessions) {
        
        if (availableSessions == null) {
            return;
        }
        // put them into the id keyed table as well
        for (int i = 0; i < availableSessions.size(); i++) {
            SSLSessionWrapper session = (SSLSessionWrapper)availableSessions.elementAt(i);
			byte[] id = ((SessionID)session.getSession().getID()).getID();
            SessionIdKey sessionIdKey = new SessionIdKey(id);
            sessionsById.put(sessionIdKey, session);
        }   
        sessionsByPeer.put(peer, availableSessions);
    }
    
    /**
     * Returns the session with the given id.
     */
    public SSLSessionWrapper getById(byte[] id) {
        return (SSLSessionWrapper)sessionsById.get(new SessionIdKey(id));
    }
    
    /**
     * Returns the sessions of the given peer.
     */    
    public Vector getByPeer(String peer) {
        return (Vector)sessionsByPeer.get(peer);
    }

    
    public SessionCache() {
        sessionsById = new Hashtable();
    }
    
}
