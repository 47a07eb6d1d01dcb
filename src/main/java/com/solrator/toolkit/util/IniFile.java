package com.solrator.toolkit.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/** IniFile class.
  * This class provides operations on .INI file entries. A Map is held for each section.
  */

public class IniFile{

	/** The sections of the ini file.  **/
	protected Map		m_sections				= new Map();
									
									
	/** Method writeStream.
	  * @param ostreamStream The output stream.	
	  **/
	public synchronized void writeStream( OutputStream ostreamStream ) { 
		
		String			strSection				= null;
		String			strKey					= null;
		Map				mapSection	= null;
		String			strValue				= null;
		String			strRemainderToWrite		= null;
	
		PrintWriter	pwStream				= null;
		Enumeration		enumSections			= null;
		Enumeration		enumKeys				= null;
		
								
		pwStream		= new PrintWriter( ostreamStream, true );
		enumSections	= m_sections.keys();		  // Get the sections.
		while( enumSections.hasMoreElements() ){	
			// Write out the section header.
			strSection	= ( String )enumSections.nextElement();
			pwStream.println( "[" + strSection + "]" );
			mapSection		= ( Map )m_sections.get( strSection );
			if ( mapSection == null ) {
				return;
			}	// End of if.
			// Write out the Map entries.
			enumKeys	= mapSection.keys();
			while( enumKeys.hasMoreElements() ){	
				strKey				= ( String )enumKeys.nextElement();
				if ( mapSection.get( strKey ) instanceof String ) {
					strValue				= ( String )mapSection.get(strKey);
					if ( strValue.length() >=  ( 71 - strKey.length() ) ) {
						// Output top part of line.
						pwStream.println( strKey + "=" + strValue.substring( 0, ( 71 - strKey.length() ) ) );
						strRemainderToWrite	= strValue.substring( Math.min( ( 71 - strKey.length() ), strValue.length() ), strValue.length() );
						// Output the remaining compact lines.
						while ( strRemainderToWrite.length() > 0 ) {
							pwStream.println( "_continue_=" + strRemainderToWrite.substring( 0, Math.min( 71 - 10, strRemainderToWrite.length() ) ) );
							strRemainderToWrite	= strRemainderToWrite.substring( Math.min( 71 - 10, strRemainderToWrite.length() ), strRemainderToWrite.length() );
						}	// End of while.
				
					} else {
						// Compact Line case.
						pwStream.println( strKey + "=" + mapSection.get( strKey ) );
					}	// End of if ... else.
				} else {
					// Compact Line case.
					pwStream.println( strKey + "=" + mapSection.get( strKey ) );
				
				}	// End of if ... eles.
			}	// End of while.
			// Add a newline.
			pwStream.println("");
		}	// End of while.
	} 




	
	/** Method readStream.
	  * Whenever we detect a new [SECTION] we call the readSection method.
	  * We keep processing until we get an EOF. We need to preserve the line
	  * we got teriminate the processing, because we need to know the line we
	  * ended with.
	  * @param istream The input stream.
	  **/
	public synchronized void readStream( InputStream istream ) {
		LineNumberReader	lnreaderStream	= null;
		String				strCurrent		= null;
		Vector				vectorStore		= new Vector();
		
		
		lnreaderStream		= new LineNumberReader( new InputStreamReader( istream ) );

		try {
			strCurrent	= lnreaderStream.readLine();
		} catch ( IOException ex) {
		}
		while ( strCurrent != null) {
			strCurrent	= readSection( lnreaderStream, strCurrent.startsWith( "[" ) ? strCurrent.substring( 1, strCurrent.length() - 1 ) : null );
		} // end of while
	}

	
	
