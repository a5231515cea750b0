package kqml;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Static logging methods driven by a parameterized debug level setting.
 *
 * This class implements the static logging methods used to trace program
 * execution. It relies on a multi-bit integer to signify the debug level.
 */

public class Log
{
  /**
   * Define the constant representing no debugging information.
   */
  public static int NONE = 0;

  /**
   * Define the constant representing message errors.
   */
  public static int ERROR = 1;

  /**
   * Define the constant representing message reads.
   */
  public static int READ = 1<<1;

  /**
   * Define the constant representing message writes.
   */
  public static int WRITE = 1<<2;

  /**
   * Define the constant representing message reads and writes.
   */
  public static int IO = READ + WRITE;

  /**
   * Define the constant representing SQL debugging.
   */
  public static int SQL = 1<<3;

  /**
   * Define the constant representing tracing of program execution.
   */
  public static int TRACE = 1<<4;

  /**
   * Define the constant representing the use of memory.
   */
  public static int MEMORY = 1<<5;

  /**
   * Define the constant representing miscellaneous debugging.
   */
  public static int DEBUG = 1<<6;

  /**
   * Define the constant representing the use of thread synchronization.
   */
  public static int THREAD = 1<<7;

  /**
   * As a level passed to log(), -1 is written only when logLevel is also -1. As logLevel, -1
   * enables every entry.
   */
  public static int ALWAYS = -1;

  /**
   * Define the constant representing no formatting for the log entry.
   */
  public static int LOG_FORMAT_NO_TIMESTAMP        = 0;

  /**
   * Define the constant representing short time formatting for the log entry.
   */
  public static int LOG_FORMAT_TIME_ONLY           = 1;

  /**
   * Define the constant representing English long date formatting. (The 
   * compact US format of years.days-of-year:time is used because it
   * is reasonably compact, readable, and fixed width. <i>Localized formatting
   * is not provided intentionally.</i>
   */
  public static int LOG_FORMAT_FULL_DATE           = 2;

  /**
   * This is for internal use.
   */
  private static int LOG_FORMAT_DELTA              = 4;

  /**
   * Define the constant representing short time and delta formatting for the
   * log entry delta is the number of minutes:seconds.milliseconds line between
   * log entries.
   */
  public static int LOG_FORMAT_TIME_ONLY_AND_DELTA = LOG_FORMAT_TIME_ONLY
                                                     + LOG_FORMAT_DELTA;


  /**
   * Define the constant representing full date and delta formatting for the
   * log entry. The format used is {@link #LOG_FORMAT_FULL_DATE}.
   */
  public static int LOG_FORMAT_FULL_DATE_AND_DELTA = LOG_FORMAT_FULL_DATE
                                                     + LOG_FORMAT_DELTA;

  /**
   * Defines an enable for printing the debug level.
   */
  public static int LOG_FORMAT_PRINT_LEVEL         = 8;

  /**
   * Defines the name of the system property used to hold the debug level.
   */
  public static final String DBG_LEVEL = "DBG_LEVEL";

  /**
   * Defines the name associated with the bit that identifies error debugging.
   */
  public static final String ERROR_LEVEL_NAME = "ERROR";

  /**
   * Used only to append memory totals to MEMORY entries.
   */
  private static final Runtime rt = Runtime.getRuntime();

  /**
   * Maps each single bit value to the 4-character tag printed when LOG_FORMAT_PRINT_LEVEL is set.
   */
  private static Hashtable levelName = new Hashtable();

  private static int logFormat
    = LOG_FORMAT_TIME_ONLY;

  /**
   * This default is replaced in the static block by the DBG_LEVEL system property when it is set.
   */
  private static int logLevel
    = ERROR;

  private static PrintWriter out = null;

  /**
   * Time of the last entry actually written; used to print the delta to the next one.
   */
  private static Date prev = null;
  private static TimeZone tz = TimeZone.getDefault();

  /**
   * Full year followed directly by day-of-year, for example day 45 at 13:05:09.250 prints as the
   * year followed by "45.13:05:09.250".
   */
  private static SimpleDateFormat longDate
    = new SimpleDateFormat("yD.HH:mm:ss.SSS");

  private static SimpleDateFormat timeOnly
    = new SimpleDateFormat("HH:mm:ss.SSS");

  private static SimpleDateFormat deltaform
    = new SimpleDateFormat("m:ss.SSS");


