/*
 * Routes log calls at several levels to MLogEntry outputs: each call loads a default entry on
 * first use, rewrites "..." / ": Ok." / ": Error." messages to add elapsed times, finds the
 * calling class and method from the stack trace, and hands the text or a lazily built message to
 * every matching entry. Entries come from two shared lists, one for the whole application and one
 * per thread name, and the per-thread ones are asked first. Timing stacks are also kept per thread
 * name. runWithSimpleLogging registers a temporary per-thread entry around a block, and main
 * configures a file entry, runs a threaded test or prints sample messages.
 */
package com.cyretra.mlogger;

import com.cyretra.mutils.ThrowingRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.BiConsumer;

@SuppressWarnings("rawtypes")
public class MLogger
{
  // Version informations
  
  public static final String VERSION   = MLoggerVersionHelper.VERSION ;
  public static final String COPYRIGHT = MLoggerVersionHelper.COPYRIGHT ;
  public static final String COMPANY   = MLoggerVersionHelper.COMPANY ;

  public static String getVersion() { return VERSION ; }
  public static String getCopyright() { return COPYRIGHT ; }
  public static String getCompany() { return COMPANY ; }

  // Hilfen
  
   public static String indent(int indent) {
     // Builds a string of exactly indent spaces, e.g. indent(3) gives "   "; a negative value
     // makes the StringBuilder constructor throw NegativeArraySizeException.
     StringBuilder sb = new StringBuilder(indent) ;
     for (int i=0; i< indent; i++) sb.append(' ') ;
     return sb.toString() ;
  }
  
  /**
   * Prefixes every line with the indent and ends each with '\n'; because both '\n' and '\r' are
   * delimiters, empty lines are dropped, so "a\r\n\r\nb" with indent 2 gives "  a\n  b\n", and an
   * empty input gives "".
   */
  public static String indentStrg(String pStrg, int indent) {
    StringBuilder sb = new StringBuilder() ;
    String si = indent(indent) ;
    StringTokenizer st = new StringTokenizer(pStrg, "\n\r") ;
    while (st.hasMoreTokens()) {
      sb.append(si).append(st.nextToken()).append('\n') ;
    }
    return sb.toString() ;
  }

  // Verwaltung MLogEntries

  private static final String PROP_FILENAME = "mlogger.properties" ;
  /**
   * Names a directory searched for the properties file when it is not in the working directory.
   */
  public static final String SYSTEM_PROPERTY_NAME = "mlogger.config.dir" ;
  
  // Eintraege fuer eine Anwendung
  private static Vector statMLogEntries = new Vector() ;

  // Eintraege fuer einen Thread
  private static Hashtable statThreadEntries = new Hashtable() ;

  // Für Magic (...) und (xxx: Ok.) und (xxx: Error.)
  
  private static class ThreadStackEntry {
    
    /**
     * Start time of a "..." message, used to compute the elapsed time when the matching Ok or
     * Error message arrives.
     */
    private long   myTime ;
    private String myText ;
    
    protected ThreadStackEntry(String pText) {
      myText = pText ;
      myTime = System.currentTimeMillis() ;
    }
    
    public String getText() { return myText ; }
    public long   getTime() { return myTime ; }
    
  }
  
  /**
   * Caps each thread's timing stack; when exceeded, the oldest (bottom) entry is dropped.
   */
  private final static int MAX_THREAD_STACK_SIZE = 100 ;
  /**
   * Time of the last sweep that removes stale timing entries from all threads, so the sweep runs
   * at most once per minute.
   */
  private static long statLastFullCheck = 0 ;
  /**
   * Timing stacks keyed by thread name, so threads sharing a name share one stack.
   */
  private static Hashtable statThreadStacks = new Hashtable() ;