	/** Method readSection
	  * Rules: 1. Lines beginning with "_continue_" are appended to
	  * the previous line.
	  * @param lnreaderStream The reader to read the section lines from.
	  * @param strSectionName	The name of the Section.
	  * @return The line that ended the section, or null at the end of the stream.
	  **/
	protected synchronized String readSection( LineNumberReader lnreaderStream, String strSectionName ) {
		
		Vector			vectorSection		= new Vector();
		String			strSeries			= null;
	
		String			strCurrent			= null;
		
		while (true) {
			try {
				// Read in the line.
				strCurrent	= lnreaderStream.readLine();
				
				// Make sure that we are not dealing whit a newline by accident.
				while ( strCurrent != null && strCurrent.length() < 1 ) {
					strCurrent	= lnreaderStream.readLine();
				
				
				}	// end of while.
			} catch ( IOException ex) {
				strCurrent	= null;
			}	// End of try block.
			// We hit the end of the section.
			if ( strCurrent == null || strCurrent.startsWith( "[" ) ) {
				break;	
			} else if ( strCurrent.startsWith( "_continue_" ) ) {
				if ( strSeries == null ) {
					strSeries	= new String( ( String )vectorSection.lastElement() );
				}
				strSeries	= strSeries.concat( strCurrent.substring( 11 ) );
					
			} else {
				if ( strSeries != null ) {
					vectorSection.removeElementAt( vectorSection.size() - 1 );
					vectorSection.addElement( strSeries );
					// Reset this nonsense.
					strSeries	= null;
				}			
				vectorSection.addElement(strCurrent);
			}	// End of if..else if..else
		}	// end of while.
	
		// Special case where the last line is a "continue" one.
		if ( strSeries != null ) {
			vectorSection.removeElementAt( vectorSection.size() - 1 );
			vectorSection.addElement( strSeries );
			strSeries	= null;	
		}	// End of if

		
		// Put the section in.		
		if ( strSectionName != null && !vectorSection.isEmpty() ) {
			putSection( strSectionName, vectorSection );
		}
		return ( strCurrent );
	}

	/** Method removeSection.
	 * Entry point to allows explicit removal of a section.
	  * @param strSectionName The name of the Section.
	 **/
	public synchronized void removeSection( String strSectionName ) {
		m_sections.remove( strSectionName );
	}

	/** Method removeEntry.
	  * Entry point to allows explicit removal of a Map element.
	  * @param strKey The Key.
	  * @param strSectionName The name of the Section.
	  **/
	public synchronized void removeEntry( String strSectionName, String strKey ) {
		Map				mapTemp		= ( Map )m_sections.get( strSectionName );
		if ( mapTemp == null ) {
			return;
		}
		mapTemp.remove( strKey );
	}


	/** Method putSection.
	  * Rules: 1. Split around the first assignment.
	  * 		2. Values that parse as integers are stored as Integer.
	  * @param strSectionName The section name.
	  * @param vectorToAdd The Vector of strings to add.
	  * @return Boolean value indicating success.
	  **/
	public synchronized boolean putSection( String strSectionName, Vector vectorToAdd ) {
		
		Enumeration		enumValues	= null;
		int				i			= -1;
		String			strLine		= null;
		String			strKey		= null;
		String			strValue	= null;
		
		Map				mapSection	= null;

		mapSection	= ( Map )m_sections.get( strSectionName );
		if ( mapSection == null ) {
			mapSection	= new Map();
		}
		
		enumValues	= vectorToAdd.elements();
		while ( enumValues.hasMoreElements() ) {
			strLine		= ( String )enumValues.nextElement();
			i 			= strLine.indexOf( '=' );
			if ( i != -1 ) {
	 			strKey 		= strLine.substring( 0, i );
	 			strValue 	= strLine.substring( i + 1, strLine.length() );
	 			try {
	 				mapSection.put( strKey, ( Object )( new Integer( strValue ) ) );
	 			} catch ( NumberFormatException e ) {
	 				mapSection.put( strKey, ( Object )strValue );
	 			}	// End of try ... catch.
			}
		}		
		m_sections.put( strSectionName, ( Object )mapSection );
		return true;
	}
	
	
	/** Method putInt.
	  * @param strSectionName The Section name.
	  * @param strKey		 The Key
	  * @param intValue		 The value
	  * @return Boolean value indicating success.
	  **/
	public synchronized boolean putInt( String strSectionName, String strKey, int intValue ) {
		
		Map				mapTemp		= ( Map )m_sections.get( strSectionName );

		if ( mapTemp == null ) {
			m_sections.put( strSectionName, new Map() );
			mapTemp				= ( Map )m_sections.get( strSectionName );
		}

		mapTemp.put( strKey, new Integer( intValue ) );
		return true;
	}

	
	/** Method putString.
	  * @param strSectionName The Section name.
	  * @param strKey		 The Key
	  * @param strValue		 The value
	  * @return Boolean value indicating success.
	  **/
	public synchronized boolean putString( String strSectionName, String strKey, String strValue ) {
		
		Map				mapTemp		= ( Map )m_sections.get( strSectionName );

		if ( mapTemp == null ) {
			m_sections.put( strSectionName, new Map() );
			mapTemp				= ( Map )m_sections.get( strSectionName );
		}

		mapTemp.put( strKey, strValue );
		return true;
	}
	
	
// Retrieval Operations... we also begin indexing of the elements here since sections begin at 1.

