/*
 * Appends timestamped block and frame-drop lines to size-capped log files in the block directory,
 * and prunes or deletes those files. writeBlockLog and writeFpsLog each keep their own current
 * file, which they pick through generateLogFile and roll over to a new one once it reaches 2 MB,
 * and then hand the line to save. One LogFilter instance is shared by every caller, so its prefix
 * is set just before each directory listing. Writing, reusing an existing file and deleting all
 * hold SAVE_DELETE_LOCK.
 */
package com.lanvenex.blockcanary.log;

import android.util.Log;

import com.lanvenex.blockcanary.BlockCanaryInternals;
import com.tencent.qqlivetv.capability.thread.HandlerThreadFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LogWriter {

    /**
     * Throws even when reached through reflection, so the class can only be used through its
     * static members.
     */
    private LogWriter() {
        throw new InstantiationError("Must not instantiate this class");
    }

    private static final Object SAVE_DELETE_LOCK = new Object();

    /**
     * Formats the timestamp part of each new log file name, which has the form
     * prefix-yyyy-MM-dd_HH-mm-ss.SSS.log.
     */
    public static final SimpleDateFormat FILE_NAME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.US);
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static final String FPS_LOG_PREFIX = "fps";
    private static final String BLOCK_LOG_PREFIX = "block";

    private static final String LOG_SUFFIX = ".log";
    private static final long OBSOLETE_DURATION = 2 * 24 * 60 * 60 * 1000;

    private static final String TAG = "LogWriter";


    private static File sCurrentBlockLogFile = null;
    private static File sCurrentFpsLogFile = null;

    private static LogFilter sLogFilter = new LogFilter();
    /**
     * Orders the matching files for generateLogFile and cleanObsolete; both treat the end of the
     * sorted list as the files to reuse or keep.
     */
    private static LogComparator sLogComparator = new LogComparator();

    /**
     * Compares in megabytes: 2,097,152 bytes gives exactly 2.0 and counts as full. File.length()
     * is 0 for a file not yet created, so a freshly named file never counts as full.
     */
    private static boolean isExceedLimitSize(File file){
        long size = file.length();
        float sizeM = size / 1024f / 1024f;
        return sizeM >= 2;
    }

    /**
     * With isNewFile false, scans the sorted files from the last one backwards and reuses the
     * first that is still under 2 MB. If none is found, or isNewFile is true, it returns a new
     * name built from the filter prefix and the current time. The file is not created here; save
     * creates it on its first append.
     */
    private static File generateLogFile(LogFilter logFilter,boolean isNewFile) {
        File dir = BlockCanaryInternals.detectedBlockDirectory();
        File f;
        if(!isNewFile) {
            // listFiles returns null if the directory cannot be listed, and that case falls
            // through to a new name.
            File[] logs = dir.listFiles(logFilter);

            if (logs != null && logs.length > 0) {
                synchronized (SAVE_DELETE_LOCK) {
                    List<File> list = Arrays.asList(logs);
                    Collections.sort(list, sLogComparator);
                    for (int i = list.size() - 1; i >= 0; i--) {
                        f = list.get(i);
                        if (!isExceedLimitSize(f))
                            return f;
                    }
                }
            }
        }
        StringBuffer logName = new StringBuffer();
        logName.append(logFilter.getPrefix());
        long timeStamp = System.currentTimeMillis();
        logName.append("-").append(FILE_NAME_FORMATTER.format(timeStamp)).append(LOG_SUFFIX);
        f = new File(dir, logName.toString());
        return f;
    }

    public static void writeBlockLog(String blockContent) {
        if (sCurrentBlockLogFile == null) {
            // On the first write in the process, continue the latest existing block file if one is
            // still under the limit.
            sLogFilter.setPrefix(BLOCK_LOG_PREFIX);
            sCurrentBlockLogFile = generateLogFile(sLogFilter, false);
        } else if (isExceedLimitSize(sCurrentBlockLogFile)) {
            // The size check runs before writing, so a file can pass 2 MB by the one entry that
            // fills it; the next write then moves to a fresh file.
            sLogFilter.setPrefix(BLOCK_LOG_PREFIX);
            sCurrentBlockLogFile = generateLogFile(sLogFilter, true);
        }
        save(sCurrentBlockLogFile, blockContent);
    }

    public static void writeFpsLog(String dropContent) {
        if (sCurrentFpsLogFile == null) {
            sLogFilter.setPrefix(FPS_LOG_PREFIX);
            sCurrentFpsLogFile = generateLogFile(sLogFilter, false);
        } else if (isExceedLimitSize(sCurrentFpsLogFile)){
            sLogFilter.setPrefix(FPS_LOG_PREFIX);
            // Same rollover as the block log, but applied to the separate fps file.
            sCurrentFpsLogFile = generateLogFile(sLogFilter, true);
        }
        save(sCurrentFpsLogFile, dropContent);
    }

    /**
     * Each call opens the file in append mode, writes one line of the form "yyyy-MM-dd HH:mm:ss:
     * content" ending in \r\n in the platform default charset, and closes the file. Any failure is
     * printed and the entry is lost. The lock keeps writes from interleaving with deleteAll and
     * cleanObsolete.
     */
    private static void save(final File log, String blockContent) {
        synchronized (SAVE_DELETE_LOCK) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(log, true);
                FileChannel fc = fos.getChannel();
                StringBuilder sb = new StringBuilder();
                long timeStamp = System.currentTimeMillis();
                sb.append(TIME_FORMATTER.format(timeStamp)).append(": ").append(blockContent);
                sb.append("\r\n");
                byte[] bytes = sb.toString().getBytes();
                ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
                byteBuffer.put(bytes);
                ((Buffer) byteBuffer).flip();
                // The buffer is flipped before this write, so the channel sees the bytes from
                // position 0 up to the length of the line.
                fc.write(byteBuffer);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeSafely(fos);
            }
        }
    }

    /**
     * Only builds the path getPath()/name.zip; nothing is created or checked.
     */
    public static File generateTempZip(String logFileName) {
        return new File(BlockCanaryInternals.getPath() + "/" + logFileName + ".zip");
    }

    /**
     * Runs on the write-log handler thread, so the caller does not wait. For each prefix with more
     * than five files, deletes all but the last five in comparator order: with 8 files, size is 3
     * and indices 0 to 2 are removed. Results of delete are ignored.
     */
    public static void cleanObsolete() {
        HandlerThreadFactory.getWriteLogThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                sLogFilter.setPrefix(BLOCK_LOG_PREFIX);
                File[] files = BlockCanaryInternals.detectedBlockDirectory().listFiles(sLogFilter);
                if (files != null && files.length > 5) {
                    synchronized (SAVE_DELETE_LOCK) {
                        List<File> list = Arrays.asList(files);
                        Collections.sort(list, sLogComparator);
                        for (int i = 0, size = list.size() - 5; i < size; i++) {
                            list.get(i).delete();
                        }
                    }
                }
                sLogFilter.setPrefix(FPS_LOG_PREFIX);
                files = BlockCanaryInternals.detectedBlockDirectory().listFiles(sLogFilter);
                if (files != null && files.length > 5) {
                    synchronized (SAVE_DELETE_LOCK) {
                        List<File> list = Arrays.asList(files);
                        Collections.sort(list, sLogComparator);
                        for (int i = 0, size = list.size() - 5; i < size; i++) {
                            list.get(i).delete();
                        }
                    }
                }
            }
        });
    }

    /**
     * Deletes every file from getLogFiles under the lock, so no save is mid-write. Any Throwable,
     * including one from the listing, is logged and ends the loop.
     */
    public static void deleteAll() {
        synchronized (SAVE_DELETE_LOCK) {
            try {
                File[] files = BlockCanaryInternals.getLogFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        f.delete();
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "deleteAll: ", e);
            }
        }
    }

    /**
     * Null is ignored and a failure to close is only printed, so callers in finally blocks never
     * throw from here.
     */
    public static void closeSafely(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