  // Es gibt verschiedene Moeglichkeiten um per Programm neue Entries
  // fuer den Logger zu aktivieren. Diese Entries gelten fuer die gesamte
  // Applikation (alle Threads). Soll die Applikation wieder auf den
  // Standard zurueckgesetzt werden, dann muss ueber remove derselbe 
  // wieder entfernt werden.
  // Verwendung:
  // Instantiierung bzw. addMLogEntry muessen natuerlich eigentlich
  // gleich am Beginn erfolgen. Auch die Entries sollen eigentlich
  // am Ende gleich wieder geloescht werden.

  public synchronized static void addMLogEntry(MLogEntry pMLogEntry) {
    // Appended at the end; dispatch walks the list from the end, so the most recently added entry
    // is asked first.
    statMLogEntries.add(pMLogEntry) ;
  }
  
  // Wer auf einzelne Eintraege zugreift muss natuerlich dann
  // auf die ueber die Position Rücksicht nehmen und erst am 
  // Schluss wieder remove machen 
  
  public synchronized static int getMLogEntryCount() {
    // Indices used with getMLogEntry and removeMLogEntry(int) shift when earlier entries are
    // removed.
    return statMLogEntries.size() ;
  }

  public synchronized static MLogEntry getMLogEntry(int i) {
    return (MLogEntry)statMLogEntries.get(i) ;
  }

  public synchronized static Enumeration getMLogEntries() {
    return statMLogEntries.elements() ;
  }

  /**
   * Removing every entry makes the next log call run checkMLogEntries again and reload the default
   * entry.
   */
  public synchronized static void removeMLogEntry(int i) {
    statMLogEntries.remove(i) ;
  }

  public synchronized static void removeMLogEntry(MLogEntry pMLogEntry) {
    statMLogEntries.remove(pMLogEntry) ;
  }

  /**
   * Returns null when this thread name has no entries; callers must check for that.
   */
  private static Vector getThreadEntry() {
    String key = Thread.currentThread().getName() ;
    return (Vector)statThreadEntries.get(key) ;
  }

  /**
   * Same lookup, but creates and stores an empty list when none exists yet, so adding never meets
   * null.
   */
  private static Vector checkThreadEntry() {
    String key = Thread.currentThread().getName() ;
    Vector v = (Vector)statThreadEntries.get(key) ;
    if (v == null) {
      v = new Vector() ;
      statThreadEntries.put(key, v) ;
    } ;
    return v ;
  }

  public synchronized static void addMLogEntryTS(MLogEntry pMLogEntry) {
    Vector v = checkThreadEntry() ;
    v.add(pMLogEntry) ;
  }

  // Wer auf einzelne Eintraege zugreift muss natuerlich dann
  // auf die ueber die Position Rücksicht nehmen und erst am 
  // Schluss wieder remove machen 

  public synchronized static int getMLogEntryCountTS() {
    Vector v = getThreadEntry() ;
    // A thread with no list yet counts as having zero entries.
    return (v != null ? v.size() : 0) ;
  }

  public synchronized static MLogEntry getMLogEntryTS(int i) {
    Vector v = getThreadEntry() ;
    return (v != null ? (MLogEntry)v.get(i) : null) ;
  }

  public synchronized static Enumeration getMLogEntriesTS() {
    Vector v = getThreadEntry() ;
    // Unlike the global variant, this returns null rather than an empty enumeration when the
    // thread has no entries.
    return (v != null ? v.elements() : null) ;
  }

  public synchronized static void removeMLogEntryTS(int i) {
    Vector v = getThreadEntry() ;
    if (v != null) v.remove(i) ;
  }

  public synchronized static void removeMLogEntryTS(MLogEntry pMLogEntry) {
    Vector v = getThreadEntry() ;
    if (v != null) v.remove(pMLogEntry) ;
  }

  // Magic (...) und (xxx: Ok.) und (xxx: Error.)
  
