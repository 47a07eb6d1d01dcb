/*
 * Evaluates rules against a Values map of string attributes and returns the rules whose conditions
 * all match, kept apart by whether a rule has a before action or an after action. Match tests one
 * attribute against either a Perl5 regular expression (pattern starting with '/') or a
 * StringMatcher pattern, and Rule joins its Matches with AND. RuleSet keeps every rule in allRules
 * and rebuilds the reqRules and rspRules subsets whenever rules are assigned, so matchReq and
 * matchRsp only scan the relevant subset. All three classes encode to and decode from Values, and
 * on encode Rule moves its "reqUrl" condition into a separate "URL" key.
 */
package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.StringMatcher;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.util.Vector;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Keeps track of 1 or a set of rules. Each rule consists of an action (1 before
 * and/or after service) and an array of conditions. A rule can be triggered if
 * the conditions are met and the action is installed as a "notification"
 * service.
 */
public class RuleSet implements ValuesCodable {

    /** Pattern compilation error */
    public static final int CORSVC0020 = 20;

    /** Matching error */
    public static final int CORSVC0021 = 21;

    /**
     * These values equal the first arguments that Match.match passes to logCritical for a missing
     * attribute (4), a successful match (5) and a failed match (6).
     */
    public static final int RULESET_1 = 4;
    public static final int RULESET_2 = 5;
    public static final int RULESET_3 = 6;

    public static class Match implements ValuesCodable {
        public static final String KEY_MATCH_NAME = "Name";
        public static final String KEY_MATCH_PATTERN = "Pattern";

        // the attribute name
        private String attrName;
        // the pattern to match
        private String pattern;

        /**
         * These fields are derived state that setMatcher builds from pattern. getValues never
         * writes them, so after decoding they exist only because setValues calls setMatcher again.
         */
        private transient boolean isRegex;
        private transient StringMatcher sMatcher;
        private transient PatternCompiler rCompiler;
        private transient PatternMatcher rMatcher;
        private transient Pattern rPattern;
        private transient PatternMatcherInput rInput;

        /**
         * This leaves both matchers unset, so setValues must run before match is called.
         */
        public Match() {
        }

        public Match(String n, String p) {
            attrName = n;
            pattern = p;
            setMatcher();
        }

        public String getAttrName() {
            return attrName;
        }

        public String getPattern() {
            return pattern;
        }

        public Values getValues() {
            Values out = new Values();
            out.put(KEY_MATCH_NAME, attrName);
            out.put(KEY_MATCH_PATTERN, pattern);
            return out;
        }

        /**
         * A missing attribute fails at once. A regex pattern uses contains, so it can match
         * anywhere in the value: "/ab/" matches "xaby". A regex exception is logged and counts as
         * no match. With trace on, the attribute name, its value and the pattern are logged under
         * code 5 or 6.
         */
        public boolean match(Values in, boolean trace) {
            boolean res = false;
            String s = in.getString(attrName);
            if (s == null) {
                if (trace)
                    JournalLogger.logCritical(4, 60, attrName);
                return false;
            }
            if (isRegex) {
                try {
                    PatternMatcherInput rInput = new PatternMatcherInput(s);
                    res = rMatcher.contains(rInput, rPattern);
                } catch (Exception e) {
                    JournalLogger.logDebug(CORSVC0021, 62, e);
                    return false;
                }
            } else
                res = sMatcher.match(s);
            if (trace) {
                String[] attr = { attrName, s, pattern };
                if (res)
                    JournalLogger.logCritical(5, 60, attr);
                else
                    JournalLogger.logCritical(6, 60, attr);
            }
            return res;
        }

        private void setMatcher() {
            // The first and last characters are removed before compiling, so "/ab+c/" compiles
            // "ab+c". If compiling throws, isRegex is reset and the whole pattern, slashes
            // included, is passed to StringMatcher below.
            if (pattern != null && pattern.length() > 0 && pattern.charAt(0) == '/') {
                try {
                    isRegex = true;
                    rCompiler = new Perl5Compiler();
                    rPattern = rCompiler.compile(pattern.substring(1, pattern.length() - 1));
                    rMatcher = new Perl5Matcher();
                } catch (Exception e) {
                    JournalLogger.logDebug(CORSVC0020, 62, e);
                    isRegex = false;
                }
            }

            // Reached for every non-slash pattern, such as "http*", and for a regex that failed to
            // compile.
            if (!isRegex)
                sMatcher = new StringMatcher(pattern);
        }

        /**
         * Only the name and pattern are read. The matcher is rebuilt from the pattern because the
         * transient fields are not encoded.
         */
        public void setValues(Values values) {
            attrName = values.getString(KEY_MATCH_NAME);
            pattern = values.getString(KEY_MATCH_PATTERN);
            setMatcher();
        }
    }

