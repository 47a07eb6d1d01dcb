/*
 * Holds a delete rule for one pipeline field path, plus a position string stored alongside it.
 * setField or the loaders provide the path, and init parses it, compiles it against the target
 * record and builds the MapDelete that markDelete and deleteMarker delegate to. Before a
 * successful init those two methods do nothing. getAsData and getValues persist the rule, and
 * setFromData and setValues read it back.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.WmPathInfo;
import com.wm.util.Values;

public class FlowMapDelete
    extends FlowElement
        implements MapIf
{
    public static final String FIELD = "field";

    String field;
    String position;
    public static final String KEY_RULE_FIELD = "field";
    public static final String KEY_RULE_POSITION = "fieldPosition";
    public static final String POSITION_SOURCE = "source";
    public static final String POSITION_TARGET = "target";
    /**
     * Null until init parses the field; while null, the marking methods skip their work.
     */
    MapDelete mapDelete;
    MapWmPathInfo mapPath;
    public FlowMapDelete(Values val)
    {
        super(val);
	type = "MAPDELETE";
    }
    public void deleteMarker(IData pipeline)
    {
	if(mapDelete != null)
	    mapDelete.deleteMarker(pipeline);
    }
    public IData getAsData()
    {
	IData parData = super.getAsData();

	IDataCursor ic = parData.getCursor();

	if( field != null )
	{
	    IDataUtil.put( ic, KEY_RULE_FIELD, field );
	}

	if( position != null )
	{
	    IDataUtil.put( ic, KEY_RULE_POSITION, position );
	}

	ic.destroy();

	return parData;
    }
    public String getField()
    {
	return field;
    }
    public String getFieldPosition()
    {
	return position;
    }
    public MapWmPathInfo getParsedPath()
    {
	if( mapPath!= null )
	{
	    return( mapPath );
	}

	if( field != null )
	{
	    mapPath = MapWmPathInfo.create( field );
	    return( mapPath );
	}
	return( (MapWmPathInfo) null );
    }
    /**
     * Describes the field's first node through a throwaway record; a record reference also gets
     * field_type "recref" and ref_name from the first path item's namespace name.
     */
    public Values getReportable()
    {
	Values p = super.getReportable();

	NSRecord tmpRecord = new NSRecord( null );
	NSRecordWmPathProcessor.create( tmpRecord, field );

	if( tmpRecord.getFieldNodes() != null && tmpRecord.getFieldNodes().length > 0 )
	{
	    Values aField = tmpRecord.getFieldNodes()[ 0 ].getReportable();

	    int fieldType = getParsedPath().getTypeInfo()[0];

	    if( fieldType == NSField.FIELD_RECORDREF )
	    {
		aField.put( "field_type", "recref" );

		String path = getParsedPath().getPathItems()[ 0 ].getNSName();
		NSName ref = NSName.create( path );

		aField.put( "ref_name", ref != null ? ref.getNodeName() : null );
	    }

	    p.put( FIELD, aField );
	}

	return p;
    }

    /**
     * Puts field even when null, but puts the position only when it is set.
     */
    public Values getValues()
    {
	Values p = super.getValues();

	p.put( KEY_RULE_FIELD, field);
	if( position != null)
	    p.put( KEY_RULE_POSITION, position );

	return p;
    }

  
    public boolean hasNodes()
    {
	return false;
    }
 
      /**
       * An unset or empty field returns at once and leaves mapDelete as it was. The path is always
       * compiled against the target record, whatever position holds.
       */
      public void init( NSRecord source, NSRecord target )
    {
	if( field == null || field.length() == 0 )
	{
	    return;
	}

	mapPath = MapWmPathInfo.create( field );
	if (mapPath == null) {
	    mapDelete = null;
	    return;
	}
	mapPath.compile( target );
	mapDelete = new MapDelete( mapPath);
    }

    public void invoke( FlowState fs )
    {
	throw new RuntimeException( "Cannot invoke "+getFlowType()+" elements" );
    }
    
 /**
  * Parses the field afresh, so the result does not depend on the cached mapPath.
  */
 public boolean isValid()
    {
	MapWmPathInfo mapPath = MapWmPathInfo.create( field );
	
	return( mapPath != null );
    }
	
    public void markDelete(IData pipeline)
    {
	if(mapDelete != null)
	    mapDelete.markDelete(pipeline);
    }
 
     /**
      * The field is stored before parsing, so it stays set when the illegal-path exception is
      * thrown.
      */
     public void setField( String field )
    {
	this.field = field;
	mapPath = MapWmPathInfo.create( field );
	if (mapPath == null)
	    throw new IllegalArgumentException( "Illegal path: "+field );
    }

    public void setField( String id, int type, int dim )
    {
	setField( WmPathInfo.getPath( id, type, dim ) );
    }

    public void setField( String id[], int type[], int dim[] )
    {
	setField( WmPathInfo.getPath( id, type, dim ) );
    }

    /**
     * Stored as given; only "source" and "target" are named as constants here.
     */
    public void setFieldPosition( String field )
    {
	this.position = field;
    }

    public void setFromData( IData val )
    {
	if( val == null )
	{
	    return;
	}

	super.setFromData( val );

	IDataCursor ic = val.getCursor();

	field  = IDataUtil.getString( ic, KEY_RULE_FIELD );
	position  = IDataUtil.getString( ic, KEY_RULE_POSITION );

	ic.destroy();
    }

 public void setValues(Values val)
    {
        if( val == null )
            return;

        super.setValues(val);

        field = val.getString( KEY_RULE_FIELD );
        position = val.getString( KEY_RULE_POSITION );
    }
}