  private synchronized static String checkMagic(String s, int i) {
    
    // Closes the newest open "..." whose text equals the part before the colon and splices the
    // result after ": ", e.g. "Load: Ok." with i=4 becomes "Load: " + "12 ms" + " Ok." = "Load: 12
    // ms Ok."; markers like "<nostack>" replace the time when nothing matches.
    String text = s.substring(0, i) ;
    String add  = "" ;
    
    // Bestimmen des Stacks
    String key = Thread.currentThread().getName() ;
    Stack stack = (Stack)statThreadStacks.get(key) ;
    if (stack != null) {
      
      // Stack gefunden
      if (stack.size() != 0) {
        int size  = stack.size() ;
        int j     = size ;
        boolean b = false ;
        // Searches from the top of the stack down, so nested operations with the same text close
        // the innermost one first.
        while ((j > 0) && !b) {
          j -- ;
          ThreadStackEntry entry = (ThreadStackEntry)stack.get(j) ;
          if (text.equals(entry.getText())) {
            // Eintraege ab j vom Stack entfernen und die vergangene Zeit anhaengen
            while (size != j) {
              size -- ;
              stack.remove(size) ;
            }
            // An emptied stack is removed so the map does not keep one entry per thread name.
            if (size == 0) statThreadStacks.remove(key) ;
            long time = System.currentTimeMillis() - entry.getTime() ;
            // Below one second gives milliseconds (350 gives "350 ms"); below 1000000 ms gives
            // fractional seconds (2500 gives "2.5 s"); longer times give whole seconds (1234567
            // gives "1234 s").
            add = (time < 1000 
                    ? "" + time + " ms"
                    : (time < 1000000 
                        ? "" + time / 1000.0 + " s"
                        : "" + time / 1000 + " s")) ;
            b = true ;
          }
        }
        if (!b) add = "<invmagic>" ;
      }
      else {
        add = "<stackempty>" ;
      }
    }
    else {
      // wenn kein Stack dann keine Ingridienz
      add = "<nostack>" ;
    }

    // Dann war's das
    s = s.substring(0, i+2)+add+s.substring(i+1) ;

    return s ;
  }

  /// Nach jedem Strich Sachen prüfen und das magische Zeugs ausführen
  
  private synchronized static String checkMagic(String s) {
    
    // Messages without a magic ending, and null, pass through unchanged.
    String res = s ;
    
    if (s != null) {
      
      int len = s.length() ;
      
      // "Load..." opens a timing entry for "Load"; a space before the dots, as in "Load ...",
      // disables this, and the same rule applies to the Ok and Error endings below.
      if (s.endsWith("...") && len > 3 && s.charAt(len - 4) != ' ') {
        // start string with ...
        String text = s.substring(0, len - 3) ;
        // Bestimmen des Stacks
        String key = Thread.currentThread().getName() ;
        Stack stack = (Stack)statThreadStacks.get(key) ;
        if (stack == null) {
          stack = new Stack() ;
          statThreadStacks.put(key, stack) ;
        }
        // The start message itself is returned unchanged; only its text and current time are
        // remembered.
        stack.push(new ThreadStackEntry(text)) ;
        if (stack.size() > MAX_THREAD_STACK_SIZE) stack.remove(0) ;
        // Hoechstens einmal pro Minute Eintraege entfernen, die aelter als eine Stunde sind
        synchronized (statThreadStacks) {
          long curtime = System.currentTimeMillis() ;
          // Sweeps all threads' stacks for entries older than one hour (3600000 ms), at most once
          // per minute (60000 ms).
          if (statLastFullCheck < curtime - 60000) {
            statLastFullCheck = curtime ;
            long time = curtime - 3600000 ;
            Enumeration e = statThreadStacks.keys() ;
            while (e.hasMoreElements()) {
              String k = (String)e.nextElement() ;
              Stack v = (Stack)statThreadStacks.get(k) ;
              if (v == null) continue ;
              // Entries are pushed in time order, so the oldest sit at index 0 and the loop stops
              // at the first entry that is recent enough.
              while (v.size() != 0) {
                if (((ThreadStackEntry)v.get(0)).getTime() < time) {
                  ThreadStackEntry tse = (ThreadStackEntry)v.get(0) ;
                  System.out.println("MLogger: remove entry [ "+tse.getText()+" ].");
                  v.remove(0) ;
                }
                else break ;
              }
              if (v.size() == 0) {
                System.out.println("MLogger: remove stack.");
                statThreadStacks.remove(k) ;
              }
            }
          }
        }
      }
      else if (s.endsWith(": Ok.") && len > 5 && s.charAt(len - 6) != ' ') {
        // len - 5 is the index of the colon, e.g. 4 for "Load: Ok.".
        res = checkMagic(s, len - 5) ;
      }
      else if (s.endsWith(": Error.") && len > 8 && s.charAt(len - 9) != ' ') {
        // len - 8 is the index of the colon, e.g. 4 for "Load: Error.".
        res = checkMagic(s, len - 8) ;
      }

    }
    
    return res ;
    
  }

