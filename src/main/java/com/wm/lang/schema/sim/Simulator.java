package com.wm.lang.schema.sim;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.EncUtil;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

// --------------------------------------------------------------------------
// public class Simulator
// --------------------------------------------------------------------------
public class Simulator 
{
  /**
   * public Simulator()
   *
   * Constructor
   */
  public Simulator()
  {
  }
  /**
   * void addToHistory(String[])
   *
   * Keep track of every statement (command)
   */
  void addToHistory(String[] command)
  {
    // History holds at most HISTORY_SIZE (100) entries, and the oldest is dropped before the new
    // one is added.
    if(_history.size() == HISTORY_SIZE)
      _history.removeElementAt(0);
    String str = new String();

    // Tokens are rejoined with single spaces, the trailing space is trimmed and a newline is
    // appended, so getHistory can concatenate entries. For example, {"print","pipeline"} becomes
    // "print pipeline\n".
    for(int index = 0; index < command.length; index++)
    {
      str += command[index] + " ";
    }
    str = str.trim();
    str += "\n";
    _history.addElement(str);
  }
  /**
   * void cleanUp()
   *
   * Clean up code
   */
  void cleanUp()
  {
  }
  /**
   * void finalize()
   *
   * Finalizer
   */
  protected void finalize() throws Throwable
  {
    super.finalize();
    // Closing these wrappers also closes System.in and System.out underneath them.
    _in.close();
    _out.close();
  }
  /**
   * Expression getExpression(String)
   *
   * Returns an expression object given a expression name
   */
  Expression getExpression(String name)
  {
    return _expressions.getExpression(name);
  }
  /** 
   * String getHistory()
   *
   * Returns a string containing al the statements used thus far
   */
  String getHistory()
  {
    StringBuffer bf = new StringBuffer();
    for(int index = 0; index < _history.size(); index++)
    {
      bf = bf.append((String)_history.elementAt(index));
    }
    return bf.toString();
  }
  /**
   * String getHomeDirectory()
   * 
   * Returns the home directory for the simulator
   */
  String getHomeDirectory()
  {
    return _homeDirectory;
  }
  /**
   * Namespace getNamespace()
   *
   * Returns the current Namespace
   */
  Namespace getNamespace()
  {
    return _namespace;
  }
  /**
   * NSNode getNamespaceObject(String)
   *
   * Returns a schema element in the Namespace
   */
  NSNode getNamespaceObject(String name)
  {
    return _namespace.getNode(NSName.create(name));
  }
  /** 
   * Values getPipeLine()
   *
   * Returns the associated pipeLine 
   */
  Values getPipeLine()
  {
    return _pipeline;
  }
  /**
   * Object getPipeLineObject(String)
   *
   * Returns an object from the pipeLine given a key
   */
  Object getPipeLineObject(String name)
  {
    return _pipeline.get(name);
  }
  /**
   * NSRecord getRecord(String)
   *
   * Returns a NSRecord schema element in the Namespace
   */
  NSRecord getRecord(String name)
  {
    NSNode node = _namespace.getNode(NSName.create(name));
    if (node != null && node.getNodeTypeObj().equals(NSRecord.TYPE))
      return (NSRecord)node;
    return null;
  }
  /** 
   * Stack getStack(String)
   *
   * Returns a Stack object 
   */
  Stack getStack(String key)
  {
    return (Stack)_stacks.get(key);
  }
  /**
   * Values getValues(String)
   *
   * Returns a Values object from the pipeLine given a key
   */
  Values getValues(String name)
  {
    return _pipeline.getValues(name);
  }
  /**
   * void interpret(String)
   *
   * Interprets a textual statement (command)
   */
  void interpret(String input)
  {
    interpret(tokenize(input));
  }
  /**
   * void interpret(String[])
   *
   * Interprets the context of a statement (command)
   */
  void interpret(String[] context)
  {
    if(context != null && context.length > 0)
    {
      // Commands that _expressions.interpret rejects are reported and are not added to history.
      if(!_expressions.interpret(context))
        write("Unrecognized command\n");
      else
        addToHistory(context);
    }
  }
  /**
   * static void main(String[])
   *
   * Bootstraps the simulator 
   */
  public static void main(String[] args)
  {
    String scriptFile = null;
    String homeDirectory = null;
    String bootstrapDirectory = null;
    boolean homeDirectorySpecified = false;
    boolean bootstrapDirectorySpecified = false;
    boolean passedScriptFile = false;
    Vector arguments = null;

    if(args.length > 0)
    {
      // Every argument after the script file name goes to the script as %1, %2 and so on, even if
      // it reads "-h" or "-b".
      for(int index = 0; index < args.length; index++)
      {
        if(passedScriptFile)
        {
          if(arguments == null)
            arguments = new Vector();
          arguments.addElement(args[index]);
        }
        else
          if(args[index].equals(OPTIONAL_HOME_DIRECTORY))
            homeDirectorySpecified = true;
          else if(args[index].equals(BOOTSTRAP_DIRECTORY))
            bootstrapDirectorySpecified = true;
          else
          {
            scriptFile = args[index]; // allow only one
            passedScriptFile = true;
          }

        // A flag takes the next argument as its value. A flag given as the last argument stays set
        // and leads to the usage message.
        if(homeDirectorySpecified)
          if(index + 1 < args.length)
          {
            homeDirectory = args[index + 1];
            index++;
            homeDirectorySpecified = false;
          }
        
        if(bootstrapDirectorySpecified)
          if(index + 1 < args.length)
          {
            bootstrapDirectory = args[index + 1];
            index++;
            bootstrapDirectorySpecified = false;
          }
      }
    }
    // -b with a value is required, and a dangling -h or -b also prints usage. The process exits
    // with status 0 in both cases.
    if(homeDirectorySpecified || bootstrapDirectorySpecified || bootstrapDirectory == null) 
    {
      System.out.println("Usage: java com.wm.lang.schema.sim.Simulator -b <serverDirectory> [-h <homeDirectory>] [script file]");
      System.out.println("\t serverDirectory = d:\\acmesoft\\server, server directory");
      System.out.println("\t homeDirectory = user home directory"); 
      System.out.println("\t script file = simulator script file name"); 
      System.exit(0);
    }
    // The bootstrap "load" paths are relative, so they resolve against the -b directory. The home
    // directory is then switched to the -h value, which may be null; a null parent makes File
    // resolve the name against the working directory.
    Simulator sim = new Simulator();
    // must use bootstrap directory first
    if(bootstrapDirectory != null)
      sim.setHomeDirectory(bootstrapDirectory);
    else
      sim.setHomeDirectory(homeDirectory);
    // Bootstrap 
    for(int i = 0; i < BOOTSTRAP_STATEMENTS.length; i++)
      sim.interpret(BOOTSTRAP_STATEMENTS[i]);
    // reset home directory
    sim.setHomeDirectory(homeDirectory);
    if(scriptFile != null)
    {
      // scriptArgs stays null when no extra arguments are given, and substitute then leaves %n
      // untouched.
      String[] scriptArgs = null;
      if(arguments != null)
      {
        scriptArgs = new String[arguments.size()];
        arguments.copyInto((Object[])scriptArgs);
      }
      sim.run(scriptFile, scriptArgs);
    }
    else
      sim.run();
  }
  /**
   * void putPipeLine(String, Object)
   *
   * Puts an Object into the pipeLine under a key
   */
  void putPipeLine(String key, Object value)
  {
    _pipeline.put(key, value);
  }
  /**
   * putStack(String, Stack)
   *
   * Pushes a stack into the Simulator
   */
  void putStack(String key, Stack stack)
  {
    _stacks.put(key, stack);
  }
  /**
   * void removeNamespaceObject(String)
   *
   * Removes an element from the Namespace
   */
  void removeNamespaceObject(String name)
  {
    try
    {
      // A missing name gives a null node, and any exception from deleteNode is silently discarded.
      _namespace.deleteNode(getNamespaceObject(name));
    }
    catch(Exception ignore) 
    {
    }
  }
  /**
   * void removeStack(String)
   *
   * Removes a stack block
   */
  void removeStack(String key)
  {
    _stacks.remove(key);
  }
  /**
   * void run()
   * 
   * Runs the simulator
   */
  public void run()
  {
    write(BANNER);
    // _shutdown is checked before each prompt, so a command that calls setShutdown ends the loop
    // right after it runs.
    for(;;)
    {
      if(_shutdown)
        break;
      String input = waitForInput();
      // end of input (or a read error) ends the session
      if(input == null)
        break;
      interpret(input);
    }
    shutdown();
  }
  /**
   * void run(String, String[]);
   * 
   * Runs the simulator using a script file
   */
  void run(String filename, String[] args)
  {
    BufferedReader in = null;
    try 
    {
      // The script path is relative to the home directory and is read in EncUtil's file encoding.
      InputStreamReader isr = new InputStreamReader(new FileInputStream(new File (getHomeDirectory(), filename)), EncUtil.getFileEncoding());
      in = new BufferedReader(isr);
      String input;
      while((input = in.readLine()) != null)
      {
        // Substitution happens before tokenizing, so an argument containing spaces becomes several
        // tokens.
        input = substitute(input, args);
        interpret(input);
      }
    }
    catch (IOException e)
    {
      // Lines interpreted before a read error keep their effect.
      write("Error occurred: while reading from file - " + filename + "\n");
    }
    finally 
    {
      try 
      {
        if(in != null)
          in.close();
      }
      catch(IOException ignore) {}
    }
  }
  /**
   * void setHomeDirectory(String)
   *
   * Sets the home directory for the simulator
   */
  void setHomeDirectory(String homeDirectory)
  {
    _homeDirectory = homeDirectory;
  }
  /**
   * void setShutdown()
   *
   * Flags the simulator for shutdown
   */
  void setShutdown()
  {
    _shutdown = true;
  }
  /**
   * void shutdown()
   *
   * Shutsdown the simulator
   */
  void shutdown()
  {
    write("Shutting down ... ");
    writeNewLine();
  }
  /**
   * String substitute(String, String[])
   *
   * Substitute arguments in a string with real values
   */
  String substitute(String str, String[] args)
  {
    if(args == null)
      return str;
    if(str == null)
      return str;
    StringBuffer sb = new StringBuffer();
    int size = str.length();
    for(int i = 0; i < size; i++)
    {
      char ch = str.charAt(i);
      // A '%' followed by a digit from 1 to args.length is replaced by that argument. Any other
      // character after '%' is dropped along with the '%', while a trailing '%' is kept. With args
      // {"a.xml"}, "load %1" becomes "load a.xml", "x%9" becomes "x", and "%12" becomes "a.xml2".
      if(ch == PERCENT && (i + 1) < size)
      {
        i++;
        int argID = Character.digit(str.charAt(i), 10);
        if(argID > 0 && argID <= args.length)
          sb.append(args[argID - 1]);
      }
      else
        sb.append(ch);
    }
    return sb.toString();
  }
  /**
   * String[] tokenize(String)
   * 
   * Returns an array of strings delimited by the space character
   */
  String[] tokenize(String input)
  {
    // Only the space character separates tokens, so tabs stay inside tokens and runs of spaces
    // collapse.
    _tokenizer = new StringTokenizer(input, " ");
    String[] tokens = new String[_tokenizer.countTokens()];

    for(int index = 0; index < tokens.length && _tokenizer.hasMoreTokens(); index++) 
      tokens[index] = _tokenizer.nextToken();
      
    return tokens;
  }
  /** 
   * String waitForInput()
   *
   * Returns a user entered input from the standard input 
   */
  String waitForInput()
  {
    try 
    {
      write(PROMPT);
      return _in.readLine();
    }
    catch(IOException ignore) {}
    // Null is returned on a read error, and also at end of input from readLine.
    return null;
  }
  /**
   * void write(String)
   *
   * Writes a string to the standard out
   */
  void write(String output)
  {
    try 
    {
      _out.write(output);
      // Flushing every write makes the prompt appear before the blocking readLine.
      _out.flush();
    }
    catch(IOException ignore) {}
  }
  /**
   * void writeNewLine()
   *
   * Writes a new line to the standard out
   */
  void writeNewLine()
  {
    try
    {
      _out.newLine();
    }
    catch(IOException ignore) {}
  }
  /**
   * void writeToFile(String, String)
   *
   * Write some text to a file
   */
  void writeToFile(String filename, String output)
  {
    Writer out = null;
    try 
    {
      // The file is resolved against the home directory and any existing content is replaced.
      out = new OutputStreamWriter(new FileOutputStream(new File(getHomeDirectory(), filename)), EncUtil.getFileEncoding());
      out.write(output);
      out.flush();
      out.close();
    }
    catch(IOException e)
    {
      write("Error occurred: while writing to file - " + filename + "\n");
    }
    finally
    {
      try
      {
        if(out != null)
          out.close();
      }
      catch(IOException ignore) {}
    }
  }
  /**
   * writeln(String)
   *
   * Writes some text followed by new line to standard out 
   */
  void writeln(String output)
  {
    write(output + '\n');
  }
  
