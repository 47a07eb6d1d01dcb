package com.wm.util;

import com.wm.util.template.Reporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * The class XMLTrace provides a mechanism for writing log data to an XML file.
 *
 * Each log entry (error code, severity, facility, message and time) is
 * formatted through an output template and written to the log.
 * Within the application, the same log methods as for the parent
 * class (Trace) can be called.
 * The output (report) template is read as part of the constructor.
 *
 * When the output file is created, a root document is also written next
 * to it which references the log file as an external entity.
 */
public class XMLTrace extends Trace
{

   /**
    * The initial header text to preceed the XML data.
    */
   private static String XML_HDR = "<?xml version=\"1.0\" standalone=\"yes\"?>\n";
   
   /**
    * The initial text to preceed each complete "instancy".
    */
   private static String XMLLOG_DELIM_BEG = "<IS_XML_LOG>\n";
   
   /**
    * The final text for each XML "instancy".
    */
   private static String XMLLOG_DELIM_END = "</IS_XML_LOG>\n";
   
   /**
    * The final DTD reference stuff.
    */
   private static String XMLDOCTYPE = "\n<!DOCTYPE IS_LOG [\n<!ENTITY e1 SYSTEM \"";
   /**
    * Together with the log file path between them, these strings form a root document that
    * declares the log file as the external entity e1 and places its content inside <IS_LOG>.
    */
   private static String XMLDOCTYPE2 = "\">\n]>\n\n<IS_LOG>\n&e1;\n</IS_LOG>\n";

   /**
    * The template reporter used for generating XML.
    */   
   private Reporter reporter;


   /**
    * Constructs an XMLTrace object.
    *
    * The dictionary, output and output template file names MUST 
    * be specified.  outputTemplateFile is the (user) output template.
    * The use of a Properties object is optional.
    *
    *
    * @param 	dictionaryFile	log message template file name (must include path).
    * @param 	outputFile	filename of log file
    * @param 	outputTemplateFile file containing the output template
    *					(must include path)
    * @param    props           Properties object to use for message default
    *                           values.
    *
    * @exception java.io.FileNotFoundException If the output template file
    *                                          is not found.
    * @exception java.lang.Exception	If a <code>Reporter</code> cannot be
    *                                   initiated for the entered template.
    *
    */
   public XMLTrace(String dictionaryFile, String outputFile,
	 		String outputTemplateFile, Properties props)
   				throws FileNotFoundException, Exception 
   {
      super(dictionaryFile, outputFile, props);
                                                              
      try
      {
         File f = new File(outputTemplateFile);
	 // The template must be an existing regular file. A directory or a missing path fails here,
	 // before a Reporter is built.
	 if (!f.isFile())
	 {
	    throw new FileNotFoundException(outputTemplateFile);
	 }
	 // The Reporter gets the template's bare file name and its directory separately.
	 reporter = new Reporter(f.getName(), f.getAbsoluteFile().getParentFile());
      }
      catch (Exception e)
      {
         throw e;
      }
   }

   /** 
    * Write the log message entry for a given logging request.
    *
    * Only writes out the message if the level is <= the current trace level
    * AND if the given facility is set.  The entry is formatted through the
    * output template and written to the log.
    *
    * @param	errorNum  	Error/Message number.
    * @param	level  		Level for the output.
    * @param	facility       	Facility logging with exception entry.
    * @param	facilityStr	The name of the facility.
    * @param	msg		String message to write to the trace log file.
    *
    */
   protected void WriteLog(int errorNum, int level,
				int facility, String facilityStr, String msg)
   {
      if (level <= getLevel() && this.isFacilitySet(facility))
      {
         try
         {
		Values out = new Values();
		
		// The output template receives these five keys. Renaming one changes what the template can
		// reference.
		out.put("errorCode", Integer.toString(errorNum));
		out.put("severity", this.getSeverityAsStr(level));
		out.put("facility", facilityStr);
		out.put("errorMsg", msg);
		out.put("time", getDateStamp());

		// Without a reporter the entry is dropped. Any failure is caught, so logging never throws
		// to the caller.
		if (reporter != null)
		{
			reporter.reportToOutput(out, log);
		}
	}
	catch (Exception e)
	{
	}
      }
   }
   /**
    * Create the root file, which links to the original.
    */
   private void createRootDoc()
   {
      try
      {	
         File f = new File(getLogFile());
	 StringBuffer rootDoc = new StringBuffer(f.getName());

	 // The root document's name is the log file name with a "rootDoc" prefix, so server.xml
	 // becomes rootDocserver.xml.
	 rootDoc.insert(0, "rootDoc");

         // append is false, so each call overwrites any earlier root document.
         FileOutputStream fo = new FileOutputStream(new File(f.getAbsoluteFile().getParentFile(), rootDoc.toString()),false);
	
	 fo.write(XML_HDR.getBytes());
	 // The entity path starts with "./" and the log file's bare name, so it resolves relative to
	 // the root document's own location.
	 fo.write((new StringBuffer(XMLDOCTYPE).append("./").append(f.getName()).append(XMLDOCTYPE2).toString()).getBytes());
	 
	 fo.close();
      }
      catch(Exception e)
      {
      }
   }

   public static void main(String args[])
   {
	XMLTrace dbgTrace = null;

        try
        {
                dbgTrace = new XMLTrace("d:\\logstr_en.txt", "d:\\server.xml", "d:\\template.xml", null);
        }
        catch(Exception e)
        {
                e.printStackTrace();
                return;
        }

	dbgTrace.setFacility(1);
	dbgTrace.setLevel(9);

	dbgTrace.log(3,1,"Hello");

	dbgTrace.log(3,1,"Hello");
	dbgTrace.log(3,1,"Hello");

   }
   
  /**
   * Writes the root document when the output file has been created.
   */
  protected void writeInitLine()
  {
         // The root document is written only when getOutFileCreated() reports true.
         if (getOutFileCreated())
	 {
	    createRootDoc();
	 }

  }
}
