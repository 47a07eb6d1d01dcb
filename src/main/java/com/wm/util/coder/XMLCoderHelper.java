package com.wm.util.coder;

/**
* This is a helper class for XMLCoder.
*/
public class XMLCoderHelper
{
    protected static int ENCODED_CHARS_LIST_COUNT = 4;
    protected static int MAX_ESCAPE_ENCODE_LEN = 10;
    protected static String[][] encodeChars =
    {
        { "\"", "quote" },
        { ">", "gt"
    },
    {
        "<", "lt"
    },
    {
        "&", "amp"
    },};

    public static int bufferIndexOf ( StringBuffer stringBuff, int matchChar, int startPos)
    {
        int bufChar;
        for (int i=startPos; i<stringBuff.length(); i++)
        {
            bufChar = stringBuff.charAt(i);
            if (bufChar==matchChar)
                return i;
        }
        return -1;
    }

    /**
    * Decode the String and return a decoded string:
    * Replaces the escaped code for a character with the character <BR>
    * Example: replaces the string &amp;quote; with the character &quot;.
    * @param inStr Input String.
    * @return A String with the decoded string
    */
    public static String decodeString (String inStr)
    {
        if (inStr == null)
            return(inStr);
        if (inStr.indexOf("&") < 0)
            return(inStr);

        StringBuffer buf = new StringBuffer(inStr);
        try
        {
            int pos = -1;
            while ((pos=bufferIndexOf(buf,(int)'&',(pos+1)))>=0) 
            {
                int epos = bufferIndexOf(buf,(int)';',(pos+1));
                if ((epos < 0) || (epos > pos+MAX_ESCAPE_ENCODE_LEN)) //length not valid
                    continue;

                String extractedStr = buf.substring((pos+1), epos);

                boolean bFound = false;
                for (int i=0; (i < ENCODED_CHARS_LIST_COUNT) && (!bFound); i++) //Look in back list for str
                {
                    if (extractedStr.equalsIgnoreCase(encodeChars[i][1]))
                    {
                        String tempStr = buf.substring(pos,(epos+1));
                        buf.replace(pos,(epos+1),(encodeChars[i][0]));
                        bFound = true;
                    } //end if
                } //end loop

            } //end while
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return(inStr);
        }

        return(buf.toString());
    }

    /**
    * Encode the String and return a encoded string.
    * Replaces the character by its escape code <BR>
    * (Example: replaces &quot; with the string &amp;quote;).
    * @param inStr Input String.
    * @return A String with the encoded string
    */
    public static String encodeString (String inStr)
    {
        if (inStr == null)
            return(inStr);

        StringBuffer buf = new StringBuffer();

        try
        {
            buf = new StringBuffer(inStr.length());
            int i = 0;
            while (i<inStr.length())
            {
                int j;
                int strChar = (int) inStr.charAt(i);
                boolean bReplace = false;
                String encodeReplaceStr = null;
                for (j=0; j<ENCODED_CHARS_LIST_COUNT; j++)
                {
                    int encodeChar = (int) encodeChars[j][0].charAt(0);
                    if (strChar == encodeChar)
                    {
                        bReplace = true;
                        encodeReplaceStr = encodeChars[j][1];
                    } //end if
                } //end loop
                if (bReplace)
                {
                    buf.append("&");
                    buf.append(encodeReplaceStr);
                    buf.append(";");
                }
                else
                {
                    //append original
                    buf.append(inStr.charAt(i));       
                } //end if
                i++;
            } //end loop
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return(inStr);
        }

        return(buf.toString());
    }

    /**
    * Test.
    */
    public static void main(String[] args)
    {
        String testString = "Quote\"Greater>Than\"Less<Than";
        System.out.println("testString="+testString);
        String encStr = XMLCoderHelper.encodeString(testString);
        System.out.println("encStr="+encStr);
        String decStr = XMLCoderHelper.decodeString(encStr);
        System.out.println("decStr="+decStr);
    }


} //End XMLCoderHelper
