/*
 * Keeps one process-wide table that maps QName universal names to NSName service names. All static
 * methods reach it through current() and the single eagerly built instance. register adds a
 * mapping but refuses a key that is already present, and unregister removes one. find returns the
 * stored name, while resolve falls back to building a name from the QName's parts. list and
 * toString enumerate the keys and look each one up again through find; main runs a
 * register/unregister sequence and compares the final listing with expected text.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.QName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The UIDRegistry keeps track of a each QName.
 */
public class UIDRegistry
{
    /**
     * The constructor is private, so _UIDRegistry is the only instance and every static method
     * shares its Hashtable.
     */
    private UIDRegistry()
    {
    }

    /**
     * Returns an instance to the UIDRegistry.
     */
    public static UIDRegistry current()
    {
        return _UIDRegistry;
    }

    /**
     * Find a service within the registry.
     */
    public static NSName find(QName UID)
    {
        // Hashtable rejects null keys with a NullPointerException, so a null UID returns null
        // before the lookup.
        if (UID == null) return null;

        UIDRegistry uidreg = current();

        return (NSName)uidreg.registry.get(UID);
    }

    public static IData[] list()
    {
        UIDRegistry uidreg = current();
        Vector v = new Vector();

        // Hashtable enumeration order follows the hash layout, not insertion order, so the result
        // array is not ordered by registration.
        Enumeration keys = uidreg.registry.keys();
        while (keys.hasMoreElements())
        {
            QName UID = (QName)keys.nextElement();
            NSName nsName = find(UID);
            // Each entry becomes a pair IData whose universalName holds a nested IData of
            // namespaceName and localName, and whose svcName holds the service name as a string.
            IData qname = IDataFactory.create();
            IDataCursor qnamecr = qname.getCursor();
            qnamecr.insertAfter("namespaceName", UID.getNamespace());
            qnamecr.insertAfter("localName", UID.getNCName());
            IData pair = IDataFactory.create();
            IDataCursor paircr = pair.getCursor();
            paircr.insertAfter("universalName", qname);
            paircr.insertAfter("svcName", nsName.toString());
            v.addElement(pair);
        }
        // An empty registry yields a zero-length array, not null.
        IData[] list = new IData[v.size()];
        for (int i=0;i<v.size(); i++) list[i] = (IData)v.elementAt(i);
        return list;
    }