	/** Method getSection.
	  * @param i The index of the section you require.
	  * @return The section map, or null if there is no such section.
	  **/
	public synchronized Map getSection( int i ) {
		Enumeration		enumStore		= m_sections.elements();
		Map				retval			= null;
		int				j				= 0;
								
		for ( j  = 0; j < i; j++ ) {
			if ( enumStore.hasMoreElements() ) {
				retval			= ( Map )enumStore.nextElement();
			} else {
				return null;
			}
		}	// End of for.
		return retval;
	}
	
	/** Method getSection
	  * @return Vector of "key=value" strings of the named section.
	  **/
	public synchronized Vector getSection( String strSectionName ) {
		Vector			vectorSection	= new Vector();
		Map				mapTemp			= ( Map )m_sections.get( strSectionName );
		
		String			strKey			= null;
		Enumeration		enumKeys		= null;
		
		Object			objTemp			= null;
		
		StringBuffer	sbuffElement	= null;
	
		if ( mapTemp != null ) {
			enumKeys	= mapTemp.keys();
			while ( enumKeys.hasMoreElements() ) {
				strKey				= ( String )enumKeys.nextElement();
				sbuffElement		= new StringBuffer( strKey );
				sbuffElement.append( "=" );
				objTemp				= mapTemp.get( strKey );
				if ( objTemp instanceof String ) {
					sbuffElement.append( ( String )objTemp );
				} else if ( objTemp instanceof Integer ) {
					sbuffElement.append( ( ( Integer )objTemp ).intValue() );
				}	// End of if .. else
				vectorSection.addElement( sbuffElement.toString() );
			}	// End of while.
			return vectorSection;
		}	// End of if.
		return vectorSection;
	
	}

	
	/** Method getSectionNames
	  * @return Enumeration of section names.
	  **/
	public Enumeration getSectionNames() {
		return m_sections.keys();				
	}
	

	/** Method getInt.
	  * @param strKey The Key to get.
	  * @param strSectionName The name of the Section.
	  **/
	public synchronized int getInt( String strSectionName, String strKey ) {
		Integer			intInteger		= null;
		Map				mapTemp			= ( Map )m_sections.get( strSectionName );
		if ( mapTemp != null ) {
			intInteger	= ( Integer )mapTemp.get( strKey );
		}
		if ( intInteger == null ) {
			return 0;
		} else {
			return( intInteger.intValue() );
		}
	}
	
	/** Method getString.
	  * @param strKey The Key to get.
	  * @param strSectionName The name of the Section.
	  **/
	public synchronized String getString( String strSectionName, String strKey, String strDefault ) {
		String			strString		= null;
		Map				mapTemp			= ( Map )m_sections.get( strSectionName );
		
		if ( mapTemp != null ) {
			try {
				strString	= ( String )mapTemp.get( strKey );
			} catch ( Exception e ) {
				strString	= ( ( Integer )mapTemp.get( strKey ) ).toString();
			}	// End of try .. catch..
		}
		if ( strString == null ) {
			return strDefault;
		} else {
			return( strString );
		}
	}

	/** Method getString
	  * @param strKey The key to find.
	  **/
	public synchronized String getString( String strSectionName, String strKey ) {
		return getString( strSectionName, strKey, "" );
	}




	
//---------------------- END OF ACCESSOR ----------------------------//
// -------------------------- CONSTRUCTORS ---------------------------//

	
	/** Constructor.
	  * Reads the .INI data from the given stream.
	  * @param istreamInput The stream to read the .INI data from.
	  **/
	public IniFile( InputStream istreamInput ) {
	
		// Load the file in.
		readStream( istreamInput );
	}



	/** Constructor.
	  * Uses the strFilename provided as the file to read in.
	  * @param strFilename The filename of the .INI file to load.
	  **/
	public IniFile( String strFilename ) 
		throws FileNotFoundException {
		
		// Load the file in.
		readStream( new FileInputStream( strFilename ) );
		
	}
	
	/** Constructor.
	  **/
	public IniFile() {
	  	
	

	}
	
}	// End of class.
