package com.solrator.toolkit;

import com.solrator.toolkit.util.TransactionCounter;

import java.util.Observable;

/**
 * Reports PKCS#7 signings, verifications, encryptions and decryptions to the TransactionCounter: trigger(slot) passes the slot
 * (a TransactionCounter constant) to its observers. The single instance registers itself with
 * TransactionCounter when first used.
 */
public final class PKCS7Counter extends Observable {

    private static PKCS7Counter instance;

    private PKCS7Counter() {
    }

    public static synchronized PKCS7Counter getInstance() {
        if (instance == null) {
            instance = new PKCS7Counter();
            TransactionCounter.getInstance().registerCounter(instance);
        }
        return instance;
    }

    public void trigger(int slot) {
        setChanged();
        notifyObservers(new Integer(slot));
    }
}