    public static void main(String[] args)
    {
        UIDRegistry sr = current();
        // The same QName object is reused, so the later duplicate register hits the same key.
        QName ackfoo = QName.create("/ack", "foo");
        String s = sr.toString("Start");
        System.out.println(s);
        try
        {
            register(QName.create ("/URI/", "service1"), NSName.create("my.pkg:service1"));
            register(QName.create ("/URI/", "service2"), NSName.create("my.pkg:service2"));
            register(QName.create ("/AnotherURI/", "service1"), NSName.create("my.pkg:service1"));
            s = sr.toString("3 entries");
            System.out.println(s);
            register(ackfoo, NSName.create("pub.w3c:foo"));
            s = sr.toString("foo should be foo");
            System.out.println(s);
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        System.out.println("This should throw an exception (re-registering foo)");
        try 
        {
            // This call is expected to throw NSException, because ackfoo is still mapped to
            // pub.w3c:foo.
            register(ackfoo, NSName.create("pub.w3c:anewfoo"));
        }
        catch (Exception e) 	
        {
            e.printStackTrace();
        }
        System.out.println("unregistering, then re-registering foo");
        // Removing the key first lets the next register store pub.w3c:anewfoo under ackfoo.
        unregister(ackfoo);
        try
        {
            register(ackfoo, NSName.create("pub.w3c:anewfoo"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            s = sr.toString("foo should be anewfoo");
            System.out.println(s);
            QName bar = QName.create("bar", "bar");
            register(bar, NSName.create("pub.w3c:bar"));
            s = sr.toString("just added bar");
            System.out.println(s);
            unregister(bar);
            s = sr.toString("removed bar");
            System.out.println(s);
            QName zzzz = QName.create("/myURI/", "ZZZZ");
            register(zzzz, NSName.create("AAAA"));
            unregister(zzzz);
            register(zzzz, NSName.create("ZZZZZ"));
            s = sr.toString("ZZZZ should be ZZZZZ");
            System.out.println(s);
            // bar was already removed above, so this call returns false and does not throw.
            unregister(bar);
            IData[] list = list();
            for (int i=0;i<list.length; i++)
            {
                    s = list[i].toString();
                    System.out.println(new StringBuffer("IDATA:").append(s).toString());
            }
            s = sr.toString("Final");
            System.out.println(s);
        }
        catch (Exception e)
        {
                    e.printStackTrace();
        }
        // The expected listing assumes a particular key order, which comes from Hashtable
        // enumeration of these QNames rather than from the order of registration.
        String result = "Final\n" +
                "  (1) UID={/ack}foo = pub.w3c:anewfoo\n" +
                "  (2) UID={/AnotherURI/}service1 = my.pkg:service1\n" +
                "  (3) UID={/URI/}service2 = my.pkg:service2\n" +
                "  (4) UID={/URI/}service1 = my.pkg:service1\n" +
                "  (5) UID={/myURI/}ZZZZ = ZZZZZ\n";
        if (!s.equals(result))
            System.out.println(new StringBuffer("ERROR!  Final string is:\n")
                    .append(s)
                    .append("<<<\nbut it should be:\n")
                    .append(result)
                    .append("<<<").toString());
        else
            System.out.println("Success!");
    }

    /**
     * Register a service with the registry.
     * @param UID universal name
     * @param b2bQName service name
     */
    public static boolean register(QName UID, NSName b2bQName)
                        throws NSException
    {
        UIDRegistry uidreg = current();
        // Both arguments are checked here because Hashtable accepts neither null keys nor null
        // values.
        if (UID == null || b2bQName == null)
        {
            return false;
        }
        // A duplicate key never overwrites the existing mapping: the error is logged with the UID
        // and the rejected name, then NSException is thrown. To replace a mapping, callers must
        // unregister it first.
        if (uidreg.registry.containsKey(UID))
        {
            // already registered
            JournalLogger.logError(FAC_NS_MSG_ALREADY_REGISTERED, 81, UID.toString(), b2bQName.toString());
            throw new NSException(NSExceptionBundle.class, NSExceptionBundle.UID_ALREADY_REGISTERED, "", UID.toString());
        }
        else
        {
            // Not previously registered
            uidreg.registry.put(UID, b2bQName);
            // The debug entry is written only after put has stored the mapping.
            JournalLogger.logDebugPlus(3, FAC_NS_MSG_REGISTERED, 81, UID.toString(), b2bQName.toString());
            return true;
        }
    }

    /**
     * Resolve a service within the registry. If name is not in NS, we return an new
     * name with the same short (local) name and same namesapce.
     * @param UID the URI/NCName
     */
    public static NSName resolve(QName UID)
    {
        UIDRegistry uidreg = current();
        NSName value = (NSName)uidreg.registry.get(UID);
        if (value == null)
        {
            // Without a mapping, a null NCName gives null, and a null namespace is treated as an
            // empty string.
            String local = UID.getNCName();
            if (local == null)
                return null;
            String ns = UID.getNamespace();
            if (ns == null)
                ns = "";
            if (ns.startsWith("http://localhost/"))
            {
                ns = ns.substring("http://localhost/".length());
            }
            value = NSName.create(ns, local);
        }
        return value;
    }

    public String toString()
    {
        return toString("List of registered targets:");
    }

    public String toString(String title)
    {
        StringBuffer sb = new StringBuffer();
        // String.valueOf turns a null title into the text "null".
        sb.append(new StringBuffer(String.valueOf(title)).append("\n").toString());
        Enumeration keys = registry.keys();
        int index = 1;
        // Entries are numbered from 1 in enumeration order, producing lines such as "  (1)
        // UID={/URI/}service1 = my.pkg:service1".
        for (; keys.hasMoreElements(); index++)
        {
            QName UID = (QName)keys.nextElement();
            NSName b2bQName = find(UID);
            sb.append(new StringBuffer("  (").append(index).append(") UID=").append(UID).append(" = ").append(b2bQName).append("\n").toString());
        }

        return sb.toString();
    }

    /**
     * Unregister a service name.
     * @param UID universal name
     */
    public static boolean unregister(QName UID)
    {
        UIDRegistry uidreg = current();
        if (UID == null)
            return false;
        // remove returns the previous value, so true means an entry was actually taken out.
        if (!uidreg.registry.containsKey(UID))
        {
            // not registered
            return false;
        } else
        {
            // remove entry
            if (uidreg.registry.remove(UID) != null)
                return true;
            else
                return false;
        }
    }
    
    /**
     * Eager static initialisation means current() never returns null.
     */
    static final UIDRegistry _UIDRegistry = new UIDRegistry();
    private Hashtable registry = new Hashtable();
    /**
     * These message ids are passed to JournalLogger together with the value 81.
     */
    public static final int FAC_NS_MSG_ALREADY_REGISTERED = 2;
    public static final int FAC_NS_MSG_REGISTERED = 3;
}
