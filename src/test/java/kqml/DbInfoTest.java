/*
 * Checks DbInfo, which decodes a fixed-width text table. A header gives the row count, the column
 * count, and each column's type, length and scale. Row data follows, with each field taking
 * exactly its column's length. The first test reads typed fields back and prints them. The second
 * feeds malformed headers and fields and checks how each exception message begins.
 */
package kqml;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import org.junit.Test;

/** Job 11: database reply tables. */
public class DbInfoTest {

    // row count (9), column count (3), then per column type (1), length (6), scale (2)
    static final String HEADER = "000000002" + "003" + "1000005" + "00" + "2000004" + "00" + "3000006" + "02";

    @Test
    public void decodesTypedColumnsRowByRow() throws Exception {
        // HEADER gives 2 rows and 3 columns: column 0 is type 1, width 5; column 1 is type 2,
        // width 4; column 2 is type 3, width 6, scale 2. Each row is 15 characters, for example
        // "abc  " + "  42" + "  3.25".
        DbInfo db = new DbInfo(HEADER + "abc  " + "  42" + "  3.25" + "xy   " + "  -7" + " 10.5 ");
        assertEquals(2, db.getRowCount());
        assertEquals(3, db.getColCount());
        assertArrayEquals(new int[] {1, 2, 3}, new int[] {db.getColType(0), db.getColType(1), db.getColType(2)});
        // String fields keep their padding, while PrintTuples trims each field and joins a row
        // with "|", one row per line.
        assertEquals("abc  ", db.getString(0, 0));
        assertEquals(Long.valueOf(42), db.getLong(0, 1));
        assertEquals(Double.valueOf(3.25), db.getDouble(0, 2));
        assertEquals("xy   ", db.getString(1, 0));
        assertEquals(Long.valueOf(-7), db.getLong(1, 1));
        assertEquals(Double.valueOf(10.5), db.getDouble(1, 2));
        assertEquals("abc|42|3.25\nxy|-7|10.5\n", printed(db));

        // A table with zero rows prints a single placeholder line instead of tuples.
        assertEquals("       <No tuples returned>\n", printed(new DbInfo("000000000" + "001" + "1000003" + "00")));

        Date day = new GregorianCalendar(2026, 11, 11).getTime();
        String text = DateFormat.getDateInstance().format(day);
        // The width is the formatted text's own length, padded to six digits; a text of 11
        // characters gives "000011". That lets the type 1 field hold the whole date text, which
        // getDate parses back to the same Date.
        String width = String.format("%06d", text.length());
        assertEquals(day, new DbInfo("000000001" + "001" + "1" + width + "00" + text).getDate(0, 0));
    }

    @Test
    public void badEncodingsAreRefused() {
        // Each case holds an input and the start of the expected message. Cases cover a non-digit
        // or negative row count, a bad or too-large column count, and bad type, length or scale
        // digits. The others are data holding one row where HEADER promises two, and unparsable
        // Long or Double fields, which name the column index.
        String[][] cases = {
            {"00000000x" + "001" + "1000001" + "00" + "a", "Invalid Row count"},
            {"-00000001" + "001" + "1000001" + "00" + "a", "Invalid Row count"},
            {"000000001" + "0x1" + "1000001" + "00" + "a", "Invalid Column count"},
            {"000000001" + "101" + "1000001" + "00" + "a", "Invalid Column count"},
            {"000000001" + "001" + "x000001" + "00" + "a", "Invalid datatype field for column 0"},
            {"000000001" + "001" + "100000x" + "00" + "a", "Invalid datalength field for column 0"},
            {"000000001" + "001" + "1-00001" + "00" + "a", "Invalid datalength field for column 0"},
            {"000000001" + "001" + "1000001" + "0x" + "a", "Invalid datascale field for column 0"},
            {HEADER + "abc  " + "  42" + "  3.25", "Invalid Row count"},
            {HEADER + "abc  " + "  4x" + "  3.25" + "xy   " + "  -7" + " 10.5 ", "dbInfo Long fld 1"},
            {HEADER + "abc  " + "  42" + "  3.x5" + "xy   " + "  -7" + " 10.5 ", "dbInfo Double fld 2"},
        };
        for (String[] c : cases) {
            // The input is passed as the assertion message so that a failing case shows which
            // encoding it was.
            InvalidDbInfoException e = assertThrows(c[0], InvalidDbInfoException.class, () -> new DbInfo(c[0]));
            assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().startsWith(c[1]));
        }
    }

    /**
     * Swaps System.out for a byte buffer and restores it in finally. Line separators become "\n"
     * so the expected text matches on any platform.
     */
    private static String printed(DbInfo db) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            db.PrintTuples();
        } finally {
            System.setOut(stdout);
        }
        return bytes.toString().replace(System.lineSeparator(), "\n");
    }
}
