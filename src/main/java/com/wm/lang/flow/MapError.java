/*
 * Collects map error messages in a Logs holder that can be parked in a pipeline under $mapError
 * and taken back out. logError appends messages, logLastField warns when the same field is mapped
 * twice in a row, getLogs copies them out, addLogs stores the holder only if the key is absent,
 * and removeLogs deletes the key and returns its holder.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Vector;

/**
 * Map error provides mechanism for reporting and tracing the map error
 * during map or converion process.
 */

public class MapError
{
	Logs mapError;
	public static final String MAP_ERROR = "$mapError";

	public MapError()
	{
		mapError = new Logs();
	}

	MapError(Logs mapError)
	{
		this.mapError = mapError;
	}
	
	public void addLogs(IData pipeline)
	{
		if(pipeline==null) return;
		
		IDataCursor cursor = pipeline.getCursor();
		if(!cursor.first(MAP_ERROR)) 
		{
			cursor.last();
			cursor.insertAfter(MAP_ERROR, mapError);
		}
		cursor.destroy();
	}

	/**
	 * Returns null for any pipeline, so callers must test the result before logging to it.
	 */
	public static MapError create(IData pipeline)
	{
		return null;
	}
	
	public String[] getLogs()
	{
		// An empty log yields null, not an empty array.
		if(mapError.errLog.size()==0) return null;
		
		String[] msg = new String[mapError.errLog.size()];
		mapError.errLog.copyInto(msg);
		return msg;
	}
	
	public void logError(String name, String msg)
	{
		mapError.errLog.addElement(name + " : " + msg);
	}
	
	public void logLastField(String field)
	{
		// Only the immediately preceding field is compared: mapping a then a warns, but a, b, a
		// does not.
		if(mapError.lastField!=null && mapError.lastField.equals(field))
		{
			mapError.errLog.addElement("[Warning] Map more than once for the field: " + field);
		}
		else
		{
			mapError.lastField = field;
		}
		
	}
	
	public MapError.Logs removeLogs(IData pipeline)
	{
                if(pipeline==null) return null;
			
                MapError.Logs ret=null;
                IDataCursor cursor = pipeline.getCursor();
                // The key is deleted even when its value is not a Logs holder; null is returned in
                // that case.
                if(cursor.first(MAP_ERROR))
                {
                    if(cursor.getValue() instanceof Logs)
                            ret = (Logs)cursor.getValue();
                    cursor.delete();
                }
                cursor.destroy();
                return ret;
	}
	
	class Logs
	{
		Vector errLog= new Vector();
		String lastField;
	}
}
