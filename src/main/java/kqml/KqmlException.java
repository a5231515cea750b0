package kqml;

/**
 * Base class for KQML exceptions.
 * 
 * Some of the features of the KQML API throw exceptions for error conditions
 * specific to working with the KQML protocol. This class is the parent for
 * all such KQML exceptions. The exceptions can thrown by the KQML core and by
 * assistant routines.
 */
public class KqmlException extends Exception
{
  /**
   * Creates a KQML exception without a descriptive message.
   */
  public KqmlException() { }


  /**
   * This constructor is the base class for all KQML exceptions. The Exception
   * class has a constructor that takes an error message string.
   *
   * @param msg A descriptive string to accompany the exception.
   */
  public KqmlException(String msg) { super(msg); }

}
