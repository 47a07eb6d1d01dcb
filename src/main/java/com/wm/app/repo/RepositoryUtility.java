/*
 * Runs an interactive console loop over the current Repository. It reads a line from standard
 * input, splits it on whitespace, and sends the first word, matched case-insensitively, to one of
 * four inner helpers that display, export, import or delete contexts and entries. The helpers
 * share the outer _repository, which run sets once at startup, and they report through the outer
 * log, which prints to standard output. Export writes each context as one FSValuesHash record of
 * numbered key/value pairs plus a count, and import reads that same layout back into newly created
 * contexts. An error inside a command is logged and the loop goes on; an error outside one ends
 * run.
 */
package com.wm.app.repo;

import com.wm.util.Values;
import com.wm.util.queue.FSValuesHash;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class RepositoryUtility
{
  /**
   * The inner helpers read _repository through this instance at call time, so building them
   * before run sets _repository does no harm.
   */
  private RepositoryBrowser _browser = new RepositoryBrowser (this);
  private RepositoryExport _exporter = new RepositoryExport (this);
  private RepositoryImport _importer = new RepositoryImport (this);
  private RepositoryDelete _deleter = new RepositoryDelete (this);

  /**
   * Stays null until run starts. The helpers are called only from run's loop, after this field is
   * set.
   */
  private Repository _repository = null;
  
  private String[] getCmd (DataInputStream in)
    throws IOException
  {
    String[] args = null;
    
    Vector temp = new Vector ();
      
    // At end of input readLine returns null and the StringTokenizer constructor throws
    // NullPointerException, which ends run through its catch.
    String buf = in.readLine ();
    StringTokenizer toks = new StringTokenizer (buf);
    while (toks.hasMoreTokens ()) 
    {
        temp.addElement (toks.nextToken ());
    }
    // The array is sized exactly to the tokens, so a blank line yields length 0 and run prompts
    // again.
    args = new String [temp.size ()];
    temp.copyInto (args);
 
    return args;
  }
  
  public void log (String msg)
  {
    System.out.println (msg);
  }
  
  public static void main (String argsv[])
  {
    new RepositoryUtility ().run (argsv);
  }
  
  private void prompt (String msg)
  {
    System.out.print (msg);
  }
  
  public void run (String argsv[])
  {
    try 
    {
      // Fetched once, before the loop. Every helper reads this same reference for the rest of the
      // session.
      _repository = Repository.getCurrent ();
      boolean done = false;
      
      DataInputStream cmdin = new DataInputStream (System.in);
      
      Repository.getCurrent();
      
      log ("Wm Repository Utility 1.0 ");
      
      while (!done)
      {
        prompt (">Enter cmd:");
      
        String[] cmdargs = getCmd (cmdin);
        
        if (cmdargs.length == 0)
        {
          continue;
        }
        
        // display and delete take up to two optional arguments, context then entry. A missing
        // argument becomes null, and extra words are ignored.
        if (cmdargs[0].equalsIgnoreCase ("display"))
        {
          String ctxkey = null;
          String entkey = null;
          
          if (cmdargs.length > 1)
          {
            ctxkey = cmdargs [1];
          }
          
          if (cmdargs.length > 2)
          {
            entkey = cmdargs [2];
          }
          
          // With both keys null the browser lists every context and entry.
          _browser.run (ctxkey, entkey);
        }
        else if (cmdargs[0].equalsIgnoreCase ("export"))
        {
          String fname = null;
          if (cmdargs.length > 1)
          {
            fname = cmdargs [1];
          }
          
          // A null name keeps the exporter's current file name: the default at first, and
          // afterwards the last name passed to export.
          _exporter.run (fname);
        }
        else if (cmdargs[0].equalsIgnoreCase ("import"))
        {
          String fname = null;
          if (cmdargs.length > 1)
          {
            fname = cmdargs [1];
          }
          
          // As with export, a null name reuses the importer's last file name or its default.
          _importer.run (fname);
        }
        else if (cmdargs[0].equalsIgnoreCase ("delete"))
        {
          String ctxkey = null;
          String entkey = null;
          
          if (cmdargs.length > 1)
          {
            ctxkey = cmdargs [1];
          }
          
          if (cmdargs.length > 2)
          {
            entkey = cmdargs [2];
          }
          
          // The deleter only prints a message when ctxkey is null, so a bare "delete" changes
          // nothing.
          _deleter.run (ctxkey, entkey);
        }
        else if (cmdargs[0].equalsIgnoreCase ("help"))
        {
          log (">Repository Utility commands:");
          log (">   display [context [entry]] - display contents of repository");
          log (">   export [filename]         - export repository to a file, defaults to RepositoryExport.dat");
          log (">   import [filename]         - creates new context using import file, defaults to RepositoryExport.dat");
          log (">   delete context [entry]    - delete an entire context or just an entry");
          log (">   end                       - terminate repository utility");
          log (">   help                      - displays this message");
        }
        else if (cmdargs[0].equalsIgnoreCase ("end"))
        {
          // Ends the loop; run then returns with nothing further to close.
          done =  true;
        }
        else
        {
          log (">Invalid command!  Use help command for list of commands");
        }
      }
    }
    
    catch (Exception e) 
    {
      // Reached only by failures outside the helpers, such as reading input. These end the
      // session, unlike command errors, which each helper catches itself.
      log (e.getMessage ());
      e.printStackTrace();  
    } 
  }
  
  /**
   * Prints repository contents in one of three scopes chosen by which keys are given.
   */
  class RepositoryBrowser
  {
    private RepositoryUtility _parent = null;
    public RepositoryBrowser (RepositoryUtility parent)
    {
      _parent = parent;
    }
    
    private void log (String msg)
    {
      _parent.log (msg);
    }
    
    /**
     * Context and entry given: that entry alone. Context only: every entry of that context.
     * Neither: every context and its entries. If an entry key is given but the lookup yields null,
     * the whole context is printed instead.
     */
    public void run (String ctxkey, String entryKey)
    {
      log ("  ***********************************************************");
      try
      {
        if (ctxkey != null)
        {
          Values entry = null;
          RepositoryContext ctx = _repository.getContext (ctxkey);
          
          if (entryKey != null)
          {
            entry = ctx.get (entryKey);
          }
          
          log (new StringBuffer ("  Context [").append (ctxkey).append ("]").toString ());

          if (entry != null)
          {
            log ("     --------------------------------------------------------");
            log (new StringBuffer ("     Entry [").append (entryKey).append ("]").toString ());
            
            Object obj;
            Values[] v;
            String[] strings;
            // Prints each field of the entry on its own line. Array fields print one line per
            // element with its index, and other fields print through string conversion.
            Enumeration enumV = entry.keys ();
            while (enumV.hasMoreElements ())
            {
              String vkey = (String)enumV.nextElement ();
              obj = entry.get (vkey);
              
              // Values[] is tested before String[]. Each element is printed as "index=[element]",
              // with indexes starting at 0.
              if (obj instanceof Values[])
              {
                v = (Values[])obj;
                log (new StringBuffer ("          key=[").append (vkey).append ("], value=[Values array:]").toString ());
                
                for (int i=0; i < v.length; i++)
                {
                  log (new StringBuffer ("                             ").append (i).append ("=[").append (v[i]).append ("]").toString ());
                }
              }
              else if (obj instanceof String[])
              {
                strings = (String[])obj;
                log (new StringBuffer ("          key=[").append (vkey).append ("], value=[String array:]").toString ());
                
                for (int i=0; i < strings.length; i++)
                {
                  log (new StringBuffer ("                             ").append (i).append ("=[").append (strings[i]).append ("]").toString ());
                }
              }
              else
              {
                log (new StringBuffer ("          key=[").append (vkey).append ("], value=[").append (obj).append ("]").toString ());
              }
            }
          }
          else
          {
            //display the entire context
            Enumeration enumRC = ctx.keys();
            // Entry numbers start at 1 because the counter is incremented before it is printed.
            int rccnt = 0;
            while (enumRC.hasMoreElements ())
            {
              rccnt++;
              String rcKey = (String)enumRC.nextElement ();
              log ("     --------------------------------------------------------");
              log (new StringBuffer ("     ").append(rccnt).append (") Entry [").append (rcKey).append ("]").toString ());
              
              // Each entry is read back by the key just enumerated, then printed with the same
              // field layout as a single entry.
              Values v = ctx.get (rcKey);
              
              Object obj;
              Values[] vv;
              String[] strings;
              
              Enumeration enumV = v.keys ();
              while (enumV.hasMoreElements ())
              {
                String vkey = (String)enumV.nextElement ();
                obj = v.get (vkey);
                
                if (obj instanceof Values[])
                {
                  vv = (Values[])obj;
                  log (new StringBuffer ("          key=[").append (vkey).append ("], value=[Values array:]").toString ());
                  
                  for (int i=0; i < vv.length; i++)
                  {
                    log (new StringBuffer ("                             ").append (i).append ("=[").append (vv[i]).append ("]").toString ());
                  }
                }
                else if (obj instanceof String[])
                {
                  strings = (String[])obj;
                  log (new StringBuffer ("          key=[").append (vkey).append ("], value=[String array:]").toString ());
                  
                  for (int i=0; i < strings.length; i++)
                  {
                    log (new StringBuffer ("                             ").append (i).append ("=[").append (strings[i]).append ("]").toString ());
                  }
                }
                else
                {
                  log (new StringBuffer ("          key=[").append (vkey).append ("], value=[").append (obj).append ("]").toString ());
                }
              }
            }
          }
        }
        else
        {
          // With no context key, walks every context, numbered from 1, and prints each one's
          // entries in full.
          Enumeration enumCtx = _repository.keys ();
          int ctxcnt = 0;
          while (enumCtx.hasMoreElements ())
          {
            ctxcnt ++;
            String key = (String)enumCtx.nextElement ();
            log (new StringBuffer ("  ").append (ctxcnt).append (") Context [").append (key).append ("]").toString ());
            
            RepositoryContext ctx = _repository.getContext (key);
            
            Enumeration enumRC = ctx.keys();
            int rccnt = 0;
            while (enumRC.hasMoreElements ())
            {
              rccnt++;
              String rcKey = (String)enumRC.nextElement ();
              log ("     --------------------------------------------------------");
              log (new StringBuffer ("     ").append(rccnt).append (") Entry [").append (rcKey).append ("]").toString ());
              
              Values v = ctx.get (rcKey);
              
              Object obj;
              Values[] vv;
              String[] strings;
              
              Enumeration enumV = v.keys ();
              while (enumV.hasMoreElements ())
              {
                String vkey = (String)enumV.nextElement ();
                obj = v.get (vkey);
                
                if (obj instanceof Values[])
                {
                  vv = (Values[])obj;
                  log (new StringBuffer ("          key=[").append (vkey).append ("], value=[Values array:]").toString ());
                  
                  for (int i=0; i < vv.length; i++)
                  {
                    log (new StringBuffer ("                             ").append (i).append ("=[").append (vv[i]).append ("]").toString ());
                  }
                }
                else if (obj instanceof String[])
                {
                  strings = (String[])obj;
                  log (new StringBuffer ("          key=[").append (vkey).append ("], value=[String array:]").toString ());
                  
                  for (int i=0; i < strings.length; i++)
                  {
                    log (new StringBuffer ("                             ").append (i).append ("=[").append (strings[i]).append ("]").toString ());
                  }
                }
                else
                {
                  log (new StringBuffer ("          key=[").append (vkey).append ("], value=[").append (obj).append ("]").toString ());
                }
              }
            }
          }
        }
      }
      
      catch (Exception e)
      {
        // Only the message is printed. run's loop continues and prompts again.
        log (e.getMessage ());
      }
    }
  }
  
  class RepositoryExport
  {
    /**
     * Starts at the default and is overwritten by every named export, so later unnamed exports
     * write to the last name given.
     */
    private String _exportFilename = "RepositoryExport.dat";
    private FSValuesHash _exportFile = null;
    private RepositoryUtility _parent = null;
    public RepositoryExport (RepositoryUtility parent)
    {
      _parent = parent;
    }
    
    private void log (String msg)
    {
      _parent.log (msg);
    }
    
    public void run (String fname)
    {
      try
      {
        log ("  ***********************************************************");
        if (fname != null)
        {
          _exportFilename = fname;
        }
        
        // The file is opened again on every run and closed in the finally block below.
        _exportFile = FSValuesHash.create (_exportFilename);
        try
        {
        _exportFile.setSyncWrites (true);

        Enumeration enumCtx = _repository.keys ();
        int ctxcnt = 0;
        while (enumCtx.hasMoreElements ())
        {
          ctxcnt ++;
          String key = (String)enumCtx.nextElement ();
          log ("  -----------------------------------------------------------");
          log (new StringBuffer ("  Exporting context [").append (key).append ("]").toString ());
            
          RepositoryContext ctx = _repository.getContext (key);
            
          Enumeration enumRC = ctx.keys();
          int rccnt = 0;
          // One record per context. For entries "a" and "b" it holds key1="a", value1=the Values
          // of a, key2="b", value2=the Values of b, and size=2. Numbering starts at 1 because
          // rccnt is incremented before use.
          Values exportValues = new Values ();
          while (enumRC.hasMoreElements ())
          {
            rccnt++;
            String rcKey = (String)enumRC.nextElement ();
            log (new StringBuffer ("     Exporting entry [").append (rcKey).append ("]").toString ());
            Values v = ctx.get (rcKey);
            exportValues.put (new StringBuffer ("key").append (rccnt).toString (), rcKey);
            exportValues.put (new StringBuffer ("value").append (rccnt).toString (), v);
          }
          exportValues.put ("size", rccnt);
          // The record is stored under the context's name, so the importer can recreate the
          // context by that key.
          _exportFile.put (key, exportValues);
        }
        }
        finally
        {
          // Closes the file even when a context fails partway. The exception then reaches the
          // outer catch and is logged.
          _exportFile.close ();
        }
      }
        
      catch (Exception e)
      {
        log (e.getMessage());
      }
    }
  }
  
  class RepositoryImport
  {
    /**
     * Uses the same default as the exporter, so an unnamed export followed by an unnamed import
     * goes through the same file. A name given once is kept for later runs.
     */
    private String _importFilename = "RepositoryExport.dat";
    private FSValuesHash _importFile = null;
    private RepositoryUtility _parent = null;
    public RepositoryImport (RepositoryUtility parent)
    {
      _parent = parent;
    }
    
    private void log (String msg)
    {
      _parent.log (msg);
    }
    
    public void run (String fname)
    {
      try
      {
        log ("  ***********************************************************");
        if (fname != null)
        {
          _importFilename = fname;
        }
        
        _importFile = FSValuesHash.create (_importFilename);
        try
        {
        
        Enumeration enumCtx = _importFile.keys ();
        int ctxcnt = 0;
        while (enumCtx.hasMoreElements ())
        {
          String key = (String)enumCtx.nextElement ();
          log ("  -----------------------------------------------------------");
          log (new StringBuffer ("  Importing context [").append (key).append ("]").toString ());
          
          // A context is created for each record key in the file. Entries are then added from that
          // key's record.
          RepositoryContext ctx = _repository.createContext (key);
          Values importValues = _importFile.get (key);
          // size sets the loop count, and i+1 matches the export's numbering from 1. For example,
          // size 2 reads key1/value1 and then key2/value2.
          int size = importValues.getInt ("size");
          
          for (int i=0; i < size; i++)
          {
            String rcKey = importValues.getString (new StringBuffer ("key").append (i + 1).toString ());
            log (new StringBuffer ("     Importing entry [").append (rcKey).append ("]").toString ());
            
            Values v = importValues.getValues (new StringBuffer ("value").append(i + 1).toString ());
            ctx.add (rcKey, v);
          }
        }
        
        }
        finally
        {
          // Closes the file even if creating a context or adding an entry throws partway through
          // the import.
          _importFile.close ();
        }
      }
        
      catch (Exception e)
      {
        log (e.getMessage());
      }
    }
  }
  
  class RepositoryDelete
  {
    RepositoryUtility _parent = null;
    public RepositoryDelete (RepositoryUtility parent)
    {
      _parent = parent;
    }
    
    private void log (String msg)
    {
      _parent.log (msg);
    }
    
    /**
     * With an entry key, removes that one entry from the context. Without one, deletes the whole
     * context.
     */
    public void run (String ctxkey, String entryKey)
    {
      log ("  ***********************************************************");
      try
      {
        if (ctxkey != null)
        {
          if (entryKey != null)
          {
            RepositoryContext ctx = _repository.getContext (ctxkey);
            ctx.remove (entryKey);
              
            log (new StringBuffer ("  Deleted entry [").append (entryKey).append ("] from context [").append (ctxkey).append ("]").toString ());
          }
          else
          {
            _repository.deleteContext (ctxkey);
              
            log (new StringBuffer ("  Deleted context [").append (ctxkey).append ("]").toString ());
          }
        }
        else
        {
          log ("  A repository context key must be specified!");
        }
      }
      
      catch (Exception e)
      {
        // A failure such as a missing context is logged by message. The command loop keeps
        // running.
        log (e.getMessage ());
      }
    }
  }
}
