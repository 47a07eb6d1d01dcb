package com.wm.g11n.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

//////////////////////////////////////////////////////////////////////////

/**
 * This class is a utility class that is used to load resource bundles. A directory list may be used that describes
 * directories that contain class files to be searched. This allows the individual developers to forego the very
 * tedious process of having to bundle up all their resources for them to be searched.
 * <p>
 * In addition, there is a mechanism built into this class to limit the number of resource bundles that may loaded at
 * one time in order to prevent out of memory conditions.
 * 
 */
/**
 * wmResourceBundleLoader.java This class is used to load resource bundles. It uses a heuristic to determine the most
 * relevant instances that should be cached. Individual developers to forego the very tedious process of having to
 * bundle up all their resources for them to be searched. In addition, there is a mechanism built into this class to
 * limit the number of resource bundles that may loaded at one time in order to prevent out of memory conditions.
 * 
 */

public class wmResourceBundleLoader {
    private static final Integer DEFAULT_NOT_FOUND = new Integer(-1);
    private static final int MAX_BUNDLES_SEARCHED = 3;
    private static final int INITIAL_CACHE_SIZE = 25;
    private static final float CACHE_LOAD_FACTOR = 1.0f;

    private static Locale m_FallbackLocale = new Locale("en", "US");
    private static Map cacheList = new HashMap(INITIAL_CACHE_SIZE, CACHE_LOAD_FACTOR);
    private static final Hashtable underConstruction = new Hashtable(MAX_BUNDLES_SEARCHED, CACHE_LOAD_FACTOR);
    private static final ResourceCacheKey cacheKey = new ResourceCacheKey();
    private static int m_nCacheSize = INITIAL_CACHE_SIZE;
    private static Map m_Cache = new HashMap(m_nCacheSize, CACHE_LOAD_FACTOR);
    private static Map m_BundlesInJar = new HashMap(50, CACHE_LOAD_FACTOR);
    private static Map m_BundlesInResDir = new HashMap(50, CACHE_LOAD_FACTOR);
    private static Vector m_ResDirectories = new Vector(25);
    private static RWLock m_CacheLock = new RWLock();
    private static RWLock m_IndexLock = new RWLock();
    private static long m_AccessCounter = 0;
    private static long m_OldAccessCounter = 0;
    private static Timer m_Timer = new Timer(true);
    private static int m_lCacheCleanUpInterval = 0;
    private static CleanUpTask m_ActiveCleanUpTask = null;
    private static boolean m_bIsInitialized = false;

    //////////////////////////////////////////////////////////////////////////

