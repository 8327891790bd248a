/*
 * Exercises LogWriter on seven block files, seven fps files and one non-log file. Cleanup keeps
 * the five highest-named files of each prefix. Writes land in the newest file until it reaches 2
 * MB, and deleteAll removes only the log files.
 */
package com.lanvenex.blockcanary.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvenex.blockcanary.BlockCanaryInternals;
import com.tencent.qqlivetv.capability.TestHost;
import com.tencent.qqlivetv.capability.logic.CapabilityEntity;
import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The block and fps log files. */
@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {

    @Test
    public void logFilesAreWrittenRolledCleanedAndDeleted() throws Exception {
        CapabilityEntity.init(RuntimeEnvironment.getApplication(), "qua", false);
        CapabilityEntity.startMonitor("", false);
        File dir = BlockCanaryInternals.detectedBlockDirectory();
        for (int i = 1; i <= 7; i++) {
            // The names share a fixed-width timestamp, so name order is age order and the highest
            // name is the newest.
            assertTrue(new File(dir, "block-2020-01-0" + i + "_00-00-00.000.log").createNewFile());
            assertTrue(new File(dir, "fps-2020-01-0" + i + "_00-00-00.000.log").createNewFile());
        }
        // Not a .log file, so the log filter never selects it.
        assertTrue(new File(dir, "notes.txt").createNewFile());

        // At most the 5 newest files of each prefix are kept.
        LogWriter.cleanObsolete();
        // Waits on the write-log handler before listing, because the checks below need cleanup to
        // have finished.
        TestHost.await(HandlerThreadFactory.getWriteLogThreadHandler());
        // Of the seven files per prefix, the two lowest-named go, leaving the last five.
        assertArrayEquals(new String[]{"block-2020-01-03_00-00-00.000.log", "block-2020-01-04_00-00-00.000.log",
                "block-2020-01-05_00-00-00.000.log", "block-2020-01-06_00-00-00.000.log",
                "block-2020-01-07_00-00-00.000.log"}, names(dir, "block-"));
        assertEquals(5, names(dir, "fps-").length);

        // The first line goes to the newest file under 2 MB; once a file reaches 2 MB, a new one starts.
        LogWriter.writeFpsLog("fps line");
        LogWriter.writeBlockLog("first");
        File newest = new File(dir, "block-2020-01-07_00-00-00.000.log");
        // Each line is prefixed with a date and time and ends in CRLF.
        assertTrue(read(newest).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: first\r\n"));
        // 2 MB of chars pushes the newest file past the limit, so the next line starts a sixth
        // block file whose name sorts last.
        char[] big = new char[2 * 1024 * 1024];
        Arrays.fill(big, 'x');
        LogWriter.writeBlockLog(new String(big));
        LogWriter.writeBlockLog("second");
        String[] blocks = names(dir, "block-");
        assertEquals(6, blocks.length);
        assertTrue(read(new File(dir, blocks[5])).endsWith(": second\r\n"));
        // fps writes go to their own newest file, independent of the block rollover.
        assertTrue(read(new File(dir, "fps-2020-01-07_00-00-00.000.log")).endsWith(": fps line\r\n"));

        // 6 block files plus 5 fps files; notes.txt is not counted.
        assertEquals(11, BlockCanaryInternals.getLogFiles().length);
        LogWriter.deleteAll();
        assertEquals(0, BlockCanaryInternals.getLogFiles().length);
        // deleteAll leaves non-log files in place.
        assertTrue(new File(dir, "notes.txt").exists());
    }

    private static String[] names(File dir, String prefix) {
        String[] names = dir.list((d, name) -> name.startsWith(prefix));
        Arrays.sort(names);
        return names;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
