package com.cyretra.mlogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * <h2>MLogEntry4File</h2>
 * derived class for logging in files. 
 * <p>
 * All basefunctionality is implemented in MLogEntry. 
 * <p>
 * <h4>General Initialization</h4>
 * Instantiate by one of the constructor types:
 * <pre>
 * public MLogEntry4File(int pMinLevel, int pMaxLevel);
 * public MLogEntry4File(int pMaxLevel);
 * public MLogEntry4File();</pre>
 * Initialization of the different parts of a filename is provided by means of the different available setter-methods. <br> 
 * All parts of the resulting filename are optional. File names have the format:
 * <pre>
 * [basedirectory] basefilename [datetimeseparator datetime] [indexseparator index] extension</pre>
 * The index part is omitted for index 0.
 * <p>
 * In daily rolling mode you will get files like:
 * <pre>
 * log_2017-07-12.log
 * log_2017-07-13.log
 * ....</pre>
 * In size/count mode you will get files like:
 * <pre>
 * log.log
 * log_0001.log
 * log_0002.log</pre>
 * Here the file gets created first as log.log. If its size reaches the max file size, 
 * the file with the highest index (maxFileCount-1) gets deleted and the others are renamed accordingly: 
 * log_0001.log becomes log_0002.log, log.log becomes log_0001.log ... and a new log.log is started.
 * If an index format of 0000 is not sufficient, 
 * redefine the format as 0 or as 00 or 000 or even 00000, depending on your needs.
 * <br>
 * When cloned, the name of the current thread (or a random number) is appended to the base file name 
 * of the clone, thus allowing thread based separation on filesystem level.
 * <p>
 * Default file extension is .log
 * <p>
 */
public class MLogEntry4File extends MLogEntry4Text {
   /**
    * The file name is rebuilt from these parts for every output, so a change to any of them takes
    * effect on the next line.
    */
   private String myBaseDirectory = null;
   private String myBaseFileName = "log";
   private String myDateTimeSeparator = "_";  // only used if datetimeformat != null
   /**
    * Null means no date/time in the name, so the name stays constant and size/count rolling can
    * rotate it.
    */
   private String myDateTimeFormat; // must be null for size/count mode
   private SimpleDateFormat sdf;
   private String myIndexSeparator = "_";
   private String myIndexFormat;
   private DecimalFormat df;
   private String myExtension = ".log";
   private long myMaxFileSize = -1;
   private int myMaxFileCount = -1;

   private String myCurFileName = null;

   
   /**
    * Constructor.
    *
    * @param pMinLevel - Minimum level to be logged
    * @param pMaxLevel - Maximum level to be logged
    */
   public MLogEntry4File(int pMinLevel, int pMaxLevel)
   {
       // A null PrintWriter is passed here; checkFileName opens the file lazily before the first
       // output.
       super(pMinLevel, pMaxLevel, null);
       initDailyRolling();
   }

   /**
    * Constructor. Assumes minLevel = ERROR
    *
    * @param pMaxLevel - Maximum level to be logged
    */
   public MLogEntry4File(int pMaxLevel)
   {
       super(pMaxLevel, null);
       initDailyRolling();
   }

   /**
    * Constructor. Assumes min/max level ERROR/ALL
    */
   public MLogEntry4File()
   {
       super(null);
       initDailyRolling();
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      MLogEntry4File mle = (MLogEntry4File)super.clone();
      String basefilename = mle.getBaseFileName();
      String threadname = Thread.currentThread().getName();
      // Each clone writes to its own file, e.g. "log" on thread "main" becomes "log_main"; a
      // random number is used when the thread name is null.
      mle.setBaseFileName((basefilename != null ? basefilename+"_" : "") + 
            (threadname != null ? threadname.replace(" ", "_") : ""+(int)(Math.random()*1000000)));
      return mle;
   }
   
   /**
    * Allows to set the file name base directory
    * <br>
    * Default is <b><i><samp>null</samp></i></b>
    * <br>
    * Note that a trailing fileseparator is added if needed. 
    * @param pBaseDirectory - The directory prefixing filename
    */
   public void setBaseDirectory(String pBaseDirectory)
   {
      myBaseDirectory = pBaseDirectory;
   }

   /**
    * Gets base directory.
    * @return my BaseDirectory 
    */
   public String getBaseDirectory()
   {
      return myBaseDirectory;
   }

   /**
    * Allows to set the base of the file name.
    * <br>
    * Default: "log"
    * @param pBaseFileName - The prefix any filename
    */
   public void setBaseFileName(String pBaseFileName)
   {
      myBaseFileName = pBaseFileName;
   }

   /**
    * Gets base of the file name.
    * @return myBaseFileName
    */
   public String getBaseFileName()
   {
      return myBaseFileName;
   }

   /**
    * Allows to set the separator used in the date/time section of the logfile name.
    * <br>
    * Default: _<br>
    * @see MLogEntry4File#setBaseFileName
    *
    * @param pDateTimeSeparator - The separator string between baseFileName and date/time section of the file name.
    */
   public void setDateTimeSeparator(String pDateTimeSeparator)
   {
      myDateTimeSeparator = pDateTimeSeparator;
   }