    /**
     * Adds a resource directory.
     * 
     * @param name
     *            a <code>String</code> containing the name of the resource directory to be added to the list of
     *            directories to be searched for resources.
     * @param lRefreshTime
     *            A <code>long</code> specifying the time interval in seconds to automatically re-index this
     *            directory path. A value of zero indicates automatic re-indexing will not be performed.
     * 
     * @exception java.io.FileNotFoundException
     *                throws the resource directory specified does not exist
     */
    public static void addResourceDirectory(String name, long lRefreshTime) throws java.io.FileNotFoundException {
        File dir = new File(name);

        if (!dir.exists()) {
            throw new java.io.FileNotFoundException();
        }
        if (!dir.isDirectory()) {
            throw new java.io.FileNotFoundException();
        }
        if ((name.length() == 0)) {
            throw new java.io.FileNotFoundException();
        }
        // "." and ".." pass the checks above but are ignored.
        if (name.equals(".")) {
            return;
        }
        if (name.equals("..")) {
            return;
        }

        ResDirMonitor rdm = ResDirMonitor.getInstance();

        // Any old listener is removed first, so a repeated call replaces the interval. A value of
        // 0 leaves the directory with no listener at all.
        rdm.removeDirChangeListener(name);
        if (lRefreshTime > 0) {
            // Seconds are converted to milliseconds, so 30 becomes 30000.
            rdm.addDirChangeListener(name, lRefreshTime * 1000);
        }
        if (!m_ResDirectories.contains(name)) {
            m_ResDirectories.add(name);

            indexDirectory(name);
        } else {
            reindexDirectory(name);
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private static Vector calculateBundleNames(String sBaseName, Locale locale) {
        // Gives at most three names, from least to most specific. Example: "Msgs" with fr_CA_WIN
        // gives Msgs_fr, Msgs_fr_CA, Msgs_fr_CA_WIN. With only a country US it gives just
        // "Msgs__US". The root locale gives an empty list.
        Vector bundleNames = new Vector(MAX_BUNDLES_SEARCHED);
        String lang = locale.getLanguage();
        int llen = lang.length();
        String country = locale.getCountry();
        int clen = country.length();
        String variant = locale.getVariant();
        int vlen = variant.length();
        if (llen + clen + vlen == 0) {
            return bundleNames;
        }
        StringBuffer temp = new StringBuffer(sBaseName);
        temp.append('_').append(lang);
        if (llen > 0) {
            bundleNames.addElement(temp.toString());
        }
        if (clen + vlen == 0) {
            return bundleNames;
        }
        temp.append('_').append(country);
        if (clen > 0) {
            bundleNames.addElement(temp.toString());
        }
        if (vlen == 0) {
            return bundleNames;
        }
        temp.append('_').append(variant);
        bundleNames.addElement(temp.toString());
        return bundleNames;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method will remove all references to directories that are located under the sBaseDir parameter and will also
     * handle purging the cache. If any of the classes that could potentially be loaded from that directory are located,
     * upon the next reload, they will be read from the disk.
     * 
     * @param sBaseDir
     *            a <code>String</code> containing the base directory to be used for the cleanup process.
     */

    private static void cleanIndex(String sBaseDir) {
        // Entries are dropped when their location path starts with sBaseDir as a plain string
        // prefix. Both bundle caches are cleared as well, so bundles from that directory are
        // read from disk again.
        Iterator i = m_BundlesInResDir.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            Object value = m_BundlesInResDir.get(key);
            String sDirName = (String) value;
            if (sDirName.startsWith(sBaseDir)) {
                i.remove();
            }
        }
        i = m_BundlesInJar.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            Object value = m_BundlesInJar.get(key);
            String sDirName = (String) value;
            if (sDirName.startsWith(sBaseDir)) {
                i.remove();
            }
        }
        try {
            m_CacheLock.writeRequest();
            m_Cache.clear();
        } finally {
            m_CacheLock.writeDone();
        }
        synchronized (cacheList) {
            cacheList.clear();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method periodically should be called by the timer sub system to clean up the cache of resource bundles that
     * are held in memory.
     */

    public static void cleanUpCache() {
        try {
            m_CacheLock.writeRequest();
            String sKey;
            Iterator iter = m_Cache.keySet().iterator();

            while (iter.hasNext()) {
                sKey = (String) iter.next();
                TimeStampedBundle tsb = (TimeStampedBundle) m_Cache.get(sKey);
                if (tsb.m_lTimeStamp <= m_OldAccessCounter) {
                    iter.remove();
                }
            }
            m_OldAccessCounter = m_AccessCounter;
        } finally {
            m_CacheLock.writeDone();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private static void cleanUpConstructionList() {
        synchronized (cacheList) {
            // Collection.remove takes out one matching value per call, so the loop repeats until
            // no marker owned by this thread is left.
            Collection cacheListValues = underConstruction.values();
            Thread current = Thread.currentThread();
            while (cacheListValues.remove(current)) {
            }
            cacheList.notifyAll();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method looks for the specified bundle in the cache or loads it. A newly loaded bundle is wrapped, linked to
     * its parent and put into the cache.
     */

    private static Object findBundle(ClassLoader loader, String cacheKeyName, Locale locale, String origBaseName,
            Object parent, Object notFound) {
        synchronized (cacheList) {
            // cacheKey is one shared static key reused by every lookup, so it may only be set,
            // read and cleared inside synchronized (cacheList). It is cleared after each use and
            // cloned before it is stored as a map key.
            cacheKey.setKeyValues(loader, cacheKeyName, locale);
            Object tempBundle = cacheList.get(cacheKey);
            if (tempBundle != null) {
                cacheKey.clear();
                return tempBundle;
            }

            // underConstruction maps a key to the thread now loading that bundle. Other threads
            // wait here until putBundleInCache removes the marker and calls notifyAll. A thread
            // that re-enters for its own key is not counted as waiting, so it cannot block on
            // itself.
            Thread constructionThread = (Thread) underConstruction.get(cacheKey);
            boolean inConstruction = (constructionThread != null) && (constructionThread != Thread.currentThread());

            if (inConstruction) {
                while (inConstruction) {
                    cacheKey.clear();
                    try {
                        cacheList.wait();
                    } catch (InterruptedException ie) {
                    } catch (IllegalMonitorStateException ime) {
                        System.out.println("Monitor state exception encountered");
                        ime.printStackTrace();
                    }
                    cacheKey.setKeyValues(loader, cacheKeyName, locale);
                    // notifyAll wakes every waiter whatever key was finished, so the marker for
                    // this key is checked again after each wake-up.
                    inConstruction = underConstruction.containsKey(cacheKey);
                }
                tempBundle = cacheList.get(cacheKey);
                if (tempBundle != null) {
                    cacheKey.clear();
                    return tempBundle;
                }
            }

            // The clone is the stored map key, so it has to stay unchanged after the shared key is
            // cleared. setKeyValues assigns new field objects instead of changing the shared ones,
            // and that is why a shallow clone is enough.
            Object tempCacheKey = cacheKey.clone();
            underConstruction.put(tempCacheKey, Thread.currentThread());
            cacheKey.clear();
        }

        // The load runs outside the lock so that other keys can be looked up meanwhile. If the
        // result is null, this thread's marker stays in place until getBundleImpl caches a value
        // under this name (notFound or the chain so far), which releases the waiters.
        Object bundle = loadBundle(loader, cacheKeyName, locale);
        if (bundle != null) {
            boolean goNext = false;
            synchronized (cacheList) {
                cacheKey.setKeyValues(loader, cacheKeyName, locale);
                // The bundle is wrapped and cached only while this thread still owns the
                // construction marker. Otherwise the raw loaded bundle is returned and not cached.
                goNext = (underConstruction.get(cacheKey) == Thread.currentThread());
                cacheKey.clear();
            }
            if (goNext) {
                wmResourceBundle rb = new wmResourceBundle((ResourceBundle) bundle);
                // The given parent is attached only when it is a bundle: notFound stands for a
                // missing base, and the bundle then has no parent.
                if (parent != notFound) {
                    if (rb.isParentNull()) {
                        rb.setParent_((ResourceBundle) parent);
                    }
                }
                rb.setLocale_(origBaseName, cacheKeyName);
                putBundleInCache(loader, cacheKeyName, locale, rb);
                return rb;
            }
        }
        return bundle;
    }

    //////////////////////////////////////////////////////////////////////////

    private static Object findBundleInCache(ClassLoader loader, String cacheKeyName, Locale locale) {
        Object cached;
        synchronized (cacheList) {
            cacheKey.setKeyValues(loader, cacheKeyName, locale);
            cached = cacheList.get(cacheKey);
            cacheKey.clear();
        }
        return cached;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method does the same thing that a locator for the normal resource bundle mechanism does in terms of finding
     * and loading the requested resource bundle for the specified locale.
     * 
     * @param name
     *            a <code>String</code> containing the name of the resource bundle to be found.
     * @return <code>ResourceBundle</code> containing the requested resource bundle. A
     *         <code>MissingResourceException</code> is thrown if it cannot be loaded.
     */

    public static ResourceBundle getBundle(String name) {
        ResourceBundle bundle = getFromCache(name, Locale.getDefault());
        if (bundle != null) {
            return bundle;
        }
        return storeInCache(name, Locale.getDefault(), getLoader());
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method does the same thing that a locator for the normal resource bundle mechanism does in terms of finding
     * and loading the requested resource bundle for the specified locale.
     * 
     * @param name
     *            a <code>String</code> containing the name of the resource bundle to be found.
     * @param locale
     *            a <code>Locale</code> that indicates the locale of the bundle to be found.
     * @return <code>ResourceBundle</code> containing the requested resource bundle. A
     *         <code>MissingResourceException</code> is thrown if it cannot be loaded.
     */

    public static ResourceBundle getBundle(String name, Locale locale) {
        ResourceBundle bundle = getFromCache(name, locale);
        if (bundle != null) {
            return bundle;
        }
        return storeInCache(name, locale, getLoader());
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method does the same thing that a locator for the normal resource bundle mechanism does in terms of finding
     * and loading the requested resource bundle for the specified locale.
     * 
     * @param name
     *            a <code>String</code> containing the name of the resource bundle to be found.
     * @param locale
     *            a <code>Locale</code> that indicates the locale of the bundle to be found.
     * @param loader
     *            a <code>ClassLoader</code> to be used for searching for the resource bundle.
     * @return <code>ResourceBundle</code> containing the requested resource bundle. A
     *         <code>MissingResourceException</code> is thrown if it cannot be loaded.
     */

    public static ResourceBundle getBundle(String name, Locale locale, ClassLoader loader) {
        // This overload rejects a null loader. The other overloads get theirs from getLoader,
        // which falls back to the system loader.
        if (loader == null) {
            throw new NullPointerException();
        }
        ResourceBundle bundle = getFromCache(name, locale);
        if (bundle != null) {
            return bundle;
        }
        return storeInCache(name, locale, loader);
    }

    //////////////////////////////////////////////////////////////////////////

    private static ResourceBundle getBundleImpl(String baseName, Locale locale, ClassLoader loader) {
        if (baseName == null) {
            throw new NullPointerException();
        }
        // notFound is a sentinel that is only compared by identity. When it is cached under a
        // name, that name is known to be missing and the loader is not searched again.
        Object notFound = (loader != null) ? loader : DEFAULT_NOT_FOUND;

        // Example: base "Msgs", locale fr_CA gives "Msgs_fr_CA". Locale.toString() is empty when
        // language and country are both empty, so a variant-only locale V gives "Msgs___V", the
        // same name calculateBundleNames builds.
        String cacheKeyName = baseName;
        String bundleSuffix = locale.toString();
        if (bundleSuffix.length() > 0) {
            cacheKeyName = new StringBuffer(cacheKeyName).append("_").append(bundleSuffix).toString();
        } else if (locale.getVariant().length() > 0) {
            cacheKeyName = new StringBuffer(cacheKeyName).append("___").append(locale.getVariant()).toString();
        }

        Locale fallbackLocale = m_FallbackLocale;

        Object baseBundle;
        // Every entry in cacheList is keyed by the fallback locale. The requested locale is
        // carried only in the name.
        if ((baseBundle = findBundleInCache(loader, cacheKeyName, fallbackLocale)) != null) {
            if (baseBundle == notFound) {
                throwMissingResourceException(baseName, locale);
            } else {
                return (ResourceBundle) baseBundle;
            }
        }

        Object bundle = notFound;
        try {
            // The base bundle is loaded first so that it can become the parent of the language
            // bundle. If it is missing, notFound is cached under the base name.
            baseBundle = findBundle(loader, baseName, fallbackLocale, baseName, null, notFound);
            if (baseBundle == null) {
                putBundleInCache(loader, baseName, fallbackLocale, notFound);
                baseBundle = notFound;
            }

            Vector bundleNames = calculateBundleNames(baseName, locale);
            Vector foundBundles = new Vector(MAX_BUNDLES_SEARCHED);

            // A search is not needed only when the base exists and the locale adds no candidate
            // names.
            boolean foundBundle = ((baseBundle != notFound) && (bundleNames.size() == 0));

            if (!foundBundle) {
                bundle = baseBundle;
                // Each bundle that is found becomes the parent passed to the next, more specific
                // name, giving Msgs <- Msgs_fr <- Msgs_fr_CA. foundBundles keeps nulls so that its
                // indexes stay aligned with bundleNames for propagate.
                for (int localidx = 0; localidx < bundleNames.size(); localidx++) {
                    Object tempBundle = findBundle(loader, (String) bundleNames.elementAt(localidx), fallbackLocale,
                            baseName, bundle, notFound);
                    foundBundles.addElement(tempBundle);
                    if (tempBundle != null) {
                        bundle = tempBundle;
                        foundBundle = true;
                    }
                }
            }

            // The fallback chain starts again from the base bundle, not from bundles found for the
            // requested locale.
            bundle = baseBundle;

            if (!foundBundle) {
                Vector fallbackCandidates = calculateBundleNames(baseName, fallbackLocale);
                for (int localeidx = 0; localeidx < fallbackCandidates.size(); localeidx++) {
                    String fallbackCandidate = (String) fallbackCandidates.elementAt(localeidx);
                    // The fallback search stops at the first name already tried for the requested
                    // locale. For example, a request for en_GB with fallback en_US stops at
                    // "Msgs_en" straight away.
                    if (bundleNames.contains(fallbackCandidate)) {
                        break;
                    }
                    Object tempBundle = findBundle(loader, fallbackCandidate, fallbackLocale, baseName, bundle, notFound);
                    if (tempBundle != null) {
                        bundle = tempBundle;
                    } else {
                        // A fallback name that is missing is cached as the chain built so far, so
                        // later lookups of that name resolve from the cache.
                        putBundleInCache(loader, fallbackCandidate, fallbackLocale, bundle);
                    }
                }
            }
            bundle = propagate(loader, bundleNames, foundBundles, fallbackLocale, bundle);

        } catch (Exception e) {
            cleanUpConstructionList();
            throwMissingResourceException(baseName, locale);
        } catch (Error e) {
            cleanUpConstructionList();
            throw e;
        }

        // bundle is still notFound only when neither the requested nor the fallback names produced
        // a bundle.
        if (bundle == notFound) {
            throwMissingResourceException(baseName, locale);
        }
        return (ResourceBundle) bundle;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method returns the Enumeration of all resource bundles that are located using the specified resource
     * directories. It indicates the relative names of all resource bundles found.
     * 
     * @return an <code>Enumerator</code> full of the resource bundles found.
     */

    public static java.util.Enumeration getBundleList() {
        // Archive entries are listed by entry name, and directory entries by full file path.
        Iterator jarIterator = m_BundlesInJar.keySet().iterator();
        Vector allBundles = new Vector();
        while (jarIterator.hasNext()) {
            allBundles.add((String) jarIterator.next());
        }
        Iterator keyIterator = m_BundlesInResDir.keySet().iterator();
        while (keyIterator.hasNext()) {
            Object key = keyIterator.next();
            Object value = m_BundlesInResDir.get(key);
            allBundles.add(value);
        }
        return allBundles.elements();
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method returns an enumeration of all resource bundle class names that match, at least in part, the string
     * represented in sPackageName as the base package for which resource bundles are to be located. For example
     * "com.wm.custom" will find all resources found in the jar and zip files or directories specified with this name
     * at the start of their path. It indicates the relative names of all resource bundles found.
     * 
     * @param sPackageName
     *            a <code>String</code> containing the name of the package for which resource bundles are to be
     *            included in the enumerator.
     * @return an <code>Enumerator</code> full of the resource bundles found.
     */

    public static java.util.Enumeration getBundleList(String sPackageName) {
        // A package name becomes a path prefix, for example "com.wm.custom" becomes
        // "com/wm/custom".
        String sTemp = sPackageName.replace('.', '/');
        Iterator jarIterator = m_BundlesInJar.keySet().iterator();
        Vector allBundles = new Vector();
        while (jarIterator.hasNext()) {
            String sKey = (String) jarIterator.next();
            if (sKey.startsWith(sTemp)) {
                allBundles.add(sKey);
            }
        }
        Iterator keyIterator = m_BundlesInResDir.keySet().iterator();
        while (keyIterator.hasNext()) {
            Object key = keyIterator.next();
            String sKey = (String) key;
            if (sKey.startsWith(sTemp)) {
                allBundles.add(sKey);
            }
        }
        return allBundles.elements();
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method retrieves the cache clean up interval in seconds. This is set to 0 if this sub system is inactive.
     * 
     * @return int containing the cache clean up interval in seconds.
     */

    public static int getCacheCleanUpInterval() {
        return m_lCacheCleanUpInterval;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method retrieves the maximum size of the cache.
     * 
     * @return int indicating the maximum size of the cache.
     */

    public static int getCacheSize() {
        return m_nCacheSize;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method returns an enumerator of resource directories that are in the queue to be processed.
     * 
     * @return <code>Enumeration</code> containing the resource directories to be searched
     */

    public static java.util.Enumeration getDirectoryList() {
        return m_ResDirectories.elements();
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method retrieves the current fall-back locale.
     * 
     * @return <code>Locale</code> containing the current fall-back locale.
     */

    public static Locale getFallbackLocale() {
        return m_FallbackLocale;
    }

    //////////////////////////////////////////////////////////////////////////

    private final static ResourceBundle getFromCache(String sName, Locale locale) {
        try {
            m_CacheLock.readRequest();
            // The cache key is the name followed by locale.toString() with no separator, for
            // example "Msgs" + "fr_CA" = "Msgsfr_CA". storeInCache and unloadBundle build the same
            // key.
            TimeStampedBundle rb = (TimeStampedBundle) m_Cache.get(new StringBuffer(String.valueOf(sName))
                    .append(locale.toString()).toString());
            if (rb != null) {
                // m_AccessCounter is a logical access count rather than a time. Higher stamps mark
                // entries that were used more recently.
                rb.m_lTimeStamp = ++m_AccessCounter;
                return rb.m_RB;
            }
            return null;
        } finally {
            m_CacheLock.readDone();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private static ClassLoader getLoader() {
        DummySM sm = new DummySM();
        Class[] stack = sm.context();
        // getClassContext starts with the executing method: [0] DummySM.context, [1] getLoader,
        // [2] the public getBundle, [3] its caller. getLoader must therefore be called directly
        // from a public getBundle, because any extra frame in between would select the wrong
        // class.
        Class caller = stack[3]; // the class that called getBundle
        ClassLoader loader = (caller == null) ? null : caller.getClassLoader();
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        return loader;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method indexes a single directory into the resource manager.
     * 
     * @param sDirName
     *            a <code>String</code> containing the name of the directory to be indexed.
     */

    public static void indexDirectory(String sDirName) {
        indexDirectoryImpl(sDirName, "", true);
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method indexes a single directory into the resource manager.
     * 
     * @param sDirName
     *            a <code>String</code> containing the name of the directory to be indexed.
     * @param sRelDirNameBase
     *            a <code>String</code> containing the base relative directory name as it was added to the
     *            m_ResDirectories list. This is required in order to form the relative package name for embedded
     *            resources located in subdirectories.
     * @param lockIndex
     *            This parameter allows for the indicating that the lock index call is needed.
     */

    protected static void indexDirectoryImpl(String sDirName, String sRelDirNameBase, boolean lockIndex) {
        try {
            TreeSet zipJarList = new TreeSet();
            TreeSet dirList = new TreeSet();

            if ((sDirName == null) || (sDirName.length() == 0)) {
                return;
            }

            if (lockIndex) {
                m_IndexLock.writeRequest();
            }
            File f = new File(sDirName);
            String[] files = f.list();
            // Any exception here, including one from a name that is not a listable directory, ends
            // indexing of this directory silently. The lock is still released in finally.
            for (int loop = 0; loop < files.length; loop++) {
                String szFileName = new StringBuffer(sDirName).append("/").append(files[loop]).toString();
                File tempFile = new File(szFileName);
                String fName = tempFile.getName();
                if (tempFile.isDirectory()) {
                    dirList.add(fName);
                } else {
                    // regionMatches returns false for a negative offset, so names shorter than the
                    // suffix never match. Case is ignored, so "A.JAR" counts as an archive.
                    if (fName.regionMatches(true, fName.length() - 4, ".jar", 0, 4)
                            || fName.regionMatches(true, fName.length() - 4, ".zip", 0, 4)) {
                        zipJarList.add(fName);
                    } else if (fName.regionMatches(true, fName.length() - 6, ".class", 0, 6)
                            || fName.regionMatches(true, fName.length() - 11, ".properties", 0, 11)) {
                        String sName;
                        // Keys are paths relative to the resource directory, and values are full
                        // paths. Example: "/res/com/x/Msgs.properties" indexed from "/res" is
                        // stored under "com/x/Msgs.properties".
                        if ((sRelDirNameBase != null) && (sRelDirNameBase.length() <= 0)) {
                            sName = fName;
                        } else {
                            sName = new StringBuffer(String.valueOf(sRelDirNameBase)).append("/").append(fName)
                                    .toString();
                        }
                        // The first location indexed for a name is kept. This gives earlier
                        // directories priority over later ones and files priority over archives in
                        // the same directory.
                        if (!m_BundlesInResDir.containsKey(sName)) {
                            m_BundlesInResDir.put(sName, new StringBuffer(sDirName).append("/").append(fName)
                                    .toString());
                        }
                    }
                }
            }

            // TreeSet sorts names, so archives and then subdirectories are processed in
            // alphabetical order after the plain files.
            Iterator zipjarIterator = zipJarList.iterator();
            while (zipjarIterator.hasNext()) {
                String zipjarfileName = (String) zipjarIterator.next();
                ZipFile zip = new ZipFile(new StringBuffer(sDirName).append("/").append(zipjarfileName).toString());
                try {

                Enumeration entries = zip.entries();

                while (entries.hasMoreElements()) {
                    // check extension
                    ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                    String zipEntryName = zipEntry.getName();

                    if (zipEntryName.regionMatches(true, zipEntryName.length() - 6, ".class", 0, 6)
                            || zipEntryName.regionMatches(true, zipEntryName.length() - 11, ".properties", 0, 11)) {
                        // The key is the entry name inside the archive and the value is the
                        // archive path. The first archive indexed for an entry is the one that is
                        // kept.
                        if (!m_BundlesInJar.containsKey(zipEntryName)) {
                            // a new entry, add it to the index
                            m_BundlesInJar.put(zipEntryName, new StringBuffer(sDirName).append("/")
                                    .append(zipjarfileName).toString());
                        }
                    }
                }
                } finally {
                    zip.close();
                }
            }
            Iterator subdirIterator = dirList.iterator();
            while (subdirIterator.hasNext()) {
                String subdirName = (String) subdirIterator.next();
                // Recursive calls pass false because the top-level call already holds the index
                // write lock.
                indexDirectoryImpl(new StringBuffer(sDirName).append("/").append(subdirName).toString(),
                        new StringBuffer((sRelDirNameBase != null) && (sRelDirNameBase.length() != 0)
                                ? new StringBuffer(sRelDirNameBase).append("/").toString()
                                : "").append(subdirName).toString(), false);
            }
        } catch (Exception ex) {
        } finally {
            if (lockIndex) {
                m_IndexLock.writeDone();
            }
        }

    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method initializes the class. If this method is not called before the actual resource loading and cache
     * clean up tasks are accessed, then defaults will be used. The cache will have 25 slots and the cache clean up
     * interval will be 0.
     * 
     * @param cacheSize
     *            a <code>int</code> containing the maximum number of resource bundles to hold in the cache.
     * @param cacheCleanUpInterval
     *            a <code>int</code> containing the number of seconds between clean up tasks.
     * 
     * @exception java.lang.Exception
     *                an exception will be thrown if the initialization fails
     */

    public static void init(int cacheSize, int cacheCleanUpInterval) throws Exception {
        if (!m_bIsInitialized || (cacheSize != m_nCacheSize)) {
            // Negative sizes are clamped to 0, which turns off this cache in storeInCache.
            m_nCacheSize = (cacheSize > 0) ? cacheSize : 0;
            resetCache();
            m_Cache = new HashMap(m_nCacheSize, CACHE_LOAD_FACTOR);
        }

        if (!m_bIsInitialized || (m_lCacheCleanUpInterval != cacheCleanUpInterval)) {
            m_lCacheCleanUpInterval = (cacheCleanUpInterval > 0) ? cacheCleanUpInterval : 0;
            // The previous task is cancelled before a new one is scheduled, so at most one
            // clean-up task started here runs at a time.
            if (m_ActiveCleanUpTask != null) {
                m_ActiveCleanUpTask.cancel();
            }
            if (m_lCacheCleanUpInterval > 0) {
                m_ActiveCleanUpTask = new CleanUpTask();
                // The interval is given in seconds, so 60 becomes a period of 60000 ms. m_Timer
                // runs as a daemon thread and does not keep the JVM alive.
                m_Timer.schedule(m_ActiveCleanUpTask, m_lCacheCleanUpInterval * 1000, m_lCacheCleanUpInterval * 1000);
            }
        }
        m_bIsInitialized = true;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method indicates whether or not the directory has been indicated for indexing.
     * 
     * @param sDirName
     *            A <code>String</code> containing the directory name that is to be tested.
     * @return <code>boolean</code> indicating whether or not that directory has been indexed.
     */

    public static boolean isDirectoryCached(String sDirName) {
        File fType = new File(sDirName);
        if (fType.exists() || fType.isDirectory()) {
            if (m_ResDirectories.contains(fType)) {
                return true;
            }
            Enumeration enum_ = m_ResDirectories.elements();
            // The comparison is a case-insensitive prefix test against each listed directory.
            String sUpper = sDirName.toUpperCase();
            while (enum_.hasMoreElements()) {
                if (sUpper.startsWith(((String) enum_.nextElement()).toUpperCase())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method indicates whether or not this class has been initialized to support anything other than default
     * values.
     * 
     * @return <code>boolean</code> indicating <code>true</code> if this class has been initialized.
     */

    public static boolean isInitialized() {
        return m_bIsInitialized;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * Locates a resoure boundle.
     * 
     * @param loader
     *            a <code>ClassLoader</code> used to locate the required resource bundle
     * @param sBundleName
     *            a <code>String</code> containing the name of the resource bundle to be found.
     * @param locale
     *            a <code>Locale</code> indicating the locale of the resource bundle to be loaded.
     * @return <code>Object</code> a ResourceBundle or PropertyResourceBundle found somewhere in the CLASSPATH or
     *         resource file directory resources list.
     */

    private static Object loadBundle(ClassLoader loader, final String sBundleName, Locale locale) {
        // The sources are tried in this order: class through the loader, .properties through the
        // loader, .class then .properties in the indexed directories, then .class then .properties
        // in the indexed archives. Exceptions and LinkageErrors in one step fall through to the
        // next.
        Object rb = null;

        try {
            Class bundle;
            if (loader != null) {
                bundle = loader.loadClass(sBundleName);
            } else {
                bundle = Class.forName(sBundleName);
            }

            if (ResourceBundle.class.isAssignableFrom(bundle)) {
                rb = (ResourceBundle) (bundle.newInstance());
                // If another path has already cached a bundle under this name, that instance is
                // returned in place of the one just created.
                Object cached = findBundleInCache(loader, sBundleName, locale);
                if (cached != null) {
                    return cached;
                }
                return rb;
            }
        } catch (Exception e) {

        } catch (LinkageError e) {

        }

        String resName = new StringBuffer(sBundleName.replace('.', '/')).append(".properties").toString();

        final ClassLoader l = loader;
        InputStream in = (InputStream) java.security.AccessController
                .doPrivileged(new java.security.PrivilegedAction() {
                    public Object run() {
                        if (l != null) {
                            return l.getResourceAsStream(resName);
                        } else {
                            return ClassLoader.getSystemResourceAsStream(resName);
                        }
                    }
                });

        if (in != null) {
            in = new BufferedInputStream(in);
            try {
                rb = new PropertyResourceBundle(in);
                return rb;
            } catch (Exception e) {
            } finally {
                try {
                    in.close();
                } catch (Exception ee) {
                }
            }
        }

        String szBundleClassFileName = new StringBuffer(sBundleName.replace('.', '/')).append(".class").toString();

        String sFileLoc = (String) m_BundlesInResDir.get(szBundleClassFileName);

        if (sFileLoc != null) // found a file
        {
            try {
                FileClassLoader fcl = new FileClassLoader();
                Class bundle = fcl.loadClass(sBundleName, sFileLoc);
                if (ResourceBundle.class.isAssignableFrom(bundle)) {
                    rb = (ResourceBundle) (bundle.newInstance());
                    Object cached = findBundleInCache(loader, sBundleName, locale);
                    if (cached != null) {
                        return cached;
                    }
                    return rb;
                }
            } catch (Exception e) {

            } catch (LinkageError e) {

            }
        }

        String szBundleFileName = new StringBuffer(sBundleName.replace('.', '/')).append(".properties").toString();
        sFileLoc = (String) m_BundlesInResDir.get(szBundleFileName);

        if (sFileLoc != null) // found a file
        {
            final String fileName = sFileLoc;
            InputStream is = (InputStream) java.security.AccessController
                    .doPrivileged(new java.security.PrivilegedAction() {
                        public Object run() {
                            try {
                                return new FileInputStream(fileName);
                            } catch (Exception e) {
                                return null;
                            }
                        }
                    });

            if (is != null) {
                try {
                    is = new BufferedInputStream(is);
                    rb = new PropertyResourceBundle(is);
                    return rb;
                } catch (Exception e) {
                } finally {
                    try {
                        is.close();
                    } catch (Exception ee) {

                    }
                }
            }
        }

        String szJarBundleClassFileName = new StringBuffer(sBundleName.replace('.', '/')).append(".class").toString();

        String zipJarLoc = (String) m_BundlesInJar.get(szJarBundleClassFileName);
        // now, see if any of the zip or jar files need to be scanned
        if (zipJarLoc != null) {
            MultiClassLoader jcl = new JarClassLoader(zipJarLoc);
            try {

                Class bundle = jcl.loadClass(sBundleName, true);
                if (ResourceBundle.class.isAssignableFrom(bundle)) {
                    rb = (ResourceBundle) (bundle.newInstance());
                    Object cached = findBundleInCache(loader, sBundleName, locale);
                    if (cached != null) {
                        return cached;
                    }
                    return rb;
                }
            } catch (Exception e) {

            } catch (LinkageError e) {

            }
        }

        // check for properties file
        szJarBundleClassFileName = new StringBuffer(sBundleName.replace('.', '/')).append(".properties").toString();
        zipJarLoc = (String) m_BundlesInJar.get(szJarBundleClassFileName);
        // now, see if any of the zip or jar files need to be scanned
        if (zipJarLoc != null) {
            PropertyResourceBundle prb = null;
            InputStream is;
            ZipFile openZipFile = null;
            try {
                final ZipFile myZipFile = new ZipFile(zipJarLoc);
                openZipFile = myZipFile;
                final ZipEntry myZipEntry = myZipFile.getEntry(szJarBundleClassFileName);
                is = (InputStream) java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
                    public Object run() {
                        try {
                            return myZipFile.getInputStream(myZipEntry);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                });

            } catch (Exception e) {
                // If the archive cannot be opened, loading ends with null. prb below stays null if
                // parsing fails.
                return null;
            }
            if (is != null) {
                is = new BufferedInputStream(is);
                try {
                    prb = new PropertyResourceBundle(is);
                } catch (Exception e) {
                } finally {
                    try {
                        is.close();
                    } catch (Exception ee) {
                    }
                }
            }
            try {
                openZipFile.close();
            } catch (Exception e) {
            }
            return prb;
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////

    private static Object propagate(ClassLoader loader, Vector bundleNames, Vector foundBundles, Locale fallbackLocale,
            Object bundle) {
        // Names with no bundle of their own are cached as the nearest less specific bundle already
        // in the chain. Found entries move the chain forward.
        for (int i = 0; i < bundleNames.size(); i++) {
            String n = (String) bundleNames.elementAt(i);
            Object bref = foundBundles.elementAt(i);
            if (bref == null) {
                putBundleInCache(loader, n, fallbackLocale, bundle);
            } else {
                bundle = bref;
            }
        }
        return bundle;
    }

    //////////////////////////////////////////////////////////////////////////

    private static void putBundleInCache(ClassLoader loader, String cacheKeyName, Locale locale, Object bref) {
        synchronized (cacheList) {
            cacheKey.setKeyValues(loader, cacheKeyName, locale);
            // Storing a value also drops the construction marker and wakes waiting threads, so
            // every path that ends a load has to come through here.
            cacheList.put(cacheKey.clone(), bref);
            underConstruction.remove(cacheKey);
            cacheKey.clear();
            cacheList.notifyAll();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method reindexes all directories into the resource manager after the specified directory path that matched
     * the specified directory name.
     * 
     * @param sDirName
     *            a <code>String</code> containing the name of the directory to be indexed.
     */

    public static void reindexDirectory(String sDirName) {
        if (!m_ResDirectories.contains(sDirName)) {
            return;
        }
        try {
            m_IndexLock.writeRequest();
            // Clearing this directory's entries can expose entries that it used to shadow.
            // Directories from this one onward are indexed again, and entries from earlier
            // directories remain and still take priority.
            cleanIndex(sDirName);
            indexDirectoryImpl(sDirName, "", false);
            int idx = m_ResDirectories.indexOf(sDirName);
            for (int index = idx; index < m_ResDirectories.size(); index++) {
                indexDirectoryImpl((String) m_ResDirectories.elementAt(index), "", false);
            }
        } finally {
            m_IndexLock.writeDone();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method removes a resource directory. This method disregards whether or not the directory name still exists.
     * 
     * @param sDirName
     *            a <code>String</code> containing the name of the resource directory to be remove from the list of
     *            directories to be searched for resources.
     */

    public static void removeResourceDirectory(String sDirName) {
        try {
            m_IndexLock.writeRequest();
            cleanIndex(sDirName);
            // The name must be in the list. indexOf returns -1 otherwise, and remove(-1) throws.
            int idx = m_ResDirectories.indexOf(sDirName);
            m_ResDirectories.remove(idx);
            for (int index = idx; index < m_ResDirectories.size(); index++) {
                indexDirectoryImpl((String) m_ResDirectories.elementAt(index), "", false);
            }
        } finally {
            m_IndexLock.writeDone();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method clears the cache.
     */

    public static void resetCache() {
        try {
            m_CacheLock.writeRequest();
            m_Cache.clear();
        } finally {
            m_CacheLock.writeDone();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method sets the fall-back locale.
     * 
     * @param locale
     *            a <code>Locale</code> containing the new fall-back locale.
     */

    public static void setFallbackLocale(Locale locale) {
        m_FallbackLocale = locale;
    }

    //////////////////////////////////////////////////////////////////////////

    private static ResourceBundle storeInCache(String baseName, Locale locale, ClassLoader loader) {
        ResourceBundle rb = getBundleImpl(baseName, locale, loader);
        // When the cache size is zero, bundles are returned without being added to this cache.
        if (m_nCacheSize <= 0) {
            return rb;
        }
        Date dNow = new Date();
        TimeStampedBundle tsb = new TimeStampedBundle(rb, ++m_AccessCounter);
        try {
            m_CacheLock.writeRequest();
            // When the cache is full, at most one entry is removed before the put: the last one in
            // map iteration order whose stamp is below lTime.
            if (m_Cache.size() >= m_nCacheSize) {
                long lTime = --m_AccessCounter;
                String sTemp = null;
                Iterator iter = m_Cache.keySet().iterator();

                while (iter.hasNext()) {
                    String sKey = (String) iter.next();
                    TimeStampedBundle tsb2 = (TimeStampedBundle) m_Cache.get(sKey);
                    if (tsb2.m_lTimeStamp < lTime) {
                        sTemp = sKey;
                    }
                }
                if (sTemp != null) {
                    m_Cache.remove(sTemp);
                }
            }
            m_Cache.put(new StringBuffer(baseName).append(locale.toString()).toString(), tsb);
            return rb;
        } finally {
            m_CacheLock.writeDone();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private static void throwMissingResourceException(String baseName, Locale locale) throws MissingResourceException {
        // This method always throws. The exception's class name is "baseName_locale", for example
        // "Msgs_fr_CA", and its key is empty.
        throw new MissingResourceException(new StringBuffer("[GLX.000.0000] Unable to load ResourceBundle, basename=")
                .append(baseName).append(", locale=").append(locale).toString(), new StringBuffer(baseName).append("_")
                .append(locale).toString(), "");
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * This method uses the supplied base name and locale to perform a cache lookup of the specified resource bundle and
     * remove it from the cache.
     * 
     * @param sBaseName
     *            a <code>String</code> representing the basename of the resource bundle to be unloaded.
     * @param locale
     *            the <code>Locale</code> to be queried for the indicated resource bundle.
     */

    public static void unloadBundle(String sBaseName, Locale locale) {
        try {
            m_CacheLock.writeRequest();
            m_Cache.remove(new StringBuffer(String.valueOf(sBaseName)).append(locale.toString()).toString());
        } finally {
            m_CacheLock.writeDone();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private static final class ResourceCacheKey implements Cloneable {
        /**
         * The loader is held through a SoftReference, so a cache key does not keep the loader
         * strongly reachable.
         */
        private SoftReference loaderRef;

        private String searchName;

        private Locale FallbackLocale;

        private int hashCodeCache;

        ResourceCacheKey() {
        }

        public void clear() {
            this.setKeyValues(null, "", null);
        }

        public Object clone() {
            try {
                ResourceCacheKey clone = (ResourceCacheKey) super.clone();
                return clone;
            } catch (CloneNotSupportedException e) {

                throw new InternalError();
            }
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            try {
                final ResourceCacheKey otherEntry = (ResourceCacheKey) other;
                // hashCodeCache combines the name, locale and loader hashes by XOR. It is compared
                // first as a quick way to reject keys that differ.
                if (hashCodeCache != otherEntry.hashCodeCache) {
                    return false;
                }
                if (!searchName.equals(otherEntry.searchName)) {
                    return false;
                }
                if (FallbackLocale == null) {
                    if (otherEntry.FallbackLocale != null) {
                        return false;
                    }
                } else {
                    if (!FallbackLocale.equals(otherEntry.FallbackLocale)) { return false; }
                }
                if (loaderRef == null) {
                    return otherEntry.loaderRef == null;
                } else {
                    return (otherEntry.loaderRef != null) && (loaderRef.get() == otherEntry.loaderRef.get());
                }
            } catch (NullPointerException e) {
                return false;
            } catch (ClassCastException e) {
                return false;
            }
        }

        public int hashCode() {
            return hashCodeCache;
        }

        public void setKeyValues(ClassLoader loader, String searchName, Locale fbLocale) {
            this.searchName = searchName;
            hashCodeCache = searchName.hashCode();
            this.FallbackLocale = fbLocale;
            if (FallbackLocale != null) {
                hashCodeCache ^= FallbackLocale.hashCode();
            }
            if (loader == null) {
                this.loaderRef = null;
            } else {
                loaderRef = new SoftReference(loader);
                hashCodeCache ^= loader.hashCode();
            }
        }
    }

    private static class DummySM extends SecurityManager {
        DummySM() {

        }

        /**
         * This exposes the protected getClassContext so that getLoader can find the calling class.
         */
        public Class[] context() {
            return (Class[]) getClassContext();
        }
    }

    private static class TimeStampedBundle {
        /**
         * This member provides a place holder or reference to the resource bundle loaded by this instance.
         */

        public ResourceBundle m_RB;

        /**
         * This member stores the timestamp indicating when the bundle was last accessed.
         */

        public long m_lTimeStamp;

        /**
         * This constructor allows a resource bundle instance and a starting time stamp to be specified.
         * 
         * @param rb
         *            a <code>ResourceBundle</code> to be associated with this instance.
         * @param lTimeStamp
         *            a <code>long</code> representing the value of the timer that indicates the last time this
         *            resource bundle was accessed.
         */

        public TimeStampedBundle(ResourceBundle rb, long lTimeStamp) {
            m_RB = rb;
            m_lTimeStamp = lTimeStamp;
        }
    }

    public static class CleanUpTask extends TimerTask {
        public CleanUpTask() {
        }

        /**
         * Runs on the daemon timer thread at the interval set in init.
         */
        public void run() {
            wmResourceBundleLoader.cleanUpCache();
        }
    }
}