  Namespace           _namespace = DNamespace.current();
  Values              _pipeline = new Values();
  /**
   * Built from this during field initialization, after _namespace and _pipeline are set but before
   * the fields below it are.
   */
  Expressions         _expressions = Expression.createExpressions(this);
  StringTokenizer     _tokenizer;
  /**
   * HISTORY_SIZE here is only the initial capacity, and addToHistory enforces the limit.
   */
  Vector              _history = new Vector(HISTORY_SIZE);
  Hashtable           _stacks = new Hashtable();
  String              _homeDirectory;
  BufferedReader      _in = new BufferedReader(new InputStreamReader(System.in));
  BufferedWriter      _out = new BufferedWriter(new OutputStreamWriter(System.out)); 
  boolean             _shutdown = false;

  static final String PROMPT = "Simulator\\>";
  static final String BANNER = 
    "\n" +
    "Intergation Server's Validation Simulator\n" +
    "acmesoft, USA\n\n";
  static final int    HISTORY_SIZE = 100;
  static final char   PERCENT = '%';
  static final String OPTIONAL_HOME_DIRECTORY = "-h";
  static final String BOOTSTRAP_DIRECTORY = "-b";
  /**
   * These paths are relative to the directory that main sets with -b.
   */
  static final String[] BOOTSTRAP_STATEMENTS =
        {
          "load schema packages/WmPublic/ns/pub/schema/w3c/structures/node.ndf",
          "load schema packages/WmPublic/ns/pub/schema/w3c/datatypes/node.ndf",
          "load schema packages/WmPublic/ns/pub/schema/w3c/xml/node.ndf",
          "load schema packages/WmPublic/ns/pub/schema/w3c/oct_2000/structures/node.ndf",
          "load schema packages/WmPublic/ns/pub/schema/w3c/oct_2000/datatypes/node.ndf",
          "load schema packages/WmPublic/ns/pub/schema/w3c/april_2000/structures/node.ndf",
          "load schema packages/WmPublic/ns/pub/schema/w3c/april_2000/datatypes/node.ndf"
        };
}