  static { // class Log

    longDate.setTimeZone(tz);
    timeOnly.setTimeZone(tz);
    // Deltas are formatted as a Date built from a millisecond difference. GMT makes 83,250 ms
    // print as "1:23.250" in any local zone. Minutes wrap at 60.
    deltaform.setTimeZone(TimeZone.getTimeZone("GMT"));

    // USER-CONFIGURABLE SETTINGS

    logLevel = Integer.getInteger(DBG_LEVEL, new Integer(ERROR)).intValue();


    // DERIVED SETTINGS

    levelName.put(new Integer(ERROR  ),    "ERR ");
    levelName.put(new Integer(READ   ),    "RD  ");
    levelName.put(new Integer(WRITE  ),    "WRT ");
    levelName.put(new Integer(SQL    ),    "SQL ");
    levelName.put(new Integer(TRACE  ),    "TRC ");
    levelName.put(new Integer(MEMORY ),    "MEM ");
    levelName.put(new Integer(DEBUG  ),    "DBG ");
    levelName.put(new Integer(THREAD ),    "THR ");
    // Names for the unassigned bits let the level tag lookup find an entry for any single bit;
    // 1<<31 is the negative int value.
    levelName.put(new Integer(1<<8 ),    "B08 ");
    levelName.put(new Integer(1<<9 ),    "B09 ");
    levelName.put(new Integer(1<<10),    "B10 ");
    levelName.put(new Integer(1<<11),    "B11 ");
    levelName.put(new Integer(1<<12),    "B12 ");
    levelName.put(new Integer(1<<13),    "B13 ");
    levelName.put(new Integer(1<<14),    "B14 ");
    levelName.put(new Integer(1<<15),    "B15 ");
    levelName.put(new Integer(1<<16),    "B16 ");
    levelName.put(new Integer(1<<17),    "B17 ");
    levelName.put(new Integer(1<<18),    "B18 ");
    levelName.put(new Integer(1<<19),    "B19 ");
    levelName.put(new Integer(1<<20),    "B20 ");
    levelName.put(new Integer(1<<21),    "B21 ");
    levelName.put(new Integer(1<<22),    "B22 ");
    levelName.put(new Integer(1<<23),    "B23 ");
    levelName.put(new Integer(1<<24),    "B24 ");
    levelName.put(new Integer(1<<25),    "B25 ");
    levelName.put(new Integer(1<<26),    "B26 ");
    levelName.put(new Integer(1<<27),    "B27 ");
    levelName.put(new Integer(1<<28),    "B28 ");
    levelName.put(new Integer(1<<29),    "B29 ");
    levelName.put(new Integer(1<<30),    "B30 ");
    levelName.put(new Integer(1<<31),    "B31 ");
  }



  // PUBLIC METHODS

  /**
   * Initializes the debug log output stream to the specified file. If a file
   * is not specified, the debug stream defaults to <i>stdout</i>. If this
   * method is called with a <b>null</b> argument, the current debug stream
   * is left unchanged.
   *
   * @param filename A path, including optional path information, to a file
   * which will contain the debugging output.
   *
   * @throws java.io.IOException Thrown if the debugging log file
   * cannot be opened for writing.
   */
  public static void setFilename(String filename)
    throws IOException
  {
    if (filename != null) {
      if (out != null) out.close();
      // Auto-flush is on, so each println reaches the file without an explicit flush.
      out = new PrintWriter(
        new BufferedWriter(new FileWriter(filename)), true);
    }
  }


  /**
   * Initializes the debug log output stream to the specified file using a
   * generated filename. If a file is not specified, the debug stream defaults
   * to <i>stdout</i>. If this method is called with a <b>null</b> argument,
   * the current debug stream is left unchanged.
   *
   * The filename is based on the specified filename with the current time
   * appended.
   *
   * @param filename A path, including optional path information, to a file
   * which will contain the debugging output.
   *
   * @throws java.io.IOException Thrown if the debugging log file
   * cannot be opened for writing.
   */
  public static void setGeneratedFilename(String filename)
    throws IOException
  {
    String genFilename = genFilename(filename);

    // A null filename leaves the current stream unchanged.
    if (genFilename != null) {
      if (out != null) out.close();
      out = new PrintWriter(
        new BufferedWriter(new FileWriter(genFilename)), true);
    }
  }


  /**
   * Sets the debugging level, which is a bitmask that represents debugging
   * to a stream. The debugger user can monitor executing processes by
   * interrogating files.
   *
   * @param level A bit mask specifying the sum of debugging levels. Basic
   * debug levels are pre-defined in this class.
   */
  public static void setLevel(int level)
  {
    logLevel = level;
  }


  
  /**
   * Returns current debugging level, which is a bitmask that represents
   * debugging to a stream.
   *
   * @return A bit mask specifying the sum of debugging levels. Basic
   * debug levels are pre-defined in this class.
   */
  public static int getLevel()
  {
    return(logLevel);
  }


  /**
   * Sets the format of the debug entry, which is a bitmask that represents
   * how much contextual information and accounting is written with a debug
   * entry.
   *
   * @param format A bit mask specifying the content format.
   */
  public static void setFormat(int format)
  {
    logFormat = format;
  }


  /**
   * Returns the format of the debug entry, which is a bitmask that represents
   * how much contextual information and accounting is written with a debug
   * entry.
   *
   * @return A bit mask specifying the content format.
   */
  public static int getFormat()
  {
    return(logFormat);
  }


