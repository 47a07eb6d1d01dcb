/*
 * Runs a service call inside a map step: its input map fills a fresh pipelet, and the pipelet left
 * after the call is kept. init checks the input map's copy rules once, and if any needs looping,
 * invokeService refuses to run and throws. The mapInvokeInput and mapInvokeOutput flags on
 * FlowState decide whether the service is invoked now, deferred by registering this element, or
 * whether the child results become the pipelet. The invoke order is stored as a string and read
 * back as 0 when missing or not a number.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSRecord;
import com.wm.util.LocalizedException;
import com.wm.util.Values;

import java.util.StringTokenizer;

public class FlowMapInvoke
    extends FlowInvoke
        implements MapIf
{
    public static final String KEY_MAPINVOKE_INVOKEORDER ="invoke-order";    
    private boolean  validInputMap = false;    
    int invokeOrder;
    IData pipelet;
    boolean found;
    FlowMapInvoke donor;
    public FlowMapInvoke(Values val)
    {
        super(val);
	type = "MAPINVOKE";
    }

    public IData getAsData()
    {
	IData parData = super.getAsData();
	
	IDataCursor ic = parData.getCursor();

	IDataUtil.put( ic, KEY_MAPINVOKE_INVOKEORDER,  invokeOrder+"" );	
	
	ic.destroy();
	
	return parData;
    }

    public int getInvokeOrder()
    {
	return invokeOrder;
    }
    /**
     * Walks the output map by a slash-separated list of child indexes; for example, "0/2" takes
     * child 0 and then its child 2. A non-numeric part throws NumberFormatException, and an empty
     * string returns the output map itself.
     */
    public FlowElement getOutputNode(String path)
    {
	if(path == null)
	    return null;
	FlowElement next = getOutputMap();		
	StringTokenizer st = new StringTokenizer(path,"/");
	while (st.hasMoreElements())
	{
	    int node = Integer.parseInt(st.nextToken());	    
	    next = next.getNodeAt(node);		    
	}
	return next;
    }

    public IData getPipelet()
    {
	return pipelet;
    }

  public Values getValues()
    {
	Values p = super.getValues();

	p.put( KEY_MAPINVOKE_INVOKEORDER, invokeOrder+"");	
	return p;
    }
    
     /**
      * A missing input map or no copy rules count as valid; any copy whose source has more
      * dimensions than its target makes the map invalid.
      */
     boolean hasValidInputMap()
    {
	FlowMap in = getInputMap();
	if (in==null) return true;

	FlowMapCopy copys[] = in.getCopyMaps();
	if (copys==null) return true;
	
	for (int i=0;i< copys.length;i++)
	{
	    if (copys[i].needLooping())
		return false;
	}
	return true;
    }
 
  public void init( NSRecord source, NSRecord target )
    {
	// The result is cached, so invokeService relies on init having run; until then validInputMap
	// is false and every call throws.
	validInputMap = hasValidInputMap();			   
    }
    
     public void invokeService( IData pipeline, FlowState fs )
    {
	if (!validInputMap)
	{
	    LocalizedException le = new FlowException( FlowExceptionBundle.class,
						    FlowExceptionBundle.TRANSFORMER_LOOP_ERR,
						    "",
						    service.toString() );
	    throw new RuntimeException( le.getLocalizedMessage( fs.getLocale() ) );	    
	}	
	FlowMap fm_in = getInputMap();
	getOutputMap();
	// Outside output mode, the input map fills a new pipelet from the pipeline, and the service
	// then runs immediately unless input mode defers it by registering this element on the state.
	if (!fs.mapInvokeOutput)
	{	    
	    // MapInvoke
	    fs.setPipelet(IDataFactory.create());
	    if (fm_in != null)
		fm_in.invokeInputPipelet(pipeline,fs.getPipelet());	
	    if (!fs.mapInvokeInput)
	    {
		invoke(fs);
		pipelet = fs.getPipelet();		    
	    }
	    else
		fs.setTformFlowMapInvoke(this);
	}

	// Only in output mode without input mode is the state's pipelet replaced by the child results.
	if (!fs.mapInvokeInput && fs.mapInvokeOutput())
	{	    
	    fs.setPipelet(fs.getChildResults());
	}	
    }
  public boolean isFound()
    {
	return found;
    }

  public boolean isValid()
    {

	return true;
    }

    public void setFound(boolean b)
    {
	found = b;
    }

    public void setFromData( IData val )
    {
	if( val == null )
	{
	    return;
	}

	super.setFromData( val );

	IDataCursor ic = val.getCursor();
	try {
	    // A missing key gives parseInt a null, which throws and is caught, so invokeOrder becomes
	    // 0, as with any non-numeric value.
	    invokeOrder = Integer.parseInt(
		IDataUtil.getString( ic, KEY_MAPINVOKE_INVOKEORDER ));
	} catch (Exception e) { invokeOrder = 0; }
	
	ic.destroy();
    } 
 
  /**
   * Marks the attached map as an invoke input map; setOutputMap does the same with INVOKEOUTPUT.
   */
  public void setInputMap(FlowMap input_map)
    {
	this.input_map = input_map;
	if(input_map != null)
	    input_map.setMode("INVOKEINPUT");	    
    }

    public void setInvokeOrder(int invokeOrder)
    {
	this.invokeOrder = invokeOrder;
    }

  

    public void setOutputMap(FlowMap output_map)
    {	
	this.output_map = output_map;
	if(output_map != null)	    
	    output_map.setMode("INVOKEOUTPUT");
    }
  
    public void setPipelet(IData pipelet)
    {
	this.pipelet = pipelet;
    }


   public void setValues( Values val )
    {
        if( val == null )
        {
            return;
        }

        super.setValues( val );

	try {
                invokeOrder = Integer.parseInt(
                        val.getString( KEY_MAPINVOKE_INVOKEORDER ));
	} catch (Exception e) { invokeOrder = 0; }
    }

}
