/*
 * Holds the literal value of a set step and writes it into a pipeline path. The constructor
 * converts the value for the path, and init classifies its type and dimension. Each set call
 * builds a fresh RunTimeMapSet that clones the value, finds %name% placeholders in it, replaces
 * them with string values read from the source document, and then writes the result according to
 * the path character. The static parseVars, processPath and substituteVars split text at ASCII or
 * fullwidth percent signs into alternating literal and path entries and rebuild it.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.WmPathItem;

import java.util.Vector;

/**
 * MapSet provides basic functionality for the flow MAP_SET step.
 * 
 */


public class MapSet
{
   Object data;
   /**
    * When true, placeholders in string content are resolved before the write.
    */
   boolean variables;
   boolean overwrite;
   int dataType;
   int dataDim;
           
   MapWmPathInfo mapPath;
   MapPathProcessorIf pathProcessor;
      
   String targetName;
   int targetType;
   int targetDim; 
   
   static final private boolean debug = false;

  public MapSet(Object data, boolean variables, boolean overwrite, MapWmPathInfo mapPath)
  {
    this.mapPath = mapPath;
    this.variables = variables;
    this.overwrite = overwrite;
               
                this.data = mapPath.convertData(data);
    targetName = mapPath.getDataName();
    targetType = mapPath.getDataType();
    targetDim = mapPath.getDataDimension();
    
    mapPath.setBestEffort(true);		
    pathProcessor = MapPathProcessorFactory.create(mapPath);
            
                this.init();
	}


  private void init()
  {
                // With null data both fields stay 0; set returns before using them.
                if(data != null)
                {
              	  // Order matters: String[], String[][] and IData[] are all Object[], so they are
              	  // tested before the Object[] branch, which catches any other object array.
              	  if(data instanceof String) 
              	  {
              		  dataType = NSField.FIELD_STRING;
                          dataDim = NSField.DIM_SCALAR;
              	  }
              	  else if(data instanceof String[])
              	  {
              		  dataType = NSField.FIELD_STRING;
                          dataDim = NSField.DIM_ARRAY;
              	  }
              	  else if(data instanceof String[][]) 
              	  {
              		  dataType = NSField.FIELD_STRING;
                          dataDim = NSField.DIM_TABLE;
              	  }
              	  else if(data instanceof IData) 
              	  {
              		  dataType = NSField.FIELD_RECORD;
                          dataDim = NSField.DIM_SCALAR;
              	  }
              	  else if(data instanceof IData[]) 
              	  {
              		  dataType = NSField.FIELD_RECORD;
                          dataDim = NSField.DIM_ARRAY;
              	  }
              	  else if(data instanceof Object[]) 
                  {
              		  dataType = NSField.FIELD_OBJECT;
                          dataDim = NSField.DIM_ARRAY;
              	  }
              	  else 
              	  {
              		  dataType = NSField.FIELD_OBJECT;
                          dataDim = NSField.DIM_SCALAR;
              	  }
                }
  }