    /**
     * A rule has at most one before action and one after action, where null means none, plus an
     * AND of Match conditions. name is carried through encoding only and is never used in
     * matching.
     */
    public static class Rule implements ValuesCodable {
        public static final String KEY_RULE_CONDITIONS = "Conditions";
        public static final String KEY_RULE_BEFORE_ACTION = "BeforeAction";
        public static final String KEY_RULE_AFTER_ACTION = "AfterAction";
        public static final String KEY_RULE_NAME = "Name";
        public static final String KEY_RULE_URL_MATCH = "URL";
        private static final String URL_MATCH_NAME = "reqUrl";
        private static final String URL_MATCH_DEFAULT_PAT = "*";

        // request/response action specification
        private NSName beforeAction;
        private NSName afterAction;
        // rule condition
        private Match[] conditions;
        // just to help maintain
        private String name;

        public Rule() {
        }

        public Rule(NSName ba, NSName aa, Match[] c, String n) {
            beforeAction = ba;
            afterAction = aa;
            conditions = c;
            name = n;
        }

        public NSName getAfterAction() {
            return afterAction;
        }

        public NSName getBeforeAction() {
            return beforeAction;
        }

        public String getName() {
            return name;
        }

        /**
         * A null action is encoded as "". Example: conditions [a1, reqUrl="http*"] become
         * URL="http*" and Conditions=[a1]. A rule with no reqUrl condition gets URL="*" and keeps
         * all of its conditions.
         */
        public Values getValues() {
            Values out = new Values();
            out.put(KEY_RULE_BEFORE_ACTION, (beforeAction == null) ? "" : beforeAction.getValue());
            out.put(KEY_RULE_AFTER_ACTION, (afterAction == null) ? "" : afterAction.getValue());
            out.put(KEY_RULE_NAME, name);
            // Directly expose the URL-match portion from rest of other conditions
            int urlIdx = -1;
            int condCnt = conditions.length;
            for (int i = 0; i < condCnt; i++) {
                if (conditions[i].getAttrName().equals(URL_MATCH_NAME)) {
                    urlIdx = i;
                    out.put(KEY_RULE_URL_MATCH, conditions[i].getPattern());
                    break;
                }
            }
            // Need an array of conditions excluding the URL-match portion
            Values[] condVals = null;
            // When a reqUrl condition was found, the array is one shorter because that condition
            // was already written under the URL key.
            if (urlIdx < 0) {
                condVals = new Values[condCnt];
                out.put(KEY_RULE_URL_MATCH, URL_MATCH_DEFAULT_PAT);
            } else
                condVals = new Values[condCnt - 1];
            out.put(KEY_RULE_CONDITIONS, condVals);
            int j = 0;
            // j fills condVals densely while i skips only the single index that was moved to URL.
            for (int i = 0; i < condCnt; i++)
                if (i != urlIdx)
                    condVals[j++] = conditions[i].getValues();
            return out;
        }

        public boolean hasAfterAction() {
            return (afterAction != null);
        }

        public boolean hasBeforeAction() {
            return (beforeAction != null);
        }

        /**
         * An empty condition array matches everything. Checking stops at the first failing
         * condition, so with trace on the log covers only the conditions up to that point.
         */
        public boolean match(Values in, boolean trace) {
            for (int i = 0; i < conditions.length; i++) {
                if (!conditions[i].match(in, trace))
                    return false;
            }
            return true;
        }

        /**
         * When a URL key is present, it is decoded as a reqUrl Match placed at index 0, ahead of
         * the listed conditions. Decoding what getValues wrote therefore puts reqUrl first. The
         * default "*" becomes a real condition, and that condition fails when the input has no
         * reqUrl attribute.
         */
        public void setValues(Values values) {
            beforeAction = NSName.create(values.getString(KEY_RULE_BEFORE_ACTION));
            afterAction = NSName.create(values.getString(KEY_RULE_AFTER_ACTION));
            name = values.getString(KEY_RULE_NAME);
            Values[] condVals = values.getValuesArray(KEY_RULE_CONDITIONS);
            int condCnt = condVals.length;
            String urlMatch = values.getString(KEY_RULE_URL_MATCH);
            int offset = 0;
            if (urlMatch != null) {
                conditions = new Match[condCnt + 1];
                conditions[0] = new Match(URL_MATCH_NAME, urlMatch);
                offset = 1;
            } else
                conditions = new Match[condCnt];
            for (int i = 0; i < condCnt; i++) {
                conditions[i + offset] = new Match();
                conditions[i + offset].setValues(condVals[i]);
            }
        }
    }