  /**
   * Writes an entry to the debug log stream if all bits of the specified
   * level are enabled.
   *
   * @param level The log level for this entry. The log level is an
   * agent-specified value that allows the entry to be classified. Any
   * classification system should be agreed upon by the participants.
   *
   * @param s The text to be written as the log entry.
   */
  public static synchronized void log(int level, String s)
  {
    // Every bit of level must be enabled. For example, IO (6) needs both READ and WRITE, and level
    // 0 always passes.
    if ((logLevel & level) == level) {

      Date date = new Date();
      String prefix = formatPrefix(level, date);
      String dbgMsg = prefix + s;

      // Memory totals are added whenever the level includes the MEMORY bit, even when combined
      // with other bits.
      if ((level & MEMORY) == MEMORY) {
        dbgMsg = dbgMsg + " Total mem: " + rt.totalMemory()
                         + " Free mem: " + rt.freeMemory();
      }

      if (out != null) {
        out.println(dbgMsg);
      }

      else {
        System.out.println(dbgMsg);
      }

      // Updated only when an entry is written, so deltas span written entries and skip filtered
      // ones.
      prev = date;
    }
  }


  /**
   * Writes an entry to the debug log stream if all bits of the specified
   * level are enabled.
   *
   * @param level The log level for this entry. The log level is an
   * agent-specified value that allows the entry to be classified. Any
   * classification system should be agreed upon by the participants.
   *
   * @param obj The object to be written as the log entry. The object's 
   * <b>Object.toString()</b> method is used to provide the contents.
   */
  public static synchronized void log(int level, Object obj)
  {
    // Filtering here avoids building the output string when it would be discarded.
    if ((logLevel & level) == level) {
      String output;

      if (obj instanceof Message) {
        // A Message starts on its own line after the prefix.
        output = "\n" + obj.toString();
      }

      else if (obj instanceof Throwable) {
        // Only the throwable's message is logged; use logStackTrace for the trace.
        output = ((Throwable) obj).getMessage();
      }

      else {
        output = obj.toString();
      }

      log(level, output);
    }
  }


  /**
   * Writes a stack trace for the specified <exception> to the debug log
   * stream.
   *
   * @param level The log level for this entry. The log level is an
   * agent-specified value that allows the entry to be classified. Any
   * classification system should be agreed upon by the participants.
   *
   * @param t The throwable object whose stack should be dumped to the
   * debug log stream.
   */
  public static synchronized void logStackTrace(int level, Throwable t)
  {
    // Unlike log(), any single matching bit is enough to write the trace.
    if ((logLevel & level) != 0) {
      Date date = new Date();
      String prefix = formatPrefix(level, date);

      if (out != null) {
        out.println(prefix);
        t.printStackTrace(out);
      }

      else {
        System.out.println(prefix);
        // Without a log file, the prefix goes to stdout but printStackTrace() writes to stderr.
        t.printStackTrace();
      }

      prev = date;
    }
  }


  // PRIVATE METHODS

  /**
   * Formats the prefix for a log entry.
   *
   * @param level The log level for this entry. The log level is an
   * agent-specified value that allows the entry to be classified. Any
   * classification system should be agreed upon by the participants.
   *
   * @param date The current date/time as a <b>Date</b> object.
   *
   * @return A string containing the preformatted date and time.
   */
  private static String formatPrefix(int level, Date date)
  {
    String buf = "";

    // TIME_ONLY is tested first, so a format with both time bits set (3) prints the short time
    // only.
    if ((logFormat & LOG_FORMAT_TIME_ONLY) == LOG_FORMAT_TIME_ONLY) {
      buf += (timeOnly.format(date) + " ");
    }

    else if ((logFormat & LOG_FORMAT_FULL_DATE) == LOG_FORMAT_FULL_DATE) {
      buf += (longDate.format(date) + " ");
    }


    if ((logFormat & LOG_FORMAT_DELTA) == LOG_FORMAT_DELTA) {

      if (prev == null) {
        // The first written entry has no previous time, so it is marked START.
        buf += (" START ");
      }

      else {
        Date deltaTime = new Date(date.getTime() - prev.getTime());
        buf += (deltaform.format(deltaTime) + " ");
      }
    }

    if ((logFormat & LOG_FORMAT_PRINT_LEVEL) == LOG_FORMAT_PRINT_LEVEL) {

      // walk all 32 bits; the shift yields 0 after the top bit
      for (int i=1; i!=0; i<<=1) {

        // Only the lowest set bit's tag is printed. For example, IO (6) prints "RD  " and -1
        // prints "ERR ".
        if ((i & level) != 0) {
          String lvlName = (String) levelName.get(new Integer(i));
          buf += lvlName;
          break;
        }
      }
    }

    return(buf);
  }


  /**
   * Generates a log filename by appending the current time to the
   * specified filename.
   *
   * @param filename The path/name of the file where the debugging log
   * will be written.
   *
   * @return The generated filename, or <b>null</b> if none was specified.
   */
  private static String genFilename(String filename)
  {
    // A local formatter is used instead of the static ones, which are otherwise used only inside
    // the synchronized log methods.
    SimpleDateFormat filenameForm = new SimpleDateFormat("HHmmss");
    String rval = filename;

    if (rval != null) {
      filenameForm.setTimeZone(tz);
      // "agent.log" at 14:03:07 becomes "agent.log.140307". Only the time of day is appended, so
      // runs at the same second on different days get the same name.
      rval += ("." + filenameForm.format(new Date()));
    }

    return(rval);
  }

}