  /// Pruefen ob neue Entries aus Property-Datei benoetigt .
  
  public synchronized static void checkMLogEntries() {
    // Runs only while the global list is empty, so once an entry exists the files are not read
    // again.
    if (statMLogEntries.size() == 0) {
      
      MLogEntry mle = null ;

      InputStream is = null ;
      
      try {
        // Im aktuellen Directory
        try { is = new FileInputStream(PROP_FILENAME) ; } catch (IOException e) { } ;
        // Im Conf Directory laut System Property
        if (is == null) {
          // Second place searched is the directory named by the system property; the classpath
          // root is tried last.
          String dir = System.getProperty(SYSTEM_PROPERTY_NAME) ;
          if (dir != null) {
            try { is = new FileInputStream(new File(dir, PROP_FILENAME)) ; } catch (IOException e) { } ;
          }
        }
        // Aus der Anwendung
        if (is == null) is = MLogger.class.getResourceAsStream("/"+PROP_FILENAME) ;
        // If no file or resource is found, nothing is read and the text entry below is used.
        if (is != null) {
          System.out.println("Found " + PROP_FILENAME + ".") ;
          Properties p = new Properties() ;
          // A load failure is only reported; parsing continues with whatever properties were read.
          try { p.load(is) ; } catch (Exception ex) { System.out.println("Error loading properties: " + ex.getMessage()) ; ex.printStackTrace() ; } ;
          try {
            String cn = p.getProperty("StdMLogEntry") ;
            if (cn != null) {
              cn = cn.trim() ;
              if (cn.length() > 0) {
                // The StdMLogEntry property names the MLogEntry class; it needs a public
                // no-argument constructor, and any failure falls back to the default entry.
                Class c = Class.forName(cn) ;
                mle = (MLogEntry)c.newInstance() ;
              }
            }
          }
          catch (Exception ex) {
            System.out.println("Can't create new instance of mlogentry: " + ex.getMessage()) ;
            ex.printStackTrace() ;
          }
          // init receives all loaded properties, so the entry class can read its own settings from
          // the same file.
          if (mle != null) mle.init(p) ;
        }
      }
      finally {
        // Closes the stream in every case, including after a failed load or instantiation.
        if (is != null) try { is.close() ; } catch (IOException e) { } ;
      }
      
      // One entry is always added here, so later dispatches have at least one global output.
      addMLogEntry(mle != null ? mle : new MLogEntry4Text()) ;
    }
  }

  // Dispatchers
  
