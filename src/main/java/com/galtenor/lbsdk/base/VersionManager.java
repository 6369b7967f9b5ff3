/*
 * Reads an update description from an XML config file into an UpdateInfo and moves config paths
 * through the excl_lb_extractInfo preferences under the keys "next", "preinstall", "installed" and
 * "current". parseConfig is the shared reader: processPendingUpdate, getCurrentConfig and
 * getCurrentSavePath each call it on a path taken from those preferences. notifyInstalled and
 * onPackageEnabled record a successful package step under "installed". processPendingUpdate later
 * matches that entry against "next" to promote it to "current" and delete the files of the old
 * config. setContext must be called on the singleton before any method that touches preferences,
 * notifications or the package helper, because appContext starts out null.
 */
package com.galtenor.lbsdk.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.galtenor.lbsdk.PackageStateHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionManager {

    /**
     * Created lazily by getInstance and shared by every caller; the constructor is private, so
     * this is the only way to obtain one.
     */
    private static VersionManager instance = null;
    /**
     * Stays null until setContext is called; every method below except parseConfig dereferences
     * it.
     */
    private Context appContext = null;
    private String configPath = null;
    private final String TAG = "VersionManager";
    private Object lock = new Object();
    public int status = 1;


    private VersionManager() {
    }

    /**
     * Synchronized so that two threads making the first call at the same time still end up with a
     * single instance.
     */
    public static synchronized VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;
    }

    /**
     * Returns null for a null path, a missing file or a zero-length file. Otherwise it reads the
     * whole file into memory, decodes it as UTF-8 and pull-parses it. Only start tags named ginfo
     * (case-insensitive) build a result, and a later ginfo overwrites an earlier one. Parser
     * errors and number-format errors from the attributes are caught and printed, and the method
     * then returns whatever obj held at that moment, which is null if no ginfo had been completed
     * yet.
     */
    public UpdateInfo parseConfig(String filePath) {
        if (filePath == null) {
            return null;
        }
        File f = new File(filePath);
        if (!f.exists()) {
            return null;
        }
        Log.d(TAG, "parseLocalConfig:" + filePath);
        InputStream is = null;
        // Collects the raw bytes; a read error is only printed, so parsing goes on with whatever
        // was read before it.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int size = 0;
            is = new FileInputStream(f);
            // read returns -1 at end of file, and the loop keeps going only while a positive count
            // comes back.
            while ((size = is.read(buf)) > 0) {
                content.write(buf, 0, size);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String xmlString = new String(content.toByteArray(), StandardCharsets.UTF_8);
        // A file of zero bytes ends here, before any parser is created.
        if (xmlString.length() == 0) {
            return null;
        }
        ByteArrayInputStream input = null;
        try {
            if (!xmlString.trim().equals("")) {
                input = new ByteArrayInputStream(xmlString.getBytes());
            }
        } catch (Exception e) {
            Log.d(TAG, "parseLocalConfig e" + e);
            e.printStackTrace();
            return null;
        }
        UpdateInfo obj = null;
        XmlPullParser pullParser = Xml.newPullParser();
        try {
            pullParser.setInput(input, "UTF-8");
            int eventType = pullParser.getEventType();
            // Advances with next() until END_DOCUMENT; START_TAG is the only event that does any
            // work.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (pullParser.getName().equalsIgnoreCase("ginfo")) {
                            String id = pullParser.getAttributeValue(null, "id");
                            String version = pullParser.getAttributeValue(null, "version");
                            String name = pullParser.getAttributeValue(null, "name");
                            String abbr = pullParser.getAttributeValue(null, "abbr");
                            String savePathFullName = pullParser.getAttributeValue(null,
                                    "savepath");
                            String url = pullParser.getAttributeValue(null, "url");
                            String patch = pullParser.getAttributeValue(null, "patch");
                            String omd5 = pullParser.getAttributeValue(null, "omd5");
                            String nmd5 = pullParser.getAttributeValue(null, "nmd5");
                            String dmd5 = pullParser.getAttributeValue(null, "dmd5");
                            String fsize = pullParser.getAttributeValue(null, "size");
                            String expOmd5 = pullParser.getAttributeValue(null, "expomd5");
                            String expDmd5 = pullParser.getAttributeValue(null, "expdmd5");
                            String expNmd5 = pullParser.getAttributeValue(null, "expnmd5");
                            String expFsize = pullParser.getAttributeValue(null, "expsize");
                            String expUrl = pullParser.getAttributeValue(null, "expurl");
                            String expSavePathFullName = pullParser.getAttributeValue(null, "expsavepath");
                            String expPatch = pullParser.getAttributeValue(null, "exppatch");
                            // A missing size or expsize becomes "0" so that Long.parseLong below
                            // gets a number. A present but non-numeric value throws
                            // NumberFormatException instead, and the outer catch then leaves obj
                            // unchanged.
                            fsize = fsize == null ? "0" : fsize;
                            expFsize = expFsize == null ? "0" : expFsize;

                            // The flag attribute is parsed as a decimal int and defaults to 0 when
                            // it is absent.
                            String forceUpdate = pullParser.getAttributeValue(null, "flag");
                            int forceUpdateFlag = 0;
                            if (forceUpdate != null) {
                                forceUpdateFlag = Integer.parseInt(forceUpdate);
                            }

                            String notificationTitle = pullParser.getAttributeValue(null,
                                    "ntftitle");
                            String notificationMessage = pullParser.getAttributeValue(null,
                                    "ntfmsg");
                            // level, metaversion and gfup all default to the string "1" when the
                            // attribute is missing.
                            String level = pullParser.getAttributeValue(null, "level");
                            if (level == null) {
                                level = "1";
                            }
                            String metaVersion = pullParser.getAttributeValue(null, "metaversion");
                            if (metaVersion == null) {
                                metaVersion = "1";
                            }
                            String forceGooglePlay = pullParser.getAttributeValue(null, "gfup");
                            if (forceGooglePlay == null) {
                                forceGooglePlay = "1";
                            }
                            int patchLength = 0;
                            // An absent or empty patch attribute counts as length 0, as does exppatch.
                            if (patch != null && patch.length() > 0) {
                                patchLength = Integer.parseInt(patch);
                            }
                            int expPatchLength = 0;
                            if (expPatch != null && expPatch.length() > 0) {
                                expPatchLength = Integer.parseInt(expPatch);
                            }
                            String adl = pullParser.getAttributeValue(null, "adl");
                            String install = pullParser.getAttributeValue(null, "install");
                            String preDownload = pullParser.getAttributeValue(null, "predl");

                            // Each of these is true only for the exact string "1"; for example,
                            // "true" or "01" gives false.
                            boolean nadl = adl != null && adl.equals("1");
                            boolean isInstall = install != null && install.equals("1");
                            boolean preDl = preDownload != null && preDownload.equals("1");

                            // When savepath is missing or names no existing file, a jar path is
                            // derived from the config path by replacing "/config/" with "/jar/"
                            // and changing everything after the last dot to "odex.jar". For
                            // example, /d/config/g1.xml becomes /d/jar/g1.odex.jar. That path is
                            // used only if the file exists; otherwise the original value, possibly
                            // null, is kept.
                            if (savePathFullName == null || !new File(savePathFullName).exists()) {
                                String jarSavePathFullName = filePath.replace("/config/", "/jar/");
                                jarSavePathFullName = jarSavePathFullName.substring(0,
                                        jarSavePathFullName.lastIndexOf('.')) + ".odex.jar";
                                if (new File(jarSavePathFullName).exists()) {
                                    savePathFullName = jarSavePathFullName;
                                }
                            }

                            Log.d(TAG, "gameId=" + id + " version=" + version + " level=" + level +
                                    " gameLib=" + abbr);
                            // filePath is passed in as the config's own path, and both sizes are
                            // converted to long here.
                            obj = new UpdateInfo(
                                    id, abbr, name, url,
                                    savePathFullName, filePath, Long.parseLong(fsize),
                                    version, level, metaVersion,
                                    forceGooglePlay, patchLength, omd5, nmd5, dmd5,
                                    nadl, forceUpdateFlag,
                                    notificationTitle, notificationMessage, isInstall, preDl,
                                    expOmd5, expDmd5, expNmd5,
                                    Long.parseLong(expFsize), expUrl, expSavePathFullName, expPatchLength);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = pullParser.next();
            }
            // Reached only when parsing completes without an exception.
            input.close();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return obj;
    }

    public void setContext(Context context) {
        this.appContext = context;
    }

    /**
     * Asks PackageStateHelper to install pkgName. Only a result of 1 clears "preinstall", stores
     * the config path under "installed" and tells TaskScheduler. Any other result leaves the
     * preferences unchanged, so processPendingUpdate will not promote the config.
     */
    public void notifyInstalled(String localConfigInPatchPath, String pkgName) {
        int inst = PackageStateHelper.getInstance(appContext).installPackage(0, pkgName, 65538);
        Log.d(TAG, "inst=" + inst);
        if (inst == 1) {
            BaseUtil.Preferences extractPrefs = new BaseUtil.Preferences(appContext, "excl_lb_extractInfo");
            extractPrefs.remove("preinstall");
            extractPrefs.put("installed", localConfigInPatchPath);
            TaskScheduler.getInstance(appContext).onInstalled();
        }
    }

    /**
     * Same bookkeeping as notifyInstalled, but it asks PackageStateHelper to enable this app's own
     * package instead of installing one.
     */
    public void onPackageEnabled(String localConfigInPatchPath) {
        int ret = PackageStateHelper.getInstance(appContext).enablePackage(0, appContext.getPackageName(), 0);
        Log.d(TAG, "enpkg=" + ret);
        if (ret == 1) {
            BaseUtil.Preferences extractPrefs = new BaseUtil.Preferences(appContext, "excl_lb_extractInfo");
            extractPrefs.remove("preinstall");
            extractPrefs.put("installed", localConfigInPatchPath);
            TaskScheduler.getInstance(appContext).onInstalled();
        }
    }

    /**
     * True only when getCurrentSavePath finds a non-install config whose payload file exists.
     */
    public boolean hasCurrentConfig() {
        return getCurrentSavePath() != null;
    }

    /**
     * Applies the config stored under "next" once its payload is in place. It clears
     * notifications, skips configs already applied (same path and stored nmd5), and for
     * non-install configs enables the package or prompts for a forced update. When "installed"
     * then equals the next path, it deletes the old current files and makes next the current
     * config.
     */
    public void processPendingUpdate() {
        BaseUtil.Preferences extractPrefs = new BaseUtil.Preferences(appContext, "excl_lb_extractInfo");
        String nextPath = (String) extractPrefs.get("next", null);
        UpdateInfo nextConfig = parseConfig(nextPath);

        // A pending "dlfnotifyed" mark is cleared and all notifications are cancelled even when no
        // usable next config exists.
        boolean dlfnotifyed = (boolean) extractPrefs.get("dlfnotifyed", false);
        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (dlfnotifyed) {
            notificationManager.cancelAll();
            extractPrefs.put("dlfnotifyed", false);
        }

        // Stops when there is no parsable next config, when it is only a pre-download, or when its
        // payload file is absent. "next" is left in place, so a later call can try again.
        if (nextConfig == null || nextConfig.preDownload || nextConfig.savePath == null ||
                !new File(nextConfig.savePath).exists()) {
            return;
        }
        // From here on the notifications are cancelled in every case; the dlfnotifyed branch above
        // has already done so.
        if (!dlfnotifyed) {
            notificationManager.cancelAll();
        }

        String currentPath = (String) extractPrefs.get("current", null);
        UpdateInfo currentConfig = null;
        // For a non-install update whose path equals "current", a stored nmd5 equal to the current
        // config's nmd5 means the update is already applied, so the pending keys are dropped and
        // nothing else happens.
        if (currentPath != null && !nextConfig.isInstall) {
            currentConfig = parseConfig(currentPath);
            if (nextPath.equals(currentPath)) {
                String nmd5 = (String) extractPrefs.get("nmd5", null);
                if (nmd5 != null && nmd5.equals(currentConfig.nmd5)) {
                    extractPrefs.remove("preinstall");
                    extractPrefs.remove("installed");
                    extractPrefs.remove("next");
                    return;
                }
            }
        }

        String preInstallName = (String) extractPrefs.get("preinstall", null);
        String installName = (String) extractPrefs.get("installed", null);
        boolean hasExtractInfoUpdate = false;
        // Install-type configs skip this block, so hasExtractInfoUpdate stays false for them and
        // they are never promoted here.
        if (!nextConfig.isInstall) {
            // A path marked as preinstall is finished by enabling the package, and
            // onPackageEnabled writes "installed" on success.
            if (nextPath.equals(preInstallName)) {
                onPackageEnabled(nextPath);
            } else if (!nextPath.equals(installName)) {
                // For a forced update that is not installed yet, while the app is in the
                // foreground, the prompt activity is opened with dialogtype 8 and the game
                // processes are killed. This is skipped when the top activity is null or contains
                // "NextChapter".
                if (nextConfig.forceUpdate.equals("1") && BaseUtil.isForeground(appContext)) {
                    String currentActivity = BaseUtil.getTopActivity(appContext);
                    Log.d(TAG, "top:" + currentActivity);
                    if (currentActivity != null && !currentActivity.contains("NextChapter")) {
                        Intent i = new Intent("com.galtenor.open.action.startPromptActivity");
                        i.putExtra("dialogtype", 8);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.setPackage(appContext.getPackageName());
                        appContext.startActivity(i);
                        BaseUtil.killGameProcesses(appContext);
                    }
                }
            }
            // "installed" is read again because onPackageEnabled may have just written it; the
            // value read earlier would miss that.
            String installName2 = (String) extractPrefs.get("installed", null);
            hasExtractInfoUpdate = nextPath.equals(installName2);
        }
        // Promotion deletes the old payload, the old config file and md5Info.cfg next to it, then
        // stores next as "current". It also clears the cached queryUpdateResult and the user's
        // lastNotifyDate.
        if (hasExtractInfoUpdate) {
            extractPrefs.remove("preinstall");
            extractPrefs.remove("installed");
            if (!nextConfig.isInstall) {
                if (currentPath != null) {
                    if (currentConfig != null && currentConfig.savePath != null) {
                        new File(currentConfig.savePath).delete();
                    }
                    new File(currentPath).delete();
                    // Keeps everything up to and including the last slash; for example,
                    // /d/config/g1.xml gives /d/config/md5Info.cfg.
                    String md5FilePath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1)
                            + "md5Info.cfg";
                    new File(md5FilePath).delete();
                }
                extractPrefs.remove("next");
                extractPrefs.put("current", nextPath);

                BaseUtil.Preferences gameInfoPrefs = new BaseUtil.Preferences(appContext, "excl_lb_gameInfo");
                gameInfoPrefs.remove("queryUpdateResult");

                BaseUtil.Preferences userInfoPrefs = new BaseUtil.Preferences(appContext, "excl_lb_userInfo");
                userInfoPrefs.remove("lastNotifyDate");
            }
        }
    }

    /**
     * Returns null when "current" is unset, cannot be parsed, or names a missing payload. Unlike
     * getCurrentSavePath, it does return install-type configs.
     */
    public UpdateInfo getCurrentConfig() {
        BaseUtil.Preferences extractPrefs = new BaseUtil.Preferences(appContext, "excl_lb_extractInfo");
        String currentPath = (String) extractPrefs.get("current", null);
        UpdateInfo config = parseConfig(currentPath);
        if (config == null || config.savePath == null || !new File(config.savePath).exists()) {
            return null;
        }
        return config;
    }

    /**
     * Applies the same checks as getCurrentConfig, and also returns null for install-type configs,
     * so only an existing non-install payload path comes back.
     */
    public String getCurrentSavePath() {
        BaseUtil.Preferences extractPrefs = new BaseUtil.Preferences(appContext, "excl_lb_extractInfo");
        String currentPath = (String) extractPrefs.get("current", null);
        UpdateInfo config = parseConfig(currentPath);
        if (config == null || config.savePath == null || !new File(config.savePath).exists() || config.isInstall) {
            return null;
        }
        return config.savePath;
    }
}
