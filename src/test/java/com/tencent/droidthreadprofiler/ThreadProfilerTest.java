/*
 * Runs ThreadProfiler end to end. Before init it reports empty values, and init names its log
 * after a faked process. A thread started afterwards is counted while alive, passed to the created
 * and exiting callbacks, and listed in the creation stacks and the log file. A second init is
 * refused.
 */
package com.tencent.droidthreadprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.qqlivetv.capability.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The thread profiler on the stand-in native library. */
@RunWith(RobolectricTestRunner.class)
public class ThreadProfilerTest {

    @Test
    public void recordsThreadsCreatedAfterInit() throws Exception {
        // Before init there are no running threads counted, no creation stacks and no log file.
        assertEquals(0, ThreadProfiler.getRunningThreadCount());
        assertEquals("", ThreadProfiler.getThreadsCreateStack());
        assertNull(ThreadProfiler.getLogFilePath());

        // Copy-on-write lists, because callbacks may come from the threads being created and
        // exiting while the test reads the lists.
        final List<String> created = new CopyOnWriteArrayList<>();
        final List<String> exited = new CopyOnWriteArrayList<>();
        ThreadCreationCallback callback = new ThreadCreationCallback() {
            // The creating event is not checked here.
            @Override
            public void onThreadCreating(Thread creationThread, long creationThreadTid, long childThreadTid,
                                         String javaStack, String nativeStack) {
            }

            @Override
            public void onThreadCreated(long tid, String name, String creationThreadName, String javaStack,
                                        String nativeStack) {
                created.add(name);
            }

            @Override
            public void onThreadExiting(long tid, String name, String creationThreadName, String javaStack,
                                        String nativeStack) {
                exited.add(name);
            }
        };
        // The log is named after the process, whose name ends at the first NUL of its cmdline.
        Process app = new ProcessBuilder("bash", "-c", "echo $$; exec -a com.example.app sleep 30").start();
        int pid = Integer.parseInt(new BufferedReader(new InputStreamReader(app.getInputStream())).readLine());
        Path cmdline = Paths.get("/proc/" + pid + "/cmdline");
        // Polls until the exec has taken effect, so the name is in place before init reads it.
        while (!new String(Files.readAllBytes(cmdline)).startsWith("com.example.app")) {
            TestHost.sleep(10);
        }
        // Makes the app report this pid, so the profiler takes its name from the sleep process.
        ShadowProcess.setPid(pid);
        try {
            assertTrue(ThreadProfiler.init(RuntimeEnvironment.getApplication(), callback, true));
        } finally {
            // The helper process is destroyed even if init throws; it is needed only while init
            // reads the name.
            app.destroy();
        }
        File log = ThreadProfiler.getLogFilePath();
        assertTrue(log.getName(), log.getName().startsWith("com.example.app_log_"));

        int before = ThreadProfiler.getRunningThreadCount();
        Thread worker = new Thread(() -> TestHost.sleep(400), "probe-worker");
        worker.start();
        // Checked at 200 ms, halfway through the worker's 400 ms sleep, so the worker is still
        // alive.
        TestHost.sleep(200);
        assertEquals(before + 1, ThreadProfiler.getRunningThreadCount());
        worker.join();
        // The extra wait after join leaves time for the exit to be reported.
        TestHost.sleep(200);

        assertTrue(created.toString(), created.contains("probe-worker"));
        assertTrue(exited.contains("probe-worker"));
        assertTrue(ThreadProfiler.getThreadsCreateStack().contains("name=probe-worker"));
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("created tid="));
        assertTrue(text, text.contains("exiting tid="));
        assertFalse(ThreadProfiler.dumpNativeStack().isEmpty());

        try {
            // Any further init, here through the overload that takes an explicit log file, throws
            // with this message.
            ThreadProfiler.init(callback, log, true);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("already inited", expected.getMessage());
        }
        // The log created by the first init sits in the default directory.
        assertEquals(ThreadProfiler.getDefaultLogFileDir(RuntimeEnvironment.getApplication()), log.getParentFile());
        assertEquals("thread_profiler_log", log.getParentFile().getName());
    }
}
