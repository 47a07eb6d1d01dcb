package com.wm.g11n.util.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** Converts a language data file into quoted, comma-separated lines. */

public class processText {


  /** This value represents the ISO3 value of the language **/
  static String iso3;

  /** This value represents the ISO2 value of the language **/
  static String iso2;

  /** This value represents the English representation for the language **/
  static String English;

  /** This value represents the French representation for the language **/
  static String French;

   /** This value represents the ISO3 value of the language if
       an alternative exists */
   static String iso3alt;

   /** This boolean represents whether or not an alternative iso3 value exists */
   static boolean altAvailable = false;

   /**
    * This method extracts the required and will remove all other superfluous
    * data from the strings.
    * It will remove anything before the relevent data.
    * @param aString The String containing the data.  This string must contain
    * the '>' symbol, otherwise, no changes will be applied to its contents.
    * @return The processed String, with all other text before said relevent
    * data stripped out.
    */
   public static String getDataOut(String aString){
      if (aString==null || aString.length() == 0){
         return aString;
      }
      int location;
      // A '>' at index 0 is not stripped. For example, "a>b" returns "b", but ">b" comes back
      // unchanged.
      location = aString.indexOf('>');
      if (location > 0){
         // Take the string from here on:
         return aString.substring(location+1);
      }
      else {
         // no information to process...
         return aString;
      }
   }


   /**
    * This method extracts the iso3 value of the language.
    * If it can't find the value, it will simply return the same string.
    */
   public static String getIso3(String aString){
      if (aString==null || aString.length() == 0){
         return aString;
      }
      int location;
      // "abc/xyz" returns "abc" and stores "xyz" in iso3alt. altAvailable stays set until main
      // writes the alternative line for that record.
      location = aString.indexOf('/');
      if (location > 0){
         // Take the string from here on:
         altAvailable = true;
         iso3alt = aString.substring(location+1);
         return aString.substring(0,location);
      }
      else {
         // no information to process...
         iso3alt = "";
         return aString;
      }
   }

  /**
    The first argument is the input data file, the second the output file.
  */
  public static void main (String[] args) {

    try{
      /** read in the input data **/
      if (args.length < 1 || args[0] == null || args[0].equals("")){
        throw new IllegalArgumentException("You must specify the data file.");
      }

      /** read in the output file **/
      if (args.length < 2 || args[1] == null || args[1].equals("")){
        throw new IllegalArgumentException("You must specify the output file.");
      }


      /** read in the input file **/
      File file = new File(args[0]);

      /** read in the output file **/
      Writer writer = new OutputStreamWriter(new FileOutputStream(args[1], false), "UTF-8");
      try {

      int linePosition;

      if (file.exists() ){
         FileInputStream fis = new FileInputStream(file);
         InputStreamReader isr = new InputStreamReader(fis, "UTF-8");

         // use the BufferedReader so that we can iterate over all the lines at our leisure
         BufferedReader aReader = new BufferedReader(isr);
         try {

         String aString;

         linePosition = 0;

         /** read each line in **/
         while (aReader.ready()){

            aString = aReader.readLine();

            aString = getDataOut(aString);

            if (aString != null && aString.length() != 0 && !aString.equals(" ") ){
               // Position is reset to 0 after case 4, so only values 1 to 4 are expected here.
               switch(++linePosition){
                  default:
                     throw new IllegalStateException();
                  
                  case 1: // this is the iso3 value
                     iso3 = getIso3(aString);
                     continue;

                  case 2: // this is the iso2 value
                     iso2 = aString;
                     continue;

                  case 3: // the english translation
                     English = aString;
                     continue;

                  case 4: // the French translation
                     French = aString;

                     // so write to the file and reset the linePosition.
                     writer.write(new StringBuffer("\"").append(iso3).append("\",\"")
                                    .append(iso2)
                                    .append("\",\"")
                                    .append(English)
                                    .append("\",\"")
                                    .append(French)
                                    .append("\"" )
                                    .append("\n").toString() );

                     if (altAvailable){
                       // write out the same data for the alternative iso3 data
                       writer.write(new StringBuffer("\"").append(iso3alt).append("\",\"")
                                    .append(iso2)
                                    .append("\",\"")
                                    .append(English)
                                    .append("\",\"")
                                    .append(French)
                                    .append("\"" )
                                    .append("\n").toString() );

                       altAvailable = false;
                     }

                     // Starts the next record. A trailing group of fewer than four lines is never
                     // written.
                     linePosition = 0;

                     continue;
               }
            }
         }

         } finally {
           aReader.close();
         }

         /** don't forget to flush the write buffer **/
         writer.flush();
         writer.close();
      } else {
         throw new FileNotFoundException(args[0]);
      }
      } finally {
        writer.close();
      }

    } catch (Exception anException){
       anException.printStackTrace();
       System.exit(1);
     }
  }
}
