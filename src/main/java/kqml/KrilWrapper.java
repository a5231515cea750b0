package kqml;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Experimental KRIL callback data encapsulation.
 * 
 * This class is in the early stages of implementation. The actual KRIL
 * protocol needs to be worked out and implemented in the KQML core.
 */
public class KrilWrapper
{
  private String content = null;
  private String krilWrapper = null;
  private Object inputVal = null;

  private static final String KRIL_WRAPPER     = KqmlKeywords.KRIL_WRAPPER;
  /**
   * Single strings are described as type, count 1 and length, for example "S:1:5" for "hello".
   */
  private static final String ONE_COUNT        = ":1:";
  private static final String LONG_TYPE        = "L";
  private static final String STRING_TYPE      = "S";
  private static final String ULONG_TYPE       = "U";
  private static final String SEPARATOR        = ":";
  private static final int MIN_WRAPPER_LEN     = 5;
  /**
   * 0xffffffffL is 4294967295, the largest value that fits in 32 unsigned bits.
   */
  private static final long THIRTY_TWO_BITS    = 0xffffffffL;


  // PUBLIC METHODS

  /**
   * CONSTRUCTOR FOR CREATING A STRING KRIL WRAPPER. This constructor is
   * used to create a <b>KrilWrapper</b> instance from a single <b>String</b>
   * argument.
   *
   * @param val The single string input value.
   */
  protected KrilWrapper(String val)
  {
    content = val;
    // For "hello" this gives "S:1:5".
    krilWrapper = STRING_TYPE + ONE_COUNT + content.length();
  }


  /**
   * CONSTRUCTOR FOR CREATING A LONG NUMBER KRIL WRAPPER. This constructor is
   * used to create a KRIL wrapper instance from a C long-style
   * <b>32-bit</b> input value.
   */
  protected KrilWrapper(int val) {
    content = Integer.toString(val);
    // Integers carry no per-value lengths, only type and count, for example "L:1" with content
    // "-7".
    krilWrapper = LONG_TYPE + ":1";
  }


  /**
   * CONSTRUCTOR FOR CREATING AN UNSIGNED LONG NUMBER KRIL WRAPPER. This
   * constructor is used to create a KRIL wrapper instance from a C
   * unsigned long-style <b>32-bit</b> input value. Input values outside
   * of this range cause an exception to be thrown.
   */
  protected KrilWrapper(long val)
    throws InvalidLongInputException
  {
    // Values above 4294967295 are rejected, as are negative values whose negation exceeds it.
    if ((val > THIRTY_TWO_BITS) || ((val < 0) && (-val > THIRTY_TWO_BITS))) {
     throw(new InvalidLongInputException("Reply value " + val
        +  " uses too many bits (longer than 32 bits)"
        + "[" + Long.toString(THIRTY_TWO_BITS) + "]"));
    }
    content = Long.toString(val);
    krilWrapper = ULONG_TYPE + ":1";
  }


  /**
   * CONSTRUCTOR FOR CREATING A STRING VECTOR KRIL WRAPPER. This constructor
   * is used to create a KRIL wrapper instance from a string vector.
   */
  protected KrilWrapper(String[] vec)
  {
    // An empty array leaves both content and krilWrapper null.
    if (vec.length > 0) {
      String val;

      content = vec[0];
      // For {"ab","cde"} this gives the wrapper "S:2:2:3" and the content "ab cde ".
      krilWrapper = STRING_TYPE + SEPARATOR + vec.length
                    + SEPARATOR + content.length();

      for (int i=1; i<vec.length; i++) {
        val = vec[i];
        content += " " + val;
        krilWrapper += SEPARATOR + val.length();
      }
      // Every value is followed by a space; the parser skips one separator after each length it
      // reads.
      content += " ";
    }
  }