    /**
     * Returns a set (array) of dummy rules for testing purpose.
     */
    public static RuleSet getTestData() {
        // The req rules carry only before actions and the rsp rules only after actions. The
        // constructor therefore puts the first three rules in reqRules and the last three in
        // rspRules.
        Match[] reqConds1 = { new Match("reqUrl", "http*") };
        Match[] reqConds2 = { new Match("a2", "*123467*") };
        Match[] reqConds3 = { new Match("a1", "% % year"), new Match("reqUrl", "http*") };
        Rule req1 = new Rule(NSName.create("tst:svc1"), null, reqConds1, "req1");
        Rule req2 = new Rule(NSName.create("tst:svc2"), null, reqConds2, "req2");
        Rule req3 = new Rule(NSName.create("tst:svc3"), null, reqConds3, "req3");

        Match[] rspConds1 = { new Match("a1", "*banner*") };
        Match[] rspConds2 = { new Match("a2", "?ttp://www.aol.com/*/index.html") };
        Match[] rspConds3 = { new Match("rspUrl", "*amazon*") };
        Rule rsp1 = new Rule(null, NSName.create("tst:svc1"), rspConds1, "rsp1");
        Rule rsp2 = new Rule(null, NSName.create("tst:svc2"), rspConds2, "rsp2");
        Rule rsp3 = new Rule(null, NSName.create("tst:svc3"), rspConds3, "rsp3");
        Rule[] test = { req1, req2, req3, rsp1, rsp2, rsp3 };
        return new RuleSet(test);
    }

    private static void display(String msg, Rule[] a) {
        System.out.println(msg);
        for (int i = 0; i < a.length; i++) {
            NSName before = a[i].getBeforeAction(), after = a[i].getAfterAction();
            System.out.println("BeforeAction=" + (before == null ? "" : before.getValue()) + " AfterAction=" + (after == null ? "" : after.getValue()));
        }
        System.out.println();
    }

    /**
     * Sample driver to test the encoder/decoder.
     */
    public static void main(String args[]) throws Exception {
        // The rules go through an XML round trip in rs.txt, so the matching below runs on decoded
        // rules rather than on the originals.
        File f = new File("rs.txt");
        XMLCoder coder = new XMLCoder(true);
        coder.writeToFile(f, getTestData().getValues());
        RuleSet rs = new RuleSet();
        rs.setValues(coder.readFromFile(f));
        // Each inner pair is an attribute name and its string value, and the Match conditions read
        // these by name.
        Object[][] o = { { "reqUrl", "http://www.aol.com" }, { "rspUrl", "http://www.compusa.com" }, { "a1", "another banner year" }, { "a2", "http://www.aol.com/123456/index.html" } };
        Values v = new Values(o);
        display("Request action triggers:", rs.matchReq(v, true));
        display("Response action triggers:", rs.matchRsp(v, true));
    }

    /**
     * A set of all rules.
     */
    private Rule[] allRules;
    /**
     * A set of all rules with before actions.
     */
    private Rule[] reqRules;
    /**
     * A set of all rules with after actions.
     */
    private Rule[] rspRules;

    /**
     * Empty arrays let matchReq and matchRsp return an empty result rather than fail before any
     * rules are set.
     */
    public RuleSet() {
        allRules = new Rule[0];
        reqRules = new Rule[0];
        rspRules = new Rule[0];
    }

    /**
     * The given array is stored as is, not copied, and the subsets are derived from it right away.
     */
    public RuleSet(Rule[] r) {
        allRules = r;
        setReqRspRules(r.length);
    }

    /**
     * Matching rules keep their relative order from the input array. The result is a new array,
     * empty when nothing matches.
     */
    private Rule[] match(Values in, Rule[] rules, boolean trace) {
        Vector v = new Vector();
        for (int i = 0; i < rules.length; i++)
            if (rules[i].match(in, trace))
                v.addElement(rules[i]);
        Rule[] triggers = new Rule[v.size()];
        v.copyInto(triggers);
        return triggers;
    }

    public Rule[] matchReq(Values in, boolean trace) {
        return match(in, reqRules, trace);
    }

    public Rule[] matchRsp(Values in, boolean trace) {
        return match(in, rspRules, trace);
    }

    /**
     * A rule with both actions goes into both subsets. Both callers pass allRules.length as cnt.
     */
    private void setReqRspRules(int cnt) {
        Vector before = new Vector();
        Vector after = new Vector();
        for (int i = 0; i < cnt; i++) {
            if (allRules[i].hasBeforeAction())
                before.addElement(allRules[i]);
            if (allRules[i].hasAfterAction())
                after.addElement(allRules[i]);
        }
        reqRules = new Rule[before.size()];
        rspRules = new Rule[after.size()];
        before.copyInto(reqRules);
        after.copyInto(rspRules);
    }

    /**
     * Each entry is read by position as an IData rule, wrapped with Values.use and decoded. The
     * subsets are then recomputed so that they match the new allRules.
     */
    public void setValues(Values values) {
        int cnt = values.size();
        allRules = new Rule[cnt];
        for (int i = 0; i < cnt; i++) {
            allRules[i] = new Rule();
            allRules[i].setValues(Values.use((IData) values.get(i)));
        }
        setReqRspRules(cnt);
    }

    /**
     * Rules are added in allRules order, and setValues later rebuilds them by position i.
     */
    public Values getValues() {
        Values out = new Values();
        for (int i = 0; i < allRules.length; i++)
            out.put(allRules[i].getValues());
        return out;
    }
}
