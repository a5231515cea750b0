package kqml;

/**
 * Exception raised for issues related to reading and writing KQML messages.
 * 
 * Some of the features of the KQML API throw exceptions for error conditions
 * related to the file I/O associated with reading and writing KQML messages.
 * This class identifies the I/O-specific errors. The I/O exceptions can thrown
 * by the KQML core and by assistant routines.
 */
public class KqmlIOException  extends KqmlException
{
  /**
   * Constructor used when the I/O failure is determined before the call to
   * the routines that perform the actual message transfer (e.g., a path name
   * does not exist).
   */
  public KqmlIOException() { }


  /**
   * Constructor used when the I/O failure is reported by the Java routines
   * that perform the actual message transfer.
   *
   * @param msg A descriptive string to accompany the exception to describe
   * the failure.
   */
  public KqmlIOException(String msg) { super(msg); }

}
