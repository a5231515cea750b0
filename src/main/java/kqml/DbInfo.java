package kqml;

import java.text.ParseException;
import java.util.Date;

  /**
   * DbInfo is a class representing a data table, which can be obtained by executing
   * SQL queries. Typically the rows of data represent a matrix of tuples. Methods are
   * provided for quering attribute and data values by way of indices into the
   * matrix. Therefore column values, e.g. in the case of arithmetic functions, should
   * be renamed in the SQL query with AS clauses in order to make them available in
   * a predictable manner.<br>
   * Supported data types are restricted to Long, Double, or String.
   */
public class DbInfo implements DbInfoConstants {

  /** Arrays for each column datatype, length and scale.
    * Values for each are defined in DbInfoConstants.
    */
  private int [] datalen = new int [MAXCOLUMNS];
  private int [] datascale = new int [MAXCOLUMNS];
  private int [] datatype = new int [MAXCOLUMNS];

  /** Row and column counts respectively.
    */
  private int num_rows, num_cols;

  /** The array of Rows
    */
  private Row [] rows;

  /**
   * DbInfo dissassemblies an encoded database table or value into data
   * that clients can use via the accessor methods. This includes information on
   * the columns(attributes) of the data, and the data values. Note
   * that the constructor of this class does not by itself expand the `*' in a
   * KQML reply, as it is presumed that this was already done when the KQML
   * message was first received.
   * @param encoding An encoded view of the resultant data table from IRS.
   */
  public DbInfo(String encoding) throws InvalidDbInfoException
  {
  /* Layout: row count, column count, then per column a type, length and
    * scale field, followed by the fixed-width cell values row by row.
    */
    try { num_rows = stringToInt(encoding.substring(0,ROW_FLD_WIDTH));
    } catch (NumberFormatException e) { logAndThrow ("Invalid Row count",e); }

    // The header is 9 characters of row count and 3 of column count, so column descriptors start
    // at index 12.
    int parse_index = ROW_FLD_WIDTH + COL_FLD_WIDTH;
    try { num_cols = stringToInt(encoding.substring(ROW_FLD_WIDTH,parse_index));
    } catch (NumberFormatException e) { logAndThrow ("Invalid Column count",e); }

    if (num_rows < 0)
      logAndThrow ("Invalid Row count", new NumberFormatException(String.valueOf(num_rows)));
    // The column count must fit the fixed MAXCOLUMNS arrays.
    if (num_cols < 0 || num_cols > MAXCOLUMNS)
      logAndThrow ("Invalid Column count", new NumberFormatException(String.valueOf(num_cols)));

    // Each descriptor takes 9 characters (type 1, length 6, scale 2). With 2 columns the cell data
    // starts at 12 + 18 = 30.
    for (int i = 0; i < num_cols; i++) {
      try { datatype[i] = stringToInt(encoding.substring(parse_index,parse_index+COL_TYPE_WIDTH));
      } catch (NumberFormatException e) { logAndThrow ("Invalid datatype field for column " + i,e); }
      parse_index = parse_index + COL_TYPE_WIDTH;

      try { datalen[i] = stringToInt(encoding.substring(parse_index,parse_index+COL_LEN_WIDTH));
      } catch (NumberFormatException e) { logAndThrow ("Invalid datalength field for column " + i,e); }
      parse_index = parse_index + COL_LEN_WIDTH;

      try { datascale[i] = stringToInt(encoding.substring(parse_index,parse_index+COL_SCALE_WIDTH));
      } catch (NumberFormatException e) { logAndThrow ("Invalid datascale field for column " + i,e); }
      parse_index = parse_index + COL_SCALE_WIDTH;

      // A negative width would move the parse index backwards.
      if (datalen[i] < 0)
        logAndThrow ("Invalid datalength field for column " + i,
                     new NumberFormatException(String.valueOf(datalen[i])));
    }

    // Summed as a long so the product with num_rows below does not overflow.
    long rowWidth = 0;
    for (int j = 0; j < num_cols; j++)
      rowWidth = rowWidth + datalen[j];
    // Rejects a row count needing more characters than remain before the row array is allocated.
    // With width 0 any count passes, and cells are empty strings.
    if (rowWidth > 0 && num_rows * rowWidth > encoding.length() - parse_index)
      logAndThrow ("Invalid Row count", new NumberFormatException(String.valueOf(num_rows)));

    rows = new Row[num_rows];

    for (int i = 0; i < num_rows; i++) {
        Row r = rows[i] = new Row(num_cols);
        for (int j = 0; j < num_cols; j++) {
            // Each cell is exactly datalen[j] characters, padding included. Numeric cells are
            // trimmed before parsing. Cells of any other type append nothing but still consume
            // their width.
            String sub = encoding.substring(parse_index, parse_index + datalen[j]);
            switch (datatype[j]) {
                case DTYPE_STRING:
                        r.appendString(sub);
                        break;
                case DTYPE_INT:
                      try {
                        Long l = Long.valueOf(sub.trim());
                        r.appendLong(l);
                      } catch (NumberFormatException e) {
                        logAndThrow("dbInfo Long fld " + j + ": ",e);
                        r.appendLong(new Long(0));
                      }
                      break;
                case DTYPE_FLOAT:
                      try {
                        Double d = Double.valueOf(sub.trim());
                        Log.log(Log.DEBUG,"dbInfo Dbl fld " + j + ": " + (d.toString()));
                        r.appendDouble(d);
                      } catch (NumberFormatException e) {
                        logAndThrow("dbInfo Double fld " + j + ": ",e);
                        r.appendDouble(new Double(0));
                      }
                      break;
            } //switch
            parse_index = parse_index + datalen[j];
        } //for j
    } //for i
  } // DbInfo

