package com.cyretra.mlogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * This class is an abstract baseclass for MLogEntry4Text and MLogEntry4File. 
 * <p>
 * MLogEntry concerns with the formatting of MLog output. Therefore it basically implements all formatting functionality. 
 * The transport functionality is left abstract. MLogEntry4Text implements the transport to PrintWriters, while MLogEntry4File
 * implements the transport to files.<br>
 * Therefore other transport possibilities can be implemented easily by deriving a class from MLogEntry. 
 * MLogEntry4Text and MLogEntry4File may serve as blueprints, especially MLogEntry4Text is extremly simple.
 * <p>
 * MLogEntry also concerns with the optional abbreviation of multi-segment location names like java class names. <br>
 * This abbreviation process itself replaces all but the last two segments of the location by: 
 * <pre>
 *  1st character + '.' 
 * </pre>
 * and stops as soon as the remaining string fits into the maximum length.
 * This is already quite short, so in some cases even the abbreviated location will need clipping resp. 
 * dynamic cutting for a straight message layout. 
 * <p>
 * Values of MThreadContext can be inserted into the output by the formatter (see %mdc(key)).
 * <p>
 * The basic format string is: %date %time %lev (%loc): %msg
 * The location in this example is outer_class.inner_class<br>
 * The format string also allows for multiple other variants e.g.:<br>
 * <pre>
 * %date %time %thread %lev (%loc): %msg
 * %date %time %thread %lev (%loc(8)) in Thread %thread: %msg
 * </pre>
 * Concerning the threadname we currently simply replace all blanks by underlines. 
 * <p>
 * The settings can be initialized by means of java.util.Properties (see {@link #init(Properties)}).
 *  
 */
public abstract class MLogEntry implements Cloneable {

    /**
     * Inclusive bounds checked by checkLevel; nothing enforces min <= max, and min > max silently
     * filters out every level.
     */
    private int myMinLevel, myMaxLevel; 
    
    /**
     * Error Level Constant
     */
    public static final int ERROR = 0; 
    /**
     * Warning Level Constant
     */
    public static final int WARNING = 1; 
    /**
     * Info Level Constant
     */
    public static final int INFO = 2; 
    /**
     * Message Level Constant
     */
    public static final int MESSAGE = 3; 
    /**
     * Debug Level Constant
     */
    public static final int DEBUG = 4; 
    /**
     * All Level Constant
     */
    public static final int ALL = 5; 

    /**
     * cutmode no clipping
     */
    public static final int NO_CUT = 0;
    /**
     * cutmode clip left (keeps last part)
     */
    public static final int CUT_LEFT = 1;
    /**
     * cutmode clip right (keeps first part)
     */
    public static final int CUT_RIGHT = 2;
    /**
     * cutmode dynamic (keeps all, but output must be straight)
     */
    public static final int CUT_DYNAMIC = 3;
    /**
     * apply shortcut mechanism when clipping
     */
    public static final int USE_SHORTCUT = 8;

    
    /**
     * Default date format (yyyy-MM-dd, ISO 8601).
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Client and server presets differ only in millisecond precision and in the %thread field of
     * the matching MLOG format.
     */
    public static final String TIME_FORMAT_CLIENT = "HH:mm:ss";
    public static final String TIME_FORMAT_SERVER = "HH:mm:ss,SSS";
    public static final String MLOG_FORMAT_CLIENT = "%date %time %lev (%loc): %msg";
    public static final String MLOG_FORMAT_SERVER = "%date %time %thread %lev (%loc): %msg";
    
    protected String myDateFormat = DATE_FORMAT; // format of date
    protected String myTimeFormat = TIME_FORMAT_CLIENT; // format of time
    protected String myMLogFormat = MLOG_FORMAT_CLIENT; // format of mlog message output
    /**
     * Indexed by level constant, so the order must match ERROR..ALL; levels outside 0..length-1
     * print <%LevelError%> instead of failing.
     */
    protected String[] myLevelNames = {"Error", "Warning", "Info", "Message", "Debug", "All"}; // names of levels
    protected boolean myBreakAfterOutput = false; 
    protected int myCutMode4Location = NO_CUT; // default mode for location cut (applied in formatter) 
    /**
     * Not only a setting: dynamic cutting and %location(n) raise it to the longest value seen, so
     * later lines pad to that width.
     */
    protected int myMaxLen4Location = 0; // maximum location length (current max among all locations processed so far) 
    protected int myCutMode4ThreadName = NO_CUT; // default mode for thread name cut 
    protected int myMaxLen4ThreadName = 0; // maximum thread name length  (current max among all thread names processed so far) 

    /**
     * Constructor.
     *
     * @param pMinLevel - Minimum level to be logged
     * @param pMaxLevel - Maximum level to be logge
     */
    public MLogEntry(int pMinLevel, int pMaxLevel) {
        myMinLevel = pMinLevel;
        myMaxLevel = pMaxLevel;
    }

    /**
     * Constructor.
     *
     * @param pMaxLevel - Maximum level to be logged
     */
    public MLogEntry(int pMaxLevel) {
        // Delegates with minLevel ERROR (0), so every level from 0 up to pMaxLevel passes.
        this(ERROR, pMaxLevel);
    }

    /**
     * Constructor. Assumes minLevel=ERROR and maxLevel=ALL
     */
    public MLogEntry() {
        this(ERROR, ALL);
    }


   /**
    * Standard clone method
    */
   public Object clone() throws CloneNotSupportedException
   {
      // Shallow copy: the clone shares myLevelNames, so trimLevelNames or prepLevelNames on one
      // entry changes the names of the other too.
      return super.clone(); 
   }

   /**
    * Allows to set a minimum level. Level checks will monitor this level against the specified maxLevel 
    * (see {@link com.cyretra.mlogger.MLogEntry#setMaxLevel(int) <code>setMaxLevel(int)</code>}) and take action 
    * according to this setting. 
    * <br>
    * Default is 0 ==> ERROR.
    * @param pMinLevel - Minimum level to be logged.
    */
   public void setMinLevel(int pMinLevel)
   {
      myMinLevel = pMinLevel;
   }

   /**
    * Gets Minimum level to be logged.
    * @return myMinLevel 
    */
   public int getMinLevel()
   {
      return myMinLevel;
   }

   /**
    * Allows to set a maximum level. Level checks will monitor this level against the specified minLevel 
    * (see {@link com.cyretra.mlogger.MLogEntry#setMinLevel(int) <code>setMinLevel(int)</code>}) and take action 
    * according to this setting. 
    * <br>
    * Default is 5 ==> ALL.
    * @param pMaxLevel - Maximum level to be logged.
    */
   public void setMaxLevel(int pMaxLevel)
   {
      myMaxLevel = pMaxLevel;
   }

   /**
    * Gets Maximum level to be logged.
    * @return  myMaxLevel
    */
   public int getMaxLevel()
   {
      return myMaxLevel;
   }

   /**
    * Allows to set the date format. 
    * <br>
    * Default is DATE_FORMAT.
    * <br>
    * The date format setting defines the format in which the current date is provided by mlog. 
    * <br>
    * The actual setting will be applied in mlogs formatting process. 
    * For pattern letters to be used in this format string see: <br>
    * see {@link java.text.SimpleDateFormat}<br>
    *
    * @param pDateFormat - Standard ISO-Format
    */
   public void setDateFormat(String pDateFormat)
   {
      myDateFormat = pDateFormat;
   }

   /**
    * Gets format of Date.
    * @return  myDateFormat
    */
   public String getDateFormat()
   {
      return myDateFormat;
   }

   /**
    * Allows to set the time format. 
    * <br>
    * Default is TIME_FORMAT_CLIENT.
    * <br>
    * The time format setting defines the format in which the current time is provided by mlog.
    * It is usually presented together with the date information. 
    * <br>
    * The actual setting will be applied in mlogs formatting process. 
    * For pattern letters to be used in this format string see: <br>
    * see {@link java.text.SimpleDateFormat}<br>
    *
    * @param pTimeFormat - format of time
    */
   public void setTimeFormat(String pTimeFormat)
   {
      myTimeFormat = pTimeFormat;
   }

   /**
    * Gets format of Time.
    * @return  myTimeFormat
    */
   public String getTimeFormat()
   {
      return myTimeFormat;
   }

   /**
    * Allows to set the MLog format. 
    * <br>
    * Default is MLOG_FORMAT_CLIENT.
    * <br>
    * The MLog format setting defines the complete format of logging lines (date, time, level, location, message, ....).
    * The variable parts in the format are specified in variables. Currently these are:
    * <table class="deftable">
    *    <caption>Currently defined variables</caption>
    * <tr><td>Variable</td><td>Resolved to</td>
    * </tr>
    * <tr><td>%%</td><td>Percentage sign</td></tr>
    * <tr><td>%date</td><td>Date Part</td></tr>
    * <tr><td>%time</td><td>Time Part</td></tr>
    * <tr><td>%thread</td><td>Thread name (blanks replaced by underlines)</td></tr>
    * <tr><td>%lev</td><td>Textual level of current output trt levelNames</td></tr>
    * <tr><td>%loc</td><td>Location (last two segments)</td></tr>
    * <tr><td>%loc(n)</td><td>Location (last two segments) abbreviated to n characters</td></tr>
    * <tr><td>%location</td><td>Location (full display)</td></tr>
    * <tr><td>%location(n)</td><td>Location (full display) abbreviated to n characters</td></tr>
    * <tr><td>%location(n,m)</td><td>Location (full display) clipped to n characters using cut mode m</td></tr>
    * <tr><td>%msg</td><td>Log message</td></tr>
    * <tr><td>%mdc(s)</td><td>Placeholder allowing to insert the value of the key s of MThreadContext.</td></tr>
    * </table>
    * All other characters get copied as is; unknown variables are resolved to &lt;%FormatError%&gt;.
    * <br>
    * The actual setting will be applied in mlogs formatting process. 
    *
    * @param pMLogFormat - format of mlog
    */
   public void setMLogFormat(String pMLogFormat)
   {
      myMLogFormat = pMLogFormat;
   }

   /**
    * Gets format of mlog output.
    * @return  myMLogFormat
    */
   public String getMLogFormat()
   {
      return myMLogFormat;
   }

   /**
    * Trims all level names.
    */
   public void trimLevelNames()
   {
      for(int i = 0; i < myLevelNames.length; i++)
         myLevelNames[i] = myLevelNames[i].trim();
   }

   /**
    * Pads all level names to a data block of equal length (fills up with blanks). 
    * This normally gives an optically more pleasing result, since the message position is nor dependent 
    * on the level entry length.
    */
   public void prepLevelNames()
   {
      // Width is the longest name, e.g. "Warning" and "Message" give 7, so "Info" becomes "Info"
      // plus three blanks.
      int len = 0;
      for(int i = 0; i < myLevelNames.length; i++)
      {
         if(myLevelNames[i].length() > len)
            len = myLevelNames[i].length();
      }
      for(int i = 0; i < myLevelNames.length; i++)
      {
         StringBuilder sb = new StringBuilder(myLevelNames[i]);
         while(sb.length() < len)
            sb.append(' ');
         myLevelNames[i] = sb.toString();
      }
   }

   /**
    * Allows to set a Break-After-Output mode. 
    * <br>
    * Default: false
    * @param bao - Break-After-Output mode
    */
   public void setBreakAfterOutput(boolean bao)
   {
      myBreakAfterOutput = bao;
   }

   /**
    * Gets Break-After-Output mode.
    * @return myBreakAfterOutput
    */
   public boolean getBreakAfterOutput()
   {
      return myBreakAfterOutput;
   }

    /**
     * Allows to set the location clipping mode. 
     * <br>
     * Initial setting is default for mode handling. 
     * <br>
     * Default: NO_CUT
     * @param cutmode - cut mode for location
     */
    public void setCutMode4Location(int cutmode)
    {
       myCutMode4Location = cutmode;
    }
 
    /**
     * Gets location clipping mode.
     * @return myCutMode4Location
     */
    public int getCutMode4Location()
    {
       return myCutMode4Location;
    }
 
    /**
     * Allows to set the location clipping length. 
     * <br>
     * Default: 0
     * @param maxlen - cut length for location 
     */
    public void setMaxLen4Location(int maxlen)
    {
       myMaxLen4Location = maxlen;
    }
 
    /**
     * Gets location clipping length.
     * @return  myMaxLen4Location
     */
    public int getMaxLen4Location()
    {
       return myMaxLen4Location;
    }
 
    /**
     * Allows to set the thread name clipping mode. 
     * <br>
     * Default: NO_CUT
     * @param cutmode - cut mode for thread name
     */
    public void setCutMode4ThreadName(int cutmode)
    {
       myCutMode4ThreadName = cutmode;
    }
 
    /**
     * Gets thread name clipping mode.
     * @return myCutMode4ThreadName
     */
    public int getCutMode4ThreadName()
    {
       return myCutMode4ThreadName;
    }
 
    /**
     * Allows to set the thread name clipping-length. 
     * <br>
     * Default: 0
     * @param maxlen - cut length for thread name
     */
    public void setMaxLen4ThreadName(int maxlen)
    {
       myMaxLen4ThreadName = maxlen;
    }
 
    /**
     * Gets thread name clipping-length.
     * @return myMaxLen4ThreadName
     */
    public int getMaxLen4ThreadName()
    {
       return myMaxLen4ThreadName;
    }
 
   
   
   /**
    * Init mechanism
    * @param p - properties block
    */
   public void init(Properties p)
   {
      String minlevel = p.getProperty("MinLevel");
      if(minlevel != null)
         setMinLevel(Integer.parseInt(minlevel));
      
      String maxlevel = p.getProperty("MaxLevel");
      if(maxlevel != null)
         setMaxLevel(Integer.parseInt(maxlevel));
      
      String dateformat = p.getProperty("DateFormat");
      if(dateformat != null)
         setDateFormat(dateformat);
      
      String timeformat = p.getProperty("TimeFormat");
      if(timeformat != null)
         setTimeFormat(timeformat);
      
      String mlogformat = p.getProperty("MLogFormat");
      if(mlogformat != null)
         setMLogFormat(mlogformat);

      // Only the exact value "1" triggers; any other value, or no entry, leaves the names alone.
      // Trim runs before padding, so with both set the padding is computed on trimmed names.
      String trimlevelnames = p.getProperty("TrimLevelNames");
      if("1".equals(trimlevelnames))
         trimLevelNames();
         
      String preplevelnames = p.getProperty("PrepLevelNames");
      if("1".equals(preplevelnames))
         prepLevelNames();
         
      String breakafteroutput = p.getProperty("BreakAfterOutput");
      // Present but not "1" sets false, so "true" or "yes" turn the mode off.
      if(breakafteroutput != null)
         setBreakAfterOutput("1".equals(breakafteroutput));
      
      // Numbers are parsed with Integer.parseInt; a non-numeric value throws NumberFormatException
      // and leaves later keys unapplied.
      String cutmode4location = p.getProperty("CutMode4Location");
      if(cutmode4location != null)
         setCutMode4Location(Integer.parseInt(cutmode4location));
      
      String maxlen4location = p.getProperty("MaxLen4Location");
      if(maxlen4location != null)
         setMaxLen4Location(Integer.parseInt(maxlen4location));
      
      String cutmode4threadname = p.getProperty("CutMode4ThreadName");
      if(cutmode4threadname != null)
         setCutMode4ThreadName(Integer.parseInt(cutmode4threadname));
      
      String maxlen4threadname = p.getProperty("MaxLen4ThreadName");
      if(maxlen4threadname != null)
         setMaxLen4ThreadName(Integer.parseInt(maxlen4threadname));
      
   }
   
    /**
     * Check for level.
     * @param pLocation - 
     * @param pLevel - 
     * @return boolean
     */
    public boolean checkLevel(String pLocation, int pLevel) 
    {
       // pLocation plays no part in the decision; only the level range counts, inclusive at both
       // ends.
       return pLevel >= myMinLevel && pLevel <= myMaxLevel;
    }

    /**
     * Abreviation mechanism
     * @param s - Location
     * @param delim - delimiter-sign
     * @param lastdelimcnt - how many delimiter before end ?
     * @param maxlen - maximum clipping length
     * @return String
     */
    public String abbreviate(String s, char delim, int lastdelimcnt, int maxlen)
    {
       if(s == null) 
          return s;
       
       int len = s.length();
       // A string that already fits is returned unchanged; maxlen <= 0 never fits, so abbreviation
       // is always tried.
       if(len <= maxlen) 
          return s;
       
       // search #lastdelimcnt. occurence of delim from end of string
       int lastdelim = len;
       // Walks left lastdelimcnt delimiters; with fewer delimiters than that the input is returned
       // untouched. E.g. "a.b" with count 2 stays as is.
       for(int i = 0; i < lastdelimcnt; i++)
       {
          int newlastdelim = s.lastIndexOf(delim, lastdelim-1);
          if(newlastdelim < 0 || newlastdelim == lastdelim) 
             return s;
          lastdelim = newlastdelim;
       }
       // A kept tail starting at index 0 leaves no leading segments to shorten.
       if(lastdelim <= 0) return s;

       // copy up to maxlen all parts before lastdelim ... copying one character of each segment ( .a.b.c) and stop if length caused by shortcutting reaches maxlen
       int i = 0;
       StringBuilder sb = new StringBuilder();
       while(i < lastdelim)
       {
          // copy first character
          char ch;
          // Leading runs of delimiters are copied along with the first real character, so ".."
          // segments do not produce empty shortcuts.
          do {
             ch = s.charAt(i);
             i++;
             sb.append(ch);
          } while(ch == delim);
          
          // find next delim
          while(s.charAt(i) != delim) 
             i++;
          // Reached the kept tail: every earlier segment was cut to one character. E.g.
          // "com.cyretra.mlogger.MLogEntry" with maxlen 10 gives "c.c.mlogger.MLogEntry", which can
          // still exceed maxlen.
          if(i == lastdelim) 
          {
             sb.append(s.substring(lastdelim));
             // copied whole string by copying first char from each segment
             return sb.toString();
          }
          // check maxlen
          if(sb.length() + len - i <= maxlen)
          {
             // the rest of the string fits into maxlen
             sb.append(s.substring(i)); 
             // Stops early once the rest fits: "com.cyretra.mlogger.X" with maxlen 19 gives
             // "c.cyretra.mlogger.X", leaving "cyretra" intact.
             return sb.toString();
          }
          
          // append delim and continue
          i++;
          sb.append(delim);
       }
       
       // copied the abbreviated part to lastdelim, append the rest to final string
       sb.append(s.substring(lastdelim));
       return sb.toString();
    }
    
    /**
     * Callback through which CUT_DYNAMIC reports a new, larger width; format passes the setters as
     * method references.
     */
    protected interface SetInt { public void setInt(int i); }
    
    /**
     * Cut mechanism
     * @param s - string which has to be clipped
     * @param cutmode - mode (NO_CUT, CUT_LEFT, CUT_RIGHT, CUT_DYNAMIC, optionally combined with USE_SHORTCUT)
     * @param maxlen - maximum clipping length
     * @param si - receives the new maximum length in dynamic mode, may be null
     * @return String
     */
    protected String cut(String s, int cutmode, int maxlen, SetInt si)
    {
       if(s == null) 
          return s;
       // Modes are compared for exact equality, so only the combinations listed here apply; any
       // other value, e.g. CUT_LEFT+USE_SHORTCUT, falls through and returns s unchanged.
       if(cutmode == NO_CUT)
          return s;
       if(cutmode == CUT_LEFT)
          return s.length() > maxlen ? s.substring(s.length()-maxlen) : s;
       if(cutmode == CUT_RIGHT)
          return s.length() > maxlen ? s.substring(0, maxlen) : s;
       if(cutmode == CUT_DYNAMIC)
       {
          int len = s.length();
          // Dynamic mode never shortens. A longer string widens the column for later calls, e.g.
          // maxlen 10 and a 14-char name make 14 the new width.
          if(len > maxlen)
          {
             if(si != null)
             {
                si.setInt(len);
             }
             return s;
          }
          if(len == maxlen)
             return s;
          // Shorter strings are right-padded with blanks to maxlen so following fields stay
          // aligned.
          StringBuilder sb = new StringBuilder(s);
          while(sb.length() < maxlen)
             sb.append(" ");
          return sb.toString();
       }
       if(cutmode == USE_SHORTCUT)
          return abbreviate(s, '.', 2, maxlen);
       // Abbreviates first, then pads or widens with the dynamic rule applied to the abbreviated
       // result.
       if(cutmode == CUT_DYNAMIC+USE_SHORTCUT)
          return cut(abbreviate(s, '.', 2, maxlen), CUT_DYNAMIC, maxlen, si);
       return s;
    }
    
   
    /**
     * This is where the formatting is done
     * @param pLocation - 
     * @param pLevel - 
     * @param pStrg - 
     * @return String
     */
    protected String format(String pLocation, int pLevel, String pStrg)
    {
       Date d = new Date();
       // The formatters are built for every line, so changes to the formats apply to the next
       // line. This is also why no SimpleDateFormat instance is shared between threads.
       SimpleDateFormat sdf = new SimpleDateFormat(myDateFormat);
       SimpleDateFormat stf = new SimpleDateFormat(myTimeFormat);
       
       StringBuilder sb = new StringBuilder();
       
       // get loconly = last two parts of pLocation
       int j =  pLocation.lastIndexOf('.');
       // Second lastIndexOf starts before the last dot. With no dot j becomes -1 and the search
       // from -2 also yields -1, so loc is the whole location. E.g. "a.b.C.D" gives "C.D".
       j =  pLocation.lastIndexOf('.', j-1);
       String loc = j >= 0 && j < pLocation.length()-1 ? pLocation.substring(j+1) : pLocation;
       
       int len = myMLogFormat.length();
       // i is advanced inside the loop, it always points to the next unprocessed character
       for(int i = 0; i < len; )
       {
          char ch = myMLogFormat.charAt(i);
          // A lone trailing '%' is copied literally because len-i > 1 fails.
          if(ch == '%' && len-i > 1)
          {
             i++;
             String s = myMLogFormat.substring(i);
             if(s.charAt(0) == '%')
             {
                sb.append(ch); // ==> skip % pair, becaue its a masked %
                i++;
             }
             else
             {
                if(s.startsWith("date"))
                {
                   sb.append(sdf.format(d));
                   i+=4;
                }
                else
                if(s.startsWith("time"))
                {
                   sb.append(stf.format(d));
                   i+=4;
                }
                else
                if(s.startsWith("thread"))
                {
                    String threadname = Thread.currentThread().getName();
                    if(threadname != null)
                    {
                        // A null thread name adds nothing, but the 6 characters of "thread" are
                        // still skipped.
                        sb.append(cut(threadname.replace(" ", "_"), myCutMode4ThreadName, myMaxLen4ThreadName, this::setMaxLen4ThreadName));
                    }
                    i+=6;
                }
                else
                if(s.startsWith("location(") && s.contains(")"))
                {
                   int i1 = s.indexOf(")");
                   String s1 = s.substring(9, i1);
                   
                   // check for secondary cutmode
                   int i2 = s1.indexOf(",");
                   int cutmode = USE_SHORTCUT;
                   if(i2 >= 0)
                   {
                      String s2 = s1.substring(i2+1);
                      s1 = s1.substring(0, i2);
                      // Integer.valueOf throws NumberFormatException on a malformed number inside
                      // the parentheses, aborting the whole line.
                      cutmode = Integer.valueOf(s2); 
                   }
                   int maxlen = Integer.valueOf(s1);
                   // Requested width only ever raises the shared maximum, so one %location(40)
                   // widens every later location cut.
                   if(maxlen > myMaxLen4Location)
                       myMaxLen4Location = maxlen;
                   
                   sb.append(cut(pLocation, cutmode, myMaxLen4Location, this::setMaxLen4Location));
                   // i1 is relative to the substring s, so i+i1+1 lands just after ')'.
                   i+= i1+1;
                }
                else
                if(s.startsWith("location"))
                {
                   sb.append(cut(pLocation, myCutMode4Location, myMaxLen4Location, this::setMaxLen4Location));
                   i+=8;
                }
                else
                if(s.startsWith("loc(") && s.contains(")"))
                {
                   int i1 = s.indexOf(")");
                   String s1 = s.substring(4, i1);
                   int maxlen = Integer.valueOf(s1);
                   // Uses maxlen directly and not the stored maximum; USE_SHORTCUT alone never
                   // calls back, so the setter passed here is unused.
                   sb.append(cut(loc, USE_SHORTCUT, maxlen, this::setMaxLen4Location));
                   i+= i1+1;
                }
                else
                if(s.startsWith("loc"))
                {
                   sb.append(cut(loc, myCutMode4Location, myMaxLen4Location, this::setMaxLen4Location));
                   i+=3;
                }
                else
                if(s.startsWith("lev"))
                {
                   if(pLevel >= 0 && pLevel < myLevelNames.length)
                      sb.append(myLevelNames[pLevel]);
                   else
                      sb.append("<%LevelError%>");
                   i+=3;
                }
                else
                if(s.startsWith("msg"))
                {
                   sb.append(pStrg);
                   i+=3;
                }
                else
                if(s.startsWith("mdc(") && s.contains(")"))
                {
                     int i1 = s.indexOf(")");
                     String key = s.substring(4, i1);
                     
                     Object value = MThreadContext.getValue(key);
                     // A missing MThreadContext key yields an empty string and not "null".
                     sb.append(value != null ? value.toString() : "");
                     
                     i+= i1+1;
                }
                else
                   sb.append("<%FormatError%>");
             }
          }
          else
          {
             sb.append(ch);
             i++;
          }
       }
       return sb.toString();
    }

   /**
    * Outputs the given (already formatted) string.
    * @param pStrg - formatted string
    */
   protected abstract void println(String pStrg);
   
   /**
    * Allows to print the given string if current level of Logger is valid.
    * @param pLocation - 
    * @param pLevel - 
    * @param pStrg
    */
   public void println(String pLocation, int pLevel, String pStrg)
   {
      if(checkLevel(pLocation, pLevel))
         println(format(pLocation, pLevel, pStrg));
   }

   /**
    * Allows to print the given message builder if current level of Logger is valid.
    * @param pLocation - 
    * @param pLevel - 
    * @param mb - Message Builder
    */
   public void println(String pLocation, int pLevel, IMessageBuilder mb)
   {
      // getMessage runs only after the level check, so building costly messages is skipped for
      // filtered levels.
      if(checkLevel(pLocation, pLevel))
         println(format(pLocation, pLevel, mb.getMessage()));
   }

   
   /**
    * Outputs the given (already formatted) string without line break.
    * @param pStrg - formatted string
    */
   protected abstract void print(String pStrg);
   
   /**
    * Allows to print the given string if current level of Logger is valid.
    * @param pLocation - 
    * @param pLevel - 
    * @param pStrg
    */
   public void print(String pLocation, int pLevel, String pStrg)
   {
      if(checkLevel(pLocation, pLevel))
         print(format(pLocation, pLevel, pStrg));
   }
               
   /**
    * Allows to print the given message builder if current level of Logger is valid.
    * @param pLocation - 
    * @param pLevel - 
    * @param mb - Message Builder
    */
   public void print(String pLocation, int pLevel, IMessageBuilder mb)
   {
      if(checkLevel(pLocation, pLevel))
         print(format(pLocation, pLevel, mb.getMessage()));
   }
               
   
}
