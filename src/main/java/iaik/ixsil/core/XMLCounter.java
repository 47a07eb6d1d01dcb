package iaik.ixsil.core;

import com.solrator.toolkit.util.TransactionCounter;

import java.util.Observable;

/**
 * Reports XML signings and verifications to the TransactionCounter: trigger(slot) passes the slot
 * (a TransactionCounter constant) to its observers. The single instance registers itself with
 * TransactionCounter when first used.
 */
public final class XMLCounter extends Observable {

    private static XMLCounter instance;

    private XMLCounter() {
    }

    public static synchronized XMLCounter getInstance() {
        if (instance == null) {
            instance = new XMLCounter();
            TransactionCounter.getInstance().registerCounter(instance);
        }
        return instance;
    }

    public void trigger(int slot) {
        setChanged();
        notifyObservers(new Integer(slot));
    }
}
