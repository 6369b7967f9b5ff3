/*
 * Exercises the crash path end to end under Robolectric. The handler installed by
 * LBSdkCrashHandlerManager.init must build a CrashReport, start LBSdkCrashReportService with it,
 * kill the process and exit. The service must then upload a text log to the local HTTP server that
 * StandIn runs. upload() is the shared read side: it waits for the first file the server wrote,
 * returns its text and deletes it, so a later empty-folder check means no second upload happened.
 */
package com.galtenor.lbsdk.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    private Application app;
    private StandIn standIn;
    /**
     * Holds the default handler seen before the test. tearDown puts it back because init replaces
     * the JVM-wide default, which would otherwise leak into later tests.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = new StandIn();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Resets the service's static lastReportTime by reflection, so state left by an earlier
        // test cannot block this test's first upload.
        Field last = LBSdkCrashReportService.class.getDeclaredField("lastReportTime");
        last.setAccessible(true);
        last.set(null, 0L);
    }

    @After
    public void tearDown() {
        standIn.stop();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        // Null makes the test thread defer to its ThreadGroup, and so to the restored default
        // handler.
        Thread.currentThread().setUncaughtExceptionHandler(null);
    }

    private String upload() throws Exception {
        // Only the first listed file is read, so callers expect one upload at a time. Deleting it
        // afterwards lets a later check of an empty folder prove that no further upload was made.
        StandIn.waitFor(() -> standIn.folder.list().length > 0);
        File file = standIn.folder.listFiles()[0];
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        file.delete();
        return text;
    }

    @Test
    public void crashIsReportedAndUploadedOncePerQuarterHour() throws Exception {
        LBSdkCrashHandlerManager.getInstance().init(app);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof LBSdkCrashHandlerManager);
        ShadowProcess.clearKilledProcesses();
        // Because checkExit throws, the handler's System.exit call becomes a SecurityException the
        // test can catch, and the test JVM stays alive. checkPermission is empty so every other
        // action, including setting the manager back to null, is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The handler is called directly on the test thread, so the report's throwFileName is
            // this file and its stack trace contains this test method.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            assertEquals("exit 10", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // ShadowProcess only records the kill. clearKilledProcesses above makes sure that the
        // record comes from this call.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Robolectric queues started services instead of running them, so the test takes the
        // intent and drives the service by hand below.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.lbsdk.debug.action.CRASH_REPORT", intent.getAction());
        CrashReport report = intent.getParcelableExtra("extra.crashreport.arg.report");
        assertEquals("java.lang.IllegalStateException", report.exceptionClassName);
        assertEquals("CrashReportingTest.java", report.throwFileName);

        LBSdkCrashReportService service = Robolectric.setupService(LBSdkCrashReportService.class);
        // onHandleIntent runs on the test thread, but the upload may land later, which is why
        // upload() polls.
        service.onHandleIntent(intent);
        String text = upload();
        // A report from this app's own handler must carry the header, runningOnVm:false, and the
        // exception's class, its message and a frame from this test.
        assertTrue(text, text.contains("-- HEADER --"));
        assertTrue(text, text.contains("runningOnVm:false"));
        assertTrue(text, text.contains("exceptionClassName:java.lang.IllegalStateException"));
        assertTrue(text, text.contains("exceptionMessage:boom"));
        assertTrue(text, text.contains("at com.galtenor.lbsdk.debug.CrashReportingTest.crashIsReported"));

        // A second report right after the first must not be uploaded. The one-second sleep gives a
        // late upload time to appear before the folder is checked empty.
        service.onHandleIntent(intent);
        Thread.sleep(1000);
        assertEquals(0, standIn.folder.list().length);
    }

    @Test
    public void platformReportIsSentWithoutACurrentConfig() throws Exception {
        Intent intent = new Intent("com.galtenor.kxqp.platform.action.CRASH_REPORT");
        intent.putExtra("extra.crashreport.arg.processname", "com.example.game");
        intent.putExtra("extra.crashreport.arg.report", "platform crash text");
        Robolectric.setupService(LBSdkCrashReportService.class).onHandleIntent(intent);

        String text = upload();
        assertTrue(text, text.contains("runningOnVm:true"));
        assertTrue(text, text.contains("platform crash text"));
    }

    @Test
    public void initInTheReportServiceProcessInstallsNoHandler() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":lbcore", Process.myPid(), null)));
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        assertFalse(before instanceof LBSdkCrashHandlerManager);

        LBSdkCrashHandlerManager.getInstance().init(app);

        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}