  private static String getCallerMethodName(int idx) {
    
    // A fresh Throwable captures the current call stack without throwing it.
    Throwable t = new Throwable("X") ;
    StackTraceElement stes[] = t.getStackTrace() ;
    
    // Wenn es mit der Methode main anfaengt ist es 
    // Wahrscheinlich ein Direktaufruf aus der Console.
    // Wenn es eine SimpleLogger Klasse gibt, diese aber  
    // überspringen.
    for (int i=0; i<stes.length; i++) {
      StackTraceElement ste = stes[i] ;
      String cni = ste.getClassName() ;
      // Frames of this class are skipped unless they are main, so a direct run of main is reported
      // as MLogger.main.
      if ("com.cyretra.mlogger.MLogger".equals(cni)) {
        String mni = ste.getMethodName() ;
        if ("main".equals(mni)) return cni + "." + mni ;
      }
      else {
        // The first frame outside this class and SimpleLogger is the caller, returned as
        // "class.method".
        if (!"org.slf4j.impl.SimpleLogger".equals(cni)) {
          String mni = ste.getMethodName() ;
          return cni + "." + mni ;
        }
      }
    }
    
    // Default im Errorfall oder wenn es mit SimpleLogger error direkt 
    // von der Console gestartet wird...
    String cn = stes[idx].getClassName() ;
    // Reached only if every frame belongs to this class or SimpleLogger; idx then selects a fixed
    // depth (4 from dispatch, 3 from checkLevel) as the reported location.
    String mn = stes[idx].getMethodName() ;
    return cn + "." + mn ;
    
  }

  private static void dispatch(int pLevel, BiConsumer<MLogEntry, String> c) {

    // The caller location is computed at most once, and only if at least one entry exists.
    String location = null ;

    Vector v = getThreadEntry() ;
    if (v != null) {
      int size = v.size() ;
      // Per-thread entries are asked from newest to oldest before any global entry.
      for (int i=size-1; i>=0; i--) {
        MLogEntry le = (MLogEntry)v.get(i) ;
        if (location == null) location = getCallerMethodName(4) ;
        if (le.checkLevel(location, pLevel)) c.accept(le, location) ;
        // An entry with break-after-output ends dispatch here, even if its level check rejected
        // the message, so the remaining thread entries and all global entries are skipped.
        if (le.getBreakAfterOutput()) return ;
      }
    }

    // Global entries are also asked newest first, and every matching one receives the message.
    int size = statMLogEntries.size() ;
    for (int i=size-1; i>=0; i--) {
      MLogEntry  le = (MLogEntry)statMLogEntries.get(i) ;
      if (location == null) location = getCallerMethodName(4) ;
      if (le.checkLevel(location, pLevel)) c.accept(le, location) ;
    }

  }

  private static void println(int pLevel, String pStrg) {
    checkMLogEntries() ;
    // The magic rewrite runs once before dispatch, so every entry gets the same text and timing
    // stacks change only once per call.
    String msg = checkMagic(pStrg) ;
    dispatch(pLevel, (le, location) -> le.println(location, pLevel, msg)) ;
  }

  private static void print(int pLevel, String pStrg) {
    checkMLogEntries() ;
    String msg = checkMagic(pStrg) ;
    dispatch(pLevel, (le, location) -> le.print(location, pLevel, msg)) ;
  }

  private static void println(int pLevel, IMessageBuilder mb) {
    checkMLogEntries() ;
    // Wrapping in MMessageBuilder caches the built text, so several entries share one build, and
    // no build happens if no entry writes.
    IMessageBuilder mb2 = (mb instanceof MMessageBuilder ? mb : new MMessageBuilder(mb)) ;
    // Uebergabe des messagebuilders weiters ....
    dispatch(pLevel, (le, location) -> le.println(location, pLevel, mb2));
  }

  private static void print(int pLevel, IMessageBuilder mb) {
    checkMLogEntries() ;
    IMessageBuilder mb2 = (mb instanceof MMessageBuilder ? mb : new MMessageBuilder(mb)) ;
    // Uebergabe des messagebuilders weiters ....
    dispatch(pLevel, (le, location) -> le.print(location, pLevel, mb2));
   }

