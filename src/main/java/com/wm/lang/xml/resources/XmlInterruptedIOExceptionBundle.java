/*
 * Supplies the one interrupted-parser message, keyed by the decimal string "9101", as the single
 * row that getContents returns, under facility 42.
 */
package com.wm.lang.xml.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Repository of interrupted XML parser messages
 */
public class XmlInterruptedIOExceptionBundle extends B2BListResourceBundle {


        public static final String PARSER_INTERRUPTED = String.valueOf(9101);
        

        
    	
        static final Object[][] contents = {
    
        		{PARSER_INTERRUPTED, "" +    
            	    "Parser Interrupted"}
            	    
	    	};
    
        public Object[][] getContents() {
            return contents;
        }
        
        /**
         * Same facility as the document exception bundle.
         */
        public int getFacility() {
            return 42;
        }
}
