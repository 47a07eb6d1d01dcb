/*
 * Wraps another ResourceBundle so lookups go to that bundle, while its parent and locale are set
 * from outside. handleGetObject asks the wrapped bundle and turns a MissingResourceException into
 * null, which lets ResourceBundle's own getObject fall back to the parent given to setParent_.
 * getKeys merges the wrapped bundle's keys with the parent's and skips parent keys already seen.
 * The locale stays null until setLocale_ derives it from a bundle name.
 */
package com.wm.g11n.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/** Wrapper class around a ResourceBundle with a settable locale and parent.
*/

public class wmResourceBundle extends java.util.ResourceBundle  {

	ResourceBundle m_WrappedBundle = null;
	Locale m_Locale = null;

	public wmResourceBundle(ResourceBundle bundle) {
		m_WrappedBundle = bundle; 
	}

	public Enumeration getKeys() {
		return new ResourceBundleEnumeration(m_WrappedBundle.getKeys(), (parent != null)? parent.getKeys() : null);
	}

	public Locale getLocale() {
		return m_Locale;
	}

	protected Object handleGetObject(String key) {
		Object object;
		try {
			// The handleGetObject of ListResourceBundle and PropertyResourceBundle looks only in
			// that bundle and not in its parent. Any other bundle type goes through getObject,
			// which also searches that bundle's own parents.
			if (m_WrappedBundle instanceof ListResourceBundle){
				object = ((ListResourceBundle)m_WrappedBundle).handleGetObject( key );
			}
			else if (m_WrappedBundle instanceof PropertyResourceBundle){
				object = ((PropertyResourceBundle)m_WrappedBundle).handleGetObject( key );
			}
			else {
				object = m_WrappedBundle.getObject(key);
			}
		} catch ( MissingResourceException e ) {
			// A null result tells ResourceBundle.getObject to try this wrapper's parent next.
			object = null;
		}
		return object;
	}
	
	/**
	 * Returns true when the stored parent is a different object from the argument, not when they
	 * match.
	 */
	public boolean isParentFound(Object parent_) {
		return (this.parent != parent_);
	}

	public boolean isParentNull() {
		return (this.parent == null);
	}
	
	public void setLocale_( String baseName, String bundleName) {
		
		// bundleName is expected to be baseName plus a separator and a suffix. For example, base
		// "msgs" and name "msgs_fr_CA_X" leave "fr_CA_X", which gives language fr, country CA and
		// variant X.
		if (baseName.length() == bundleName.length()) {
			m_Locale = new Locale("","");	//root locale
		}
		else if (baseName.length() < bundleName.length()) {
			String trailing = bundleName.substring(baseName.length()+1);
			int idxLang = trailing.indexOf('_');
			if (idxLang == -1) {
				m_Locale = new Locale(trailing,"",""); // only language specified
			} else {
				String language = trailing.substring(0,idxLang);
				trailing = trailing.substring(idxLang+1);
				int idxCountry = trailing.indexOf('_');
				if (idxCountry == -1){
					m_Locale = new Locale(language,trailing,""); // language and country specified
				} else {
					String country = trailing.substring(0,idxCountry);
					trailing = trailing.substring(idxCountry+1);
					// language, country and variant specified
					m_Locale = new Locale(language,country,trailing); 
				}
			}
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	public void setParent_(ResourceBundle parent_) {
		parent = parent_;
	}

	public class ResourceBundleEnumeration implements Enumeration {
		Enumeration m_mainEnuration;
		Enumeration m_parentEnumeration;
		HashSet set;
		Object next = null;
		ResourceBundleEnumeration(Enumeration mainEnum , Enumeration parentEnum) {
			this.m_mainEnuration = mainEnum;
			this.m_parentEnumeration = parentEnum;
			set = new HashSet();
		}

		public boolean hasMoreElements() {
			// next holds one looked-ahead key. Every key of the main enumeration is recorded in
			// set before any parent key is read, so parent keys repeated there are dropped.
			if (next == null) {
				if (m_mainEnuration.hasMoreElements()) {
					next = m_mainEnuration.nextElement();
					set.add(next);
				}
				else if(m_parentEnumeration != null) { 
						while (next == null && m_parentEnumeration.hasMoreElements()) {
							next = m_parentEnumeration.nextElement();
							if (set.contains(next)) {
								next = null;
							}
						}
				}
			}
			return (next != null);
		}

		public Object nextElement() {
			if (hasMoreElements()) {
			  Object rv = next;
			  next = null;
			  return rv;
			} else {
			  throw new NoSuchElementException();
			}
		}
	}

}