  /**
   * Returns true as soon as any global or per-thread entry accepts the level for the calling
   * location, so callers can skip building expensive messages.
   */
  private synchronized static boolean checkLevel(int pLevel) {
    String location = null ;
    Enumeration e1 = statMLogEntries.elements() ;
    while (e1.hasMoreElements()) {
      MLogEntry le = (MLogEntry)e1.nextElement() ;
      if (location == null) location = getCallerMethodName(3) ;
      if (le.checkLevel(location, pLevel)) return true ;
    }
    Vector v = getThreadEntry() ;
    if (v != null) {
      Enumeration e2 = v.elements() ;
      while (e2.hasMoreElements()) {
        MLogEntry le = (MLogEntry)e2.nextElement() ;
        if (location == null) location = getCallerMethodName(3) ;
        if (le.checkLevel(location, pLevel)) return true ;
      }
    }
    return false ;
  }

  // Variants of output
  
  /// convert throwable to String for output
  
  public static String convThrowable2String(String pStrg, Throwable t) {
    // Appends the full stack trace after a newline; a null throwable leaves the text unchanged.
    if (t != null) {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      return pStrg + '\n' + sw.toString() ;
    } 
    else {
      return pStrg ;   
    }
  }

  /// ErrorMessages
  
  public static void err(String pStrg) { println(MLogEntry.ERROR, pStrg) ; }
  public static void err(IMessageBuilder mb) { println(MLogEntry.ERROR, mb) ; }

  /**
   * The lambda defers converting the stack trace until an entry actually outputs the message.
   */
  public static void err(String pStrg, Throwable t) { println(MLogEntry.ERROR, () -> convThrowable2String(pStrg, t)) ; }
  public static void err(IMessageBuilder mb, Throwable t) { println(MLogEntry.ERROR, () -> convThrowable2String(mb.getMessage(), t)) ; }

  public static boolean checkerr() { return checkLevel(MLogEntry.ERROR) ; }

  /// WarningMesssages
  
  public static void wrn(String pStrg) { println(MLogEntry.WARNING, pStrg) ; }
  public static void wrn(IMessageBuilder mb) { println(MLogEntry.WARNING, mb) ; }

  public static void wrn(String pStrg, Throwable t) { println(MLogEntry.WARNING, () -> convThrowable2String(pStrg, t)) ; }
  public static void wrn(IMessageBuilder mb, Throwable t) { println(MLogEntry.WARNING, () -> convThrowable2String(mb.getMessage(), t)) ; }

  public static boolean checkwrn() { return checkLevel(MLogEntry.WARNING) ; }

  // Informationmessages
  
  public static void inf(String pStrg) { println(MLogEntry.INFO, pStrg) ; }
  public static void inf(IMessageBuilder mb) { println(MLogEntry.INFO, mb) ; }
  /**
   * The format is applied only when an entry uses the message, through the MMessageFormater
   * builder.
   */
  public static void inf(String pFormat, Object... pObjects) { println(MLogEntry.INFO, new MMessageFormater(pFormat, pObjects)) ; }
  public static void inf() { println(MLogEntry.INFO, "") ; }

  public static boolean checkinf() { return checkLevel(MLogEntry.INFO) ; }

  // Simple Messages
  
  public static void msg(String pStrg) { println(MLogEntry.MESSAGE, pStrg) ; }
  public static void msg(IMessageBuilder mb) { println(MLogEntry.MESSAGE, mb) ; } 
  public static void msg(String pFormat, Object... pObjects) { println(MLogEntry.MESSAGE, new MMessageFormater(pFormat, pObjects)) ; }
  public static void msg() { println(MLogEntry.MESSAGE, "") ; }

  public static boolean checkmsg() { return checkLevel(MLogEntry.MESSAGE) ; }

  // Debug Messages
  
