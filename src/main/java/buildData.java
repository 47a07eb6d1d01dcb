/*
 * Builds lookup data from UnicodeData.txt in the working directory. Each line is split at ';' into
 * fields, and the code point in field 0 is added to every tag set whose tag appears in field 5,
 * the decomposition field. After the whole file is read, main writes every set into a generated
 * Java class in the file Output, one string field per set. Each string lists the code units where
 * membership starts or stops.
 */
import com.ibm.text.UnicodeSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;

public class buildData {
    
    /**
     * Pairs each decomposition tag with the set of code points carrying it. The last entry has an
     * empty tag, which indexOf finds in any string, so it collects every code point with a
     * nonempty decomposition, tagged or not; its field is written as R_main.
     */
    private static Object[][] KCclasses = new Object[][] {
             {"<circle>", new UnicodeSet()},
             {"<compat>", new UnicodeSet()},
             {"<final>", new UnicodeSet()},
             {"<font>", new UnicodeSet()},
             {"<fraction>", new UnicodeSet()},
             {"<initial>", new UnicodeSet()},
             {"<isolated>", new UnicodeSet()},
             {"<medial>", new UnicodeSet()},
             {"<narrow>", new UnicodeSet()},
             {"<noBreak>", new UnicodeSet()},
             {"<small>", new UnicodeSet()},
             {"<square>", new UnicodeSet()},
             {"<sub>", new UnicodeSet()},
             {"<super>", new UnicodeSet()},
             {"<vertical>", new UnicodeSet()},
             {"<wide>", new UnicodeSet()},
             {"",new UnicodeSet()}
    };
    
    
    /**
     * Encodes a set as the decimal code units at which membership flips, each followed by '|'. For
     * a set holding only 0x41 and 0x42, the walk flips to true at 65 and back to false at 67,
     * giving "65|67|". Only code units 0 to 0xFFFE are tested, so supplementary code points never
     * appear, and a run still open at 0xFFFE gets no closing boundary.
     */
    private static String enumerateSet(UnicodeSet set){
        boolean state = false;
        StringBuffer buff = new StringBuffer();
        
        for(int enumerate = 0; enumerate < 0xFFFF; enumerate++){
            boolean currState;
            if(set.contains((char)enumerate)){
                currState = true;
            }
            else{
                currState = false;
            }
            
            if(state != currState){
                state = currState;
                buff.append(enumerate);
                buff.append('|');
            }
        }
        
        return buff.toString();
    }
    
    public static void main(java.lang.String[] args) {
        
        // Holds the fields of the current line, indexes 0 to 14; each line overwrites the entries
        // it reaches.
        String[] value = new String[15];
        
        try{
            FileReader  reader = new FileReader("UnicodeData.txt");
            BufferedReader br = new BufferedReader(reader);
            
            int valIndex = 0;
            // True once any character has been buffered since the last delimiter.
            boolean shouldAppend = false;
            StringBuffer valBuffer = new StringBuffer();
            

            for(int readChar = br.read(); readChar != -1; readChar = br.read()){
                switch((char)readChar){
                    // The last field of a line has no trailing ';', so the line break stores it
                    // before the line is processed.
                    case '\n':{
                        if(shouldAppend == true){
                            value[valIndex] = valBuffer.toString();
                        }
                        else{
                            value[valIndex] = "";
                        }
                        valIndex = 0;
                        shouldAppend = false;
                        valBuffer = new StringBuffer();
                        // Field 5 is empty for characters without a decomposition, and those are
                        // left out of every set.
                        if(value[5].length() > 0){

                            // Field 0 is the code point in hex, so "00BC" gives 188.
                            int key = Integer.parseInt(value[0], 16);
                            for(int i = 0; i < KCclasses.length; i++){
                                // Tags are matched as substrings, so a field such as "<fraction>
                                // 0031 2044 0034" adds its code point to the fraction set and also
                                // to the empty-tag set.
                                if(value[5].indexOf((String)KCclasses[i][0]) != -1){
                                    UnicodeSet workingClass = (UnicodeSet)KCclasses[i][1];
                                    workingClass.add(key);
                                    KCclasses[i][1] = workingClass;
                                }
                            }
                        }
                        
                        break;
                    }
                    case ';':{
                        value[valIndex] = valBuffer.toString();
                        valIndex++;
                        shouldAppend = false;
                        valBuffer = new StringBuffer();
                        break;
                    }
                    default:{
                        shouldAppend = true;
                        valBuffer.append((char)readChar);
                        break;
                    }
                }
            }
            br.close();
            
        }
        catch(java.io.FileNotFoundException fnfe){
            // A missing input file ends the program with status 1 and writes nothing; other read
            // errors stop the program without writing the sets.
            java.lang.System.err.println("UnicodeData.txt not found");
            java.lang.System.exit(1);
            
        }
        catch(java.io.IOException ioe){
            throw new RuntimeException(ioe);
        }
        
        // Runs only after the whole file has been read, so the written sets are complete.
        storeSetsToProperties(new File("Output"));
    }
    
    /**
     * Writes a Java source file holding one string field per tag, such as public String
     * R_noBreak="...". The brackets around the tag are stripped and the empty tag is named main.
     * I/O errors are printed and not rethrown, so a failed write can leave a partial file.
     */
    public static void storeSetsToProperties(File outputFile){
        try{
            OutputStreamWriter out = new FileWriter(outputFile);
            
            //add class info
            String classPreamble = "package com.wm.g11n.util.data;\n\npublic class RangedNormalizerData {\n";
            out.write(classPreamble, 0, classPreamble.length());
            
            String comment = "/* GENERATED DATA DO NOT MODIFY BY HAND */\n\n";
            out.write(comment, 0, comment.length());
            
            String publicDeclaration = "public String ";
            for(int i = 0; i < KCclasses.length; i++){
                out.write(publicDeclaration, 0, publicDeclaration.length());
                
                String setName = (String)KCclasses[i][0];
                if(setName == ""){
                    setName = "main";
                }
                if(setName.startsWith("<")){
                    setName = setName.substring(1, setName.length() - 1);
                }
                setName = "R_" + setName;
                out.write(setName, 0, setName.length());
                
                out.write("=\"", 0, 2);
                
                String value = enumerateSet((UnicodeSet)KCclasses[i][1]);
                
                out.write(value, 0, value.length());
                // Writes the closing quote, the semicolon and three line breaks, five characters
                // in all.
                out.write("\";\n\n\n", 0, 5);
            }

            out.write("\n}\n", 0, 3);
            out.flush();
            out.close();

        }
        catch(java.io.FileNotFoundException fnfe){
            fnfe.printStackTrace();
        }
        catch(java.io.IOException ioe){
            ioe.printStackTrace();
        }
        
    }
    
    /**
     * Reads a hex string as a char, so "0041" becomes 0x41, 'A'. Values above 0xFFFF keep only
     * their low 16 bits, so "10000" gives 0.
     */
    private static char stringToChar(String input) {
        String n = "0x" + input;
        Integer i = new Integer(0);
        i = Integer.decode(n);
        return (char) i.intValue();
    }
    
}
