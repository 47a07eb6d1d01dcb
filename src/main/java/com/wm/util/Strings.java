/*
 * Strings gathers static helpers for joining, padding, replacing and splitting strings, converting
 * to and from UTF-8 bytes, and writing the low byte of each char. The cat overloads copy two to
 * seven strings into one char array sized to their total length. main prints sample joins, times
 * StringBuffer chains against cat and runs a few replace cases. The other methods are independent
 * of each other, except that pad delegates to rpad.
 */
package com.wm.util;

import com.wm.util.sort.QuickSort;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Class: Strings
 * Handy routines for Strings.
 */

public final 
class Strings
{
    /**
     * These values are main's fallback arguments and its printed cat examples.
     */
    static final String[] samples = {"123","234","345","456","567","678"};



    public static String cat(String s1,String s2)
    {					      
        // Each argument's length is read first, so a null argument throws NullPointerException;
        // the array is sized exactly, and each getChars writes at the sum of the lengths before
        // it.
        int s1l = s1.length();
        int s2l = s2.length();
        char[] c = new char[s1l + s2l];
        s1.getChars(0,s1l,c,0);
        s2.getChars(0,s2l,c,s1l);		
        return(new String(c));
    }

    public static String cat(String s1,String s2,String s3)
    {
        int s1l = s1.length();
        int s2l = s2.length();
        int s3l = s3.length();
        char[] c = new char[s1l + s2l + s3l];
        s1.getChars(0,s1l,c,0);
        s2.getChars(0,s2l,c,s1l);		
        s3.getChars(0,s3l,c,s1l+s2l);
        return(new String(c));
    }

    public static String cat(String s1,String s2,String s3,String s4)
    {
        int s1l = s1.length();
        int s2l = s2.length();
        int s3l = s3.length();
        int s4l = s4.length();
        char[] c = new char[s1l + s2l + s3l + s4l];
        s1.getChars(0,s1l,c,0);
        s2.getChars(0,s2l,c,s1l);		
        s3.getChars(0,s3l,c,s1l+s2l);
        s4.getChars(0,s4l,c,s1l+s2l+s3l);
        return(new String(c));
    }

    public static String cat(String s1,String s2,String s3,String s4,String s5)
    { 
        int s1l = s1.length();
        int s2l = s2.length();
        int s3l = s3.length();
        int s4l = s4.length();
        int s5l = s5.length();
        char[] c = new char[s1l + s2l + s3l + s4l + s5l];
        s1.getChars(0,s1l,c,0);
        s2.getChars(0,s2l,c,s1l);		
        s3.getChars(0,s3l,c,s1l+s2l);
        s4.getChars(0,s4l,c,s1l+s2l+s3l);
        s5.getChars(0,s5l,c,s1l+s2l+s3l+s4l);
        return(new String(c));
    }

    public static String cat(String s1,String s2,String s3,String s4,
                             String s5,String s6)
    {
        int s1l = s1.length();
        int s2l = s2.length();
        int s3l = s3.length();
        int s4l = s4.length();
        int s5l = s5.length();
        int s6l = s6.length();
        char[] c = new char[s1l + s2l + s3l + s4l + s5l + s6l];
        s1.getChars(0,s1l,c,0);
        s2.getChars(0,s2l,c,s1l);
        s3.getChars(0,s3l,c,s1l+s2l);
        s4.getChars(0,s4l,c,s1l+s2l+s3l);
        s5.getChars(0,s5l,c,s1l+s2l+s3l+s4l);
        s6.getChars(0,s6l,c,s1l+s2l+s3l+s4l+s5l);
        return(new String(c));
    }

    public static String cat(String s1,String s2,String s3,String s4,
                             String s5,String s6,String s7)
    {
        int s1l = s1.length();
        int s2l = s2.length();
        int s3l = s3.length();
        int s4l = s4.length();
        int s5l = s5.length();
        int s6l = s6.length();
        int s7l = s7.length();
        char[] c = new char[s1l + s2l + s3l + s4l + s5l + s6l + s7l];
        s1.getChars(0,s1l,c,0);
        s2.getChars(0,s2l,c,s1l);
        s3.getChars(0,s3l,c,s1l+s2l);
        s4.getChars(0,s4l,c,s1l+s2l+s3l);
        s5.getChars(0,s5l,c,s1l+s2l+s3l+s4l);
        s6.getChars(0,s6l,c,s1l+s2l+s3l+s4l+s5l);
        s7.getChars(0,s7l,c,s1l+s2l+s3l+s4l+s5l+s6l);
        return(new String(c));
    } 



