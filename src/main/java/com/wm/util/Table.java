package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.coder.Codable;
import com.wm.util.pluggable.WmIDataList;
import com.wm.util.pluggable.WmIndexException;
import com.wm.util.pluggable.resources.PluggableExceptionBundle;

import java.util.Vector;

/**
 * Class: Table
 * Provides support for simple row/column tables.
 */
public final 
class Table
implements  Codable,
            IDataPortable,
            WmIDataList
{
    /**
     * name of this table.
     */
    public String name;
    /**
     * names of each of the columns.
     */
    public String[] cols;
    /**
     * sizes for each of the columns.
     */
    public String[] sizes;
    /**
     * rows in this table.
     */
    public Vector rows;

    /**
     */
    public Table()
    {
        // Each row is an Object[] whose positions line up with cols by index.
        rows = new Vector();
    } 

    /**
     * create a table called name with col names from cols.
     */
    public Table(String name,String[] cols)
    {
        this(cols);
        this.name = name;
    }

     /**
     * create a table called name with col names from cols and size 
     * from sizes.
     */
    public Table(String name,String[] cols,String[] sizes)
    {
        this(name,cols);
        this.sizes = sizes;
    }


    /**
     * create a table with col names from cols.
     */
    public Table(String[] cols)
    {
        this();
        this.cols = cols;
    }

    /**
     * Add row data to this table.<br>
     * The value of v for each column is copied into a new row;
     * columns that v has no value for are left null.<p>
     * @param v data to add to table's dataset.
     */

    public void addRow(Values v)
    { 
        // A null row is ignored. Otherwise cols must already be set, because createRow reads
        // cols.length.
        if(v == null)
            return;
        Object[] row = createRow(v);
        rows.addElement(row); 
    }

    public void addRow(Object[] o)
    {
        if(o == null)
            return;
        // The array is stored as is, with no check that its length matches cols.
        rows.addElement(o); 
    }

    /**
     * Append multiple rows to this table
     * @param v the array of rows to append.
     */
    public void appendRows(Values[] v)
    {
        if(v != null)
        {
            for (int i = 0; i < v.length; i++)
            {
                addRow(v[i]);
            }
        }
    }

    /**
     * Columns that have no key in v stay null. Only the first entry for each column name is used.
     */
    private Object[] createRow(IData v)
    {
        int len = cols.length;
        Object row[] = new Object[len];
        IDataCursor idc = v.getCursor();
        Object value;
        for(int i = 0; i < len ; i++)
        {
            if(idc.first(cols[i]) == true)
            {
                value = idc.getValue();
                row[i] = value;
            }
        }
        idc.destroy();
        return(row);
    }

    private Object[] createRow(Values v)
    {
        int len = cols.length;
        Object row[] = new Object[len];
        for(int i = 0; i < len ; i++)
        {
            Object o = v.get(cols[i]);
            // A null value and a missing key both leave the cell null.
            if(o != null)
            {
                row[i] = o;
            }
        }
        return(row);
    }

    /**
     * @param idx of item to delete.
     * @exception WmIndexException throw if idx is not in range.
     */    
    public void deleteItemAt(int idx) throws WmIndexException
    {
        // Out-of-range indexes raise WmIndexException, which carries the index and the current row
        // count.
        if ((idx < 0) || (idx >= rows.size()))
        {
            String[] subs = { Integer.toString(idx), Integer.toString(rows.size()) };
            throw new WmIndexException( PluggableExceptionBundle.class,
                                        PluggableExceptionBundle.TABLE_INDEX,
                                        "",
                                        subs);
        }
        rows.removeElementAt(idx);
    }

    public void deleteRow(int idx) 
    {
       // There is no range check here; Vector throws ArrayIndexOutOfBoundsException for a bad
       // index.
       rows.removeElementAt(idx);
    }

    public IData getAsData()
    {
        return(this.getIData());
    }

    public Class getBaseType()
    {
        return getClass();
    }

    /**
     * Return the names of the columns in this table.<br>
     */
    public String[] getColumnNames() 
    {
        return(cols);
    }

    public int      getDimension()
    {
        return (1);
    }

    public IData getIData()
    {
        IData id = IDataFactory.create();
        IDataCursor result = id.getCursor();
        // Fields are appended after any existing entries in the order name, data, cols, sizes.
        result.last();
        result.insertAfter("name",name);
        result.insertAfter("data", getValues());
        result.insertAfter("cols", cols);
        result.insertAfter("sizes", sizes);
        result.destroy();
        return(id);
    }

    /**
     * @param idx of wanted item.
     * @exception WmIndexException throw if idx is not in range.
     */    
    public IData getItemAt(int idx) throws WmIndexException
    {
        if ((idx < 0) || (idx >= rows.size()))
        {
            String[] subs = { Integer.toString(idx), Integer.toString(rows.size()) };
            throw new WmIndexException( PluggableExceptionBundle.class,
                                        PluggableExceptionBundle.TABLE_INDEX,
                                        "",
                                        subs);
        }
        Object row[] = (Object[])this.rows.elementAt(idx);
        IData vrow = IDataFactory.create();
        IDataCursor idc = vrow.getCursor();
        for(int j = 0; j < cols.length; j++)
        {
            // Every column is inserted, including null cells. A row shorter than cols throws.
            idc.insertAfter(cols[j], row[j]);
        }
        idc.destroy();
        return(vrow);
    }

    public IData[]  getItems()
    {
        int len = rows.size();
        IData[] result = new IData[len];
        try
        {
            // Indexes stay within 0 to len - 1, so the catch below is not reached by these calls.
            for(int i = 0; i < len;i++)
                result[i] = getItemAt(i);  
        }
        catch (WmIndexException e)
        {
        }
        return(result);
    }

    public Class getPluggableType()
    {
        return null;
    }

    public Values getRow(int idx) 
    {
        // No range check. The Values are built from the current cols.
        Object row[] = (Object[])this.rows.elementAt(idx);
        Values vrow = new Values();
        for(int j = 0; j < cols.length; j++)
        {
            vrow.put(cols[j], row[j]);
        }
        return(vrow);
    } 
    
    /**
     * return the number of rows in this table.<br>
     */
    public int getRowCount()
    {
        return(rows.size());
    }

    public int getSize()
    {
        return(rows.size());
    }

    public Class    getType()
    {
        return null;
    }

    /**
     * The "rows" key returns the internal Vector of raw arrays, not Values.
     */
    public Object getValue(String key)
    {
        Object result;  
        if(key.equals("cols")) 
        {
            result = cols;
        }
        else if(key.equals("rows")) 
        {
            result = rows;
        }
        else if(key.equals("name")) 
        {
            result = name;
        }
        else if(key.equals("sizes")) 
        {
            result = sizes;
        }
        else
        {
            result = null;
        }
        return(result);
    }

    public String[] getValueKeys()
    {
        String[] keys = new String[4];
        keys[0] = "cols";
        keys[1] = "rows";
        keys[2] = "name";
        keys[3] = "sizes";
        return keys;
    }

    /**
     * Get all the values in this table.
     */
    public Values[] getValues()
    {
        int len = rows.size();
        Values result[] = new Values[len];
        for (int i=0;i<len;i++)
        {
            result[i] = getRow(i);
        }
        return(result);
    }

    /**
     * insert in this table at idx the row data associated with v.
     * @param idx index for insert.
     * @param v   values for insert.
     */
    public void insertRow(int idx,Values v)
    {
        if(v == null)
            return;
        Object[] row = createRow(v);
        rows.insertElementAt(row,idx);
    }

    /**
     * @param item to put as row at idx.
     * @param idx of item to insert.
     * @exception WmIndexException throw if idx is not in range.
     */    
    public void putItemAt(IData item, int idx) throws WmIndexException
    {
        if (item == null)
            return;
        // The row is built before the index check, so a null cols throws even when idx is
        // negative.
        Object[] row = createRow(item);
        if (idx < 0)
        {
            String[] subs = { Integer.toString(idx), Integer.toString(rows.size()) };
            throw new WmIndexException( PluggableExceptionBundle.class,
                                        PluggableExceptionBundle.TABLE_INDEX,
                                        "",
                                        subs);
        }                                
        // Any index at or past the end appends. For example, idx 5 on a 2-row table stores the row
        // at index 2.
        if (idx >= rows.size())
            rows.addElement(row);
        else
            rows.setElementAt(row, idx);
    }

    public void putItems(IData[] items)
    {
        try
        {
            for (int i=0;i<items.length;i++)
            {
                // Null items are skipped by putItemAt, so the row already at that position is
                // kept.
                putItemAt(items[i],i);
            }
        }
        catch(WmIndexException e)
        {
        }
    }

    public void setFromData(IData data)
    {
        this.setIData(data);
    }

    /**
     * move properties from IData object back into this table.
     * @param id IData object to restore
     */
    public void  setIData(IData id)
    {
        IDataCursor result = id.getCursor();
        if(result.first("name"))
        {  
            name = IDataUtil.getString(result);
        }
        // cols is read before data, because setRows builds rows from the column names.
        if(result.first("cols"))
        {
            cols = IDataUtil.getStringArray(result);
        }
        if(result.first("sizes"))
        {
            sizes = IDataUtil.getStringArray(result);
        }
        // The "data" value must be a Values[].
        if(result.first("data"))
        {
            Values[] data = (Values[])result.getValue();
            for(int i = 0; i < data.length; i++)
            {
                setRows(data);
            }
        }
        result.destroy();
    }

   /** 
    * save the row data this object.
    *
    * Assumes that you have the correct cols set first  
    * @param v array of table rows
    */ 
    public void setRows(Values[] v)
    {
       // Existing rows are discarded, not merged.
       rows = new Vector();
       appendRows(v);
    }

    public void setValue(String key, Object value)
    {
        if(key.equals("cols"))
        {
            cols = (String[])value;
        }
        else  if(key.equals("rows"))
        {
            // The Vector is stored as given, and its elements are used as Object[] rows.
            rows = (Vector)value;
        }
        else if(key.equals("name"))
        {
            name = (String)value;
        }
        else if(key.equals("sizes"))
        {
            sizes = (String[])value;
        }
    }

    /**
     * Return a concise, human-readable description of this table.
     * @return A descriptive human-readable string
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("com.wm.util.Table " + name + " ("); 
        if(cols != null)
        {
            for(int i = 0; i < cols.length; i++)
            {
                sb.append(cols[i]);
                if(i != cols.length-1)
                {
                    sb.append(", ");
                }
            }
        }
        if(rows != null)
        {
             sb.append(") " + rows.size() + " rows");
        }
        return(sb.toString());
    }

    public Values toValues()
    {
        Values result = new Values();
        result.put("name",name);
        result.put("data",getValues());
        result.put("cols",cols);
        result.put("sizes",sizes);
        return(result);
    }

    public void updateRow(int idx,Values v)
    {
        if(v == null)
            return;
        // Replaces the row at idx; an index outside the current rows throws from Vector.
        Object[] row = createRow(v);
        rows.setElementAt(row,idx);
    }
}
