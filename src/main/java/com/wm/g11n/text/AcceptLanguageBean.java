package com.wm.g11n.text;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 *  A class that contains information about the locale supplied in an HTML request
 *  header AcceptLanguage. One use of this bean is to format a date with awareness of the user
 *  locale. It uses an internal IANA table to recognize registered language tags. Setting the
 *  user locale will fire a property change, supplying both old and new property values (hash
 *  tables of language tags keyed by quality value).
 *
 *@see	java.util.Locale
 */
public class AcceptLanguageBean implements Serializable {

	/**	
	 *  The name of the AcceptLanguage property.
	 */
	private final static String PROP_ACCEPTLANG_PROPERTY = "AcceptLanguage";

	/**
	 *  The accepted language tags, keyed by their quality value.
	 */
  private Hashtable userLocale;
			
	/**
	 *  The support object used for the event notification. Changes to the properties in this bean
	 *  will have listeners notified.
	 */
  private PropertyChangeSupport propertySupport;
		
	/** 
	 *  The internal table of IANA registered language tags.
	 */
	private static final ResourceBundle ianaNames = ResourceBundle.getBundle("IANALocaleResources");

	/**
	 *  Default acceptable locale is the server default locale.
	 */
	public AcceptLanguageBean(){
		// The table starts empty. Until setUserLocale is called, getLocale returns the default
		// locale and the other getters return null.
		userLocale = new java.util.Hashtable();
		propertySupport = new PropertyChangeSupport( this );
	}

	/**
	 * Add a PropertyChangeListener to the listener list.
	 * The listener is registered for all properties.
	 *
	 *@param  listener  The PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener){
		propertySupport.addPropertyChangeListener( listener );
	}
									
	/**
	 *  Gets the locale.
	 *
	 *@return    The top choice.
	 *@see       java.util.Locale 
	 *@see       IANALocaleResources 
	 */
	public Locale getLocale(){
		Locale l = Locale.getDefault();
		String[] keyArray = orderKeys(); 
		if(keyArray!=null)
			l = parseLocale( (String)userLocale.get(keyArray[0]) );

		return l;
	}

	/**
	 *  Get an array of locales sorted by preference. The first locale
	 *  is the user's top choice.
	 *
	 *@return    The locale array.
	 *@see       Locale
	 *@see       IANALocaleResources
	 */
	public Locale[] getLocales(){
		// The array is sized before the empty check. With no entries the method returns null, not
		// an empty array.
		Locale[] l = new Locale[userLocale.size()];
		String[] keyArray = orderKeys(); 

		if(keyArray==null)
			return null;

		for (int i = 0; i< keyArray.length; i++) 
			l[i] = parseLocale( (String)userLocale.get(keyArray[i]) );
		return l;
	}

	/**
	 *  Get the userlocale, the top choice.
	 *
	 *@return the locale string
	 */
	public String getUserLocale(){
		String[] keyArray = orderKeys();

		if(keyArray!=null)
			return (String)userLocale.get(keyArray[0]);
		else
			return null;
	}

	/**
	 *  Get the userlocales sorted by top choice, as specified by the request header.
	 *
	 *@return the locale string array 
	 */
	public String[] getUserLocales(){
		String[] keyArray = orderKeys();

		if(keyArray==null)
			return null;

		String[] s = new String[keyArray.length];
		for (int j = 0; j <keyArray.length; j++) 
			s[j] = (String)userLocale.get(keyArray[j]);
		return s;
	}

  /**
   *  Returns the quality keys of the Hashtable in descending order.
   */
	private String[] orderKeys(){
		int i, j;
		String temp;
		String[] sortAElement;

		Enumeration e = userLocale.keys();
		if(!e.hasMoreElements()){
			return null;
     }
          
		sortAElement = new String[userLocale.size()] ;
		i = 0;
		while (e.hasMoreElements()) { 
		    sortAElement[i++] = (String)e.nextElement();
     }
          
		// This is an exchange sort in descending order of the quality strings, compared as text
		// rather than as numbers, so "1.0" comes ahead of "0.8".
		for(i =0; i< sortAElement.length; i++)
			for(j=i+1; j<sortAElement.length; j++){
				if(sortAElement[i].compareTo(sortAElement[j])<0){
					temp=sortAElement[j];
					sortAElement[j]=sortAElement[i];
					sortAElement[i]=temp;	
				}			
			}		
			return sortAElement;	
	}