  /**
   * Splits text into literal, name, literal, name, ... tokens and returns null when fewer than two
   * result. For example, "a%b%c" gives {"a","b","c"} and "%x%" gives {"","x",""}, while "100%" or
   * "%x" (which has no closing sign) gives null.
   */
  public static String[] parseVars(String text)
  {
	if(text==null || (text.indexOf('%')<0 && text.indexOf('\uFF05')<0)) return null;
	Vector tokens = new Vector();
	int index=0;
	int last=0; 
	int flag=0;//the position of the end in substring
	for(;;)
	{
		int begin=-1;	
		while(begin<0)
		{
			int single_percent = text.indexOf('%', index);
			int double_percent = text.indexOf('\uFF05', index);
			
			
			// Picks whichever kind of percent sign comes first; if both are absent, begin stays
			// -1.
			if( (single_percent < double_percent && single_percent != -1) || double_percent == -1)
				begin = single_percent;
			else if((double_percent < single_percent && double_percent != -1) || single_percent == -1)
				begin = double_percent;
			
			if(begin<0) break;
			
			// A doubled sign, in any mix of the two kinds, is not a delimiter; because last is not
			// moved, it stays inside the surrounding literal.
			if(begin+1<text.length() && (text.charAt(begin+1)=='%' || text.charAt(begin+1)=='\uFF05'))
			{
				// a doubled percent sign is skipped
				index = begin+2;
				begin = -1;
			}
		}
		if(begin<0) break;
	
		if(begin+1<text.length())
		{
			int end=-1;
			index = begin+1;
			while(end<0)
			{
				// The closing sign is the next ASCII % anywhere later, otherwise the next
				// fullwidth sign, so an ASCII % further on wins over a nearer fullwidth one.
				end = text.indexOf('%', index);
				if(end>=0) continue;
				end = text.indexOf('\uFF05', index);
				if(end<0) break;
			}
			// An opening sign without a closing one ends the scan, and the text from last onward
			// is appended below as a plain literal; "a%b%c%d" ends with "c%d".
			if(end<0) break;
			
			if( begin==last )
				tokens.addElement(new String());
			else
				tokens.addElement(text.substring(last, begin));
			
			tokens.addElement(text.substring(begin+1, end));
			index = end+1;
			last = index;
                        flag = index;     //store position of last substring
                        
			if(index>=text.length()) break;
		}
		else
		{
			// A sign in the last position cannot open a name; marking the text consumed lets the
			// tail step after the loop take everything after the previous closing sign.
			last = text.length(); 
			break;
		}
	}
	if(last<text.length() && tokens.size()>1) tokens.addElement(text.substring(last));
        // Adds the tail when the text was fully consumed: an empty string after a final closing
        // sign, or the text up to a last-position sign, so "a%b%c%" ends with "c%".
        if(last==text.length() && tokens.size()>1) tokens.addElement(text.substring(flag,last));
	
	if(tokens.size()<2) return null;
	
	String[] tokenArray = new String[tokens.size()];
	tokens.copyInto(tokenArray);
	return tokenArray;
  }

  /**
   * Turns parseVars output into pairs of a literal and a MapWmPathInfo for each name, keeping an
   * odd trailing literal as a string; {"a","b","c"} becomes {"a", path b, "c"}.
   */
  public static Object[] processPath(String[] list)
  {
	if(list == null || list.length<1) return null;
	
	Object[] result = new Object[list.length];
	int length = (list.length/2)*2;
	for(int i=0; i<length; i+=2)
	{
		result[i] = list[i];
		result[i+1] = MapWmPathInfo.create(list[i+1]);
	}
	if((list.length/2)*2 != list.length)
		result[result.length-1] = list[list.length-1];
		
	return result;
  }
  
  /**
   * A new RunTimeMapSet is built for each call, so the working copy and placeholder list are
   * derived from data afresh every time.
   */
  public void set(IData pipeline, IData source) throws Exception
  {
    RunTimeMapSet rt = new RunTimeMapSet();
    rt.set(pipeline, source);
    rt = null;
  }

  /**
   * Rebuilds the text from a processPath list. Each name found in the pipeline as a String is
   * inserted; anything else, including a missing value, is written back as %path% with ASCII
   * signs.
   */
  public static String substituteVars(Object[] list, IData pipeline)
  {
	StringBuffer sb = new StringBuffer();
	int length = (list.length/2)*2;
	for(int i=0; i<length; i+=2)
	{
		sb.append((String)list[i]);
		MapWmPathInfo pathInfo = (MapWmPathInfo)list[i+1];
                Object ob = IDataWmPathProcessor.getNode(pipeline, pathInfo.getPathItems());
		if(ob instanceof String)
			sb.append( (String)ob );
		else
			sb.append("%").append(pathInfo.path).append("%");
	}
	if((list.length/2)*2 != list.length)
		sb.append((String)list[list.length-1]);
	return sb.toString();
  }
    
