package com.cyretra.mlogger;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * <h2>MLogEntry4Text</h2>
 * derived class for logging in (console and other) streams, which can be converted to PrintWriters. Examples (PrintWriters):<br>
 * - System.out<br>
 * - System.err<br>
 * - File - Writers<br>
 * - ...<br>
 * MLogEntry4Text is intended as a simple example of the base implementation of the engine for MLogEntries. The only difference to MLogEntry
 * is the PrintWriter, which has to be set up using the setter - methods. Alternatively a PrintWriter can be specified using the constructor.
 * If no PrintWriter is specified, System.out is used.
 * <p>
 * Here is an example:
 * <pre>MLogEntry4Text mlEntry = new MLogEntry4Text(MLogEntry.ALL);
 * <br>mlEntry.setPrintWriter(new PrintWriter(System.out));
 * <br>mlEntry.setDateFormat(MLogEntry.DATE_FORMAT);
 * <b>{@link System#out} :</b> 2017-08-30 ... rest of line</pre> 
 * <p>
 * Multi-line messages passed to println are split into separate lines; the PrintWriter is flushed after each output.
 */
public class MLogEntry4Text extends MLogEntry {
   private PrintWriter myPrintWriter;
   
   /**
    * Constructor.
    *
    * @param pMinLevel - Minimum level to be output
    * @param pMaxLevel - Maximum level to be output
    * @param pPrintWriter - Target PrintWriter
    */
   public MLogEntry4Text(int pMinLevel, int pMaxLevel, PrintWriter pPrintWriter)
   {
       super(pMinLevel, pMaxLevel);
       myPrintWriter = pPrintWriter;
   }

   /**
    * Constructor.
    *
    * @param pMinLevel - Minimum level to be output
    * @param pMaxLevel - Maximum level to be output
    */
   public MLogEntry4Text(int pMinLevel, int pMaxLevel)
   {
       // The System.out wrapper is created without auto-flush; the explicit flush after every
       // output makes lines appear promptly.
       this(pMinLevel, pMaxLevel, new PrintWriter(System.out));
   }

   /**
    * Constructor.
    *
    * @param pMaxLevel - Maximum level to be output
    * @param pPrintWriter - Target PrintWriter
    */
   public MLogEntry4Text(int pMaxLevel, PrintWriter pPrintWriter)
   {
       this(ERROR, pMaxLevel, pPrintWriter);
   }

   /**
    * Constructor for target system.out.
    *
    * @param pMaxLevel - Maximum level to be output
    */
   public MLogEntry4Text(int pMaxLevel)
   {
       this(ERROR, pMaxLevel);
   }

   /**
    * Constructor for levels ERROR to ALL.
    *
    * @param pPrintWriter - Target PrintWriter
    */
   public MLogEntry4Text(PrintWriter pPrintWriter)
   {
       this(ERROR, ALL, pPrintWriter);
   }

   /**
    * Default Constructor for target system.out.
    * 
    * Assumes minLevel=ERROR and maxLevel=ALL
    */
   public MLogEntry4Text()
   {
       this(ERROR, ALL);
   }

   
   /**
    * Allows to set the target stream.
    * @param pPrintWriter - Target PrintWriter
    */
   public void setPrintWriter(PrintWriter pPrintWriter)
   {
      myPrintWriter = pPrintWriter;
   }

   /**
    * Gets target stream.
    * @return myPrintWriter
    */
   public PrintWriter getPrintWriter()
   {
      return myPrintWriter;
   }

   @Override
   protected void println(String pStrg)
   {
      if(pStrg != null && (pStrg.contains("\n") || pStrg.contains("\r")))
      {
         // Both CR and LF count as separators, so CRLF creates no empty line and blank lines
         // inside the message are dropped.
         StringTokenizer st = new StringTokenizer(pStrg, "\n\r");
         while(st.hasMoreTokens())
         {
            String s = st.nextToken();
            myPrintWriter.println(s);
         }
      }
      else
         myPrintWriter.println(pStrg);
      
      myPrintWriter.flush();
   }

   @Override
   protected void print(String pStrg)
   {
      // Throws NullPointerException if no writer is set, as the println variant also does.
      myPrintWriter.print(pStrg);
      myPrintWriter.flush();
   }
   
}