   /**
    * Prints the rows of a Dbinfo table to STDOUT.
    * No flow control is implemented in the current version. It is currently just assumed
    * that you want to see it.
    */
  public void PrintTuples() {
    // Cells are trimmed and separated by "|", one row per line.
    if (num_rows != 0)
      for (int i = 0; i < num_rows; i++) {
          Row r = rows[i];
          for (int j = 0; j < num_cols; j++) {
              String s;
              switch (datatype[j]) {
                  case  DTYPE_STRING: s = r.getStringAt(j); break;
                  case DTYPE_INT: s = r.getLongAt(j).toString(); break;
                  case DTYPE_FLOAT: s = r.getDoubleAt(j).toString(); break;
                  default: s =""; break;
              }
              System.out.print(s.trim() + (j < num_cols - 1 ? "|" : ""));
          }
        System.out.println("");
      }
    else System.out.println("       <No tuples returned>");
  }

  //ACCESSORS

  /**
   * Returns the number of rows (tuples) in the current DbInfo data return table.
   */
  public int getRowCount() { return num_rows; }

  /**
   * Returns the number of columns in the current DbInfo data return table.
   */
  public int getColCount() { return num_cols; }

  /**
   * Returns the data type of a column specified by column number.
   * @param colNo An integer value.
   */
  public int getColType(int colNo) { return datatype[colNo]; }

  /**
   * Get a DATE field encoded as an integer, converted to a Date.
   * @param rowNo An integer index number of a row in the DbInfo table.
   * @param colNo An integer index number of a column in the DbInfo table.
   * @return A java.util.Date object.
   */
  public java.util.Date getDate(int rowNo, int colNo) throws ParseException {
    // Row and column indexes are not checked here; values out of range throw from the array
    // access.
    return rows[rowNo].convertToDateAt(colNo);
  }

  /**
   * Returns the Double contents of the cell refered to by rowNo and colNo.
   * @param rowNo An integer index number of a row in the DbInfo table.
   * @param colNo An integer index number of a column in the DbInfo table.
   * @return A Double object.
   */
  public Double getDouble(int rowNo, int colNo) { return rows[rowNo].getDoubleAt(colNo); }

  /**
   * Returns the Long contents of the cell refered to by rowNo and colNo.
   * @param rowNo An integer index number of a row in the DbInfo table.
   * @param colNo An integer index number of a column in the DbInfo table.
   * @return A Long object.
   */
  public Long getLong(int rowNo, int colNo) { return rows[rowNo].getLongAt(colNo); }

  /**
   * Returns the String contents of the cell refered to by rowNo and colNo.
   * @param rowNo An integer index number of a row in the DbInfo table.
   * @param colNo An integer index number of a column in the DbInfo table.
   * @return A String object.
   */
  public String getString(int rowNo, int colNo) { return rows[rowNo].getStringAt(colNo); }

  //PRIVATE UTILITY FUNCTIONS

  private int stringToInt(String s) { return Integer.parseInt(s.trim()); }

  private String maxStr(String val) { return val.length() > 60 ? val.substring(0,60) : val; }

  /**
   * Always throws. The message is s followed directly by the exception text, e.g. "Invalid Row
   * count" and "-3" give "Invalid Row count-3".
   */
  private void logAndThrow(String s, Exception e) throws InvalidDbInfoException {
    Log.log(Log.ERROR,s);
    throw (new InvalidDbInfoException(s + e.getMessage()));
  }

}