   /**
    * Gets separator used between date/time section of filename.
    * @return my DateTimeSeparator
    */
   public String getDateTimeSeparator()
   {
      return myDateTimeSeparator;
   }

   /**
    * Allows to set the dynamic part code of the logfile name.
    * <br>
    * see {@link java.text.SimpleDateFormat} for details about the format codes allowed.<br>
    * Default: yyyy-MM-dd<br>
    * null omits the date/time section.
    * @see MLogEntry4File#setBaseFileName
    *
    * @param pDateTimeFormat - The format used by SimpleDateFormat to convert time into filename
    */
   public void setDateTimeFormat(String pDateTimeFormat)
   {
      myDateTimeFormat = pDateTimeFormat;
      sdf = myDateTimeFormat != null ? new SimpleDateFormat(myDateTimeFormat) : null;
   }

   /**
    * Gets the date/time part of filename.
    * @return my DateTimeFormat
    */
   public String getDateTimeFormat()
   {
      return myDateTimeFormat;
   }

   /**
    * Allows to set the separator used in the index section of the logfile name.
    * <br>
    * Default: _<br>
    * @see MLogEntry4File#setBaseFileName
    *
    * @param pIndexSeparator - The separator string between date/time section and index section of the file name.
    */
   public void setIndexSeparator(String pIndexSeparator)
   {
      myIndexSeparator = pIndexSeparator;
   }

   /**
    * Gets separator used before the index section of filename.
    * @return my Index Separator
    */
   public String getIndexSeparator()
   {
      return myIndexSeparator;
   }

   /**
    * DecimalFormat used for index value in the index section of the logfile name.
    * <br>
    * Default: 0000<br>
    * null omits the index section.
    * @see MLogEntry4File#setBaseFileName
    *
    * @param pIndexFormat - The format used by DecimalFormat to convert index number into index section of filename
    */
   public void setIndexFormat(String pIndexFormat)
   {
      myIndexFormat = pIndexFormat;
      // The DecimalFormat is cached here; calcFileName relies on it whenever myIndexFormat is
      // non-null, and a null format leaves it null.
      df = myIndexFormat != null ? new DecimalFormat(myIndexFormat) : null;
   }

   /**
    * Gets the format of index section of filename. 
    * @return  myIndexFormat
    */
   public String getIndexFormat()
   {
      return myIndexFormat;
   }

   /**
    * Allows to set the file extension.
    * <br>
    * The extension is always appended to the file name.<br>
    * Default: .log
    * <br>
    * Note that you can modify the trailing period into a trailing comma or any other sign you like.
    * 
    * @param pExtension - the extension used
    */
   public void setExtension(String pExtension)
   {
      myExtension = pExtension;
   }

   /**
    * Gets file extension.
    * @return myExtension
    */
   public String getExtension()
   {
      return myExtension;
   }

   /**
    * Allows to set the file size for size based rollover in bytes.
    * <br>
    * If the actual logfile size reaches this number, the file with the highest index (maxFileCount-1) gets deleted, 
    * the other files get renamed to the next higher index and the logging continues in a new file without index.
    * <br>
    * Default: -1 (no size based rollover)
    * 
    * @param pMaxFileSize - the maximum size of the current file.
    */
   public void setMaxFileSize(long pMaxFileSize)
   {
      myMaxFileSize = pMaxFileSize;
   }

   /**
    * Gets max file size in bytes.
    * @return myMaxFileSize
    */
   public long getMaxFileSize()
   {
      return myMaxFileSize;
   }

   /**
    * Allows to set the maximum number of files used by the size based rollover mechanism.
    * <br>
    * See MLogEntry4File::setMaxFileSize.
    * <br>
    * Default: -1
    * 
    * @param pMaxFileCount - the maximum number of rolling files
    */
   public void setMaxFileCount(int pMaxFileCount)
   {
      myMaxFileCount = pMaxFileCount;
   }

   /**
    * Gets max file count.
    * @return myMaxFileCount
    */
   public int getMaxFileCount()
   {
      return myMaxFileCount;
   }

   /**
    * Allows to init this mlogger for daily rollover mode.
    */
    public void initDailyRolling()
    {
       setBaseDirectory(null);
       setBaseFileName("log");
       setDateTimeSeparator("_");
       setDateTimeFormat("yyyy-MM-dd"); 
       setIndexSeparator("_");
       setIndexFormat("0000"); 
       setExtension(".log");
       setMaxFileSize(-1); 
       setMaxFileCount(-1);
    }
   
    /**
     * Allows to init this mlogger for size - count mode.
     * <br>
     * For any additional detail see
     * @see com.cyretra.mlogger.MLogEntry4File#setMaxFileSize(long)
     * <br>
     * and 
     * @see com.cyretra.mlogger.MLogEntry4File#setMaxFileCount(int)
     * 
     * @param pMaxFileSize - The size every file, when oversized, triggers rollover
     * @param pMaxFileCount - The number of rolling files used
     */
    public void initSizeCountRolling(long pMaxFileSize, int pMaxFileCount)
    {
       setBaseDirectory(null);
       setBaseFileName("log");
       // A null separator is skipped in calcFileName, and since the format is also null, no date
       // part appears.
       setDateTimeSeparator(null);
       setDateTimeFormat(null); 
       setIndexSeparator("_");
       setIndexFormat("0000"); 
       setExtension(".log");
       setMaxFileSize(pMaxFileSize); 
       setMaxFileCount(pMaxFileCount);
    }
   
