package kqml;

/**
 * DbInfoConstants declares constants to be used with or to set up parsing of decoded
 * IRS KqmlAgent DB reply encodings. For use as an external interface (not as an Interface
 * class) it does not make them available as global constants to applications.
 */
interface DbInfoConstants {

  /**
   * The widths below give a 12-character header (row count 9, column count 3) and 9 characters per
   * column descriptor (type 1, length 6, scale 2). With 4 columns the cell data begins at index
   * 48.
   */
  final static boolean DEBUG = false;

  /* Data type designations for datatype[] contents. */
  /**
   * IRS database value type String.
   */
  final static int DTYPE_STRING = 1;

  /**
   * IRS database value type Integer.
   */
  final static int DTYPE_INT = 2;

  /**
   * IRS database value type Float.
   */
  final static int DTYPE_FLOAT = 3;

  /**
   * The maximum number of columns that DBinfo can expect to deal with.
   */
  final static int MAXCOLUMNS    = 100;

  /**
   * The maximum length of a character field contained in a DBinfo encoding.
   */
  final static int MAXFLDWIDTH   = 4096;

  /**
   * The width in characters of the padded field containing the integer value for the number of rows
   * in a database reply.
   */
  final static int ROW_FLD_WIDTH = 9;

  /**
   * The width in characters for the column count field. Also starting index of the datatype array in the DBinfo
   * reply list.
   */
  final static int COL_FLD_WIDTH = 3;

  /**
   * The width in characters of the column datatype field in a DBinfo reply.
   */
  final static int COL_TYPE_WIDTH = 1;

    /**
   * The width in characters of the column datalen field in a DBinfo reply.
   */
  final static int COL_LEN_WIDTH = 6;

    /**
   * The width in characters of the column datascale field in a DBinfo reply.
   */
  final static int COL_SCALE_WIDTH = 2;

  /**
   * The maximum length of an SQL query sent to IRS.
   */
  final static int MAX_SQL_QUERY_LEN = 32768;
}