  public static void deb(String pStrg) { println(MLogEntry.DEBUG, pStrg) ; }
  public static void deb(IMessageBuilder mb) { println(MLogEntry.DEBUG, mb) ; }
  public static void deb(String pFormat, Object... pObjects) { println(MLogEntry.DEBUG, new MMessageFormater(pFormat, pObjects)) ; }
  public static void deb() { println(MLogEntry.DEBUG, "") ; }

  public static boolean checkdeb() { return checkLevel(MLogEntry.DEBUG) ; }

  // Messages of level 5
  
  public static void println(String pStrg) { println(MLogEntry.ALL, pStrg) ; }
  public static void println(IMessageBuilder mb) { println(MLogEntry.ALL, mb) ; }
  public static void println(String pFormat, Object... pObjects) { println(MLogEntry.ALL, new MMessageFormater(pFormat, pObjects)) ; }
  public static void println() { println(MLogEntry.ALL, "") ; }

  public static void print(String pStrg) { print(MLogEntry.ALL, pStrg) ; }
  public static void print(IMessageBuilder mb) { print(MLogEntry.ALL, mb) ; }
  public static void print(String pFormat, Object... pObjects) { print(MLogEntry.ALL, new MMessageFormater(pFormat, pObjects)) ; }

  public static boolean checkall() { return checkLevel(MLogEntry.ALL) ; }

  // Special
  
  /// Run form with simple logging <br />
  /// - pFormat as printstring for logging <br />
  /// - pMaxLevel as maximum acceptable loglevel <br />
  /// - r obviously as runnable <br />
  /// example: <br />
  /// MLogger.runWithSimpleLogging("%date #%id\t%msg", 3, () -> { ... }) ; 

  public static <E extends Exception> void runWithSimpleLogging(String pFormat, int pMaxLevel, ThrowingRunnable<E> r) throws E {
    MLogEntry mle = new MLogEntry4Text() ;
    mle.setMLogFormat(pFormat) ;
    mle.setMaxLevel(pMaxLevel) ;
    // Break-after-output keeps messages from this thread out of the global entries while the block
    // runs.
    mle.setBreakAfterOutput(true) ;
    // Registered for the current thread name only, so other threads keep their usual outputs.
    addMLogEntryTS(mle) ;
    try {
      r.run() ;
    } finally {
      // Removed in finally, so the entry is gone even if the runnable throws.
      removeMLogEntryTS(mle) ;
    }
  }
  
  public static <E extends Exception> void runWithSimpleLogging(String pFormat, ThrowingRunnable<E> r) throws E { 
    runWithSimpleLogging(pFormat, MLogEntry.ALL, r) ;
  } ;
  
  public static <E extends Exception> void runWithSimpleLogging(int pMaxLevel, ThrowingRunnable<E> r) throws E { 
    runWithSimpleLogging("%msg", pMaxLevel, r) ;
  } ;

  public static <E extends Exception> void runWithSimpleLogging(ThrowingRunnable<E> r) throws E {
    runWithSimpleLogging("%msg", MLogEntry.ALL, r) ;
  } ;

  // Hilfen
  
  private static void sleep(long ms) {
    // Interruption and other exceptions are ignored; the sleep can end early.
    try { Thread.sleep(ms) ; } catch (Exception e) { }
  }

  // Hauptaufruf
  