  /**
   * CONSTRUCTOR FOR CREATING A STRING VECTOR KRIL WRAPPER. This constructor
   * is used to create a KRIL wrapper instance from a vector.
   */
  protected KrilWrapper(Vector vec)
  {
    // Elements must be Strings; any other element type fails the cast with ClassCastException.
    if (vec.size() > 0) {
      String val;

      content = (String) vec.firstElement();
      krilWrapper = STRING_TYPE + SEPARATOR + vec.size()
                    + SEPARATOR + content.length();

      for (int i=1; i<vec.size(); i++) {
        val = (String) vec.elementAt(i);
        content += " " + val;
        krilWrapper += SEPARATOR + val.length();
      }
      content += " ";
    }
  }


  /**
   * CONSTRUCTOR FOR CREATING AN INT VECTOR KRIL WRAPPER. This constructor
   * is used to create a KRIL wrapper instance from an int vector.
   */
  protected KrilWrapper(int[] vec)
  {
    if (vec.length > 0) {
      content = Long.toString(vec[0]);
      // For {1,-2} this gives the wrapper "L:2" and the content "1 -2 ".
      krilWrapper = LONG_TYPE + SEPARATOR + vec.length;

      for (int i=1; i<vec.length; i++) {
        String str = Long.toString(vec[i]);
        content += " " + str;
      }
      // processLongs finds the end of each value at the next space, so the last value needs this
      // trailing space too.
      content += " ";
    }
  }


  /**
   * CONSTRUCTOR FOR CREATING AN UNSIGNED LONG VECTOR KRIL WRAPPER. This
   * constructor is used to create a KRIL wrapper instance from an unsigned
   * long vector.
   */
  protected KrilWrapper(long[] vec)
    throws InvalidLongInputException
  {
    if (vec.length > 0) {
      long val = vec[0];

      // The first value is checked before anything is stored, and each later value is checked in
      // the loop; a throw discards the whole wrapper.
      if ((val > THIRTY_TWO_BITS) || ((val < 0) && (-val > THIRTY_TWO_BITS))) {
       throw(new InvalidLongInputException("Reply value " + vec[0]
        +  " uses too many bits (longer than 32 bits)"
        + "[" + Long.toString(THIRTY_TWO_BITS) + "]"));
      }

      content = Long.toString(vec[0]);
      // For {5,6} this gives the wrapper "U:2" and the content "5 6 ".
      krilWrapper = ULONG_TYPE + SEPARATOR + vec.length;

      for (int i=1; i<vec.length; i++) {
        val = vec[i];
        if ((val > THIRTY_TWO_BITS) || ((val < 0) && (-val > THIRTY_TWO_BITS))) {
         throw(new InvalidLongInputException("Reply value " + val
            +  " uses too many bits (longer than 32 bits)"));
        }

        String str = Long.toString(val);
        content += " " + str;
      }
      content += " ";
    }
  }