    public static byte[] getBytesUTF8(String s)
    {
        try{
            // Returns null if the JVM lacks the "UTF8" charset, so callers must handle null.
            return(s.getBytes("UTF8"));
        }
        catch(UnsupportedEncodingException e)
        {
        }
        return(null);
    }

    // Take a Comma separated list and turn into
    // and array of strings
    public static String[] getCSL(String s)
    {
        if((s == null) || (s.length() == 0))
        {
            return(null);
        }
        List l = new List();
        // StringTokenizer skips empty tokens, so "a,,b" gives {"a","b"}, while "a, ,b" gives
        // {"a","","b"} because the blank token is kept and trimmed to "".
        StringTokenizer st = new StringTokenizer(s,",");
        String next;
        while(st.hasMoreTokens())
        {
            next = st.nextToken().trim();
            l.addElement(next);
        }
        String[] arr = new String[l.size()];
        l.copyInto(arr);
        return(arr);
    }

    // Return an error message in 
    // human readable form
    public static String getErrorText(Throwable err,  boolean compact) {
        ByteOutputBuffer b  = new ByteOutputBuffer();
        PrintWriter ps = new PrintWriter(b );
        // Convert the error to a string.
        err.printStackTrace(ps);
        ps.flush();
        String msg = new String(b.toByteArray());
        if(!compact)
        {
            return(msg);
        }
        
        // Otherwise remove the Stack Trace
        // and return a compact version (one-per-line).
        //
        StringTokenizer st = new StringTokenizer(msg,"\n");
        // The first line is the exception's own toString and is dropped, so the compact text lists
        // only the remaining lines, for example "\tat p.C.m(C.java:5)" becomes "p.C.m(C.java:5)".
        st.nextToken(); // First token is main error message.
        StringBuffer sb = new StringBuffer();
        // Redo the message.
        while(st.hasMoreTokens())
        {
            // A trimmed frame line starts with "at ", and substring(3) removes those three
            // characters. Other lines are kept as they are.
            String line = st.nextToken().trim();
            // trim also removes a trailing carriage return, and each line is ended with the
            // platform line separator rather than "\n".
            sb.append((line.startsWith("at ") ? line.substring(3) : line) + System.getProperty("line.separator"));
        }
        return(sb.toString());
    }

    public static String getStringUTF8(byte[] b)
    {
        try {
            // Returns null if the "UTF8" charset is not supported, as in getBytesUTF8.
            return(new String(b,"UTF8"));
        }
        catch(UnsupportedEncodingException e)
        {   
        }
        return(null);
    }

    public static boolean isEmpty(String s)
    {
        return((s == null) || (s.length() == 0));
    }