  public static void main(String[] args) {

    // Seven or nine arguments configure a file entry for the main thread; "." stands for null in
    // each position.
    if ((args.length == 7) || (args.length == 9)) {
      MLogEntry4File le = new MLogEntry4File() ;
      le.setBaseDirectory(args[0].equals(".") ? null : args[0]) ;
      le.setBaseFileName(args[1].equals(".") ? null : args[1]) ;
      le.setDateTimeSeparator(args[2].equals(".") ? null : args[2]) ;
      le.setDateTimeFormat(args[3].equals(".") ? null : args[3]) ;
      le.setIndexSeparator(args[4].equals(".") ? null : args[4]) ;
      le.setIndexFormat(args[5].equals(".") ? null : args[5]) ;
      le.setExtension(args[6].equals(".") ? null : args[6]) ;
      if (args.length == 9) {
        // Nine arguments add a maximum file size and a maximum file count; a non-numeric value
        // throws NumberFormatException.
        le.setMaxFileSize(args[7] == null ? -1L : Long.parseLong(args[7])) ;
        le.setMaxFileCount(args[8] == null ? -1 : Integer.parseInt(args[8])) ;
      } ;
      addMLogEntryTS(le) ;
    }

    else if ((args.length == 1) && args[0].equals("-test")) {
      // This first log call loads the default global entry, so getMLogEntry(0) below finds it.
      deb("Start test...") ;
      // Lowers the global entry's maximum level to MESSAGE, so debug lines from the test threads
      // reach only their own file entries.
      getMLogEntry(0).setMaxLevel(MLogEntry.MESSAGE) ;
      Thread t1 = new Thread() { public void run() {
        MLogEntry4File le = new MLogEntry4File() ;
        addMLogEntryTS(le) ;
        int i = 0 ;
        // Each thread logs continuously through its own file entry until interrupted.
        while (!isInterrupted()) { deb("This is Thread 1 message " + i) ; i++; }
      } } ;
      Thread t2 = new Thread() { public void run() {
        MLogEntry4File le = new MLogEntry4File() ;
        addMLogEntryTS(le) ;
        int i = 0 ;
        while (!isInterrupted()) { deb("This is Thread 2 message " + i) ; i++; }
      } } ;
      t1.start() ;
      sleep(500) ;
      t2.start() ;
      // Blocks until input arrives on the console, then stops both threads.
      try { System.in.read() ; } catch (Exception e) { } ;
      t1.interrupt() ;
      t2.interrupt() ;
    }

    else if (args.length != 0) {
      // Any other non-empty argument list prints usage and returns without the sample output.
      err("Invalid syntax.");
      inf("Syntax: mlogger [ -test ] | [ basedir basefn datetimesep datetimefrm indexsep indexfrm ext [ maxfs maxfc ] ]");
      inf(" basedir     = base directory for log files, without ending file separator ('.' = null)");
      inf(" basefn      = base file name for log files, without path and without extension ('.' = null)");
      inf(" datetimesep = separator for log files between basefn and date/time ('.' = null)");
      inf(" datetimefrm = format of date and time, if used in log file name ('.' = null)");
      inf(" indexsep    = separator prior index, if index is not 0 ('.' = null)");
      inf(" indexfrm    = number format for index, if index is not 0 ('.' = null)");
      inf("               (\"0000\" meens 4 digits, \"####\" meens maximum 4 digits)");
      inf(" ext         = extension for log files incl. '.' (only '.' = null)");
      inf(" maxfs       = maximum file size (in bytes)");
      inf(" maxfc       = maximum file count");
      inf("Examples:");
      inf(" mlogger d:\\temp\\acme\\logs log _ yyyy-MM-dd-HH-mm _ 0000 .txt" );
      inf(" mlogger d:\\temp\\acme\\logs log _ yyyy-MM-dd-HH-mm _ 0000 .txt 256 3" );
      return ;
    }

    // Emits one sample message at each level, plus one with a throwable, through the configured
    // entries.
    msg(MLoggerVersionHelper.WELCOME_MESSAGE);
    msg("ThreadName = " + Thread.currentThread().getName());
    err("This is an error message (with throwable) from MLogger.", new Exception("Hallo World!"));
    err("This is an error message (without throwable) from MLogger.");
    wrn("This is a warning message from MLogger.");
    inf("This is an information message from MLogger.");
    msg("This is a 'normal' message from MLogger.");
    deb("This is a debug message from MLogger.");
    println("This is a message from MLogger.") ;
    println() ;

  }

  /**
   * Protected, so the class is not created directly yet can still be subclassed.
   */
  protected MLogger() { }

}
