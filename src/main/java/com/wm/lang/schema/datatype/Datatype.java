package com.wm.lang.schema.datatype;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Keys;
import com.wm.lang.schema.PatternMatcherPool;
import com.wm.lang.schema.PooledPatternMatcher;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.W3CKeys;
import com.wm.lang.schema.datatype.resources.DatatypeMessageBundle;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.dummyWorkSpace;
import com.wm.lang.schema.util.Entry;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.util.Iterator;
import com.wm.util.Destroyable;
import com.wm.util.IntEnum;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Showable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.Sortable;
import com.wm.xsd.graph.XSNode;
import com.wm.xsd.graph.XSNonTerminal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;

public abstract class Datatype implements SimpleType, Errors, W3CKeys, Keys, DatatypeKeys,
        Entry, Destroyable, Showable, ValuesCodable, Sortable, IDataPortable, XSNonTerminal {

    private static String[] _typeNames = {
            "string",
            "integer",
            "decimal",
            "float",
            "double",
            "timeDuration",
            "recurringDuration",
            "binary",
            "boolean",
            "long",
            "int",
            "time",
            "timePeriod",
            "uriReference",
            "real (deprecated)",
            "ID",
            "IDREF",
            "ENTITY",
            "NOTATION",
            "QName",
            "urSimpleType",
            "anySimpleType",
            "list",
            "union",
            "real"
    };

    private static String[] _cosmeticTypeNames = {
            "string",
            "integer",
            "decimal",
            "float",
            "double",
            "timeDuration",
            "recurringDuration",
            "binary",
            "boolean",
            "long",
            "int",
            "time",
            "timePeriod",
            "uriReference",
            "real (deprecated)"
    };

    private static String[] _classNames = {
            "com.wm.lang.schema.datatype.WmString",
            "com.wm.lang.schema.datatype.WmInteger",
            "com.wm.lang.schema.datatype.WmDecimal",
            "com.wm.lang.schema.datatype.WmFloat",
            "com.wm.lang.schema.datatype.WmDouble",
            "com.wm.lang.schema.datatype.WmTimeDuration",
            "com.wm.lang.schema.datatype.WmRecurringDuration",
            "com.wm.lang.schema.datatype.WmBinary",
            "com.wm.lang.schema.datatype.WmBoolean",
            "com.wm.lang.schema.datatype.WmLong",
            "com.wm.lang.schema.datatype.WmInt",
            "com.wm.lang.schema.datatype.WmTime",
            "com.wm.lang.schema.datatype.WmTimePeriod",
            "com.wm.lang.schema.datatype.WmUriReference",
            "com.wm.lang.schema.datatype.WmReal",
            "com.wm.lang.schema.datatype.WmString",
            "com.wm.lang.schema.datatype.WmString",
            "com.wm.lang.schema.datatype.WmString",
            "com.wm.lang.schema.datatype.WmString",
            "com.wm.lang.schema.datatype.WmString",
            "com.wm.lang.schema.datatype.WmString",
            "com.wm.lang.schema.datatype.WmString",
            "com.wm.lang.schema.datatype.WmList",
            "com.wm.lang.schema.datatype.WmUnion",
            "com.wm.lang.schema.datatype.WmReal"
    };

    private int _typeIndex;
    String _ncName;
    int _internalType;
    Schema _owner;
    Datatype _base;
    boolean _isExpanded;

    static final int DATATYPE_INSTANCE = 1;
    static final int DATATYPE_REFERENCE = 2;
    static final int DATATYPE_LIST = 3;
    static final int DATATYPE_UNION = 4;
    static final int DATATYPE_UNKNOWN = 10;

    static final IntEnum internalTypeEnum = new IntEnum(0);

    public static final String KEY_DT_CLASS = "ct_class";
    public static final String KEY_DT_INTERNALTYPE = "internalType";
    public static final String KEY_DT_CONTENTTYPE = "contentType";
    public static final String KEY_DT_IS_EXPANDED = "isExpanded";

    boolean _isDestroyed = false;

    static final String VALUE_DT_CONTENTTYPE = "simple";

    protected String[] _strPatterns;
    protected static PatternCompiler _compiler;
    protected Pattern[] _patterns;

    private static final String ERR001 = "DT-004";

    HashSet _typeHeirarchy;
    boolean _isAbstract;

    public static final String KEY_DT_PARENT_ANCESTORS_HEIRARCHY = "parent-ancestors";

    Namespace _ns;
    boolean _namespaceIsAvailable;

    static final int WHITE_SPACE_PRESERVE_INT = 1;
    static final int WHITE_SPACE_REPLACE_INT = 2;
    static final int WHITE_SPACE_COLLAPSE_INT = 3;

    static {
        internalTypeEnum.addInt("instance", DATATYPE_INSTANCE);
        internalTypeEnum.addInt("reference", DATATYPE_REFERENCE);
        internalTypeEnum.addInt("list", DATATYPE_LIST);
        internalTypeEnum.addInt("union", DATATYPE_UNION);
        internalTypeEnum.addInt("unknown", DATATYPE_UNKNOWN);
        _compiler = new Perl5Compiler();
    }

    public void addTo(java.util.Hashtable ht) {

        if (getName() != null && getName().length() > 0) {
            ht.put(getName(), this);
        }
    }

    void checkBoundaries(IData facets, Locale locale) throws NSException {
        IData baseFacets = _base.getFacets();
        if (baseFacets == null) {
            //Nothing to check without base facets
            return;
        }
        IDataCursor ic = facets.getCursor();
        int data = -1;
        int bdata = -1;
        Vector errors = new Vector();
        dummyWorkSpace context = new dummyWorkSpace();
        double iniValue = Double.MIN_VALUE;
        double durSec = iniValue;
        double peoSec = iniValue;
        double tempSec = iniValue;

        // get facets

        String precision = IDataUtil.getString(ic, "precision");
        String scale = IDataUtil.getString(ic, "scale");
        String minI = IDataUtil.getString(ic, "minInclusive");
        String minE = IDataUtil.getString(ic, "minExclusive");
        String maxI = IDataUtil.getString(ic, "maxInclusive");
        String maxE = IDataUtil.getString(ic, "maxExclusive");
        String length = IDataUtil.getString(ic, "length");
        String minLength = IDataUtil.getString(ic, "minLength");
        String maxLength = IDataUtil.getString(ic, "maxLength");
        String encoding = IDataUtil.getString(ic, "encoding");
        String duration = IDataUtil.getString(ic, "duration");
        String period = IDataUtil.getString(ic, "period");
        IDataUtil.getString(ic, "whiteSpace");
        String[] ss = (String[]) IDataUtil.get(ic, "enumeration");

        ic.destroy();

        // get base facets

        ic = baseFacets.getCursor();

        String temp = IDataUtil.getString(ic, "precision");
        if (temp != null && precision != null) {
            try {
                data = Integer.parseInt(precision);
            } catch (NumberFormatException e) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_PRECISION, ""));
            }
            bdata = Integer.parseInt(temp);
            if (bdata > -1 && data > bdata) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.PRECISION_OUT_OF_BOUNDARY, ""));
            }
        }

        temp = IDataUtil.getString(ic, "scale");
        if (temp != null && scale != null) {
            try {
                data = Integer.parseInt(scale);
            } catch (NumberFormatException e) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_SCALE, ""));
            }
            bdata = Integer.parseInt(IDataUtil.getString(ic, "scale"));
            if (bdata > -1 && data > bdata) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.SCALE_OUT_OF_BOUNDARY, ""));
            }
        }

        temp = IDataUtil.getString(ic, "length");
        if (temp != null && length != null) {
            try {
                data = Integer.parseInt(length);
            } catch (NumberFormatException e) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_LENGTH, ""));
            }
            bdata = Integer.parseInt(IDataUtil.getString(ic, "length"));
            if (data > bdata) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.LENGTH_OUT_OF_BOUNDARY, ""));
            }
        }

        temp = IDataUtil.getString(ic, "minLength");
        if (temp != null && minLength != null) {
            try {
                data = Integer.parseInt(minLength);
            } catch (NumberFormatException e) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_MIN_LENGTH, ""));
            }
            bdata = Integer.parseInt(IDataUtil.getString(ic, "minLength"));
            if (data < bdata) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MIN_LENGTH_OUT_OF_BOUNDARY, ""));
            }
        }

        temp = IDataUtil.getString(ic, "maxLength");
        if (temp != null && maxLength != null) {
            try {
                data = Integer.parseInt(maxLength);
            } catch (NumberFormatException e) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_MAX_LENGTH, ""));
            }
            bdata = Integer.parseInt(IDataUtil.getString(ic, "maxLength"));
            if (data > bdata) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MAX_LENGTH_OUT_OF_BOUNDARY, ""));
            }
        }

        temp = IDataUtil.getString(ic, "encoding");
        if (temp != null && encoding != null && !temp.equals(encoding)) {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                    DatatypeMessageBundle.ENCODING_OUT_OF_BOUNDARY, ""));
        }

        temp = IDataUtil.getString(ic, "minInclusive");
        if (temp != null) {
            if (maxI != null && !_base.validate(maxI, context)) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MAXI_OUT_OF_BOUNDARY, ""));
            }
            if ( minI != null && !_base.validate(minI, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MINI_OUT_OF_BOUNDARY, ""));
            }
            if ( maxE != null && !_base.validate(maxE, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MAXE_OUT_OF_BOUNDARY, ""));
            }
            if ( minE != null && !_base.validate(minE, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MINE_OUT_OF_BOUNDARY, ""));
            }
        }
        temp = IDataUtil.getString(ic, "minExclusive");
        if (temp != null) {
            if ( maxI != null && !_base.validate(maxI, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MAXI_OUT_OF_BOUNDARY, ""));
            }
            if ( minI != null && !_base.validate(minI, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MINI_OUT_OF_BOUNDARY, ""));
            }
            if ( maxE != null && !_base.validate(maxE, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MAXE_OUT_OF_BOUNDARY, ""));
            }
            if ( minE != null && !_base.validate(minE, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MINE_OUT_OF_BOUNDARY, ""));
            }
        }
        temp = IDataUtil.getString(ic, "maxInclusive");
        if (temp != null) {
            if ( maxI != null && !_base.validate(maxI, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MAXI_OUT_OF_BOUNDARY, ""));
            }
            if ( minI != null && !_base.validate(minI, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MINI_OUT_OF_BOUNDARY, ""));
            }
            if ( maxE != null && !_base.validate(maxE, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MAXE_OUT_OF_BOUNDARY, ""));
            }
            if ( minE != null && !_base.validate(minE, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MINE_OUT_OF_BOUNDARY, ""));
            }
        }
        temp = IDataUtil.getString(ic, "maxExclusive");
        if (temp != null) {
            if ( maxI != null && !_base.validate(maxI, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MAXI_OUT_OF_BOUNDARY, ""));
            }
            if ( minI != null && !_base.validate(minI, context) ) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MINI_OUT_OF_BOUNDARY, ""));
            }
            if (maxE != null && !_base.validate(maxE, context)) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MAXE_OUT_OF_BOUNDARY, ""));
            }
            if (minE != null && !_base.validate(minE, context)) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.MINE_OUT_OF_BOUNDARY, ""));
            }
        }
        temp = IDataUtil.getString(ic, "duration");
        if (temp != null && duration != null) {
            try {
                durSec = convertToSeconds(duration);
            } catch (NSException e) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_DURATION, ""));
            }
            try {
                tempSec = convertToSeconds(temp);
            } catch (NSException e) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_DURATION, ""));
            }
            if (durSec > tempSec) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.DURATION_OUT_OF_BOUNDARY, ""));
            }
        }
        temp = IDataUtil.getString(ic, "period");
        if (temp != null && period != null) {
            try {
                peoSec = convertToSeconds(period);
            } catch (NSException e) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_PERIOD, ""));
            }
            try {
                tempSec = convertToSeconds(temp);
            } catch (NSException e) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_PERIOD, ""));
            }
            if (peoSec > tempSec) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.PERIOD_OUT_OF_BOUNDARY, ""));
            }
        }

        temp = IDataUtil.getString(ic,"enumeration");        
        if (temp != null && ss != null) {
        	for (int i = 0; i < ss.length; i++) {
                if ( !_base.validate(ss[i], context) ) {
                    errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                            DatatypeMessageBundle.ENUM_OUT_OF_BOUNDARY, ""));
                    break;
                }
            }
        }
        
        ic.destroy();

        if (errors.size() > 0) {
            StringBuffer sb = new StringBuffer();
            int size = errors.size();
            for (int i = 0; i < size; i++) {
                sb.append(((LocalizedMessage) errors.elementAt(i)).getLocalizedMessage(locale));
                sb.append('\n');
            }
            throw new NSException(sb.toString());
        }
    }

    protected static java.util.Hashtable checkDurationPattern(String s, Pattern[] patterns) {
        java.util.Hashtable hash = new java.util.Hashtable();
        if (patterns != null) {
            boolean valid = patterns.length == 0;
            hash.put("valid", "false");

            PooledPatternMatcher ppm = (PooledPatternMatcher) PatternMatcherPool.current().allocate();
            PatternMatcher matcher = ppm.getPatternMatcher();
            for (int i = 0; i < patterns.length; i++) {
                if (patterns[i] != null && matcher.matches(s, patterns[i])) {
                    valid = true;
                    hash.put("valid", "true");
                    hash.put("patternNumber", Integer.toString(i));
                    break;
                }
            }

            ppm.poolReturn();

            return hash;
        } else {
            hash.put("valid", "true");
            return hash;
        }
    }

    protected static boolean checkEnumPattern(String s, Pattern[] patterns) {
        if (patterns != null) {
            boolean valid = patterns.length == 0;
            PooledPatternMatcher ppm = (PooledPatternMatcher) PatternMatcherPool.current().allocate();
            PatternMatcher matcher = ppm.getPatternMatcher();
            for (int i = 0; i < patterns.length; i++) {
                if (patterns[i] != null && matcher.matches(s, patterns[i])) {
                    valid = true;
                    break;
                }
            }
            ppm.poolReturn();
            return valid;
        } else {
            return true;
        }
    }

    protected boolean checkPattern(String s, ValidationWorkspace ws) {
        if (_patterns != null) {
            boolean valid = _patterns.length == 0;

            PooledPatternMatcher ppm = (PooledPatternMatcher) PatternMatcherPool.current().allocate();
            PatternMatcher matcher = ppm.getPatternMatcher();

            for (int i = 0; i < _patterns.length; i++) {
                if (_patterns[i] != null && matcher.matches(s, _patterns[i])) {
                    valid = true;
                    break;
                }
            }
            ppm.poolReturn();

            if (!valid) {
                ws.addError(ERR001, new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.NOT_MATCH_PATTERN_MSG, ""));
            }
            return valid;
        } else {
            return true;
        }
    }

    public static String collapse(String s) {
        String cs = replace(s);
        int length = cs.length();
        StringBuffer sb = new StringBuffer(length);
        char ch = '\u0000';
        boolean prevWasSpace = false, valueChanged = false;
        for (int i = 0; i < length; i++) {
            char prevCh = ch;
            ch = cs.charAt(i);
            switch (ch) {
                case ' ':
                    if (!prevWasSpace) {
                        prevWasSpace = true;
                        sb.append(' ');
                        valueChanged = true;
                    }
                    break;
                default:
                    prevWasSpace = false;
                    sb.append(ch);
                    break;
            }
        }
        if (valueChanged) return sb.toString().trim();
        else return cs;
    }

    public int compare(Sortable compareTo, boolean reverse, int column) {
        // Always sort by name even if there are multiple keys.
        if (compareTo instanceof TypeDef) {
            return getName().toLowerCase().compareTo(((TypeDef) compareTo).getName().toLowerCase());
        }
        return 0;
    }

    protected static final GregorianCalendar convertToGClender(String s) throws NSException {
        String originS = s;
        int year = -1;
        int month = -1;
        int day = -1;
        int hour = -1;
        int min = -1;
        int sec = -1;
        int addhour = 0;
        int addmin = 0;
        boolean negative = false;
        int patternNumber = -1;

        //positions of the time separator, the UTC marker and the first colon
        int indexT = s.indexOf('T');
        int indexZ = s.indexOf('Z');
        int firstCol = s.indexOf(':');
        int secondCol = -1;
        int thirdCol = -1;


        String strPatterns[] = new String[6];

        // YYYY-MM-DDThh:mm:ss
        strPatterns[0] = "(-)?\\d{2}(\\d{2})?(-\\d{2})?(-\\d{2})?(T\\d{2}(:\\d{2})?(:\\d{2})?((\\+|-)\\d{2}:\\d{2})?)?";
        //hh:mm:ss
        strPatterns[1] ="\\d{2}(:\\d{2})?(:\\d{2})?((\\+|-)\\d{2}:\\d{2})?";
        //--MM-DD
        strPatterns[2] = "--\\d{2}-\\d{2}";
        //---DD
        strPatterns[3] = "---\\d{2}";

        strPatterns[4] = "(-)?\\d{2}(\\d{2})?(-\\d{2})?(-\\d{2})?(T\\d{2}(:\\d{2})?(:\\d{2})?)Z";
        strPatterns[5] = "\\d{2}(:\\d{2})?(:\\d{2})?Z";

        Pattern[] patterns = new Pattern[strPatterns.length];
        for (int i = 0; i < strPatterns.length; i++) {
            if (strPatterns[i].length() > 0) {
                try {
                    synchronized (_compiler) {
                        patterns[i] = _compiler.compile(strPatterns[i]);
                    }
                } catch (MalformedPatternException e) {
                    throw new NSException("Invalid Regular Expression: " + strPatterns[i]);
                }
            }
        }

        java.util.Hashtable hash = checkDurationPattern(s, patterns);
        if (hash.get("valid").equals("false")) {
            throw new NSException("Does not match pattern " + s);
        }

        String numberString = (String) hash.get("patternNumber");
        patternNumber = Integer.parseInt(numberString);


        //if it's a complete date
        if (patternNumber == 0 || patternNumber == 4) {
            if (s.startsWith("-")) {
                negative = true;
                s = s.substring(1);
            }
            int firstMinus = s.indexOf('-');
            int secondMinus = -1;
            if (firstMinus == -1) {
                if (s.length() == 2) {
                    year = Integer.parseInt(s) * 100;
                } else if (s.length() == 4)
                    year = Integer.parseInt(s);
                if (negative == true) year = year * -1;
            } else {
                secondMinus = s.indexOf('-', firstMinus + 1);
                year = Integer.parseInt(s.substring(0, firstMinus));
                if (negative) year = year * -1;
                if (secondMinus == -1) {
                    month = Integer.parseInt(s.substring(firstMinus + 1, firstMinus + 3));
                } else {
                    month = Integer.parseInt(s.substring(firstMinus + 1, firstMinus + 3));
                    day = Integer.parseInt(s.substring(secondMinus + 1, secondMinus + 3));
                }
            }

            if (indexT != -1) {
                hour = Integer.parseInt(s.substring(indexT + 1, indexT + 3));
                if ( hour < 0 || hour > 24 ) throw new NSException("The format is invalid ");
                if (firstCol != -1) {
                    min = Integer.parseInt(s.substring(firstCol + 1, firstCol + 3));
                    if ( min < 0 || min > 60 ) throw new NSException("The format is invalid ");
                    secondCol = s.indexOf(':', firstCol + 1);
                    if (secondCol == firstCol + 3) {
                        sec = Integer.parseInt(s.substring(secondCol + 1, secondCol + 3));
                    }
                }
                if (indexZ == -1) {
                    int plus = s.indexOf('+');
                    int minus = s.indexOf('-', indexT);
                    int sign = -1;
                    if (plus == -1 && minus != -1) sign = minus;
                    if (plus != -1 && minus == -1) sign = plus;
                    if (sign != -1) {
                        thirdCol = s.indexOf(':', sign);
                        String temp = s.substring(sign + 1, thirdCol);
                        addhour = Integer.parseInt(temp);
                        if ( addhour < 0 || addhour > 24 ) throw new NSException("The format is invalid ");
                        try {
                            addmin = Integer.parseInt(s.substring(thirdCol + 1));
                        } catch (NumberFormatException e) {
                            throw new NSException("Value cannot be converted to seconds ");
                        }
                        if ( addmin < 0 || addmin > 60 ) throw new NSException("The format is invalid ");
                        if (plus != -1) {
                            addhour = addhour * -1;
                            addmin = addmin * -1;
                        }
                    }
                }
            }

            GregorianCalendar gcalender1 = new GregorianCalendar(year, month == -1 ? month : month - 1, day, hour, min, sec);

            if (addhour != 0 || addmin != 0) {
                gcalender1.add(Calendar.HOUR, addhour);
                gcalender1.add(Calendar.MINUTE, addmin);
            }

            return gcalender1;
        }

        // time only
        // hh:mm:ss
        if (patternNumber == 1 || patternNumber == 5) {
            hour = Integer.parseInt(s.substring(0, 2));
            if ( hour < 0 || hour > 24 ) throw new NSException("The format is invalid ");
            if (firstCol != -1) {
                min = Integer.parseInt(s.substring(firstCol + 1, firstCol + 3));
                if ( min < 0 || min > 60 ) throw new NSException("The format is invalid ");
                secondCol = s.indexOf(':', firstCol + 1);
                if (secondCol == firstCol + 3) {
                    sec = Integer.parseInt(s.substring(secondCol + 1, secondCol + 3));
                }
            }
            if (indexZ == -1) {
                int plus = s.indexOf('+');
                int minus = s.indexOf('-');
                int sign = -1;
                if (plus == -1 && minus != -1) sign = minus;
                if (plus != -1 && minus == -1) sign = plus;
                if (sign != -1) {
                    thirdCol = s.indexOf(':', sign);
                    String temp = s.substring(sign + 1, thirdCol);
                    addhour = Integer.parseInt(temp);
                    if ( addhour < 0 || addhour > 24 ) throw new NSException("The format is invalid ");
                    try {
                        addmin = Integer.parseInt(s.substring(thirdCol + 1));
                    } catch (NumberFormatException e) {
                        throw new NSException("Value cannot be converted to seconds ");
                    }
                    if ( addmin < 0 || addmin > 60 ) throw new NSException("The format is invalid ");
                    if (plus != -1) {
                        addhour = addhour * -1;
                        addmin = addmin * -1;
                    }
                }
            }

            GregorianCalendar gcalender2 = new GregorianCalendar(-1, -1, -1, hour, min, sec);

            if (addhour != 0 || addmin != 0) {
                gcalender2.add(Calendar.HOUR, addhour);
                gcalender2.add(Calendar.MINUTE, addmin);
            }
            return gcalender2;
        } else if (patternNumber == 2) {
            month = Integer.parseInt(s.substring(2, 4));
            day = Integer.parseInt(s.substring(5));
            return new GregorianCalendar(-1, month - 1, day, -1, -1, -1);
        } else if (patternNumber == 3) {
            day = Integer.parseInt(s.substring(4));
            return new GregorianCalendar(-1, -1, day, -1, -1, -1);
        } else {
            return null;
        }
    }

    protected static double convertToSeconds(String isoFormat) throws NSException {
        double sec = 0.0;

        int indexY = -1;
        int indexM = -1;
        int indexD = -1;
        int indexT = -1;
        int indexH = -1;
        int indexMin = -1;
        int indexS = -1;
        boolean negative = false;

        //secOfMon doesn't express the true second of a month because it is actually varying
        //but in this method, the duration is converted to seconds in order to compare
        //it to other durations
        long secOfyear = 31536000;
        long secOfMon = 2592000;
        long secOfDay = 86400;
        long secOfHour = 3600;



        String strPattern = "(-)?P([0-9]*Y)?([0-9]*M)?([0-9]*D)?(T([0-9]*H)?([0-9]*M)?([0-9]*([0-9].[0-9][0-9]*)?S)?)?";
        Pattern[] patterns = new Pattern[1];
        try {
            synchronized (_compiler) {
                patterns[0] = _compiler.compile(strPattern);
            }
        } catch (MalformedPatternException e) {
            throw new NSException(DatatypeMessageBundle.class
                    , DatatypeMessageBundle.INVALID_REGEX, "", strPattern);
        }

        if (!checkEnumPattern(isoFormat, patterns)) {
            throw new NSException(DatatypeMessageBundle.class 
                    , DatatypeMessageBundle.NOT_MATCH_PATTERN, "", isoFormat);
        }

        // If this is a negative duration, set boolean and
        // remove '-' and continue
        if (isoFormat.startsWith("-")) {
            negative = true;
            isoFormat = isoFormat.substring(1);
        }

        // if the String does not start with 'P' it's not a valid isoString.
        if (!isoFormat.startsWith("P")) {
            throw new NSException(DatatypeMessageBundle.class
                    , DatatypeMessageBundle.TIMEDURATION_MSG005, "");
        }


        // strip out the P and after this the String should consist
        // of duration info.
        isoFormat = isoFormat.substring(1);


        if (isoFormat.length() == 0) {
            throw new NSException(DatatypeMessageBundle.class
                    , DatatypeMessageBundle.INVALID_FORMAT, "");
        }
        indexY = isoFormat.indexOf("Y");
        indexM = isoFormat.indexOf("M");
        if (indexY != -1 && indexM != -1 && indexM < indexY) {
            throw new NSException(
                    DatatypeMessageBundle.class,
                    DatatypeMessageBundle.TIMEDURATION_MSG006, "");
        }

        indexD = isoFormat.indexOf("D");
        indexT = isoFormat.indexOf("T");

        // the time part follows the "T"
        if (indexT != -1) {
            if (isoFormat.endsWith("T")) {
                throw new NSException(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.TIMEDURATION_MSG033, "");
            }

            indexH = isoFormat.indexOf("H");
            if (indexH != -1 && indexH < indexT) {
                throw new NSException(
                        DatatypeMessageBundle.class,
                        DatatypeMessageBundle.TIMEDURATION_MSG012, "");
            }

            if (indexM > indexT) {
                indexMin = indexM;
                indexM = -1;
            } else {
                indexMin = isoFormat.indexOf("M", indexT);
            }

            if (indexH != -1 && indexMin != -1 && indexMin < indexH) {
                throw new NSException(
                        DatatypeMessageBundle.class,
                        DatatypeMessageBundle.TIMEDURATION_MSG013, "");
            }

            indexS = isoFormat.indexOf("S");
            if (indexS != -1) {
                if (indexS < indexT) {
                    throw new NSException(DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG014, "");
                }

                if (indexH != -1 && indexS < indexH) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG015, "");
                }

                if (indexMin != -1 && indexS < indexMin) {
                    throw new NSException(DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG016, "");
                }
            }
        } else {
            if ((indexH = isoFormat.indexOf("H")) != -1) {
                throw new NSException(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.TIMEDURATION_MSG017, "");
            }

            if ((indexS = isoFormat.indexOf("S")) != -1) {
                throw new NSException(
                        DatatypeMessageBundle.class,
                        DatatypeMessageBundle.TIMEDURATION_MSG018, "");
            }

            if ((indexMin = isoFormat.indexOf("M", indexM + 1)) != -1) {
                throw new NSException(
                        DatatypeMessageBundle.class,
                        DatatypeMessageBundle.TIMEDURATION_MSG019, "");
            }
        }

        if (indexY != -1) {
            if (indexY == 0) {
                throw new NSException(
                        DatatypeMessageBundle.class,
                        DatatypeMessageBundle.TIMEDURATION_MSG020, "");
            }

            try {
                double temp = Long.parseLong(isoFormat.substring(0, indexY));
                sec = temp * secOfyear;
            } catch (NumberFormatException e) {
                throw new NSException(
                        DatatypeMessageBundle.class,
                        DatatypeMessageBundle.TIMEDURATION_MSG021, "");
            }
        }

        if (indexM != -1) {
            if (indexY != -1) {
                if (indexM == indexY + 1) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG022, "");
                }
                try {
                    double temp = Long.parseLong(isoFormat.substring(indexY + 1, indexM));
                    sec = sec + temp * secOfMon;
                } catch (NumberFormatException e) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG023, "");
                }
            } else {
                if (indexM == 0) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG022, "");
                }
                try {
                    double temp = Long.parseLong(isoFormat.substring(0, indexM));
                    sec = sec + temp * secOfMon;
                } catch (NumberFormatException e) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG023, "");
                }
            }
        }

        if (indexD != -1) {
            if (indexY != -1 && indexM != -1) {
                if (indexD == indexM + 1) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG024, "");
                }
                try {
                    double temp = Long.parseLong(isoFormat.substring(indexM + 1, indexD));
                    sec = sec + temp * secOfDay;
                } catch (NumberFormatException e) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG025, "");
                }
            }
            if (indexY != -1 && indexM == -1) {
                if (indexD == indexY + 1) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG024, "");
                }
                try {
                    double temp = Long.parseLong(isoFormat.substring(indexY + 1, indexD));
                    sec = sec + temp * secOfDay;
                } catch (NumberFormatException e) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG025, "");
                }
            }
            if (indexY == -1 && indexM != -1) {
                if (indexD == indexM + 1) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG024, "");
                }
                if (indexT == -1 || indexM < indexT) {
                    try {
                        double temp = Long.parseLong(isoFormat.substring(indexM + 1, indexD));
                        sec = sec + temp * secOfDay;
                    } catch (NumberFormatException e) {
                        throw new NSException(DatatypeMessageBundle.class,
                                DatatypeMessageBundle.TIMEDURATION_MSG025, "");
                    }
                }
            }
            if (indexY == -1 && indexM == -1) {
                if (indexD == 0) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG026, "");
                }
                try {
                    double temp = Long.parseLong(isoFormat.substring(0, indexD));
                    sec = sec + temp * secOfDay;
                } catch (NumberFormatException e) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG025, "");
                }
            }
        }

        if (indexH != -1) {
            if (indexH == indexT + 1) {
                throw new NSException(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.TIMEDURATION_MSG027, "");
            }
            try {
                double temp = Long.parseLong(isoFormat.substring(indexT + 1, indexH));
                sec = sec + temp * 3600;
            } catch (NumberFormatException e) {
                throw new NSException(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.TIMEDURATION_MSG028, "");
            }

        }

        if (indexMin != -1) {
            if (indexH != -1) {
                if (indexMin == indexH + 1) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG029, "");
                }
                try {
                    double temp = Long.parseLong(isoFormat.substring(indexH + 1, indexMin));
                    sec = sec + temp * 60;
                } catch (NumberFormatException e) {
                    throw new NSException(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG030, "");
                }
            } else {
                if (indexH == indexT + 1) {
                    throw new NSException(DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG027, "");
                }
                try {
                    double temp = Long.parseLong(isoFormat.substring(indexT + 1, indexMin));
                    sec = sec + temp * 60;
                } catch (NumberFormatException e) {
                    throw new NSException(DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG030, "");
                }
            }
        }

        if (indexS != -1) {
            if (indexMin != -1) {
                if (indexS == indexMin + 1) {
                    throw new NSException(DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG031, "");
                }
                try {
                    Double temp = Double.valueOf(isoFormat.substring(indexMin + 1, indexS));
                    sec = sec + temp.doubleValue();
                } catch (NumberFormatException e) {
                    throw new NSException(DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG032, "");
                }
            }
            if (indexMin == -1 && indexH != -1) {
                if (indexS == indexH + 1) {
                    throw new NSException(DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG031, "");
                }
                try {
                    Double temp = Double.valueOf(isoFormat.substring(indexH + 1, indexS));
                    sec = sec + temp.doubleValue();
                } catch (NumberFormatException e) {
                    throw new NSException(DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG032, "");
                }
            }
            if (indexH == -1 && indexMin == -1) {
                if (indexS == indexT + 1) {
                    throw new NSException(DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG031, "");
                }
                try {
                    Double temp = Double.valueOf(isoFormat.substring(indexT + 1, indexS));
                    sec = sec + temp.doubleValue();
                } catch (NumberFormatException e) {
                    throw new NSException(DatatypeMessageBundle.class,
                            DatatypeMessageBundle.TIMEDURATION_MSG032, "");
                }
            }
        }


        if (negative == true) {
            sec = sec * -1;
        }
        return sec;
    }

    public static final Datatype create(IData values) throws NSException {

        // the internal type tells which kind of datatype to create

        IDataCursor ic = values.getCursor();
        int internalType = internalTypeEnum.getInt(IDataUtil.getString(ic, KEY_DT_INTERNALTYPE), DATATYPE_UNKNOWN);
        ic.destroy();

        switch (internalType) {
            case DATATYPE_INSTANCE:
                return createDatatype(values);

            case DATATYPE_REFERENCE:
                return new DatatypeRef(values);

            case DATATYPE_LIST:
                return new WmList(values);

            case DATATYPE_UNION:
                return new WmUnion(values);
        }
        return null;
    }
    
    public static final Datatype create(Namespace ns, IData values) throws NSException {        
        Datatype dt = create(values);
        if (dt != null) {
            dt.setNamespace(ns);
        }
        return dt;
    }
    
    public static final Datatype create(Namespace ns, QName targetName) {
        Datatype  dt = new DatatypeRef(targetName);
        dt.setNamespace(ns);
        return dt;
    }
    
    public static Datatype create(Namespace ns, String type) throws NSException {
        Datatype dt = create(type);
        if (dt != null) {
            dt.setNamespace(ns);
        }
        return dt;
    }

    public static final Datatype create(Values values) throws NSException {
        return create((IData) values);
    }

    public static Datatype create(String type) throws NSException {
        Datatype ret = null;

        int size = _typeNames.length, index = 0;
        for (; index < size && !type.equals(_typeNames[index]); index++) ;
        if (index == size) throw new NSException("Unknown content type: " + type);

        try {
            Class clazz = Class.forName(_classNames[index]);
            ret = (Datatype) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new NSException(e.toString());
        } catch (SecurityException e) {
            throw new NSException(e.toString());
        } catch (IllegalAccessException e) {
            throw new NSException(e.toString());
        } catch (InstantiationException e) {
            throw new NSException(e.toString());
        }

        ret._typeIndex = index;

        // Set the internal type of the datatype.
        if (type.equalsIgnoreCase("list")) {
            ret._internalType = DATATYPE_LIST;
        } else if (type.equalsIgnoreCase("union")) {
            ret._internalType = DATATYPE_UNION;
        } else {
            ret._internalType = DATATYPE_INSTANCE;
        }

        return ret;
    }

    public static Datatype createDatatype(IData val) throws NSException {
        Datatype ret = null;
        IDataCursor ic = val.getCursor();
        String clazzName = IDataUtil.getString(ic, KEY_DT_CLASS);
        ic.destroy();

        if (clazzName == null) return null;

        int size = _classNames.length;
        int index;
        for (index = 0; index < size && !clazzName.equals(_classNames[index]); index++) ;
        if (index == size)
            throw new NSException("Unknown content type class: " + clazzName);

        try {
            Class clazz = Class.forName(clazzName);
            ret = (Datatype) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new NSException(e.toString());
        } catch (SecurityException e) {
            throw new NSException(e.toString());
        } catch (IllegalAccessException e) {
            throw new NSException(e.toString());
        } catch (InstantiationException e) {
            throw new NSException(e.toString());
        }

        ret._typeIndex = index;
        ret.setFromData(val);
        return ret;
    }

    public static Datatype createDatatype(Values val) throws NSException {
        return createDatatype((IData) val);
    }

    protected static final Pattern[] createPatterns(String[] strPatterns) {
        Pattern[] patterns = null;
        if (strPatterns != null) {
            patterns = new Pattern[strPatterns.length];
            for (int i = 0; i < strPatterns.length; i++) {
                if (strPatterns[i].length() > 0) {
                    try {
                        synchronized (_compiler) {
                            patterns[i] = _compiler.compile(strPatterns[i]);
                        }
                    } catch (MalformedPatternException e) {
                        patterns[i] = null;
                    }
                }
            }
        }
        return patterns;
    }

    /**
     * Returns a deep clone of this object.
     */
    public Object deepClone() {
        Values values = getValues();

        Datatype clone = null;

        String type = null;
        String className = getClass().getName();

        int size = _classNames.length;
        for (int index = 0; index < size; index++) {
            if (className.equals(_classNames[index])) {
                type = _typeNames[index];
                break;
            }
        }


        try {
            clone = create(type);
            clone.setValues(values);
        } catch (NSException e) {
        }

        return clone;
    }

    public static final SimpleType deriveFrom(SimpleType datatype) throws NSException {
        Datatype customizedObject = (Datatype) datatype.deepClone();

        IData baseFacets = customizedObject.getFixedFacets();
        IData facets = customizedObject.getFacets();

        String[][] complicatedKeys = new String[][]{
                {"length", "minLength"},
                {"length", "maxLength"},
                {"minLength", "length"},
                {"maxLength", "length"},
                {"minExclusive", "minInclusive" },
                {"maxExclusive", "maxInclusive" },
                {"minInclusive", "minExclusive" },
                {"maxInclusive", "maxExclusive" },
        };

        IDataCursor icf = facets.getCursor();
        IDataCursor icb = baseFacets.getCursor();

        for (int i = 0; i < complicatedKeys.length; i++) {
            if (icf.first(complicatedKeys[i][0]) && icf.getValue() != null && icb.first(complicatedKeys[i][1])) icb.delete();
        }

        String[] simpleKeys = new String[]{"precision", "scale", "minInclusive", "minExclusive",
                "maxInclusive", "maxExclusive", "length", "minLength", "maxLength", "encoding", "duration", "period"};
        String value = null;
        String wsValue = null;
        for (int i = 0; i < simpleKeys.length; i++) {
            value = IDataUtil.getString(icf, simpleKeys[i]);
            if (value != null) {
                IDataUtil.put(icb, simpleKeys[i], value);
                IDataUtil.put(icf, simpleKeys[i], null);
            }
        }

        value = IDataUtil.getString(icf, "whiteSpace");
        wsValue = IDataUtil.getString(icb, "whiteSpace");
        if (value != null && wsValue != null && value.equals("none") && !wsValue.equals("none")) {
            IDataUtil.put(icf, "whiteSpace", wsValue);
        }
        if (value != null && wsValue != null && !value.equals("none") && wsValue.equals("none")) {
            IDataUtil.put(icb, "whiteSpace", value);
        }

        //deal with simpleType pattern
        String[] pattern = (String[]) IDataUtil.get(icf,"pattern");
        if ( pattern != null ) {
            String[] pattern2 = (String[]) IDataUtil.get(icb,"pattern");
            if ( pattern2 == null  ) {
                IDataUtil.put(icb, "pattern", pattern);
            } else {
                int plen = pattern.length;
                int blen = pattern2.length;
                String[] combinePattern = new String[plen+blen];
                System.arraycopy(pattern2,0,combinePattern,0,blen);
                System.arraycopy(pattern,0,combinePattern,blen,plen);
                IDataUtil.put(icb, "pattern", combinePattern);
            }
            IDataUtil.put(icf, "pattern", null);
        }
        String[] ss = (String[]) IDataUtil.get(icf,"enumeration");
        if (ss != null ) {
            IDataUtil.put(icb,"enumeration", ss);
            IDataUtil.put(icf,"enumeration", null);
        }

        icb.destroy();
        icf.destroy();
        customizedObject.setFixedFacets(baseFacets);
        customizedObject.setFacets(facets);
        return customizedObject;
    }

    public XSNode[] edges() {
    List c = new ArrayList();
    IData facets = getFacets();
    String[] keys = getFacetKeys();

    Datatype baseType = getBase();
    if (baseType != null)
      c.add(baseType);

    IDataCursor fc = facets.getCursor();
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      Object value = IDataUtil.get(fc, keys[i]);
      c.add(new LegacyFacet(key, value));
    }
    fc.destroy();

    XSNode[] edges = new XSNode[c.size()];
    c.toArray(edges);

    return edges;
  }

    public abstract boolean equals(String left, String right);

    /**
     * Returns a list of supported type names.
     */
    public static String[] getAllTypeNames() {
        return _cosmeticTypeNames;
    }

    /**
     * Returns all properties of this object as IData.
     */
    public IData getAsData() {
        Object[][] o = new Object[][]{
                {KEY_DT_CONTENTTYPE, Integer.toString(DATATYPE_INSTANCE)},
                {KEY_DT_INTERNALTYPE, internalTypeEnum.getString(_internalType, "unknown")},
                {KEY_DT_CLASS, _internalType == DATATYPE_INSTANCE ? _classNames[_typeIndex] : null},
                {"name", _ncName},
                {"pattern", _strPatterns},
                {KEY_DT_PARENT_ANCESTORS_HEIRARCHY, toArray(_typeHeirarchy)},
                {"abstract", _isAbstract ? "true" : null},
                {"baseType", _base != null ? _base.getAsData() : null},
                {KEY_DT_IS_EXPANDED, _isExpanded ? "true" : null}
        };
        return IDataFactory.create(o);
    }

    /**
     * Get the base class (if any).
     *
     */
    public Datatype getBase() {
        return _base;
    }

    public Constraint[] getConstraints() {
        return null;
    }

    /**
     * Returns the field names
     */
    public String[] getFacetKeys() {
        NSRecord record = getFacetsMetadata();
        NSField[] fields = record.getFields();
        String[] facetKeys = new String[fields.length];
        for (int i = 0; i < facetKeys.length; i++) {
            facetKeys[i] = fields[i].getName();
        }
        return facetKeys;
    }

    /**
     * Returns the content type properties.
     */
    public IData getFacets() {
        Object[][] o = new Object[][]{
                {"pattern", _strPatterns}
        };
        return IDataFactory.create(o);
    }
    
    public abstract NSRecord getFacetsMetadata();    

    /**
     * Returns a map containing fixed facet values
     */
    public IData getFixedFacets() {
        if (_base == null) {
            _base = (Datatype) this.deepClone();
            _base._typeHeirarchy = null;
        }
        return _base.getFacets();
    }

    /**
     * Returns the name of the content type. The content type may be
     * either a predefined content type (such as "string") or a user
     * defined type. The user defined types are identified by names.
     *
     */
    public String getName() {
        if (_ncName != null && _ncName.length() > 0) {
            return _ncName;
        }
        return getSourceName();
    }
    
    protected Namespace getNamespace() {
        if (isNamespaceAvailable()) {
            return _ns;
        }
        return _owner.getNamespace();
    }

    public Schema getOwner() {
        return _owner;
    }

    /**
     * Get the pattern matching rules...
     *
     * @return a list of regular expression strings. Their ordering
     * corresponds to OR operation of the rules.
     */
    public String[] getPatterns() {
        return _strPatterns;
    }

    public QName[] getPrimitiveQNames() {
        return null;
    }

    public int getPrimitiveType() {
        return -1;
    }

    public QName getQName() {
        if (_ncName != null && getOwner() != null) {
            return QName.create(getOwner().getTargetNamespace(), _ncName);
        } else
            return null;
    }

    public String getSourceName() {
        return _typeNames[_typeIndex];
    }

    /**
     * Currently returns <code>null</code>.
     */
    public NSName getTargetOwnerName() {
        return null;
    }

    public int getType() {
        return SIMPLE;
    }
    
    public HashSet getTypeHeirarchy() {
        return _typeHeirarchy;
    }

    /**
     * Returns string expression of the content type class.
     */
    public String getTypeName() {
        return _typeNames[_typeIndex];
    }

    /**
     * Returns all properties of this object as Values.
     */
    public Values getValues() {
        Object[][] o = new Object[][]{
                {KEY_DT_CONTENTTYPE, Integer.toString(DATATYPE_INSTANCE)},
                {KEY_DT_INTERNALTYPE, internalTypeEnum.getString(_internalType, "unknown")},
                {KEY_DT_CLASS, _internalType == DATATYPE_INSTANCE ? _classNames[_typeIndex] : null},
                {"name", _ncName},
                {"pattern", _strPatterns},
                {KEY_DT_PARENT_ANCESTORS_HEIRARCHY, toArray(_typeHeirarchy)},
                {"abstract", _isAbstract ? "true" : null},
                {"baseType", _base != null ? _base.getValues() : null},
                {KEY_DT_IS_EXPANDED, _isExpanded ? "true" : null}
        };
        return new Values(o);
    }

    public String getVersion() {
        return "dtVersion1";
    }

    /**
     * Returns appropriate properties of this object.
     */
    public Values getView() {
        Object[][] o = new Object[][]{
                {KEY_DT_CONTENTTYPE, VALUE_DT_CONTENTTYPE},
                {KEY_DT_CLASS, _classNames[_typeIndex]},
                {"name", _ncName},
                {"pattern", _strPatterns}
        };
        return new Values(o);
    }

    /**
     * Applies the given white space handling to a value.
     *
     * @param s      the value
     * @param wsType the white space handling (replace or collapse; anything else preserves)
     */
    public static String handleWhiteSpace(String s, int wsType) {
        if (s == null) return null;

        String hs = null;
        if (wsType == WHITE_SPACE_REPLACE_INT) {
            hs = replace(s);
        } else if (wsType == WHITE_SPACE_COLLAPSE_INT) {
            hs = collapse(s);
        } else {
            hs = s;
        }
        return hs;
    }

    public boolean isAbstract() {
        return _isAbstract;
    }

    public boolean isDestroyed() {
        return _isDestroyed;
    }

    public boolean isExpanded() {
        return _isExpanded;
    }

    public boolean isListType() {
    return false;
  }

  protected boolean isNamespaceAvailable() {
        return _namespaceIsAvailable;
    }

    /**
     * Checks to see if this node is a proxy to the underlying XSNode.
     *
     * @return true if this is a proxy; false otherwise.
     */
    public boolean isProxy() {
        return false;
    }

    /**
     * Checks to see if this node is terminal.
     *
     * @see com.wm.xsd.graph.XSNode#isTerminal
     */
    public boolean isTerminal() {
        return false;
    }

  public boolean isUnionType() {
    return false;
  }

  public boolean isValidlyDerivedFrom(QName name) {
        if (_typeHeirarchy == null) return false;

        return _typeHeirarchy.contains(name);
    }

    public static void main(String[] args) {
        SimpleType st = null;

        try {
            st = create("integer");
        } catch (Exception e) {
        }

        SimpleType stclone = (SimpleType) st.deepClone();
        System.out.println(st);
        System.out.println("------");
        System.out.println(stclone);
    }

    public static String replace(String s) {
        if (s == null) return null;

        int length = s.length();
        char[] ca = new char[length];
        s.getChars(0, length, ca, 0);

        char ch = '\u0000';
        boolean valueChanged = false;

        for (int i = 0; i < ca.length; i++) {
            ch = ca[i];
            switch (ch) {
                case '\t':
                case '\n':
                case '\r':
                    ca[i] = ' ';
                    valueChanged = true;
                default:
                    break;
            }
        }

        if (valueChanged)
            return new String(ca);
        else
            return s;
    }

    public void setAbstract(boolean isAbstract) {
        _isAbstract = isAbstract;
    }

    public void setConstraints(Constraint[] constraints) {
    }

    public void setConstraints(Constraint[] constraints, Locale locale) {
    }

    /**
     * Set the object to a destroyed state. Destroyed objects can not be used.
     */
    public void setDestroyed() {
        _isDestroyed = true;
    }

    public void setExpanded(boolean isExpanded) {
        _isExpanded = isExpanded;
    }

    public void setFacets(IData facets) throws NSException {
        setFacets(facets, Locale.getDefault());
    }

    public void setFacets(IData facets, Locale locale) throws NSException {
        if (_base != null) {
            checkBoundaries(facets, locale);
        }
    }

    public void setFixedFacets(IData facets) throws NSException {
        if (_base != null) {
            _base.setFacets(facets);
        }
    }

    public void setFromData(IData data) {

        _ncName = ValuesEmulator.getString(data, "name");
        _internalType = internalTypeEnum.getInt(ValuesEmulator.getString(data, KEY_DT_INTERNALTYPE), DATATYPE_UNKNOWN);

        IDataCursor ic = data.getCursor();
        Object values = IDataUtil.get(ic, "baseType");
        if (values != null && values instanceof IData) {
            try {
                _base = create((IData) values);
            } catch (NSException e) {
            }
        } else {
            _base = null;
        }

        _strPatterns = ValuesEmulator.getStringArray(data, "pattern");
        if (_strPatterns != null) {
            _patterns = new Pattern[_strPatterns.length];
            for (int i = 0; i < _strPatterns.length; i++) {
                if (_strPatterns[i].length() > 0) {
                    try {
                        synchronized (_compiler) {
                            _patterns[i] = _compiler.compile(_strPatterns[i]);
                        }
                    } catch (MalformedPatternException e) {
                        _patterns[i] = null;
                    }
                }
            }
        }

        Object[] in = (Object[]) IDataUtil.get(ic, KEY_DT_PARENT_ANCESTORS_HEIRARCHY);
        if (in != null) {
            if (_typeHeirarchy == null) {
                _typeHeirarchy = new HashSet();
            }
            for (int i = 0; i < in.length; i++) {
                _typeHeirarchy.add(QName.create((IData) in[i]));
            }
        } else {
            _typeHeirarchy = null;
        }

        String isAbstract = IDataUtil.getString(ic, "abstract");
        _isAbstract = isAbstract != null && isAbstract.equalsIgnoreCase("true");

        String isExpanded = IDataUtil.getString(ic, KEY_DT_IS_EXPANDED);
        _isExpanded = isExpanded != null && isExpanded.equalsIgnoreCase("true");
        ic.destroy();
    }

    /**
     * Sets the name of the content type.
     *
     * @param ncName the name of the content type
     */
    public void setName(String ncName) {
        _ncName = ncName;
    }

    public void setNamespace(Namespace ns) {
        _ns = ns;
        if (_ns != null) {
            _namespaceIsAvailable = true;
        } else {
            _namespaceIsAvailable = false;
        }
    }

    public void setOwner(Schema owner) {
        _owner = owner;
    }

    /**
     * Currently a no-op.
     */
    public void setTargetOwnerName(NSName name) {
    }
    
    public void setTypeHeirarchy(HashSet typeHeirarchy) {
        _typeHeirarchy = typeHeirarchy;
    }

    public void setValues(Values val) {

        _ncName = val.getString("name");
        _internalType = internalTypeEnum.getInt(val.getString(KEY_DT_INTERNALTYPE), DATATYPE_UNKNOWN);

        Object values = val.get("baseType");
        if (values != null && values instanceof Values) {
            try {
                _base = create((Values) values);
            } catch (NSException e) {
            }
        } else {
            _base = null;
        }

        _strPatterns = val.getStringArray("pattern");
        if (_strPatterns != null) {
            _patterns = new Pattern[_strPatterns.length];
            for (int i = 0; i < _strPatterns.length; i++) {
                if (_strPatterns[i].length() > 0) {
                    try {
                        synchronized (_compiler) {
                            _patterns[i] = _compiler.compile(_strPatterns[i]);
                        }
                    } catch (MalformedPatternException e) {
                        _patterns[i] = null;
                    }
                }
            }
        }

        Object[] in = (Object[]) val.get(KEY_DT_PARENT_ANCESTORS_HEIRARCHY);
        if (in != null) {
            if (_typeHeirarchy == null) {
                _typeHeirarchy = new HashSet();
            }
            for (int i = 0; i < in.length; i++) {
                _typeHeirarchy.add(QName.create((Values) in[i]));
            }
        } else {
            _typeHeirarchy = null;
        }

        _isAbstract = val.getBoolean("abstract");
        _isExpanded = val.getBoolean(KEY_DT_IS_EXPANDED);
    }

    public boolean targetExists() {
        return true;
    }

    public static void throwNSException(Vector errors, Locale locale)
            throws NSException {
        StringBuffer sb = new StringBuffer();
        int size = errors.size();
        for ( int i = 0; i < size; i++ ) {
            // the facet checks collect both messages and plain texts
            Object error = errors.elementAt(i);
            sb.append((error instanceof LocalizedMessage) ? ((LocalizedMessage)error).getLocalizedMessage(locale) : String.valueOf(error));
            sb.append('\n');
        }
        throw new NSException(sb.toString());
    }
    
    private static final Values[] toArray(HashSet set) {
        if (set == null )
          return null;

        Values[] valArray = new Values[set.size()];
        Iterator it = set.iterator();
        int i = 0;
        while (it.hasNext()) {
            valArray[i] = ((ValuesCodable) it.next()).getValues();
            i++;
        }
        return valArray;
    }

    public boolean validate(String data, Object context) {
        if (_base != null) {
            return _base.validate(data, context);
        } else {
            return true;
        }
    }

    public boolean validate(String data, Object node, Object context,
            String baseLocationPath) {
        return validate(data, context);
    }
}