  class RunTimeMapSet
  {
    Object clonedData;
    /**
     * For String data, this holds the flat processPath list for the whole string. For arrays,
     * tables and documents, it holds one {parent, position, processPath list} triple per string
     * containing placeholders. It is null when none are found.
     */
    Object[] subList;
    
    public RunTimeMapSet()
    {
      //Make clone of the mapSet data so it won't be altered.
      clonedData = MapUtil.cloneData(data);
      
      if(variables && data != null)
      {  
		  if(data instanceof String)
		  {
			  String[] find = parseVars((String)clonedData);
			  subList = processPath(find);
		  }
		  else
		  {
			  Vector vars = new Vector();
			  if(clonedData instanceof String[])
				  seekVariables(vars, (String[])clonedData);
			  else if(clonedData instanceof String[][])
				  seekVariables(vars, (String[][]) clonedData);
			  else if(clonedData instanceof IData)
				  seekVariables(vars, (IData)clonedData);
			  else if(clonedData instanceof IData[])
				  seekVariables(vars, (IData[])clonedData);
			  if(vars.size()>0)
			  {
				  subList = new Object[vars.size()];
				  vars.copyInto(subList);
			  }
		  }
      }
    }
    
    /**
     * Walks the document's entries in cursor order, counting positions in index. A string with
     * placeholders is recorded with the document as parent and a WmPathItem built from its key and
     * position; nested arrays, tables and documents are searched recursively.
     */
    void seekVariables(Vector varList, IData value)
    {
      IDataCursor cursor = value.getCursor();
      int index = 0;
      while ( cursor.next() )
      {
        Object data = cursor.getValue();
        if(data instanceof String)
        {
                 String[] find = parseVars((String)data);
                 if(find!=null)
		{
			Object[] vars = new Object[3];
			vars[0] = value;
			vars[1] = new WmPathItem(cursor.getKey(),null,index,-1,-1,1,0);
                        ((WmPathItem)vars[1]).setPathType(1);
                        vars[2] = processPath(find);
			varList.addElement(vars);
                 }
        }
        else if (data instanceof String[])
        {
          seekVariables(varList, (String[])data);
        }
        else if (data instanceof String[][])
        {
          seekVariables(varList, (String[][])data);
        }
        else if(data instanceof IData)
        {
          seekVariables(varList, (IData)data);
        }
        else if(data instanceof IData[])
        {
          seekVariables(varList, (IData[])data);
        }
        index++;
      }
      cursor.destroy();
    }
    
    void seekVariables(Vector varList, IData[] data)
    {
      if(data.length<1) return;
      for(int i=0; i<data.length; i++)
      {
        seekVariables(varList, data[i]);
      }
    }
    
    /**
     * Records each element with placeholders as {array, Integer index, path list}, so substitute
     * can replace it in place.
     */
    void seekVariables(Vector varList, String[] list)
    {
      if(list.length<1) return;
      for(int i=0; i<list.length; i++)
      {
		String[] find = parseVars(list[i]);
		if(find!=null)
		{
			Object[] vars = new Object[3];
			vars[0] = list;
			vars[1] = new Integer(i);
			vars[2] = processPath(find);
			varList.addElement(vars);
		}
      }
    }
    