   @Override
   public void init(Properties p)
   {
      super.init(p);
      String basedirectory = p.getProperty("BaseDirectory");
      if(basedirectory != null)
         setBaseDirectory(basedirectory);
      
      String basefilename = p.getProperty("BaseFileName");
      if(basefilename != null)
         setBaseFileName(basefilename);
      
      String datetimeseparator = p.getProperty("DateTimeSeparator");
      if(datetimeseparator != null)
         setDateTimeSeparator(datetimeseparator);
      
      String datetimeformat = p.getProperty("DateTimeFormat");
      if(datetimeformat != null)
         setDateTimeFormat(datetimeformat);
      
      String indexseparator = p.getProperty("IndexSeparator");
      if(indexseparator != null)
         setIndexSeparator(indexseparator);
      
      String indexformat = p.getProperty("IndexFormat");
      if(indexformat != null)
         setIndexFormat(indexformat);
      
      String extension = p.getProperty("Extension");
      if(extension != null)
         setExtension(extension);
      
      String maxfilesize = p.getProperty("MaxFileSize");
      if(maxfilesize != null)
         setMaxFileSize(Long.parseLong(maxfilesize));
      
      String maxfilecount = p.getProperty("MaxFileCount");
      if(maxfilecount != null)
         setMaxFileCount(Integer.parseInt(maxfilecount));
   }
   
   private String calcFileName(int i, Date now)
   {
      StringBuilder sb = new StringBuilder();
      if(myBaseDirectory != null)
      {
         sb.append(myBaseDirectory);
         if(!myBaseDirectory.endsWith(File.separator))
            sb.append(File.separator);
      }
      if(myBaseFileName != null)
         sb.append(myBaseFileName);
      if(myDateTimeFormat != null)
      {
         if(myDateTimeSeparator != null)
            sb.append(myDateTimeSeparator);
         
         sb.append(sdf.format(now));
      }
      // Index 0 is the active file and gets no index part, e.g. "log.log", then "log_0001.log".
      if(myIndexFormat != null && i != 0)
      {
         if(myIndexSeparator != null)
            sb.append(myIndexSeparator);
         sb.append(df.format(i));
      }
      if(myExtension != null)
         sb.append(myExtension);
      return sb.toString();
   }
      
   protected void checkFileName()
   {
      Date now = new Date();
      String fn = calcFileName(0, now);
      
      if(myMaxFileSize > 0)
      {
         // check file size if necessary ... 
         long size = -1;
         FileInputStream is;
         try
         {
            is = new FileInputStream(fn);
            try
            {
               // available() serves as the file size here; a missing file leaves size at -1, so no
               // rollover happens.
               size = is.available();
            } catch (IOException e) {
            } finally {
               try { is.close(); } catch (IOException e) { }
            }
         } catch (FileNotFoundException e1) {
         }
         
         // With myMaxFileCount <= 1 the delete removes fni for index 0 or below and the loop does
         // not run.
         if(size >= myMaxFileSize)
         {
            // ok, cur file too big ...
            String fni;
            // rename all files, deleting the oldest one ...
            fni = calcFileName(myMaxFileCount-1, now);
            (new File(fni)).delete();

            PrintWriter pw = getPrintWriter();
            if(pw != null)
            {
               // close fn, otherwise renaming is not possible ...
               pw.close(); setPrintWriter(null); myCurFileName = null;
            }
            
            for(int i = myMaxFileCount-1; i > 0; i--)
            {
               String fnj = calcFileName(i-1, now);
               // Renames go from high to low index so no existing file is overwritten; rename
               // results are not checked.
               new File(fnj).renameTo(new File(fni));
               fni = fnj;
            }
            // ... so the current file will be created anew (empty)
         }
         
      }
      
      // A date change in daily mode alters fn, which closes the old file and opens the new day's
      // file.
      if(myCurFileName == null || !myCurFileName.equals(fn)) 
      {
         PrintWriter pw = getPrintWriter();
         if(pw != null)
            pw.close();

         try {
            // Opens in append mode, so a restart continues the existing file.
            pw = new PrintWriter(new FileOutputStream(fn, true));
         } catch (FileNotFoundException e) {
            // The closed writer is dropped, so nothing is written until a later call opens the file.
            System.out.println("Can't open log file: " + e.getMessage());
            setPrintWriter(null);
            return;
         }
         setPrintWriter(pw);
         myCurFileName = fn;
      }
   }
   
   @Override
   protected void println(String pStrg)
   {
      checkFileName();
      
      if(getPrintWriter() != null)
         super.println(pStrg);
   }

   @Override
   protected void print(String pStrg)
   {
      checkFileName();
      
      if(getPrintWriter() != null)
         super.print(pStrg);
   }
   
}
