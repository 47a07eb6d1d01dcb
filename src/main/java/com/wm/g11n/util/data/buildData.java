/*
 * Reads UnicodeData.txt from the working directory one character at a time and splits each line
 * into its semicolon-separated fields. For every code point whose decomposition field is
 * non-empty, it adds the code point to the set of each KCclasses tag that the field contains. Once
 * the file is read, storeSetsToProperties writes a Java source file named Output with one string
 * field per tag. Each string is the set encoded by enumerateSet, and KCclasses is the only state
 * the reading and writing steps share.
 */
package com.wm.g11n.util.data;

import com.ibm.icu.text.UnicodeSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class buildData {


   /**
    * Pairs each decomposition tag with the set that collects its code points; the empty tag
    * matches every non-empty decomposition through indexOf, so its set gathers all decomposed code
    * points.
    */
   private static Object[][] KCclasses = new Object[][] {
          {"<circle>",new UnicodeSet(),}
       ,  {"<compat>",new UnicodeSet(),}
       ,  {"<final>",new UnicodeSet(),}
       ,  {"<font>",new UnicodeSet(),}
       ,  {"<fraction>",new UnicodeSet(),}
       ,  {"<initial>",new UnicodeSet(),}
       ,  {"<isolated>",new UnicodeSet(),}
       ,  {"<medial>",new UnicodeSet(),}
       ,  {"<narrow>",new UnicodeSet(),}
       ,  {"<noBreak>",new UnicodeSet(),}
       ,  {"<small>",new UnicodeSet(),}
       ,  {"<square>",new UnicodeSet(),}
       ,  {"<sub>",new UnicodeSet(),}
       ,  {"<super>",new UnicodeSet(),}
       ,  {"<vertical>",new UnicodeSet(),}
       ,  {"<wide>",new UnicodeSet(),}

       ,  {"",new UnicodeSet()}
   };

   /**
    * Lists each code point below 0xFFFF at which membership changes, each followed by '|'. For a
    * set holding only 0x41 and 0x42, x=65 turns flag on and x=67 turns it off, giving "65|67|", so
    * entries alternate between a range start and the first point past it.
    */
   private static String enumerateSet(UnicodeSet set) {
      boolean flag = false;
      boolean was_flag = false;
      StringBuffer sb = new StringBuffer();
      for(int x=0; x<0xFFFF;x++) {
         flag = set.contains((char)x);
         if(was_flag!=flag) {
            was_flag=flag;
            sb.append(new Integer(x));
            sb.append("|");
         }
      }
      return sb.toString();
   }

   public static void main(String[] args) {
      // Sized for the fifteen fields of a UnicodeData.txt line; index counts the semicolons seen
      // so far on the current line.
      String input_chs[] = new String[15];
      int count = 0;
      int index = 0;

      try {
         FileReader file = new FileReader("UnicodeData.txt");
         BufferedReader buf_file = new BufferedReader(file);
         
         // read in each character and when we've reached a new line
         // process the fields we've just read
         StringBuffer sb = new StringBuffer();
         for(int c = buf_file.read(); c != -1; c = buf_file.read() ) {
            switch((char)c) {
               case '\n':
                  // count holds the characters read since the last separator, so zero means the
                  // final field of the line is empty.
                  if(count!=0) {
                     input_chs[index] = sb.toString();
                  }
                  else {
                     input_chs[index] = "";
                  }
                  index=0;
                  count=0;
                  sb = new StringBuffer();
                  // process data here
                  if(input_chs[5].length()>0) {
                     int ch_1 = Integer.parseInt(input_chs[0], 16);
                     for(int x=0; x<KCclasses.length;x++) {
                        int found = input_chs[5].indexOf((String)KCclasses[x][0]);
                        if(found!=-1) {
                           UnicodeSet set = (UnicodeSet)KCclasses[x][1];
                           set.add(ch_1);
                           KCclasses[x][1] = set;
                        }
                     }
                  }
                  break;
               case ';':
                  input_chs[index++]=sb.toString();
                  count = 0;
                  sb = new StringBuffer();
                  break;
               default:
                  count++;
                  sb.append((char)c);
                  break;
            }

         }
         buf_file.close();
      }
      catch(FileNotFoundException e) {System.err.println("UnicodeData.txt not found"); System.exit(1);}
      catch(IOException e) {throw new RuntimeException(e);}


      // A missing input file exits and any other read error throws before this point, so no
      // output is written.
      storeSetsToProperties(new File("Output"));

   }


   /**
    * Writes each table entry in order as a field of a generated class, then closes the class; I/O
    * errors are printed rather than thrown.
    */
   public static void storeSetsToProperties(File file) {
    try{
        OutputStreamWriter out = new FileWriter(file);
        String line = "package com.wm.g11n.util.data;\n\npublic class RangedNormalizerData {\n";
        out.write(line,0,line.length());
        line = "/* GENERATED DATA DO NOT MODIFY BY HAND */\n\n";
        out.write(line,0,line.length());

        String prefix = "public String ";
        String postfix = "=\"";
        for(int x=0;x<KCclasses.length;x++){

        out.write(prefix,0,prefix.length());
        String key = (String)KCclasses[x][0];

        // The empty tag cannot form a field name, so it becomes main, giving R_main.
        if(key=="") key = "main";

        // Strips the angle brackets, so "<circle>" becomes the field R_circle.
        key = key.startsWith("<")?key.substring(1,key.length()-1):key;
        String key_strb = new StringBuffer("R_").append(key).toString();
        out.write(key_strb,0,key_strb.length());
        out.write(postfix,0,postfix.length());

        line = enumerateSet((UnicodeSet)KCclasses[x][1]);

        out.write(line,0,line.length());
        line = "\";\n\n\n";
        out.write(line,0,line.length());

        }

        line = "\n}\n";
        out.write(line,0,line.length());
        out.flush();
        out.close();
    }catch(FileNotFoundException e){
        e.printStackTrace();
    }catch(IOException e){
        e.printStackTrace();
    }

  }


   private static char stringToChar(String from) {
      // parses a hex code point, e.g. "0029" gives ')'
      Integer integer = new Integer(0);
      return (char)integer.decode(new StringBuffer("0x").append(from)
         .toString())
            .intValue();
   }
}