    void seekVariables(Vector varList, String[][] table)
    {
      if(table.length<1) return;
      for(int i=0; i<table.length; i++)
      {
        seekVariables(varList, table[i]);
      }
    }
    
    
    
    
	 /**
	  * Placeholders are resolved against source, while the value is written into pipeline.
	  */
	 public void set(IData pipeline, IData source) throws Exception
	{
  	 				 	
	 	if(MapSet.this.mapPath == null) return;
                        
        if(MapSet.this.data == null) return;
		
		MapError mapError = MapError.create(pipeline);		
    	
		if(MapSet.this.variables) substitute(source);

	    if(MapSet.this.mapPath.getPathCharacter()==1)               //Path is simple
		{
                       MapWmPathUtil.setData(pipeline, MapUtil.cloneData(clonedData), MapSet.this.dataDim, MapSet.this.mapPath.getDataProcessor(), MapSet.this.overwrite, mapError);
                      return;
		}
        // Character 2 creates the path's container with no sizes and writes into its first parent
        // document.
        if(MapSet.this.mapPath.getPathCharacter()==2)
	    {
        		//Only documents
                        MapFlatData pathContainer = pathProcessor.createPathContainer(pipeline, null);
                        IData[] parents = (IData[])pathContainer.getData();
                        MapWmPathUtil.setData(parents[0], MapUtil.cloneData(clonedData), MapSet.this.dataDim, MapSet.this.mapPath.getDataProcessor(), MapSet.this.overwrite, mapError);
			return;		
		}
		
		//Copy the value to the path in the target pipeline.
		//If the data are both same type and same dimension, one-to-one copy happens.
	    if(MapSet.this.mapPath.getDataDimension()==MapSet.this.dataDim) 
		{
			//one-to-one copy.
			int[] sourceSize = new int[MapSet.this.mapPath.getPathDepth()];
			// Every level of the path is sized 1, so a depth-2 path gets {1,1}, and the single
			// cloned value is passed as a one-element array.
			for(int i=0; i<sourceSize.length; i++) sourceSize[i]=1;
			MapFlatData pathContainer = pathProcessor.createPathContainer(pipeline, sourceSize);
			IData[] targetValues = (IData[])pathContainer.getData();
			sourceSize = pathContainer.getSizes();
                      Object[] obj = new Object[1];
                      obj[0] = MapUtil.cloneData(clonedData);                                    
                     MapWmPathUtil.setData(targetValues, MapSet.this.mapPath.getDataProcessor(), obj, MapSet.this.overwrite, mapError);
               }
		else if(MapSet.this.mapPath.getPathCharacter()==0) 
		{
			// A dimension mismatch is an error only for character 0; any other remaining character
			// with a mismatch returns without writing.
			throw new RuntimeException("Data doesn't have the same type or dimension.");
		
		}
	}
    
    void substitute(IData pipeline)
    {
      if(subList == null || subList.length<1) return;
      
      if (MapSet.this.data instanceof String)
      {
        clonedData = MapSet.substituteVars(subList, pipeline);
                        String strClonedData = null;
                        if(clonedData!=null && clonedData instanceof String)
                                strClonedData = (String) clonedData;
                        if(strClonedData!=null && strClonedData.startsWith("%") &&
                                strClonedData.endsWith("%") &&
                                (((String)MapSet.this.data).startsWith("\uFF05") ||
                                ((String)MapSet.this.data).endsWith("\uFF05")) ) {
                                    //treat the original value as literal
                                clonedData = MapSet.this.data;
                        }
      }
      else if(MapSet.this.data instanceof String[] ||
        MapSet.this.data instanceof String[][] ||
        MapSet.this.data instanceof IData ||
        MapSet.this.data instanceof IData[]) 
      {
        // The parents were collected from clonedData, so each replacement lands in that working
        // copy: array elements by index, and document entries through their WmPathItem.
        for(int i=0; i<subList.length; i++)
        {
          Object[] vars = (Object[])subList[i];
          Object parent = vars[0];
          Object[] list = (Object[])vars[2];
          if(parent instanceof String[])
          {
            String[] array = ((String[])parent);
            array[((Integer)vars[1]).intValue()] = MapSet.substituteVars(list, pipeline);
          }
          else if(parent instanceof IData)
          {
                       IDataWmPathProcessor.put((IData)parent, MapSet.substituteVars(list, pipeline), (WmPathItem) vars[1]);
             
          }
        }
      }
    }
    
  }
}
