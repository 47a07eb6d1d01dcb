/*
 * Holds one copy rule of a map step (a source path, a target path, an optional condition and an
 * optional class name) and runs it against a pipeline. The rule text comes from the setters,
 * setFromData or setValues. init then parses both paths into MapWmPathInfo objects, pins extra
 * source dimensions to index 0, compiles them against the source and target records and builds the
 * MapCopyIf that copy delegates to. copy does nothing until init has built that object, evaluates
 * the condition first when one is set and enabled, and logs failures instead of throwing them.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.Debug;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedIllegalArgumentException;
import com.wm.util.Values;

import java.util.Locale;

public class FlowMapCopy
    extends FlowElement
        implements MapIf
{
    private static final boolean debug = false;

    public static final String FROM_FIELD = "from_field";
    public static final String TO_FIELD = "to_field";

    private boolean looping = false;
    private boolean loopingSet = false;
    private String from;
    private String to;
    String condition;
    String className;
    boolean conditionDisabled;
    public static final String KEY_RULE_FROM = "from";
    public static final String KEY_RULE_TO = "to";
    public static final String KEY_RULE_CONDITION = "condition";
    public static final String KEY_RULE_CLASSNAME = "className";
    public static final String KEY_RULE_CONDITION_DISABLED =
        "condition-disabled";
    MapCopyIf mapCopy;
    /**
     * Parsed forms of from and to; the setters and init replace them, and the getParsed methods
     * fill them lazily from the strings.
     */
    private MapWmPathInfo fromPath;
    private MapWmPathInfo toPath;
    /**
     * Set by init when the source and target paths have the same path ID.
     */
    boolean isSameField;
    public FlowMapCopy(Values val)
    {
        super(val);    
	type = "MAPCOPY";
    }

    /**
     * Copies the mapped field within the pipeline, using the pipeline itself
     * as the source of the condition variables.
     *
     * @param  pipeline
     * 	       The data to copy within.
     * @param  cloned
     * 	       The cloned data passed on to the copy.
     */
     public void copy(IData pipeline,IData cloned)
	{
	     copy(pipeline,cloned,pipeline);
	}
    /**
     * Runs the copy with condVars as the variables the condition is evaluated against, which may
     * differ from the pipeline being copied within.
     */
    public void copy(IData pipeline, IData cloned, IData condVars)
    {
	// mapCopy is null before init, or when init could not parse either path, so the rule is then
	// skipped without error.
	if(mapCopy == null)
	    return;	
	MapError errLogs = null;	
	String condition = getCondition();	
	// When a condition is set and the debug level is below 9, the existing map-error logs are
	// taken out of the pipeline here and added back at the end, so they are held aside while the
	// conditional copy runs.
	if( condition!= null && (Debug.getLevel() < 9))
	{
	    errLogs = MapError.create(pipeline);	    
	    if(errLogs != null)
		errLogs.removeLogs(pipeline);	
	}
	try
	{
	    boolean excuted = false;	    
	    // A condition that is set but disabled falls to the else branch, so the copy runs
	    // unconditionally, the same as when no condition exists.
	    if( condition != null & !isConditionDisabled() )
	    {
		if (ExpressionEvaluator.evalToBoolean(condition, condVars))
		{
		    mapCopy.copy( pipeline, cloned );
		    excuted = true;
		}
	    }
	    else
	    {
		mapCopy.copy( pipeline, cloned );
		excuted = true;
	    }
	    // Only a copy that actually ran records its target path ID as the last field in the
	    // pipeline's map-error log.
	    if(excuted)
	    {
		MapError mapError = MapError.create(pipeline);
		if( mapError != null)
		    mapError.logLastField( getParsedTo().getPathID() );
	    }
	}
	catch(Exception e )
	{
	    if( JournalLogger.isLogEnabled( 4,
					    50,
					    6 ) )
	    {
		Object o[] = new Object[3];
		o[0] = e.getMessage();
		o[1] = to;
		o[2] = from;	  
		JournalLogger.log(4,
				  50,
				  6,
				  o );
		
		MapError mapError = MapError.create(pipeline);
		if( mapError != null)		    
		    mapError.logError( "Copy",e.getMessage()+"  to="+to+"  from="+from );
	    }
	}
	// Restores the logs removed before the copy, including after a caught failure.
	if(errLogs != null)
	    errLogs.addLogs(pipeline);	
    }
    

 /**
  * Writes each rule key only when its value is set, and writes condition-disabled only as "true",
  * so a false flag leaves the key out.
  */
 public IData getAsData()
    {
	IData parData = super.getAsData();

	IDataCursor ic = parData.getCursor();

	if( from != null )
	{
	    IDataUtil.put( ic, KEY_RULE_FROM, from );
	}

	if( to != null )
	{
	    IDataUtil.put( ic, KEY_RULE_TO, to );
	}

	if( condition != null )
	{
	    IDataUtil.put( ic, KEY_RULE_CONDITION, condition );
	}

	if( className != null )
	{
	    IDataUtil.put( ic, KEY_RULE_CLASSNAME, className );
	}

	if( conditionDisabled )
	{
	    IDataUtil.put( ic, KEY_RULE_CONDITION_DISABLED, "true" );
	}

	ic.destroy();

	return parData;
    }
  
 public String getClassName()
    {
	return className;
    } 
 public String getCondition()
    {
	return condition;
    }

   public String getMapFrom()
    {
	return from;
    }

    public String getMapTo()
    {
	return to;
    }
     /**
      * Parses from on first use and caches it; returns null when from is unset, and the cached
      * value stays until a setter or init replaces it.
      */
     public MapWmPathInfo getParsedFrom()
    {

	if( fromPath != null )
	{
	    return( fromPath );
	}

	if( from != null )
	{
	    fromPath = MapWmPathInfo.create( from );
	    return( fromPath );
	}
	return( (MapWmPathInfo) null );
    }
  
  public MapWmPathInfo getParsedTo()
    {
	if( toPath != null )
	{
	    return( toPath );
	}
	if( to != null )
	{
	    toPath = MapWmPathInfo.create( to);
	    return( toPath );
	}	

	return( (MapWmPathInfo) null );
    }
 	 /**
 	  * For each of the source and target, builds a throwaway record from the path string to get a
 	  * reportable description of its first field. For a record reference it adds field_type
 	  * "recref" and ref_name, the node name of the first path item's namespace name. A path that
 	  * yields no field nodes leaves its entry out.
 	  */
 	 public Values getReportable()
    {
	Values p = super.getReportable();

	NSRecord tmpRecord = new NSRecord( null );
	NSRecordWmPathProcessor.create( tmpRecord, from );

	if( tmpRecord.getFieldNodes() != null &&
	    tmpRecord.getFieldNodes().length > 0 )
	{
	    Values aField =
		tmpRecord.getFieldNodes()[ 0 ].getReportable();

	    int fieldType = getParsedFrom().getTypeInfo()[0];

	    if( fieldType == NSField.FIELD_RECORDREF )
	    {
		aField.put( "field_type",
			"recref" );

		String path = getParsedFrom().getPathItems()[ 0 ].getNSName();
		NSName ref = NSName.create( path );

		aField.put( "ref_name",
			    ref != null ? ref.getNodeName() : null );
	    }

	    p.put( FROM_FIELD, aField );
	}

	tmpRecord = new NSRecord( null );
	NSRecordWmPathProcessor.create( tmpRecord, to );

	if( tmpRecord.getFieldNodes() != null &&
	    tmpRecord.getFieldNodes().length > 0 )
	{
	    Values aField =
		tmpRecord.getFieldNodes()[ 0 ].getReportable();

	    int fieldType = getParsedTo().getTypeInfo()[0];

	    if( fieldType == NSField.FIELD_RECORDREF )
	    {
		aField.put( "field_type",
			    "recref" );

		String path = getParsedTo().getPathItems()[ 0 ].getNSName();
		NSName ref = NSName.create( path );

		aField.put( "ref_name",
			    ref != null ? ref.getNodeName() : null );
	    }

	    p.put( TO_FIELD, aField );
	}

	return p;
    }


 /**
  * Returns null when the pair is copyable and otherwise a localized message. A missing path gives
  * the invalid-source or invalid-target message, while equal types, an object on either side or
  * two record types are accepted. For example, a string source and a record target match none of
  * these and yield the cannot-copy message built from both display strings.
  */
 public static String getValidation( MapWmPathInfo mapPathFrom,MapWmPathInfo mapPathTo )
    {
	String message = null;
	if(mapPathFrom == null)
	{
	    LocalizedException error = new FlowException(FlowExceptionBundle.class,
			       FlowExceptionBundle.INVALID_SOURCE_PATH,
			       "");
	    message = error.getLocalizedMessage( Locale.getDefault() );
	    return message;	   
	}
	 if(mapPathTo == null)
    	{   
		LocalizedException error = new FlowException(FlowExceptionBundle.class,
			       FlowExceptionBundle.INVALID_TARGET_PATH,
			       "");
	    message = error.getLocalizedMessage( Locale.getDefault() );	    
	    return message;
	}
	int fromType = mapPathFrom.getPathType();
	int toType = mapPathTo.getPathType();
        if( fromType == toType )
	{
	    return null;//valid
	}
	if( toType == NSField.FIELD_OBJECT )
	{
	    return null;//valid
	}
	if( fromType == NSField.FIELD_OBJECT )
        {
	    return null;//valid
	}
	if( NSField.isRecordType( fromType ) && NSField.isRecordType( toType ) )
	{
	    return null;//valid
	}

	String args[] =
	{
	    mapPathFrom.getPathDisplayString(),
	    mapPathTo.getPathDisplayString(),
	};
	LocalizedException error = new FlowException( FlowExceptionBundle.class,
									FlowExceptionBundle.CANNOT_COPY, //$NON-NLS-1$
									"", //$NON-NLS-1$
									args );
	message = error.getLocalizedMessage( Locale.getDefault() );
	return message;
    }

    /**
     * Parses both strings first; a string that cannot be parsed reaches the overload as null and
     * produces the invalid-path message for that side.
     */
    public static String getValidation( String pathFrom, String pathTo )
    {
	    MapWmPathInfo mapPathFrom=MapWmPathInfo.create( pathFrom );	
	    MapWmPathInfo mapPathTo=MapWmPathInfo.create( pathTo );
	    return getValidation(mapPathFrom,mapPathTo);
    }

    /**
     * Unlike getAsData, puts from, to and condition even when they are null, and puts
     * condition-disabled as "true" or null.
     */
    public Values getValues()
    {
	Values parData = super.getValues();

	parData.put( KEY_RULE_FROM, from );
	parData.put( KEY_RULE_TO, to );
	parData.put( KEY_RULE_CONDITION, condition );

	if( className != null )
	{
	    parData.put( KEY_RULE_CLASSNAME, className );
	}

	parData.put( KEY_RULE_CONDITION_DISABLED,
		     conditionDisabled ? "true" : (String) null );

	return parData;
    }

     public boolean hasNodes()
    {
	return false;
    }
        /**
         * Must run before copy has any effect; either path failing to parse leaves mapCopy null,
         * so copy becomes a no-op.
         */
        public void init( NSRecord sourceSchema, NSRecord targetSchema )
    {
	fromPath = MapWmPathInfo.create( from );
	toPath = MapWmPathInfo.create( to);
	if(fromPath == null || toPath == null)
	{
	    mapCopy = null;
	    return;
	}
	  // Recomputes looping from the current strings, so needLooping reflects the rule as
	  // initialised.
	  setNeedsLooping();

	// A source with more dimensions than the target is narrowed. Walking the source items in
	// order, each array or table item gets index 0 and uses up one dimension until the difference
	// is gone. For example, a source of dimension 1 copied to a scalar target has diff 1, so its
	// first array item is pinned to index 0 and the copy reads that element.
	int diff = fromPath.getPathDimension()-toPath.getPathDimension();
	if(diff>0)
        {
	    WmPathItem pathInfo[] = fromPath.getPathItems(); 
            for (int i=0;i<pathInfo.length && diff!=0;i++)
	    {	
		if (pathInfo[i].getDimension()==NSField.DIM_ARRAY)
		{                 
		    // When the item's node dimension equals its own dimension the array index is pinned,
		    // otherwise the table index.
		    if(pathInfo[i].getNodeDimension()==pathInfo[i].getDimension())
			pathInfo[i].setArrayIndex(0);
		    else 
                        pathInfo[i].setTableIndex(0);
		    
		    diff--;
		}
		else if (pathInfo[i].getDimension()==NSField.DIM_TABLE)
		{                     
		    pathInfo[i].setArrayIndex(0);
		    diff--;
		}    		    
	    }
	    // Rebuilds the path from its string form so the new MapWmPathInfo carries the pinned
	    // indices.
	    String newFrom = fromPath.getPathString();
	    fromPath = MapWmPathInfo.create( newFrom );	
        }    
       	fromPath.compile(sourceSchema);
 	toPath.compile(targetSchema);	
	// The class name goes only to the target path, before the factory chooses the copy
	// implementation from the two compiled paths.
	toPath.setClassName(className);	
	mapCopy = MapCopyFactory.create(fromPath,toPath);	
	isSameField = fromPath.getPathID().equals(toPath.getPathID());
    }


 /**
  * Copy rules are run through copy rather than as flow steps, so invoking one directly always
  * throws.
  */
 public void invoke( FlowState fs )
    {
	throw new RuntimeException( "Cannot invoke "+getFlowType()+" elements" );
    }
   

    public boolean isConditionDisabled()
    {
	return conditionDisabled;
    }
    public boolean isSameFieldCopy()
    {	
	return isSameField;
    }

    public boolean isValid()
    {

	return( isValid( from, to ) );
    }


    public static boolean isValid( String pathFrom, String pathTo )
    {
	return( getValidation( pathFrom, pathTo ) == null );
    }

    /**
     * True only when both strings parse and name the same path ID, that is, a copy of a field onto
     * itself.
     */
    public boolean isValidImplicit()
    {
	return( isValidImplicit( from, to ) );
    }

    /**
     * Does this implicit field copy exist (and the from and to have the same
     * path)
     */
    public static boolean isValidImplicit( String pathFrom, String pathTo )
    {
	MapWmPathInfo mapFromPath = MapWmPathInfo.create( pathFrom );
	MapWmPathInfo mapToPath = MapWmPathInfo.create( pathTo );

	if( mapFromPath == null || mapToPath == null )
	{
	    // invalid rule, no parsed from or to
	    return false;
	}

	return( mapFromPath.getPathID().equals( mapToPath.getPathID() ) );
    }

    /**
     * The result is computed once and cached in looping; later calls return it until
     * setNeedsLooping runs again from init.
     */
    public boolean needLooping()
    {
	if (!loopingSet)
	    setNeedsLooping();
	return looping;
    }


  

  public void setClassName(String name)
    {
	className = name;
    }


    /**
     * Null or blank conditions are stored without a syntax check; any other text must pass
     * ExpressionEvaluator.syntaxCheck, or the exception propagates and the old condition is kept.
     */
    public void setCondition( String cond )
	throws MalformedExpressionException
    {
	// Check to see if cond is valid
	if (cond != null && cond.trim().length() > 0)
	    ExpressionEvaluator.syntaxCheck( cond );

	condition = cond;
    }

    public void setConditionDisabled( boolean flag )
    {
	conditionDisabled = flag;
    }

  /**
   * Missing keys read as null, and a missing condition-disabled key resets the flag to false;
   * parsed paths and mapCopy are built later by init.
   */
  public void setFromData( IData val )
    {
	if( val == null )
	{
	    return;
	}

	super.setFromData( val );

	IDataCursor ic = val.getCursor();

	from = IDataUtil.getString( ic, KEY_RULE_FROM );
	to = IDataUtil.getString( ic, KEY_RULE_TO );
	condition = IDataUtil.getString( ic, KEY_RULE_CONDITION );

	className = IDataUtil.getString( ic, KEY_RULE_CLASSNAME );

	if( ic.first( KEY_RULE_CONDITION_DISABLED ) )
	{
	    conditionDisabled = IDataUtil.getBoolean( ic );
	}
	else
	{
	    conditionDisabled = false;
	}

	ic.destroy();
    }
   /**
    * The raw string is stored before parsing, so it stays set when the path is rejected with the
    * illegal-path exception.
    */
   public void setMapFrom(String from)
    {
		this.from = from;
		fromPath = MapWmPathInfo.create( from);
		if(fromPath == null)
		    throw new LocalizedIllegalArgumentException( FlowExceptionBundle.class,
								 FlowExceptionBundle.ILLEGAL_PATH,
								 "",
								 from );
    }

     /**
      * Builds the path string from a single id, type and dimension, then parses it the same way.
      */
     public void setMapFrom( String id, int type, int dim )
    {
	setMapFrom( WmPathInfo.getPath( id, type, dim ) );
    }

    public void setMapFrom( String id[], int type[], int dim[] )
    {
	setMapFrom( WmPathInfo.getPath( id, type, dim ) );
    }

    public void setMapTo(String to)
    {
	this.to = to;
	toPath = MapWmPathInfo.create( to);
	if(toPath == null)
	    throw new LocalizedIllegalArgumentException( FlowExceptionBundle.class,
								 FlowExceptionBundle.ILLEGAL_PATH,
								 "",
								 to );
    }

    public void setMapTo( String id, int type, int dim )
    {
	setMapTo( WmPathInfo.getPath( id, type, dim ) );
    }

    public void setMapTo( String id[], int type[], int dim[] )
    {
	setMapTo( WmPathInfo.getPath( id, type, dim ) );
    }
    /**
     * Looping is needed when the source has more dimensions than the target, such as a list copied
     * to a single value; an unset or unparsable path leaves it false.
     */
    private void setNeedsLooping()
    {
	loopingSet = true;
	looping = false;
	if (from==null || to == null) return;

	MapWmPathInfo fromP = MapWmPathInfo.create( from);
	MapWmPathInfo toP = MapWmPathInfo.create( to);
	if (fromP==null || toP == null) return;
	if (fromP.getPathDimension()>toP.getPathDimension())
	    looping = true;
    }

    /**
     * Unlike setFromData, reads condition-disabled through Values.getBoolean rather than
     * defaulting a missing key explicitly.
     */
    public void setValues( Values val )
    {
	if( val == null )
	{
	    return;
	}

	super.setValues( val );

	from = val.getString( KEY_RULE_FROM );
	to = val.getString( KEY_RULE_TO );
	condition = val.getString( KEY_RULE_CONDITION );

	className = val.getString( KEY_RULE_CLASSNAME );

	conditionDisabled =
	    val.getBoolean( KEY_RULE_CONDITION_DISABLED );
    }
}