	/**
	 *  Parse up a language tag, defaulting to the root locale if none matches.
	 *
	 *@param  header  The language tag
	 *@return    The machine-friendly locale
	 */
	private Locale parseLocale(String header){
		Locale localeArray[]=DateFormat.getAvailableLocales();	
		String value, country, language;
		
		value = new String();
		language = new String();
			
		if (header==null)
			return null;

		try{
			// Keys are upper-cased with Locale.US so the lookup does not depend on the default
			// locale. Any tag found in the IANA table yields the root locale.
			value= ianaNames.getString(header.toUpperCase(Locale.US));		
		} catch (MissingResourceException e){
			value = null;
		}

		if(value!=null)
			return new Locale("","","");

		// The language is the text before the first '-' and the country is the next subtag. Later
		// subtags are ignored, so "en-US-x" gives "en" and "US".
		StringTokenizer st = new StringTokenizer(header,"-");
			
		language = st.nextToken();
			
		if(st.hasMoreTokens())		
			country = st.nextToken();
		else
			country = null;
	
		// Matching ignores case. The plain locale (no other country, no script or variant) wins,
		// else the first hit in DateFormat's list; a tag without a country takes any country.
		Locale plain = new Locale(language, country==null ? "" : country), first = null;
		for (int i=0; i< localeArray.length; i++){
			int test =localeArray[i].getLanguage().toUpperCase(Locale.US).
				compareTo(language.toUpperCase(Locale.US));
		
			if(test==0 && (country==null || localeArray[i].getCountry().toUpperCase(Locale.US).
				compareTo(country.toUpperCase(Locale.US))==0 )){
				if(localeArray[i].equals(plain))
					return localeArray[i];
				if(first==null)
					first = localeArray[i];
			}
		}
		return first!=null ? first : new Locale("","","");
	}

	/**
	 * Remove a PropertyChangeListener from the listener list.
	 * This removes a PropertyChangeListener that was registered
	 * for all properties.
	 *
	 *@param  listener  The PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener){
		propertySupport.removePropertyChangeListener( listener );
	}

	/**
	 *  Set the userlocale or the acceptable locale string passed in from 
	 *  the request.
	 *
	 *@param  l  Locale as specified from AcceptLanguage header.
	 *@see       java.util.Locale  
	 *@see       IANALocaleResources
	 */
	public void setUserLocale(String l){
		// Copy the entries before clearing. userLocale itself is passed as the new value, and
		// PropertyChangeSupport fires nothing when old and new are equal.
		java.util.Hashtable old = new java.util.Hashtable();
		Enumeration e = userLocale.keys();

		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			old.put(key, userLocale.get( key ));
		}

		userLocale.clear();

		String key = new String(); 
		String value = new String();

		// fall back to the IANA default language tag

		if(l==null)
			l= new String("i-default;q=0.0");

		// A null header becomes "i-default" with quality "0.0". Entries are split on commas, and
		// each is a tag with an optional ";q=value".
		StringTokenizer st1 = new StringTokenizer(l,",");
			// No tokens means the header is empty or only commas. Commas alone are stored whole
			// under "1.0", and an empty header throws IllegalArgumentException.
			if(st1.countTokens()>0)
				
				while (st1.hasMoreTokens()) { // each acceptable locale

					String alocale = st1.nextToken().trim();
					int index;
					key=alocale.trim();
					index = alocale.indexOf(";");
				
					// The quality is read only when 'q' and '=' are adjacent after the ';'. So
					// "fr;q=0.8" gives "0.8", but "fr; q = 0.8" keeps "1.0".
					if(index>0){
						String q="1.0";
						key=alocale.substring(0, index).trim();
						String test= "q";			
						int findQ = alocale.indexOf(test, index);
						test="=";
						int quality= alocale.indexOf(test, index);
					
						if(findQ>=0 && quality ==findQ+1){
				
							q=alocale.substring(quality+1).trim();

							}
						value=q;
					}else{
						value="1.0";
					}

				System.err.println("putting " +value + " " +key);
					// The table is keyed by quality, so entries sharing a quality keep only the
					// first one: "en;q=0.5,de;q=0.5" stores only "en".
					if(!userLocale.containsKey(value))
						userLocale.put(value, key);	
				}
			else if (l.length()>0){ // only separators, no tokens

					key = l;
					userLocale.put("1.0", key);

				}else{
					throw new IllegalArgumentException();
				}
		
		// Hashtable compares by content, so setting the same header again fires no event.
		propertySupport.firePropertyChange(PROP_ACCEPTLANG_PROPERTY, old, userLocale);		
	}

}
