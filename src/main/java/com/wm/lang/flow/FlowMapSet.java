/*
 * Holds one "set value" step of a flow map: a fixed value (data) with its declared type (dtype)
 * that is written to the field path in field. The settings are saved in two forms. getAsData and
 * setFromData store the value as is. getValues and setValues encode the value and its type as XML
 * text with XMLCoder, optionally Base64 on top. init parses the field, compiles the path against
 * the target record and builds a MapSet. set hands the pipeline to that MapSet, so set does
 * nothing until init has produced one.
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
import com.wm.util.Base64;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

public class FlowMapSet extends FlowElement implements MapIf
{
    private static final boolean debug = false;     // debug output

    public static final String FIELD = "field";
    public static final String IS_STRING = "isString";
    public static final String ENCODING_BASE64 = "b64";
    public static final String ENCODING_XML_VALUES = "XMLValues";

    static final String XMLHEADER = "<?xml version=\"1.0\"?>\n\n";
    static final String XMLUTF8HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n";

    /**
     * Null until the first encode or the first UTF-8 decode; a decode with a non-UTF-8 source
     * builds a local coder and leaves this field unchanged.
     */
    XMLCoder coder;

    /**
     * Object fields
     */
    String field;
    /**
     * Picks the XML declaration in addXMLHeader and the byte charset in setValues; getAsData and
     * getValues set it to true because they write the i18n key as "true".
     */
    boolean sourceIsUTF8 = false;
    /**
     * Saved under KEY_RULE_POSITION only when non-null; nothing else in this class reads it.
     */
    String position;
    /**
     * Null is replaced with ENCODING_XML_VALUES on every read and write; only "b64" and
     * "XMLValues" are encoded or decoded, and any other value is logged and the data skipped.
     */
    String encoding;
    /**
     * This flag and variables are passed to MapSet in init; when their keys are missing on load,
     * both become true.
     */
    boolean overwrite;
    boolean variables;
    String className;
    /**
     * Declared type of data; encoded beside it under "type", compared with the path in isValid,
     * and the source of the password hint in getReportable.
     */
    NSField dtype;
    /**
     * Value assigned by set; while it is null, set returns without touching the pipeline.
     */
    Object data;

    // key rules
    public static final String KEY_RULE_FIELD = "field";
    public static final String KEY_RULE_OVERWRITE = "overwrite";
    public static final String KEY_RULE_VARIABLES = "variables";
    public static final String KEY_RULE_CLASSNAME = "className";
    public static final String KEY_RULE_DATA = "data";
    public static final String KEY_RULE_DATATYPE = "dtype";
    public static final String KEY_RULE_DENC = "d_enc";
    public static final String KEY_RULE_I18N = "mapseti18n";
    public static final String KEY_RULE_POSITION = "fieldPosition";

    public static final String POSITION_SOURCE = "source";
    public static final String POSITION_TARGET = "target";

    /**
     * Private fields not part of the data object
     */
    MapSet mapSet;
    /**
     * Parsed form of field, filled lazily by getParsedPath and replaced by setField and init.
     */
    MapWmPathInfo mapPath;

    public FlowMapSet(Values val)
    {
        super(val);
        type = "MAPSET";
    }

    /**
     * A null string or one that already starts with "<?xml" is returned unchanged; for example
     * "<Values/>" becomes XMLUTF8HEADER + "<Values/>" when sourceIsUTF8 is true, and XMLHEADER +
     * "<Values/>" otherwise.
     */
    protected String addXMLHeader(String data){

        if (data == null || data.startsWith("<?xml"))
            return data;

        if (sourceIsUTF8)
            return XMLUTF8HEADER + data;
        else
            return XMLHEADER+data;
    }

    /**
     * Adds this step's keys to the parent's IData; here data goes in as the raw object, while
     * d_enc only records the encoding name. It also sets sourceIsUTF8 and defaults encoding on
     * this object.
     */
    public IData getAsData()
    {
        IData parData   = super.getAsData();
        IDataCursor ic  = parData.getCursor();

        // add our keys
        sourceIsUTF8 = true;
        IDataUtil.put(ic, KEY_RULE_FIELD, field);
        if (encoding == null)
            encoding = ENCODING_XML_VALUES;
        IDataUtil.put(ic, KEY_RULE_DENC,  encoding);
        // Booleans are written as "true"/"false" because the loaders treat any value except
        // exactly "false", including a missing key, as true.
        IDataUtil.put(ic, KEY_RULE_OVERWRITE, overwrite?"true":"false");
        IDataUtil.put(ic, KEY_RULE_VARIABLES, variables?"true":"false");
        if (className != null)
            IDataUtil.put(ic, KEY_RULE_CLASSNAME, className);
        if (position != null)
            IDataUtil.put(ic, KEY_RULE_POSITION, position);
        if (data != null)
            IDataUtil.put(ic, KEY_RULE_DATA, data);
        IDataUtil.put(ic, KEY_RULE_I18N, "true");

        ic.destroy();

        return parData;
    }

    public String getClassName()
    {
        return className;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public String getField()
    {
        return field;
    }

    public String getFieldPosition()
    {
        return position;
    }

    public Object getInput()
    {
        return data;
    }

    public NSField getInputType()
    {
        return dtype;
    }

    /**
     * When field is null, or MapWmPathInfo.create returns null, nothing is cached and the parse is
     * tried again on the next call.
     */
    public MapWmPathInfo getParsedPath()
    {
        if (mapPath != null)
            return mapPath;

        // parse and cache the path from the field
        if (field != null)
        {
            mapPath = MapWmPathInfo.create(field);
            return mapPath;
        }

        return null;
    }

    /**
     * The reportable view starts with the raw field string. When the path parses and produces a
     * field node, that entry is replaced with the node's own reportable description. A string
     * scalar also gets the field_password hint from dtype, or null if there is none. Our entries
     * are then copied over the parent's reportable values.
     */
    public Values getReportable()
    {
        Values reportableData = new Values();

        reportableData.put(KEY_RULE_FIELD,     field);
        reportableData.put(KEY_RULE_OVERWRITE, overwrite?"true":"false");
        reportableData.put(KEY_RULE_VARIABLES, variables?"true":"false");
        reportableData.put(KEY_RULE_DATA,      data);

        MapWmPathInfo parsedPath = getParsedPath();

        // A throwaway root record is filled from the path so that the first field node can
        // describe itself.
        NSRecord root = new NSRecord(null);
        NSRecordWmPathProcessor.create(root, field);
        if(parsedPath != null && root.getFieldNodes() != null && root.getFieldNodes().length > 0)
        {
            Values aField = root.getFieldNodes()[0].getReportable();

            int fieldType = parsedPath.getTypeInfo()[0];
            // Record references also report the node name of the referenced namespace name, or
            // null when that name does not parse.
            if(fieldType == NSField.FIELD_RECORDREF)
            {
                aField.put("field_type", "recref");

                String refNSName = parsedPath.getPathItems()[0].getNSName();
                NSName refName = NSName.create(refNSName);

                aField.put("ref_name", (refName != null ? refName.getNodeName() : null));
            }

            reportableData.put(KEY_RULE_FIELD, aField);
        }

        // Example: a scalar string path gives isString "true"; a string list or any non-string
        // type gives "false", and then no password key is added.
        boolean isScalarString = (parsedPath != null && parsedPath.getDataType() == NSField.FIELD_STRING && parsedPath.getDataDimension() == NSField.DIM_SCALAR);
        reportableData.put(IS_STRING, (isScalarString ? "true" : "false"));
        if (isScalarString)
        {
            String isPassword = null;

            if (dtype != null && dtype.getHints() != null)
            {
                IDataCursor ic = dtype.getHints().getCursor();

                isPassword = (String) IDataUtil.get(ic, "field_password");

                ic.destroy();
            }

            reportableData.put("field_password", isPassword);
        }

        return super.getReportable().copyFrom(reportableData);
    }

    /**
     * Builds the Values form. The pair {"xml": data, "type": dtype} is encoded by the shared
     * coder, either as Base64 text of the encoded bytes or as the UTF-8 string itself. When
     * encoding fails, the error is logged and KEY_RULE_DATA is left out.
     */
    public Values getValues()
    {
        Values parData = new Values();

        sourceIsUTF8 = true;
        // add our keys
        parData.put(KEY_RULE_FIELD, field);
        if (encoding == null)
            encoding = ENCODING_XML_VALUES;
        parData.put(KEY_RULE_DENC,  encoding);
        parData.put(KEY_RULE_OVERWRITE, overwrite?"true":"false");
        parData.put(KEY_RULE_VARIABLES, variables?"true":"false");
        if (className != null)
            parData.put(KEY_RULE_CLASSNAME, className);
        if (position != null)
            parData.put(KEY_RULE_POSITION, position);

        if (data != null)
        {
            // Both entries go into one Values so that setValues can restore data and dtype
            // together from the "xml" and "type" keys.
            Object[][] entries = {{"xml", data}, {"type", dtype}};
            // Created once with UTF-8 and reused, including by setValues for UTF-8 sources.
            if (coder == null)
            {
                coder = new XMLCoder(true);
                coder.setUseXMLHeader(false);
            }
            if (encoding.equals(ENCODING_BASE64))
            {
                try
                {
                    byte[] encData = coder.encodeToBytes(new Values(entries));
                    // The Base64 output is made into a String with the UTF8 charset.
                    parData.put(KEY_RULE_DATA, new String(Base64.encode(encData), "UTF8"));
                }
                catch (Exception e)
                {
                    JournalLogger.log(13, 49, 1, e);
                }
            }
            else if (encoding.equals(ENCODING_XML_VALUES))
            {
                try
                {
                    ByteOutputBuffer os = new ByteOutputBuffer();
                    coder.encode(os, new Values(entries));
                    byte[] encData = os.toByteArray();

                    parData.put(KEY_RULE_DATA, new String(encData, "UTF8"));
                }
                catch (Exception e)
                {
                    JournalLogger.log(13, 49, 4, e);
                }
            }
            else
            {
                // Any encoding other than the two known ones is logged, and no data key is
                // written.
                JournalLogger.log(12, 49, 4, encoding);
            }
        }

        parData.put(KEY_RULE_I18N, "true");

        // Our entries are copied over the parent's values, so on a key clash ours win.
        return super.getValues().copyFrom(parData);
    }

    @Override public boolean hasNodes()
    {
        return false;
    }

    /**
     * Parses field again even when a parsed path is cached, then compiles it against the target
     * record only; the source record is not used. A field that does not parse leaves mapSet null,
     * which turns set into a no-op.
     */
    public void init(NSRecord source, NSRecord target)
    {
        mapPath = MapWmPathInfo.create(field);

        if (mapPath != null)
        {
            mapPath.setClassName(className);
            mapPath.compile(target);

            mapSet = new MapSet(data, variables, overwrite, mapPath);
        }
        else
        {
            mapSet = null;
        }
    }

    /**
     * This step is applied through set; invoking it directly always throws.
     */
    public void invoke(FlowState state)
    {
        throw new RuntimeException("Cannot invoke "+getFlowType()+" elements");
    }

    public boolean isOverwrite()
    {
        return overwrite;
    }

    /**
     * Works on a fresh parse and leaves the cache alone. A field that does not parse is valid only
     * when there is no dtype and no data. With a dtype, its type and dimension must equal the
     * path's. With only data, the value is checked by MapWmPathUtil.dataCheck. With neither, the
     * step is valid.
     */
    public boolean isValid()
    {
        MapWmPathInfo mapPath = MapWmPathInfo.create(field);
        if (mapPath == null)
            return dtype == null && data == null;
        if (dtype != null)
        {
            return (mapPath.getDataType() == dtype.getType()) && (mapPath.getDataDimension() == dtype.getDimensions());
        }
        else if (data != null)
        {
            return MapWmPathUtil.dataCheck(data, mapPath.getDataPathItem(), null);
        }
        else
        {
            return true;
        }
    }

    public boolean isVariables()
    {
        return variables;
    }

    // test cases

    public static void main(String[] args)
    {
        FlowMapSet set = new FlowMapSet(null);
        String text = "select * from %value table% where id >= 0";
        set.setInput(text);
        String[] vars = parseVars(text);
        if (vars != null)
        {
            for (int i=0; i<vars.length; i++)
                System.out.println("i="+vars[i]+"=");
        }
    }

    /**
     * The pipeline serves as both the target and the source.
     */
    public void set(IData pipeline)
    {
        set(pipeline, pipeline);
    }

    public void set(IData pipeline, IData source)
    {
        /**
         * Set the field (source or target)
         */
        if (mapSet == null || data == null)
            return;

        try
        {
            // After a successful set, the path ID is recorded on any MapError kept in the
            // pipeline.
            mapSet.set(pipeline, source);

            MapError mapError = MapError.create(pipeline);
            if (mapError != null)
                mapError.logLastField(getParsedPath().getPathID());
        }
        catch (Exception e)
        {
            // failures are logged, not rethrown
            if (JournalLogger.isLogEnabled(5, 50, 7))
            {
                // Only when this log level is enabled is the failure also recorded on a MapError
                // in the pipeline.
                JournalLogger.log(5, 50, 7, e.getMessage(), field);

                MapError mapError = MapError.create(pipeline);
                if (mapError != null)
                    mapError.logError ("Set", e.getMessage()+"  field="+field);
            }
        }
    }

    public void setClassName(String name)
    {
        className = name;
    }

    public void setEncoding(String encode)
    {
        encoding = encode;
    }

    /**
     * The field is stored before it is parsed, so after the exception field holds the rejected
     * string and mapPath is null.
     */
    public void setField(String field)
    {
        this.field = field;
        mapPath = MapWmPathInfo.create(field);
        if (mapPath == null)
            throw new IllegalArgumentException("Illegal path: "+field);
    }

    /**
     * Builds the path string with WmPathInfo.getPath and parses it through setField, so a bad
     * name, type or dimension throws the same way.
     */
    public void setField(String name, int type, int dim)
    {
        setField(WmPathInfo.getPath(name, type, dim));
    }

    public void setField(String[] names, int[] types, int[] dims)
    {
        setField(WmPathInfo.getPath(names, types, dims));
    }

    public void setFieldPosition(String position)
    {
        this.position = position;
    }

    /**
     * Loads the IData form written by getAsData; data is taken as the stored object without
     * decoding, and a null argument changes nothing.
     */
    public void setFromData(IData val)
    {
        if (val == null)
            return;

        super.setFromData(val);

        IDataCursor ic = val.getCursor();
        // add our keys
        field           = IDataUtil.getString(ic, KEY_RULE_FIELD);
        encoding        = IDataUtil.getString(ic, KEY_RULE_DENC);
        if (encoding == null) encoding = ENCODING_XML_VALUES;


        String str      = IDataUtil.getString(ic, KEY_RULE_OVERWRITE);
        // Case-sensitive test: "false" gives false, while "FALSE", "no" or a missing key all give
        // true.
        overwrite       = str == null             || !str.equals("false");

        str             = IDataUtil.getString(ic, KEY_RULE_VARIABLES);
        variables       = str == null             || !str.equals("false");

        className       = IDataUtil.getString(ic, KEY_RULE_CLASSNAME);
        position        = IDataUtil.getString(ic, KEY_RULE_POSITION);

        str             = IDataUtil.getString(ic, KEY_RULE_I18N);
        sourceIsUTF8    = str == null             || !str.equals("false");

        data            = IDataUtil.get(ic, KEY_RULE_DATA);

        ic.destroy();
    }

    public void setInput(Object data)
    {
        this.data = data;
    }

    public void setInputType(NSField dtype)
    {
        this.dtype = dtype;
    }

    public void setOverwrite(boolean b)
    {
        overwrite = b;
    }

    /**
     * Loads the Values form written by getValues and decodes the value from KEY_RULE_DATA. A null
     * argument changes nothing.
     */
    public void setValues(Values val)
    {
        if (val == null)
            return;

        super.setValues(val);

        // add our keys
        field           =         val.getString(KEY_RULE_FIELD);
        encoding        =         val.getString(KEY_RULE_DENC);
        if (encoding == null) encoding = ENCODING_XML_VALUES;
        String str      =         val.getString(KEY_RULE_OVERWRITE);
        overwrite       = str == null              || !str.equals("false");

        str             =         val.getString(KEY_RULE_VARIABLES);
        variables       = str == null              || !str.equals("false");

        className       =         val.getString(KEY_RULE_CLASSNAME);
        position        =         val.getString(KEY_RULE_POSITION);

        str             =         val.getString(KEY_RULE_I18N);
        sourceIsUTF8    = str == null              || !str.equals("false");

        String raw      =         val.getString(KEY_RULE_DATA);

        // Without a data key, data and dtype keep their earlier values.
        if (raw == null)
            return;

        // The cached coder is shared only for UTF-8 sources; other sources get their own coder.
        XMLCoder coder = sourceIsUTF8 ? this.coder : null;
        if (coder == null)
        {
            // The coder's UTF-8 mode follows the source, so a non-UTF-8 source is read with a
            // coder that is not kept.
            coder = new XMLCoder(sourceIsUTF8);
            coder.setUseXMLHeader(false);
            if (sourceIsUTF8)
                this.coder = coder;
        }
        if (encoding.equals(ENCODING_BASE64))
        {
            try
            {

                Values decData;

                // flow sent as UTF8 encoded bytes
                if(sourceIsUTF8)
                {
                    // Base64.decodeUTF8 returns text, which gets a header and is turned back into
                    // UTF-8 bytes for the coder.
                    raw = addXMLHeader(Base64.decodeUTF8(raw));
                    decData = coder.decodeFromBytes(raw.getBytes("UTF8"));
                }
                else
                {
                    raw = addXMLHeader(Base64.decode(raw));
                    // For a non-UTF-8 source, the bytes use the net encoding unless that encoding
                    // is "UTF8", in which case the file encoding is used.
                    if (!EncUtil.getNetEncoding().equals("UTF8"))

                        decData = coder.decodeFromBytes(raw.getBytes(EncUtil.getNetEncoding()));
                    else
                        decData = coder.decodeFromBytes(raw.getBytes(EncUtil.getFileEncoding()));
                }

                // Restores both halves of the pair that getValues encoded.
                data = decData.get("xml");
                dtype   = NSField.create(null, decData.getValues("type"));
            }
            catch (Exception e)
            {
                JournalLogger.log(13, 49, 4, e);
            }
        }
        else if (encoding.equals(ENCODING_XML_VALUES))
        {
            try
            {
                // getValues writes without a declaration (setUseXMLHeader false), so it is added
                // back here before decoding.
                raw = addXMLHeader(raw);

                Values decData;

                // flow sent as UTF8 encoded bytes
                if(sourceIsUTF8)
                {
                    decData = coder.decodeFromBytes(raw.getBytes("UTF8"));
                }
                else
                {
                    if (!EncUtil.getNetEncoding().equals("UTF8"))

                        decData = coder.decodeFromBytes(raw.getBytes(EncUtil.getNetEncoding()));
                    else
                        decData = coder.decodeFromBytes(raw.getBytes(EncUtil.getFileEncoding()));
                }
                data = decData.get("xml");
                dtype   = NSField.create(null, decData.getValues("type"));
            }
            catch (Exception e)
            {
                JournalLogger.log(13, 49, 4, e);
            }
        }
        else
        {
            // An unknown encoding is logged, and data and dtype stay as they were.
            JournalLogger.log(12, 49, 4, encoding);
        }
    }

    public void setVariables(boolean b)
    {
        variables = b;
    }

}
