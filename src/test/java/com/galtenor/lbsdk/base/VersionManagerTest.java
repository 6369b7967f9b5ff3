/*
 * Robolectric tests of VersionManager's config parsing and of its handling of pending updates.
 * setUp writes an old tree and a new tree, each a jar plus a config whose single ginfo points at
 * that jar, and puts md5Info.cfg beside the old config. Tests then seed the "excl_lb_extractInfo"
 * preferences with path markers (current, next, installed, preinstall) and call
 * processPendingUpdate or notifyInstalled. assertPromoted states the outcome of a completed
 * update, which several tests share.
 */
package com.galtenor.lbsdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.ViewGroup;

import com.galtenor.open.PromptActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    private Application app;
    private VersionManager vm;
    private SharedPreferences extract;
    private File oldSave;
    private File oldConfig;
    private File md5Info;
    private File newSave;
    private File newConfig;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        vm = VersionManager.getInstance();
        // The manager is given the application context before any call, since every test reads
        // preferences and files through it.
        vm.setContext(app);
        extract = app.getSharedPreferences("excl_lb_extractInfo", Context.MODE_PRIVATE);
        File root = app.getFilesDir();
        oldSave = write(new File(root, "old/jar/g.jar"), "old");
        oldConfig = write(new File(root, "old/config/g.xml"),
                "<cfg><ginfo id=\"7\" savepath=\"" + oldSave + "\" nmd5=\"aaa\"/></cfg>");
        md5Info = write(new File(root, "old/config/md5Info.cfg"), "md5");
        newSave = write(new File(root, "new/jar/g.jar"), "new");
        newConfig = write(new File(root, "new/config/g.xml"),
                "<cfg><ginfo id=\"7\" savepath=\"" + newSave + "\" nmd5=\"bbb\"/></cfg>");
    }

    private static File write(File file, String text) throws IOException {
        // Creates missing directories and replaces any existing content, so tests can rewrite a
        // config in place.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    private void assertPromoted() {
        // Promotion means current points at the new config and all three markers are gone. The old
        // jar, old config and md5Info.cfg are deleted, and the new jar remains.
        assertEquals(newConfig.getPath(), extract.getString("current", null));
        assertFalse(extract.contains("next"));
        assertFalse(extract.contains("installed"));
        assertFalse(extract.contains("preinstall"));
        assertFalse(oldSave.exists());
        assertFalse(oldConfig.exists());
        assertFalse(md5Info.exists());
        assertTrue(newSave.exists());
    }

    @Test
    public void parseConfigReadsTheLastGinfo() throws IOException {
        // Of the two ginfo entries only the second's values are expected, showing that the last
        // entry wins.
        File config = write(new File(app.getFilesDir(), "p/config/a.xml"),
                "<cfg><ginfo id=\"1\" version=\"1.0\"/>"
                        + "<ginfo id=\"2\" version=\"2.0\" savepath=\"" + newSave + "\" nmd5=\"n\" size=\"12\""
                        + " flag=\"1\" install=\"1\" predl=\"0\" patch=\"\" exppatch=\"\"/></cfg>");
        UpdateInfo info = vm.parseConfig(config.getPath());
        assertEquals("2", info.id);
        assertEquals("2.0", info.version);
        assertEquals(newSave.getPath(), info.savePath);
        assertEquals("n", info.nmd5);
        assertEquals(12, info.size);
        // flag="1" reaches UpdateInfo as the int 1 and comes back as the text "1".
        assertEquals("1", info.forceUpdate);
        assertTrue(info.isInstall);
        assertFalse(info.preDownload);
        // An empty exppatch attribute reads as 0 rather than failing the parse.
        assertEquals(0, info.expPatchLength);
    }

    @Test
    public void parseConfigNullCasesAndErrors() throws IOException {
        // A null path, a missing file and an empty file all give null.
        assertNull(vm.parseConfig(null));
        assertNull(vm.parseConfig(new File(app.getFilesDir(), "none.xml").getPath()));
        assertNull(vm.parseConfig(write(new File(app.getFilesDir(), "empty.xml"), "").getPath()));
        // A non-numeric size ends the parse; what was built before it is returned.
        File bad = write(new File(app.getFilesDir(), "bad.xml"),
                "<cfg><ginfo id=\"1\"/><ginfo id=\"2\" size=\"x\"/></cfg>");
        assertEquals("1", vm.parseConfig(bad.getPath()).id);
    }

    @Test
    public void parseConfigFallsBackToTheJarSavePath() throws IOException {
        File config = write(new File(app.getFilesDir(), "f/config/g.xml"),
                "<cfg><ginfo id=\"1\" savepath=\"/missing.jar\"/></cfg>");
        // The save path names a missing file, so at first it is kept as written.
        assertEquals("/missing.jar", vm.parseConfig(config.getPath()).savePath);
        // For config f/config/g.xml the fallback is f/jar/g.odex.jar, the jar directory beside
        // config, named after the config file; once that file exists, parseConfig returns its
        // path.
        File jar = write(new File(app.getFilesDir(), "f/jar/g.odex.jar"), "jar");
        assertEquals(jar.getPath(), vm.parseConfig(config.getPath()).savePath);
    }

    @Test
    public void installedNextBecomesCurrent() {
        // Seeded so that promotion's clearing of the cached query result and the last notify date
        // can be checked.
        app.getSharedPreferences("excl_lb_gameInfo", Context.MODE_PRIVATE).edit()
                .putString("queryUpdateResult", "r").commit();
        app.getSharedPreferences("excl_lb_userInfo", Context.MODE_PRIVATE).edit()
                .putString("lastNotifyDate", "d").commit();
        // installed equals next, which is what lets processPendingUpdate promote.
        extract.edit().putString("current", oldConfig.getPath()).putString("next", newConfig.getPath())
                .putString("installed", newConfig.getPath()).commit();

        vm.processPendingUpdate();

        assertPromoted();
        assertFalse(app.getSharedPreferences("excl_lb_gameInfo", Context.MODE_PRIVATE).contains("queryUpdateResult"));
        assertFalse(app.getSharedPreferences("excl_lb_userInfo", Context.MODE_PRIVATE).contains("lastNotifyDate"));
    }

    @Test
    public void nothingIsPromotedUntilInstalledOrWhilePreDownloading() throws IOException {
        // Without an installed marker, next stays pending and current is unchanged.
        extract.edit().putString("current", oldConfig.getPath()).putString("next", newConfig.getPath()).commit();
        vm.processPendingUpdate();
        assertEquals(oldConfig.getPath(), extract.getString("current", null));

        // Rewriting the new config with predl="1" holds promotion back even with installed set,
        // and the old jar survives.
        write(newConfig, "<cfg><ginfo id=\"7\" savepath=\"" + newSave + "\" predl=\"1\"/></cfg>");
        extract.edit().putString("installed", newConfig.getPath()).commit();
        vm.processPendingUpdate();
        assertEquals(oldConfig.getPath(), extract.getString("current", null));
        assertTrue(oldSave.exists());
    }

    @Test
    public void sameConfigWithStoredNmd5OnlyDropsTheMarkers() {
        // Every marker names the old config, and the stored nmd5 "aaa" equals its entry's nmd5, so
        // only next and installed are removed and no file is deleted.
        extract.edit().putString("current", oldConfig.getPath()).putString("next", oldConfig.getPath())
                .putString("installed", oldConfig.getPath()).putString("nmd5", "aaa").commit();

        vm.processPendingUpdate();

        assertEquals(oldConfig.getPath(), extract.getString("current", null));
        assertFalse(extract.contains("next"));
        assertFalse(extract.contains("installed"));
        assertTrue(oldSave.exists());
        assertTrue(oldConfig.exists());
    }

    @Test
    public void preinstallEnablesThePackageThenPromotes() {
        // A preinstall marker, not installed, names the new config; the package must end up
        // enabled as well as promoted.
        extract.edit().putString("current", oldConfig.getPath()).putString("next", newConfig.getPath())
                .putString("preinstall", newConfig.getPath()).commit();

        vm.processPendingUpdate();

        assertPromoted();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getApplicationEnabledSetting(app.getPackageName()));
    }

    @Test
    public void notifyInstalledRecordsAndPromotesOnlyAKnownPackage() {
        extract.edit().putString("current", oldConfig.getPath()).putString("next", newConfig.getPath()).commit();

        // A package the Robolectric package manager does not know records nothing and promotes
        // nothing.
        vm.notifyInstalled(newConfig.getPath(), "com.example.unknown");
        assertFalse(extract.contains("installed"));
        assertEquals(oldConfig.getPath(), extract.getString("current", null));

        // The app's own package is known, so the install is recorded and the new config is
        // promoted.
        vm.notifyInstalled(newConfig.getPath(), app.getPackageName());
        assertPromoted();
    }

    @Test
    public void pendingDownloadNoticeClearsNotifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, new Notification());
        // A true flag marks a pending download notice. Afterwards every notification is gone and
        // the flag reads false; with a default of true, this shows the flag was written false
        // rather than removed.
        extract.edit().putBoolean("dlfnotifyed", true).commit();

        vm.processPendingUpdate();

        assertEquals(0, shadowOf(nm).size());
        assertFalse(extract.getBoolean("dlfnotifyed", true));
    }

    @Test
    public void forcedUpdateInForegroundPromptsAndKillsGameProcesses() throws IOException {
        // flag="1" marks the new entry as a forced update.
        write(newConfig, "<cfg><ginfo id=\"7\" savepath=\"" + newSave + "\" flag=\"1\"/></cfg>");
        extract.edit().putString("current", oldConfig.getPath()).putString("next", newConfig.getPath()).commit();
        String pkg = app.getPackageName();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The main process is the caller's own pid, pkg:game is a game process to kill, and
        // pkg:lbcore is a library process that must survive.
        shadowOf(am).setProcesses(Arrays.asList(process(pkg, Process.myPid()),
                process(pkg + ":game", 4242), process(pkg + ":lbcore", 4343)));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, "com.example.game.MainActivity");
        // The top task is an activity of the app's own package.
        shadowOf(am).setTasks(Arrays.asList(task));
        // Clears kills recorded by earlier tests, so wasKilled reflects only this call.
        ShadowProcess.clearKilledProcesses();

        vm.processPendingUpdate();

        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals("com.galtenor.open.action.startPromptActivity", prompt.getAction());
        assertEquals(8, prompt.getIntExtra("dialogtype", 0));
        // The caller's pid and the game pid are killed, the lbcore pid is not, and current is left
        // on the old config.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(ShadowProcess.wasKilled(4242));
        assertFalse(ShadowProcess.wasKilled(4343));
        assertEquals(oldConfig.getPath(), extract.getString("current", null));

        // The prompt resolves to the library's activity, and its button closes it.
        assertEquals(PromptActivity.class.getName(),
                app.getPackageManager().resolveActivity(prompt, 0).activityInfo.name);
        // Built from the same intent, so dialogtype 8 shows the layout instead of finishing.
        PromptActivity activity = Robolectric.buildActivity(PromptActivity.class, prompt).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
        // IMPORTANCE_FOREGROUND on each listed process makes BaseUtil.isForeground true for the
        // main process.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return info;
    }

    @Test
    public void currentConfigQueries() throws IOException {
        // No current marker is set yet, so there is no current config.
        assertFalse(vm.hasCurrentConfig());
        extract.edit().putString("current", oldConfig.getPath()).commit();
        assertTrue(vm.hasCurrentConfig());
        assertEquals(oldSave.getPath(), vm.getCurrentSavePath());
        assertEquals("7", vm.getCurrentConfig().id);

        // With install="1", getCurrentSavePath gives null while getCurrentConfig still returns the
        // entry.
        write(oldConfig, "<cfg><ginfo id=\"7\" savepath=\"" + oldSave + "\" install=\"1\"/></cfg>");
        assertNull(vm.getCurrentSavePath());
        assertEquals("7", vm.getCurrentConfig().id);

        // Once the entry's jar is deleted, getCurrentConfig gives null as well.
        oldSave.delete();
        assertNull(vm.getCurrentConfig());
    }
}
