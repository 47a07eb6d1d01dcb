package com.solrator.toolkit;

import com.solrator.toolkit.util.TransactionCounter;

import java.util.Observable;

/**
 * Reports logins to the TransactionCounter: trigger(slot) passes the slot
 * (a TransactionCounter constant) to its observers. The single instance registers itself with
 * TransactionCounter when first used.
 */
public final class LoginCounter extends Observable {

    private static LoginCounter instance;

    private LoginCounter() {
    }

    public static synchronized LoginCounter getInstance() {
        if (instance == null) {
            instance = new LoginCounter();
            TransactionCounter.getInstance().registerCounter(instance);
        }
        return instance;
    }

    public void trigger(int slot) {
        setChanged();
        notifyObservers(new Integer(slot));
    }
}
