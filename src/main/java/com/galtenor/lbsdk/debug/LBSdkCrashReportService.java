/*
 * Handles crash-report intents on the IntentService worker thread. It reads channel and version
 * details from the host package's manifest metadata and allows at most one report per window, with
 * the last report time kept in shared preferences. It then hands a text header, the report text
 * and an optional tombstone file path to a background thread for upload. onHandleIntent sets the
 * static serverUrl from a setting read by reflection, and UploadThread.upload reads it to build
 * the request, so it must be set before a thread starts. LogUploadThread joins the pieces into one
 * buffer, which upload gzips when possible and posts as a single multipart field.
 */
package com.galtenor.lbsdk.debug;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LBSdkCrashReportService extends IntentService {
    private static final Object lock = new Object();
    /**
     * Shared by all intents in the process and filled lazily from preferences, so 0 means it has
     * not been loaded yet; it then holds the time of the last report that passed the throttle.
     */
    private static long lastReportTime = 0;
    /**
     * Rewritten on every handled intent and read later by upload threads when they build the
     * request URL.
     */
    private static String serverUrl;

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public LBSdkCrashReportService() {
        super("LBSdkCrashReportService");
    }

    // Reads a static int field from the first GlobalSettings class that can be loaded.
    private int getGlobalSettingInt(Context context, String key, int defValue) {
        Class<?> clz;
        try {
            // Passing false for initialize loads the class without running its static
            // initializers; the second class name is tried only if this one cannot be loaded.
            clz = Class.forName("com.galtenor.open.GlobalSettings", false,
                    context.getApplicationContext().getClassLoader());
        } catch (Exception e) {
            try {
                clz = Class.forName("com.lovelyfonts.open.GlobalSettings", false,
                        context.getApplicationContext().getClassLoader());
            } catch (Exception e1) {
                return defValue;
            }
        }
        int ret = defValue;
        try {
            // getInt(null) reads a static field; a missing field or one that is not an int leaves
            // defValue, so an absent SELECTED_AREA yields 0.
            ret = clz.getField(key).getInt(null);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns null unless the "current" preference names an existing XML file with a ginfo tag
     * whose savepath points at an existing archive; if several tags qualify, the last one parsed
     * wins.
     */
    private PackageInfo getLocalPackageInfo() {
        PackageInfo pkgInfo = null;
        final SharedPreferences share = getSharedPreferences("excl_lb_extractInfo",
                Context.MODE_PRIVATE);
        final String path = share.getString("current", null);
        if (path == null) {
            return pkgInfo;
        }
        final File file = new File(path);
        if (file.exists()) {
            Log.d("DEBUG   ", "parseLocalConfig:" + path);
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            try {
                final FileInputStream fi = new FileInputStream(file);
                byte[] buf = new byte[1024];
                int len;
                // The whole file is buffered in memory before parsing; a read error stops the copy
                // and parsing goes ahead on whatever bytes were read.
                while ((len = fi.read(buf)) > 0) {
                    content.write(buf, 0, len);
                }
                fi.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String configContent = new String(content.toByteArray(), StandardCharsets.UTF_8);
            if (configContent.length() != 0) {
                ByteArrayInputStream fs = null;
                try {
                    if (!configContent.trim().equals("")) {
                        fs = new ByteArrayInputStream(configContent.getBytes());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return pkgInfo;
                }
                XmlPullParser xmlParser = Xml.newPullParser();
                try {
                    xmlParser.setInput(fs, "UTF-8");
                    int event = xmlParser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                // Tag names are matched without regard to case, so GINFO and ginfo
                                // both count.
                                if (xmlParser.getName().equalsIgnoreCase("ginfo")) {
                                    String savePath = xmlParser.getAttributeValue(null,
                                            "savepath");
                                    if (savePath != null && new File(savePath).exists()) {
                                        final PackageManager pm = getPackageManager();
                                        // Metadata is requested so the caller can read
                                        // LEBIAN_VERCODE from the returned archive info.
                                        pkgInfo = pm.getPackageArchiveInfo(savePath,
                                                PackageManager.GET_ACTIVITIES
                                                        | PackageManager.GET_META_DATA);
                                    }
                                }
                                break;
                        }
                        event = xmlParser.next();
                    }
					fs.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return pkgInfo;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Keeping the last report time in a preferences file lets the throttle outlast a process
        // restart.
        SharedPreferences share = getSharedPreferences("excl_lb_crash", Context.MODE_PRIVATE);
        if (lastReportTime == 0) {
            lastReportTime = share.getLong("last_report_time", 0);
        }
        Log.d("DEBUG   ", "onHandleIntent: intent " + intent);
        int mainChannelId = -1;
        String clientChannelId = null;
        int vc = 0;
        String vn = null;
        // Area 3 selects its own host, areas 1 and 2 share one host, and any other value,
        // including the default 0, selects the global host.
        int areaType = getGlobalSettingInt(this, "SELECTED_AREA", 0);
        switch (areaType) {
            case 1:
                serverUrl = "http://log.crashreport.example/lbsdklog.php";
                break;
            case 2:
                serverUrl = "http://log.crashreport.example/lbsdklog.php";
                break;
            case 3:
                serverUrl = "http://logsg.crashreport.example/lbsdklog.php";
                break;
            default:
                serverUrl = "http://log.crashreport-global.example/lbsdklog.php";
                break;
        }
        final String packageName = getPackageName();
        PackageInfo pkgInfo = null;
        try {
            // If this lookup throws, pkgInfo stays null and the intent is dropped at the null
            // check below.
            pkgInfo = getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            Bundle meta = pkgInfo.applicationInfo.metaData;
            if (meta != null) {
                mainChannelId = meta.getInt("MainChId", 0);
                // String.valueOf turns a missing ClientChId into the text "null", which then
                // appears in both the header and the query.
                clientChannelId = String.valueOf(meta.get("ClientChId"));
                vc = meta.getInt("LEBIAN_VERCODE", 0);
            }
            // LEBIAN_VERCODE overrides versionCode only when it is positive; for example, a
            // missing key gives 0, so the manifest versionCode is used.
            if (vc <= 0) {
                vc = pkgInfo.versionCode;
            }
            vn = pkgInfo.versionName;
        } catch (Exception e) {
        }
        if (pkgInfo == null) {
            return;
        }
        final String action = intent != null ? intent.getAction() : null;
        String crashreport = null;
        String tombstone = null;
        boolean inVirtual = false;
        final String processName = intent.getStringExtra("extra.crashreport.arg.processname");
        // Reports from the SDK arrive as a parcelable CrashReport that buildReport turns into
        // text, while the platform action already carries report text and marks the crash as
        // running in a virtual environment; any other action is ignored.
        if (TextUtils.equals(action, "com.galtenor.lbsdk.debug.action.CRASH_REPORT")) {
            final CrashReport report = intent
                    .getParcelableExtra("extra.crashreport.arg.report");
            tombstone = intent.getStringExtra("extra.crashreport.arg.tombstone");
            crashreport = LBSdkCrashHandlerManager.buildReport(processName, pkgInfo, report);
        } else if (TextUtils.equals(action, "com.galtenor.kxqp.platform.action.CRASH_REPORT")) {
            intent.getStringExtra("extra.crashreport.arg.pkgname");
            intent.getStringExtra("extra.crashreport.arg.pkgversion");
            crashreport = intent.getStringExtra("extra.crashreport.arg.report");
            tombstone = intent.getStringExtra("extra.crashreport.arg.tombstone");
            inVirtual = true;
        } else {
            return;
        }

        // The throttle is checked only after the report is built; for example, a report 10 minutes
        // after the last one gives 600000 < 900000 and is dropped.
        final long now = System.currentTimeMillis();
        // At most one report per 15 minutes
        if (now - lastReportTime < 900000L) {
            Log.w("DEBUG   ", "crash report is blocked due to block time");
            return;
        }

        lastReportTime = now;
        // commit writes the time before anything is uploaded, so a report whose upload later fails
        // still uses up the window.
        share.edit().putLong("last_report_time", lastReportTime).commit();

        StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, false);
        pw.println("---------------------------------------- HEADER ----------------------------------------");
        pw.println("mainChId:" + mainChannelId);
        pw.println("subChId:" + clientChannelId);
        pw.println("runningOnVm:" + inVirtual);
        // These entries become query parameters in upload; HashMap gives them no fixed order.
        final Map<String, String> extras = new HashMap<>();
        extras.put("chid", String.valueOf(mainChannelId));
        extras.put("cpmeta", clientChannelId);
        extras.put("vc", String.valueOf(vc));
        extras.put("vn", vn);
        // The type is 1 for an ordinary crash, 2 for a virtual one and 3 for processes whose names
        // contain the listed suffixes.
        int pt = 1;
        if (inVirtual) {
            pt = 2;
            // uvc and uvn are added only when the archive described by the local config can be
            // found and parsed.
            final PackageInfo pi = getLocalPackageInfo();
            if (pi != null) {
                int uvc = 0;
                final Bundle meta = pi.applicationInfo.metaData;
                if (meta != null) {
                    uvc = meta.getInt("LEBIAN_VERCODE", 0);
                }
                if (uvc <= 0) {
                    uvc = pi.versionCode;
                }
                extras.put("uvc", String.valueOf(uvc));
                extras.put("uvn", pi.versionName);
            }
        } else if (processName.contains(":lebian") || processName.contains(":lbcore")
                || processName.contains(":lbmain")) {
            pt = 3;
        }
        extras.put("type", String.valueOf(pt));
        try {
            final SharedPreferences sp = getSharedPreferences("lebian_base", Context.MODE_PRIVATE);
            // Each of these counters prints as -1 when the preference is absent.
            final int newMain = sp.getInt("newmain", -1);
            final int newVm = sp.getInt("newvm", -1);
            final int defMain = sp.getInt("defmain", -1);
            final int defVm = sp.getInt("defvm", -1);
            pw.println("newmain:" + newMain);
            pw.println("newvm:" + newVm);
            pw.println("defmain:" + defMain);
            pw.println("defvm:" + defVm);
            // The last-modified time of the installed APK file is printed as the install time.
            final long apkTimestamp = new File(getPackageResourcePath()).lastModified();
            pw.println("inst:  " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(apkTimestamp)));
            // Lines for lbsdk.jar and lbvmrt.jar are printed only when those files exist under the
            // data directory.
            final String basefile = getApplicationInfo().dataDir
                    + "/.lebiansdk/";
            final File lbsdk = new File(basefile, "lbsdk.jar");
            final File lbvmrt = new File(basefile, "lbvmrt.jar");
            if (lbsdk.exists()) {
                pw.println("maints:"
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lbsdk
                        .lastModified())));
            }
            if (lbvmrt.exists()) {
                pw.println("vmts:  "
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lbvmrt
                        .lastModified())));
            }
        } catch (Exception e) {
            // A failure here cuts the header short but the report is still sent.
            e.printStackTrace();
        }
        // The blank lines separate the header from the report text that follows it in the upload
        // buffer.
        pw.print("\n\n");
        final String header = sw.toString();
        // Only the time of day is used in the file name; a crash at 14:03:07 is named
        // "140307.log".
        final SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        final String curTimeString = sdf.format(new Date(System.currentTimeMillis()));
        // The upload runs on its own thread, so onHandleIntent returns without waiting for the
        // network.
        new LogUploadThread(curTimeString + ".log", header,
                crashreport, tombstone, extras).start();
    }

    /**
     * Holds the query extras and the compression, URL-building, HTTP posting and stream-copying
     * helpers used by its subclass.
     */
    class UploadThread extends Thread {
        private Map<String, String> extras = null;

        UploadThread(final String name, final Map<String, String> extras) {
            super(name);
            this.extras = extras;
        }

        /**
         * The body is sent as gzip only when compression produces bytes; otherwise the raw bytes
         * go out and the gzip parameter is 0.
         */
        private void upload(String path, byte[] body) throws IOException {
            boolean gzip = false;
            GZIPOutputStream gos = null;
            try {
                byte[] compressed = null;
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    gos = new GZIPOutputStream(os);
                    gos.write(body, 0, body.length);
                    gos.finish();
                    compressed = os.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (compressed != null && compressed.length > 0) {
                    gzip = true;
                    body = compressed;
                }
            } finally {
                if (gos != null) {
                    try {
                        gos.close();
                    } catch (Exception e) {
                    }
                }
            }
            // The query starts from the static serverUrl and adds model, extras, SDK level,
            // release, package and gzip flag.
            StringBuilder sb = new StringBuilder(serverUrl);
            try {
                String model = String.format("%s_%s", Build.BRAND, Build.MODEL);
                // Spaces are removed before encoding, and the '+' that URLEncoder uses for spaces
                // is turned into %20; a literal '+' has already been encoded as %2B and is not
                // affected.
                model = URLEncoder.encode(model.replace(" ", ""), "UTF-8").replaceAll("\\+", "%20");
                sb.append("?model=" + model);
                if (extras != null) {
                    for (Map.Entry<String, String> entry : extras.entrySet()) {
                        String v = URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8").replaceAll("\\+",
                                "%20");
                        // Keys are appended as they are while values are encoded; a null value is
                        // sent as the text "null".
                        sb.append("&" + entry.getKey() + "=" + v);
                    }
                }
                String sdkint = URLEncoder
                        .encode(Integer.toString(Build.VERSION.SDK_INT), "UTF-8").replaceAll("\\+",
                                "%20");
                sb.append("&sdkint=" + sdkint);
                String release = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8").replaceAll("\\+",
                        "%20");
                sb.append("&release=" + release);
                String pn = URLEncoder.encode(getPackageName(), "UTF-8").replaceAll("\\+", "%20");
                sb.append("&pkg=" + pn);
                sb.append("&gzip="
                        + URLEncoder.encode(gzip ? "1" : "0", "UTF-8").replaceAll("\\+",
                        "%20"));
            } catch (Exception e) {
            }
            // If encoding threw above, the URL keeps only the parameters appended so far.
            URL url = new URL(sb.toString());
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // 600 * 10 gives a 6000 ms connect timeout; no read timeout is set.
            final int timeout = 600 * 10;
            con.setConnectTimeout(timeout);
            // Chunked streaming lets the body be sent without first stating its length.
            con.setChunkedStreamingMode(4096);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            // The boundary given here must match the delimiter lines written below, or the server
            // cannot split the form part.
            con.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=**UploadThread**");
            final DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            dos.writeBytes("--**UploadThread**\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                    + path + "\"\r\n");
            dos.writeBytes("\r\n");
            dos.write(body, 0, body.length);
            dos.writeBytes("\r\n");
            dos.writeBytes("--**UploadThread**--\r\n");
            dos.flush();
            // Reading the response code makes the request complete; the code and message are not
            // checked, so any response counts as success.
            con.getResponseCode();
            con.getResponseMessage();
            try {
                con.disconnect();
                dos.close();
            } catch (Exception e) {
            }
        }

        /**
         * Copies the string's UTF-8 bytes in 4096-byte chunks and returns how many were written; a
         * null or empty string writes nothing and returns 0.
         */
        int writeString(final OutputStream os, final String str) throws IOException {
            int totalLen = 0;
            if (!TextUtils.isEmpty(str)) {
                byte[] buf = new byte[4096];
                final ByteArrayInputStream sr = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
                int len = sr.read(buf, 0, 4096);
                while (len > 0) {
                    os.write(buf, 0, len);
                    totalLen += len;
                    len = sr.read(buf, 0, 4096);
                }
                sr.close();
            }
            return totalLen;
        }

        /**
         * Makes up to two attempts and returns true after the first one that does not throw; null
         * or empty data returns false without any network call.
         */
        boolean uploadWithRetry(final String name, final byte[] data, final String from) {
            if (data != null && data.length > 0) {
                int retry = 0;
                while (retry++ < 2) {
                    try {
                        upload(name, data);
                        return true;
                    } catch (Exception e) {
                    }
                }
            }
            return false;
        }

        /**
         * Copies a file in 4096-byte chunks and returns the byte count; an empty path or a missing
         * file writes nothing and returns 0.
         */
        int writeFile(final OutputStream os, final String path) throws IOException {
            int totalLen = 0;
            if (!TextUtils.isEmpty(path)) {
                final File file = new File(path);
                if (file.exists()) {
                    byte[] buf = new byte[4096];
                    final FileInputStream fr = new FileInputStream(file);
                    int len = fr.read(buf, 0, 4096);
                    while (len > 0) {
                        os.write(buf, 0, len);
                        totalLen += len;
                        len = fr.read(buf, 0, 4096);
                    }
                    fr.close();
                }
            }
            return totalLen;
        }
    }

    /**
     * Uploads one crash log built from the header, the report text and the tombstone file
     * contents, in that order.
     */
    class LogUploadThread extends UploadThread {
        private final String fileName;
        private final String header;
        private final String report;
        private final String tombstonePath;

        LogUploadThread(final String fileName, final String header, final String report,
                        final String tombstonePath, final Map<String, String> extras) {
            // The log file name is part of the thread name, which run passes along to
            // uploadWithRetry.
            super("LogUploadThread**" + fileName, extras);
            this.fileName = fileName;
            this.header = header;
            this.report = report;
            this.tombstonePath = tombstonePath;
        }


        @Override
        public void run() {
            // Parts that are null are skipped; if copying throws, the thread returns without
            // uploading anything.
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] data = null;
            try {
                if (this.header != null) {
                    writeString(os, header);
                }
                if (this.report != null) {
                    writeString(os, report);
                }
                if (this.tombstonePath != null) {
                    writeFile(os, tombstonePath);
                }
                os.flush();
                data = os.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
            if (data != null) {
                // fileName becomes the multipart filename of the uploaded field.
                uploadWithRetry(fileName, data, "thread " + getName());
            }
        }
    }
}