  /**
   * CONSTRUCTOR FOR PROCESSING A KRIL WRAPPER LINE. This constructor is used
   * to parse the contents of a KRIL wrapper.
   */
  public KrilWrapper(Message msg)
    throws InvalidKrilWrapperException
  {
    String type = null;
    boolean is_quoted = false;
    StringTokenizer tk = null;
    int start;
    int len;

    // KRIL PARSER

    content = msg.getContents();
    krilWrapper = msg.getKrilWrapper();

    // Without a wrapper, the content is kept and inputVal stays null.
    if (krilWrapper != null) {

      // RETRIEVE AND VALIDATE STRUCTURE

      try {
        // charAt(0) throws on an empty wrapper, which is reported as malformed.
        if (krilWrapper.charAt(0) == '"') {
          is_quoted = true;
          start = 1;
        }
        else {
          start = 0;
        }
      }
      catch (java.lang.StringIndexOutOfBoundsException e) {
        throw(new InvalidKrilWrapperException("kril-wrapper `"
          + krilWrapper + "' is malformed"));
      }

      try {
        // For a quoted wrapper of 7 characters, start is 1 and len is 6, so substring(1,6) drops
        // the leading and trailing characters. An unquoted wrapper is used whole.
        len = krilWrapper.length() - start;
        tk = new StringTokenizer(krilWrapper.substring(start, len), SEPARATOR);
      }
      catch (java.lang.StringIndexOutOfBoundsException e) {
        throw(new InvalidKrilWrapperException("kril-wrapper `"
          + krilWrapper + "' is malformed"));
      }

      // The first colon-separated token is the type and the second is the count; the type is
      // matched case-insensitively.
      if (tk.hasMoreTokens()) {
        type = tk.nextToken();

        if (type.equalsIgnoreCase(STRING_TYPE)) {
          inputVal = processStrings(tk, content);
        }

        else if (type.equalsIgnoreCase(LONG_TYPE)) {
          inputVal = processLongs(tk, content);
        }

        else if (type.equalsIgnoreCase(ULONG_TYPE)) {
          inputVal = processUlongs(tk, content);
        }

        else {
          throw(new InvalidKrilWrapperException("kril-wrapper type `"
            + type + "' isn't supported"));
        }
      }

      else {
        // Reached when the stripped wrapper is empty or holds only colons.
        throw(new InvalidKrilWrapperException("kril-wrapper `"
          + krilWrapper + "' is missing TYPE field colon separator"));
      }
    }
  }


  /**
   * Returns the content of the message.
   *
   * @return String identifier.
   */
  public String getContent() { return(content); }


  /**
   * Returns the KRIL wrapper structure.
   *
   * @return String containing the syntactic wrapper.
   */
  public String getKrilWrapper() { return(krilWrapper); }


  /**
   * Returns the input value object.
   *
   * @return The parsed value: a single value or an array of values.
   */
  public Object getInputVal() { return(inputVal); }


  // PRIVATE METHODS

  /**
   * Parse integers in the KRIL contents.
   */
  private Object processLongs(StringTokenizer tk, String contents)
    throws InvalidKrilWrapperException
  {
    int count;
    Object retVal = null;

    count = getCount(tk);

    // A single value is taken from the whole content with surrounding whitespace trimmed, so "42 "
    // parses as 42.
    if (count == 1) {
      try {
        retVal = new Integer(contents.trim());
      }
      catch (java.lang.NumberFormatException e) {
        throw(new InvalidKrilWrapperException("kril-wrapper LONG value`"
          + contents + "' is not a valid integer"));
      }
    }

    else {
      int offsetStart = 0;
      int offsetEnd = 0;
      String value = null;
      retVal = new Integer[count];

      for (int i=0; i<count; ++i) {
        try {
          // Each value must end with a space. For "1 -2 " with count 2, the fields are [0,1) and
          // [2,4). If no space is found, indexOf returns -1, substring throws, and the error
          // reports the content as too short.
          offsetEnd = contents.indexOf(' ', offsetStart);
          value = contents.substring(offsetStart, offsetEnd);
          ((Integer[]) retVal)[i] = new Integer(value.trim());

          offsetStart = offsetEnd + 1;
        }
        catch (java.lang.NumberFormatException e) {
          throw(new InvalidKrilWrapperException("kril-wrapper content value`"
            + value + "' is not a valid integer"));
        }
        catch (java.lang.StringIndexOutOfBoundsException e) {
          throw(new InvalidKrilWrapperException("kril-wrapper content length too short"
            + " at offset " + offsetStart + " in field " + (i+1)));
        }

      }
    }

    return(retVal);
  }



