package com.wm.app.b2b.util.tx;

import com.wm.security.TrustDeciderManager;
import com.wm.security.TrustManager;

import iaik.security.ssl.KeyAndCert;

public class TxJobMgrTrustDeciderManager implements TrustDeciderManager {

    public Object createTrustDecider() {
        return new TxJobMgrTrustDecider();
    }

    public Object getKeyAndCert() {
        Object keyAndCert = null;
        // Determine if this is a job mgr thread.  If so return the key chain.
        // Do this so that we can maintain key chains based on threads.
        Thread thread = Thread.currentThread();
        // Key chains are kept per JobMgrThread; calls from any other thread return null.
        if ( thread != null & thread instanceof JobMgrThread ) {
            JobMgrThread mgrThread = (JobMgrThread)thread;
            keyAndCert = mgrThread.getKeyAndChain();
        }
        
        return keyAndCert;
    }

    public static void init() {
        // Installed only when the system property "watt.server" is not "true".
        if ( !Boolean.getBoolean("watt.server") ) {
            TrustManager.setManager( new TxJobMgrTrustDeciderManager());
        }   
    }
    public void setKeyAndCert(Object keyAndCert) {
        // Set the key chain on the thread if this is a job mgr thread.
        Thread thread = Thread.currentThread();
        if ( thread != null  && thread instanceof JobMgrThread ) {
            JobMgrThread mgrThread = (JobMgrThread)thread;
            // A null value is passed on, which clears the thread's chain.
            if (keyAndCert == null || keyAndCert instanceof iaik.security.ssl.KeyAndCert ) {
                mgrThread.setKeyAndChain( keyAndCert );  // if we encounter a non-iaik cert in a generic context then ignore it.
            }
        }
            
    }

}
