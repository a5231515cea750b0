/*
 * Exercises the static Log settings. The level is a bit mask, and a message is written only when
 * each of its bits is on in that mask. The line is labelled with the lowest named bit. Format
 * flags choose the timestamp and label layout. Because Log state is shared by the whole JVM, the
 * test saves the level and format and restores them in finally.
 */
package kqml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 12: the log. */
public class LogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void levelsFormatsAndFiles() throws Exception {
        int level = Log.getLevel(), format = Log.getFormat();
        try {
            File file = new File(folder.getRoot(), "kqml.log");
            // Output goes to a file in the temporary folder, so the written lines can be read back
            // and checked by position.
            Log.setFilename(file.getPath());
            Log.setLevel(Log.ERROR + Log.READ);
            // Format flags add together: no timestamp plus the printed level gives lines like "RD
            // read on".
            Log.setFormat(Log.LOG_FORMAT_NO_TIMESTAMP + Log.LOG_FORMAT_PRINT_LEVEL);
            Log.log(Log.READ, "read on");
            Log.log(Log.WRITE, "write off");
            // Skipped because WRITE is not in the level. Sharing READ is not enough, since each
            // bit of the message must be on.
            Log.log(Log.READ + Log.WRITE, "not every bit on");
            Log.log(Log.ERROR + Log.READ, "lowest bit named");
            Log.setFormat(Log.LOG_FORMAT_TIME_ONLY);
            Log.log(Log.ERROR, "timed");
            Log.setFormat(Log.LOG_FORMAT_FULL_DATE_AND_DELTA);
            Log.log(Log.ERROR, "dated");
            Log.logStackTrace(Log.ERROR, new Exception("traced"));

            List<String> lines = Files.readAllLines(file.toPath());
            assertEquals("RD  read on", lines.get(0));
            assertEquals("ERR lowest bit named", lines.get(1));
            // TIME_ONLY writes hh:mm:ss.mmm. FULL_DATE_AND_DELTA writes a date-and-time field and
            // then the elapsed minutes, seconds and milliseconds.
            assertTrue(lines.get(2), lines.get(2).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} timed"));
            assertTrue(lines.get(3), lines.get(3).matches("\\d+\\.\\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d+:\\d\\d\\.\\d{3} dated"));
            assertEquals("java.lang.Exception: traced", lines.get(5));

            // A generated filename gets a six-digit suffix, and exactly one such file must appear
            // after one message.
            Log.setGeneratedFilename(new File(folder.getRoot(), "gen").getPath());
            Log.log(Log.READ, "generated");
            File[] generated = folder.getRoot().listFiles((dir, name) -> name.matches("gen\\.\\d{6}"));
            assertEquals(1, generated.length);
            assertTrue(Files.readAllLines(generated[0].toPath()).get(0).endsWith("generated"));
        } finally {
            Log.setLevel(level);
            Log.setFormat(format);
        }
    }
}
