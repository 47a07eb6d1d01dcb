/*
 * Keeps a dotted section number such as "1.2.3" as a list of integers, where _cp is the index of
 * the current last section. The section methods add or remove a section and move _cp, and the
 * other methods change the current section's value. toString joins indices 0 through _cp with
 * dots, so values 1,2,3 with _cp at 2 print as "1.2.3".
 */
package com.wm.lang.wsdl;

import com.wm.util.IntegerList;

class DeweyNumber {

    IntegerList _number = new IntegerList();  
    int _cp; 
    
    DeweyNumber(){
	_number.addInteger(1);
	_cp=0;
    }
    
    void decrement(){	
	int i = _number.lastInteger();
	_number.setIntegerAt( i-1, _cp );    		
    } 
    
    void decrementSection(){
	_number.removeIntegerAt( _cp );
	_cp--;    		
    }    
    
    void increment(){
	int i = _number.lastInteger();
	_number.setIntegerAt( i+1, _cp );    		
    }    
    
    void incrementSection(){
	_number.addInteger( 1 );
	_cp++;    		
    }        
    
    public String toString(){
	StringBuffer sb = new StringBuffer();
	for( int i=0; i<=_cp; i++ ) {
	    sb.append(_number.integerAt( i ));
	    if (i+1<=_cp)
		sb.append('.');
	}
	return  sb.toString();
    }
}
