/*
 * Builds two lookup tables from B2BListResourceBundle classes: facility code to FacilityInfo, and
 * facility code to a table of error code to LogStringInfo. The path constructor gets simple class
 * names under a package from getclassesInPackage and instantiates each one. It then passes the
 * base bundles to registerBundle, which fills both maps. The no-argument constructor leaves the
 * maps empty for callers to fill through registerBundle, and the getters return the live tables
 * themselves.
 */
package com.wm.util;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MsgResources {


    protected Hashtable gLogStringMap;
    protected Hashtable gFacilityMap;

    protected Vector bundles = null;

    private static final int INITIAL_LOAD_CAPACITY =  101;

    public 
    MsgResources(){
	gLogStringMap = new Hashtable(INITIAL_LOAD_CAPACITY,((float) 0.8));
	gFacilityMap = new Hashtable(INITIAL_LOAD_CAPACITY,((float) 0.8));
    }

    public 
    MsgResources(String path){
	gLogStringMap = new Hashtable(INITIAL_LOAD_CAPACITY,((float) 0.8));
	gFacilityMap = new Hashtable(INITIAL_LOAD_CAPACITY,((float) 0.8));
	if(bundles == null){			// Create if necessary
	    bundles = new Vector();
	}
	if(path == null) {
	    return;
	}
	// get classes in package.
	Vector v = getclassesInPackage(path);
	Class  c = null;
	for(int i = 0; i < v.size(); i++) {
	    String cname = (String)v.elementAt(i);
	    Object o = null;
	    try {
		// Class.forName needs the package prefix because the scan returns simple names only;
		// classes that fail to load or instantiate are skipped.
		c = Class.forName(path+"."+ cname);
		o = c.newInstance();
	    } catch(Exception e) {
		continue;
	    }
	    if(o instanceof B2BListResourceBundle) {
		B2BListResourceBundle rb = (B2BListResourceBundle) o;
		// Only classes with no underscore in the fully qualified name are loaded.
		// ResourceBundle.getBundle then picks the variant for the default locale, which must
		// itself be a B2BListResourceBundle for the cast.
		if(rb.getClass().getName().indexOf("_") == -1)  {
		    ResourceBundle locale_bundle =
			ResourceBundle.getBundle(rb.getClass().getName());
		    if(locale_bundle != null) {
			registerBundle((B2BListResourceBundle)locale_bundle);
		    }
		}
	    }
	}
    }

    public 
    Hashtable getFacilityMap() {
	return gFacilityMap;
    }


    public 
    Hashtable getLogStringMap() {
	return gLogStringMap;
    }


    private static String[] FAC_STR  =  null;

    public static Vector
    getclassesInPackage(String pkg) {
	Vector v = new Vector(20);
	try {
	    char fileseparator = File.separator.charAt(0);
	    String pkgfs = pkg.replace('.','/');
	    String pkgbs = pkg.replace('.','\\');
	    pkg = pkg.replace('.',fileseparator);

	    Properties prop = System.getProperties();
	    String classPath = prop.getProperty("wm.server.class.path")
		+ File.pathSeparatorChar
		+ prop.getProperty("java.class.path");

	    StringTokenizer steTok = new StringTokenizer(classPath, File.pathSeparator);
      
	    while(steTok.hasMoreElements()) {
		String tempStr = steTok.nextToken();
		String tolower = tempStr.toLowerCase().trim();

		if (tolower.endsWith(".zip") || tolower.endsWith(".jar")) {
		    ZipFile file = null;
		    try {
			file = new ZipFile(tempStr);
		    } catch(Exception e){}
	    
		    if(file != null) {
			try {

			Enumeration enumeration = file.entries();
			while ( enumeration.hasMoreElements() ) {
			    ZipEntry filefound = (ZipEntry)enumeration.nextElement();
			    String foundClassName = filefound.getName();
			    // Both slash styles are accepted, and as a plain prefix test this also admits
			    // entries from subpackages, kept by simple name alone.
			    if ( (foundClassName.startsWith(pkgbs) || foundClassName.startsWith(pkgfs)) && foundClassName.toLowerCase().endsWith(".class") ) {
				int start = foundClassName.lastIndexOf("/");
				if(start == -1) {
				    start = foundClassName.lastIndexOf("\\");
				}
				// Drops the directory part and the six-character .class suffix:
				// com/wm/msg/Bundle.class has its last slash at 10, so substring(11, 17) gives
				// Bundle.
				foundClassName = foundClassName.substring(start+1,foundClassName.length()-6);
				v.addElement(foundClassName);
			    }
			}
			} finally {
			    file.close();
			}

		    }

		} else {
		    // Directory listings hold bare file names, so lastIndexOf returns -1 below and the
		    // substring starts at 0.
		    File file = new File(tempStr + fileseparator + pkg);

		    if(file.exists()) {
			if (file.isDirectory()) {

			    String[] classnames = file.list();
			    for(int i = 0; i < classnames.length; i++) {
				String foundClassName = classnames[i];
				if(foundClassName.toLowerCase().endsWith(".class")) {
				    int start = foundClassName.lastIndexOf("/");
				    if(start == -1) {
					start = foundClassName.lastIndexOf("\\");
				    }
				    foundClassName = foundClassName.substring(start+1,foundClassName.length()-6);
				    v.addElement(foundClassName);
				}
			    }		
			}
		    }
		} 
	    }
	  
	} catch(Exception ex) {
	    // Any failure during the scan is printed, and the names gathered so far are still
	    // returned.
	    ex.printStackTrace(System.out);
	}
	return v;
    }


    public static void init() {
    }



    /* Test main program */
    public static void main(String[] args) {
	MsgResources msgres = new MsgResources();
	Hashtable h = msgres.getLogStringMap();
	if(h == null) {
	    System.out.println("hashtable is null");
	}
    }


    public void registerBundle(B2BListResourceBundle rb) {
		
	if(rb == null) return;
		
	// Facility codes are rendered with at least four digits, so key 42 becomes 0042.
	DecimalFormat nf = new DecimalFormat("####");
	nf.setMinimumIntegerDigits(4);
			
	Enumeration e = rb.getKeys();
			
	while(e.hasMoreElements()){
	    String fac_key = (String)e.nextElement();
	    // Every bundle key must be an integer string; otherwise NumberFormatException leaves
	    // registration part way through.
	    Integer fac_code = new Integer(fac_key);
	    String fac_str = nf.format(fac_code.intValue());
	    FacilityInfo facinfo = new FacilityInfo(fac_str, null, rb.getProdGroup(), rb.getProdComponent());
	    // The first bundle to register a facility code wins; a later bundle with the same code
	    // adds neither facility info nor log strings.
	    if(!gFacilityMap.containsKey(fac_code)) {
		gFacilityMap.put(fac_code,facinfo);
		Object[][] ar =   (Object[][]) rb.getObject(fac_key);
		Hashtable map = new Hashtable(10);
		for (int k = 0; k < ar.length; k++) {
		    int severity;
		    int err_key = -1;
		    // Each row is read as error code, severity and message; rows whose first element is
		    // not an Integer are ignored.
		    if(ar[k][0] instanceof Integer) {
			err_key = ((Integer)ar[k][0]).intValue();
			String logstr = (String) ar[k][2];
			try {
			    severity = ((Integer)ar[k][1]).intValue();
			} catch(Exception e1) {
			    // A missing or non-Integer severity falls back to 3.
			    severity = 3;
			}
			LogStringInfo LogInfo = new LogStringInfo();
			LogInfo.gLogString = logstr;
			LogInfo.gLogString = LogInfo.gLogString.trim();
			LogInfo.gSeverity = severity;

			if(map== null) {
			    continue;
			}
			// A row whose error code is -1 is dropped, since -1 is also the not-set value.
			if(err_key != -1) {
			    map.put(new Integer(err_key),LogInfo);
			}
		    }
		}
		gLogStringMap.put(fac_code,map);
	    }
	}
    }

}
