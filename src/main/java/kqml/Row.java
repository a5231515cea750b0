/*
 * Holds one row of values in a Vector, with typed accessors that cast on read and store on write,
 * so each position must hold the type its getter expects.
 */
package kqml;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

// a row of typed values

class Row extends Vector {

  protected Row(int rowSize) {
    super(rowSize);
  }

  /**
   * Throws ClassCastException if the element is not a Long, and ArrayIndexOutOfBoundsException if
   * index is out of range.
   */
  protected Long getLongAt(int index) {
    return (Long)elementAt(index);
  }

  protected void setLongAt(Long longValue, int index) {
    setElementAt(longValue, index);
  }

  protected void insertLongAt(Long longValue, int index) {
    insertElementAt(longValue, index);
  }

  protected void appendLong(Long longValue) {
    addElement(longValue);
  }

  protected Double getDoubleAt(int index) {
    return (Double) elementAt(index);
  }

  protected void setDoubleAt(Double doubleValue, int index) {
    setElementAt(doubleValue, index);
  }

  protected void insertDoubleAt(Double doubleValue, int index) {
    insertElementAt(doubleValue, index);
  }

  protected void appendDouble(Double doubleValue) {
    addElement(doubleValue);
  }

  protected String getStringAt(int index) {
    return (String) elementAt(index);
  }

  protected void setStringAt(String stringValue, int index) {
    setElementAt(stringValue, index);
  }

  protected void insertStringAt(String stringValue, int index) {
    insertElementAt(stringValue, index);
  }

  protected void appendString(String stringValue) {
    addElement(stringValue);
  }

  /**
   * Shared by every row; convertToDateAt parses the string at an index using the default locale's
   * default date style.
   */
  static DateFormat df = DateFormat.getDateInstance();

  Date convertToDateAt(int index) throws ParseException {
    return df.parse((String) elementAt(index));
  }
}
