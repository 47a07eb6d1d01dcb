/*
 * Supplies the document error messages as rows of key and text, looked up by the decimal-string
 * keys declared as constants and returned through getContents, with 42 as the facility number.
 * Texts with numbered placeholders such as {0} take their values from whoever formats the message,
 * so callers must pass the arguments in the order the text uses them.
 */
package com.wm.lang.xml.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Repository of Document Exception messages
 */
public class WMDocumentExceptionBundle extends B2BListResourceBundle {


        /**
         * Keys are the decimal strings of message numbers 9001 through 9014. Each must stay unique
         * and have a matching row in contents.
         */
        public static final String AMBIGUOUS_ROOT_MULTI_CONTAINER = String.valueOf(9001);
        public static final String AMBIGUOUS_ROOT_MULTI_TOP_ELEMENT = String.valueOf(9002);
		public static final String ELEMENT_DEF_ERROR = String.valueOf(9003);
		public static final String NODE_IS_THIS = String.valueOf(9004);		
		public static final String URI_NOT_DECLARED = String.valueOf(9005);
		public static final String NODE_REFERENCE_NULL = String.valueOf(9006);
		public static final String NODE_IS_NOT_XML = String.valueOf(9007);
		public static final String MOVING_WINDOW_NOT_AVAILABLE = String.valueOf(9008);
		public static final String MOVING_WINDOW_NOT_FOR_SAX = String.valueOf(9009);
		public static final String SAX_NO_INFO_FOR_WEBTAP = String.valueOf(9010);
		public static final String SAX_NO_ENOUGH_DTD_INFO = String.valueOf(9011);
		public static final String FIRST_NODE_OF_REGION_NOT_FOUND = String.valueOf(9012);
		public static final String LAST_NODE_OF_REGION_NOT_FOUND = String.valueOf(9013);
		/**
		 * New keys can continue after 9014 but should stay clear of 9101, which the
		 * interrupted-parser bundle uses under the same facility.
		 */
		public static final String INVALID_CRITERION_PATTERN = String.valueOf(9014);

        
    	
        /**
         * Each row pairs one key constant with its text; the leading "" + only joins strings and
         * changes nothing. ELEMENT_DEF_ERROR takes four values: the element name, its contentspec,
         * the character position and the error text. AMBIGUOUS_ROOT_MULTI_TOP_ELEMENT and
         * INVALID_CRITERION_PATTERN take one value, URI_NOT_DECLARED takes two, and the other rows
         * are fixed text.
         */
        static final Object[][] contents = {
    
        		{AMBIGUOUS_ROOT_MULTI_CONTAINER, "" +    
            	    "Cannot uniquely identify the root element: " +
            	    "Every element may be contained in at least one other element -- " +
            	    "Try loading the DTD from a sample XML document having a DOCTYPE declaration."},
            	
        		{AMBIGUOUS_ROOT_MULTI_TOP_ELEMENT, "" +    
	            	    "Cannot uniquely identify the root element: " +
	            	    "Multiple elements are topmost elements ({0}) -- " +
	            	    "Try loading the DTD from a sample XML document having a DOCTYPE declaration."},
        		
        		{ELEMENT_DEF_ERROR, "" +
        			"<!ELEMENT {0} {1}> contains the following error at character {2} of the contentspec: {3}"},
        			
        		{NODE_IS_THIS, "" + 
        			"node == this"},

        		{URI_NOT_DECLARED, "" + 
        			"URI {0} not declared at node {1}"},

        		{NODE_REFERENCE_NULL, "" + 
        			"Node reference is null"},

        		{NODE_IS_NOT_XML, "" + 
        			"Node is not XML"},
        			
        		{MOVING_WINDOW_NOT_AVAILABLE, "" + 
        			"Moving window mode is only available when iterating over XML nodes"},

        		{MOVING_WINDOW_NOT_FOR_SAX, "" + 
        			"Moving window mode is not available with SAX parsers"},        			

        		{SAX_NO_INFO_FOR_WEBTAP, "" + 
        			"SAX parsers do not provide enough information to use with WebTap"},

        		{SAX_NO_ENOUGH_DTD_INFO, "" + 
        			"SAX parsers do not expose enough DTD info; try selecting the expandDTD option"},        			

        		{FIRST_NODE_OF_REGION_NOT_FOUND, "" + 
        			"First node of region not found in node parameter"},        			

        		{LAST_NODE_OF_REGION_NOT_FOUND, "" + 
        			"Last node of region not found in node parameter"},

        		{INVALID_CRITERION_PATTERN, "" + 
        			"Invalid node criterion pattern \"{0}\": expected [prefix:]name, where either part may be *"},
        			        			
        			
	    	};
    
        /**
         * Returns the static array itself rather than a copy, so all instances share it and any
         * change made through the returned array is seen by every later lookup.
         */
        public Object[][] getContents() {
            return contents;
        }
        
        public int getFacility() {
            // Both bundles in this package report facility 42. Their key numbers are therefore
            // kept in separate ranges: 9001 to 9014 here and 9101 in the interrupted-parser
            // bundle.
            return 42;
        }
}