    public static String lpad(String s,char pc,int len)
    {
        if(s.length() >= len)
        {
            // A string at least len long is cut to its first len chars, so lpad("12345",'0',3)
            // gives "123", and a negative len makes substring throw
            // StringIndexOutOfBoundsException.
            return(s.substring(0,len));
        }

        StringBuffer sb = new StringBuffer();
        // diff fill chars go in front: lpad("7",'0',3) has diff 2 and gives "007".
        int diff = len - s.length();
        for(int i = 0; i < diff; i++)
        {
            sb.append(pc);
        }
        sb.append(s);
        return(sb.toString());

    }
    public static void main(String[] args)
    { 
        if(args.length < 6)
        {
            // Fewer than six arguments switches to samples, because the timing loops read args[0]
            // to args[5].
            args = samples;
        }
        int loops = 100000;
        System.out.println(Strings.cat(samples[0],samples[1]));
        System.out.println(Strings.cat(samples[0],samples[1],
                                       samples[2]));
        System.out.println(Strings.cat(samples[0],samples[1],
                                       samples[2],samples[3]));
        System.out.println(Strings.cat(samples[0],samples[1],
                                       samples[2],samples[3],samples[4]));
        System.out.println(Strings.cat(samples[0],samples[1],
                                       samples[2],samples[3],samples[4],samples[5]));

        long start = System.currentTimeMillis();
        String a1 = args[0];
        String a2 = args[1];
        String a3 = args[2];
        String a4 = args[3];
        String a5 = args[4];
        String a6 = args[5];

		
        for(int i = 0; i < loops; i++)
        {
            new StringBuffer(a1).append(a2).toString();
            new StringBuffer(a1).append(a2).append(a3).toString();
            new StringBuffer(a1).append(a2).append(a3).append(a4).toString();
            new StringBuffer(a1).append(a2).append(a3).append(a4).append(a5).toString();
            new StringBuffer(a1).append(a2).append(a3).append(a4).append(a5).append(a6).toString();
        }
		
        long time = System.currentTimeMillis() - start;
        // Adding 1 to time avoids dividing by zero when a loop finishes within one millisecond;
        // loops*1000 is 100,000,000, which fits in an int.
        long ops1 = (loops * 1000) / (time + 1);
        System.out.println("test 1) " + time + " = " +  ops1  + " " + "ops/s");
        start = System.currentTimeMillis();
        for(int i = 0; i < loops; i++)
        {
            Strings.cat(a1,a2);
            Strings.cat(a1,a2,a3);
            Strings.cat(a1,a2,a3,a4);
            Strings.cat(a1,a2,a3,a4,a5);
            Strings.cat(a1,a2,a3,a4,a5,a6);
        }
        time = System.currentTimeMillis() - start;
        long ops2 = (loops * 1000) / (time + 1);
        System.out.println("test 2) " + time  + " = " + ops2  + " " + "ops/s");
        // This prints the cat rate as a percentage of the StringBuffer rate.
        System.out.println((ops2 * 100L)/ops1 + "% " + "faster");  
        System.out.println(Strings.replace("123 12323  12123","123","xxx"));
        System.out.println(Strings.replace("xxx xxxxx  xxxxx","xxx","123"));
        System.out.println(Strings.replace("xxx xxxxxx xxxxx","xxx","123"));
    }

    public static String pad(String s,char pc,int len)
    {
        // This delegates to rpad, so padding goes on the right.
        return Strings.rpad(s,pc,len);
    }
    public static String replace(String str,String match,String replace)
    {
        int last = 0;
        int idx = 0;
        int len = str.length();
        int mlen = match.length();
        StringBuffer sb = new StringBuffer(len);
        while(true)
        {
            // Searching resumes after the end of the last match, so matches never overlap:
            // replace("xxx xxxxx","xxx","123") gives "123 123xx".
            idx = str.indexOf(match,idx);
            if(idx < 0)
            {
                // When no match is left, the tail from last onward is appended; with no match at
                // all, that tail is the whole string.
                sb.append(str.substring(last));
                break;
            }
            else if(idx - last > 0)
            {
                // Only the text between the previous match and this one is copied, so adjacent
                // matches add nothing between their replacements.
                sb.append(str.substring(last,idx));
            }
            sb.append(replace);
            idx+=mlen;
            // last marks where unmatched text resumes; tracing "123 12323  12123" with "123" to
            // "xxx" gives "xxx xxx23  12xxx".
            last = idx;
        }
        return(sb.toString());
    }

    public static String rpad(String s,char pc,int len)
    {
        if(s.length() >= len)
        {
            return(s.substring(0,len));
        }

        // The fill goes after s, so rpad("7",'0',3) gives "700"; as in lpad, a longer s is cut to
        // len chars.
        StringBuffer sb = new StringBuffer(s);
        int diff = len - s.length();
        for(int i = 0; i < diff; i++)
        {
            sb.append(pc);
        }
        return(sb.toString());

    }

    /*
     * Use QuickSort.sort() to sort an array
     */
    public static String[] sort(String[] s)   
    {
        return(QuickSort.sort(s));
    }
     /*
      * writes the low byte of each char of s to os
      */
       public static void writeLow(OutputStream os,String s) throws IOException
       {
           int sl = s.length();
           char[] c = new char[sl];
           s.getChars(0,sl,c,0);
           byte[] b = new byte[sl];
           for(int i = 0; i < sl; i++)
           {
               b[i] = (byte)(c[i] & 0xFF);
           }
           os.write(b);
       }
    
}
