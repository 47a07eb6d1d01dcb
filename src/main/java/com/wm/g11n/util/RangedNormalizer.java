package com.wm.g11n.util;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Normalizer;
import com.ibm.icu.text.UnicodeSet;

import java.text.CharacterIterator;
import java.util.StringTokenizer;

/**
 * Normalizes only the characters in a configurable set. Each compatibility run that contains a
 * member is rewritten to NFKC, and then the whole text goes through the instance's normalizer.
 */
public class RangedNormalizer
{
    /**
     * Per instance, so setMode on one instance does not change the output of another.
     */
    private Normalizer normalizer = new Normalizer(new String(" "),
            Normalizer.NONE, 0);
    private Normalizer  compatIterator = new Normalizer(new String(" "),
            Normalizer.NONE, 0);
    private CompositionCharacterIterator compositionIterator;

    public static final int           NONE            = 0x0;
    public static final int           NO_OP           = 0x0;
    public static final int           COMPOSED        = 0x1;
    public static final int           NFC             = 0x1;              // Normalization Form C (Composed)
    public static final int           DECOMPOSED      = 0x2;
    public static final int           NFD             = 0x2;              // Normalization Form D (Decomposed)
    private int                       mode;
    private Normalizer.Mode           compatMode;
    /**
     * Per instance and created by the constructor, so each instance keeps its own set.
     */
    private UnicodeSet         normalizeChars;
    private boolean                   foldDigits;


    public RangedNormalizer()
    {
        initializeSets();
        mode = NO_OP;
        compatMode = Normalizer.NONE;
        foldDigits = false;
        compositionIterator = new CompositionCharacterIterator("");
    }

    /**
     * The set is compacted after each single add.
     */
    public void addChar(char plane)
    {
        normalizeChars.add(plane);
        normalizeChars.compact();
    }

    public void addCharacterCategory(int cat)
    {
        UnicodeSet categorySet = new UnicodeSet();
        // Scans code units 0 to 65533 only, so supplementary characters are never added.
        for (int i = 0; i < 65534; i++)
        {
            if (UCharacter.getType(i) == cat)
                categorySet.add(i);
        }
        normalizeChars.addAll(categorySet);
    }

    public void addCompatClass(int class_int)
    {
        restoreSet(compositionIterator.getClassString(class_int));
    }

    /**
     * The class is identified by its position in the available class types. An unknown name adds
     * nothing.
     */
    public void addCompatClassByName(String className)
    {
        String[] classTypes = compositionIterator.getAvailableClassTypes();
        for (int i = 0; i < classTypes.length; i++)
        {
            if (classTypes[i].compareTo(className) == 0)
            {
                this.addCompatClass(i);
                return;
            }
        }
    }

    public void addRange(char start, char end)
    {
        // A reversed range is ignored without error.
        if (start <= end)
            this.normalizeChars.add(start, end);
    }

    public void addUnicodeBlock(Character.UnicodeBlock plane)
    {
        boolean seenPlane = false;
        boolean startedPlane = false;
        // Starts at 1, so U+0000 is never added. The loop stops at the first character past the
        // block's first run, because a block is one contiguous range.
        for (int i = 0x0001; i < 65534; i++)
        {
            if (Character.UnicodeBlock.of((char) i) == plane)
            {
                this.addChar((char) i);
                startedPlane = true;
                seenPlane = true;
            }
            else if (seenPlane == true)
            { // we've processed it already
                return;
            }
        }
    }

    public void complement()
    {
        normalizeChars.complement();
    }

    /**
     * Records each code unit where membership flips. For example, a set holding only 'A' to 'C'
     * gives "65|68|", where 68 is the first character outside the run.
     */
    public String enumerateSet()
    {
        boolean containedChar = false;
        boolean nowContained = false;
        StringBuffer setBuffer = new StringBuffer();
        for (int i = 0; i < 65536; i++)
        {
            if (normalizeChars.contains((char) i) == true)
            {
                nowContained = true;
            }
            else
            {
                nowContained = false;
            }
            if (containedChar != nowContained)
            {
                containedChar = nowContained;
                setBuffer.append(i);
                setBuffer.append("|");
            }
        }
        if (containedChar)
        {
            setBuffer.append(65536);
            setBuffer.append("|");
        }
        return setBuffer.toString();
    }