  /**
   * Parse strings in the KRIL contents
   */
  private Object processStrings(StringTokenizer tk, String contents)
    throws InvalidKrilWrapperException
  {
    int count;
    Object retVal = null;

    count = getCount(tk);

    // countTokens does not consume tokens; after the type and count, exactly count length tokens
    // must remain. For example, "S:2:2:3" leaves "2" and "3".
    if (count != tk.countTokens()) {
      throw(new InvalidKrilWrapperException("kril-wrapper count "
        + count + " doesn't match tokenized field count of " + tk.countTokens()));
    }
    if (count == 1) {
      // A single string is returned as the whole, untrimmed content, and its length field is not
      // compared with the content.
      retVal = contents;
    }

    else {
      int length = 0;
      int offsetStart = 0;
      String value = null;
      String format = null;
      retVal = new String[count];

      for (int i=0; i<count; ++i) {

        if (tk.hasMoreTokens()) {
          format = tk.nextToken();

          try {
            length = Integer.parseInt(format);
          }
          catch (java.lang.NumberFormatException e) {
            throw(new InvalidKrilWrapperException("kril-wrapper format length value`"
              + format + "' is not a valid integer"));
          }

          try {
            // Lengths, not spaces, delimit strings, so values may contain spaces. For "ab cde "
            // with lengths 2 and 3, the fields are [0,2) and [3,6).
            value = contents.substring(offsetStart, offsetStart + length);
            ((String[]) retVal)[i] = value;

            offsetStart += length + 1;
          }
          catch (java.lang.StringIndexOutOfBoundsException e) {
            throw(new InvalidKrilWrapperException("kril-wrapper content length too short"
              + " at offset " + offsetStart + " in field " + (i+1)));
          }
        }

        else {
          throw(new InvalidKrilWrapperException("kril-wrapper STRING value`"
            + contents + "' has fewer parsed format lengths than specified"));
        }
      }
    }

    return(retVal);
  }


  /**
   * Parse unsigned integers in the KRIL contents.
   */
  private Object processUlongs(StringTokenizer tk, String contents)
    throws InvalidKrilWrapperException
  {
    int count;
    Object retVal = null;

    count = getCount(tk);

    // Same space-delimited layout as processLongs, but values are parsed as longs, so the 32-bit
    // bound checked by the constructors does not apply here.
    if (count == 1) {
      try {
        retVal = new Long(contents.trim());
      }
      catch (java.lang.NumberFormatException e) {
        throw(new InvalidKrilWrapperException("kril-wrapper ULONG value`"
          + contents + "' is not a valid integer"));
      }
    }

    else {
      int offsetStart = 0;
      int offsetEnd = 0;
      String value = null;
      retVal = new Long[count];

      for (int i=0; i<count; ++i) {
        try {
          offsetEnd = contents.indexOf(' ', offsetStart);
          value = contents.substring(offsetStart, offsetEnd);
          ((Long[]) retVal)[i] = new Long(value.trim());

          offsetStart = offsetEnd + 1;
        }
        catch (java.lang.NumberFormatException e) {
          throw(new InvalidKrilWrapperException("kril-wrapper content value`"
            + value + "' is not a valid integer"));
        }
        catch (java.lang.StringIndexOutOfBoundsException e) {
          throw(new InvalidKrilWrapperException("kril-wrapper content length too short"
            + " at offset " + offsetStart + " in field " + (i+1)));
        }
      }
    }

    return(retVal);
  }


  /**
   * Get the count arg from the KRIL contents.  This method is the same
   * regardless of the type of values involved. This arg should reflect
   * the number of elements, which can be zero depending on the type of
   * input.
   */
  private int getCount(StringTokenizer tk)
    throws InvalidKrilWrapperException
  {
    String countStr;
    int count = 0;

    if (tk.hasMoreTokens()) {
      countStr = tk.nextToken();

      try {
        // The count is not checked for sign or range here; a count of 0 with multiple-value
        // parsing gives an empty array.
        count = Integer.parseInt(countStr);
      }
      catch (java.lang.NumberFormatException e) {
        throw(new InvalidKrilWrapperException("kril-wrapper count`"
          + countStr + "' is not a valid integer"));
      }
    }

    else {
      throw(new InvalidKrilWrapperException("kril-wrapper `"
        + krilWrapper + "' is missing COUNT field colon separator"));
    }

    return(count);
  }

}