    private String fold(String buffer)
    {
        StringBuffer out = new StringBuffer();
        int value;
        for (int i = 0; i < buffer.length(); i++)
        {
            // Any Unicode decimal digit becomes its ASCII digit; for example, ARABIC-INDIC DIGIT
            // THREE becomes "3". Other characters pass through unchanged.
            value = Character.digit(buffer.charAt(i), 10);
            if (value > -1)
                out.append(value);
            else
                out.append(buffer.charAt(i));
        }
        return out.toString();
    }

    public boolean getFoldDigits()
    {
        return foldDigits;
    }

    private void initializeSets()
    {
        normalizeChars = new UnicodeSet();
    } // initializeSets method

    public String normalize(String input)
    {
        if (foldDigits)
            input = fold(input);

        StringBuffer workings;
        int start;
        int end;
        char ch;

        compositionIterator = new CompositionCharacterIterator(input);
        for (ch = compositionIterator.firstCompat(); ch != CharacterIterator.DONE; ch = compositionIterator.nextCompat())
        {
            if (normalizeChars.contains((int) ch) == true)
            {
                start = compositionIterator.getCurrentCompStart();
                end = compositionIterator.getCurrentCompEnd();
                workings = new StringBuffer(compositionIterator.getText());
                // End is exclusive: the run is the character and its combining marks.
                String compatible = Normalizer.normalize(workings.substring(
                        start, end), Normalizer.NFKC);
                workings.replace(start, end, compatible);
                // setText moves the iterator back to the start, so the index must be restored
                // afterwards.
                compositionIterator.setText(workings.toString());
                // shift the index by the change in length of the replaced run
                int length = compatible.length() - (end - start);
                // Example: replacing run 2..5 (three chars) with one char gives length -2 and
                // index 2, the last char of the replacement. nextCompat then continues after it.
                int tempIndex = end - 1 + length;
                compositionIterator.setIndex(tempIndex);
            }
        }

        // The instance's normalizer's current mode decides the final form. Each returned value is
        // appended as a code point, and -1 ends the loop.
        normalizer.setText(compositionIterator);
        StringBuffer output = new StringBuffer();
        for (int next = normalizer.first(); next != -1; next = normalizer
                .next())
        {
            output.appendCodePoint(next);
        }
        return new String(output.toString());
    } // normalize method


    /**
     * Reads tokens in pairs and adds each pair as a range whose end is exclusive, the form
     * enumerateSet and the class strings use, or one character when both are equal. An unpaired last token is ignored, and a non-numeric token throws
     * NumberFormatException.
     */
    public void restoreSet(String setString)
    {
        boolean filled = false;
        int lastSet = 0;
        int currentSet = 0;
        StringTokenizer setBuffer = new StringTokenizer(setString, "|");
        while (setBuffer.hasMoreElements())
        {
            currentSet = Integer.parseInt(setBuffer.nextToken());
            if (filled == true)
            {
                if (lastSet == currentSet)
                    this.normalizeChars.add((char) lastSet);
                else
                    this.normalizeChars.add((char) lastSet, (char) (currentSet - 1));
                lastSet = currentSet;
                filled = false;
            }
            else
            {
                filled = true;
                lastSet = currentSet;
            }
        }
    }

    public void setFoldDigits(boolean bool)
    {
        foldDigits = bool;
    }

    /**
     * NO_OP records the mode and resets the normalizer to no normalization. NONE shares
     * NO_OP's value and COMPOSED shares NFC's. Any other value throws.
     */
    public void setMode(int newMode)
    {
        switch (newMode)
        {
            case NO_OP :
                normalizer.setMode(Normalizer.NONE);
                compatIterator.setMode(Normalizer.NONE);
                this.mode = newMode;
                compatMode = Normalizer.NONE;
                break;
            case NFC :
                normalizer.setMode(Normalizer.NFC);
                compatIterator.setMode(Normalizer.NFKC);
                this.compatMode = Normalizer.NFKC;
                this.mode = newMode;
                break;
            case NFD :
                normalizer.setMode(Normalizer.NFD);
                compatIterator.setMode(Normalizer.NFKD);
                this.compatMode = Normalizer.NFKD;
                this.mode = newMode;
                break;
            default :
                throw new IllegalArgumentException();
        }
    }
}
