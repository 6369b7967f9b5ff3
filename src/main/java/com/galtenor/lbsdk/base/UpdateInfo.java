/*
 * Immutable record of one update entry. Every field is public and set once in the constructor,
 * with no validation, and only forceUpdate is converted, from int to text.
 */
package com.galtenor.lbsdk.base;

/**
 * One "ginfo" entry of an update config, as VersionManager.parseConfig reads it.
 */
public class UpdateInfo {
    public final String id;
    public final String abbr;
    public final String name;
    public final String url;
    /**
     * VersionManagerTest shows parseConfig replacing a missing path with a jar found beside the
     * config directory.
     */
    public final String savePath;
    public final String configPath;
    /**
     * From the "size" attribute; VersionManagerTest shows "12" parsed to 12.
     */
    public final long size;
    public final String version;
    public final String level;
    public final String metaVersion;
    public final String forceGooglePlay;
    public final int patchLength;
    public final String omd5;
    public final String nmd5;
    public final String dmd5;
    public final boolean nadl;
    /** The "flag" attribute as text: "1" means a forced update. */
    public final String forceUpdate;
    public final String notificationTitle;
    public final String notificationMessage;
    /**
     * True for install="1", as VersionManagerTest checks.
     */
    public final boolean isInstall;
    /**
     * False for predl="0"; VersionManagerTest shows that a pending entry with predl="1" is not
     * promoted.
     */
    public final boolean preDownload;
    public final String expOmd5;
    public final String expDmd5;
    public final String expNmd5;
    public final long expSize;
    public final String expUrl;
    public final String expSavePath;
    /**
     * An empty "exppatch" attribute yields 0, as VersionManagerTest checks.
     */
    public final int expPatchLength;

    public UpdateInfo(String id, String abbr, String name, String url,
                      String savePath, String configPath, long size,
                      String version, String level, String metaVersion,
                      String forceGooglePlay, int patchLength, String omd5, String nmd5, String dmd5,
                      boolean nadl, int forceUpdate,
                      String notificationTitle, String notificationMessage, boolean isInstall,
                      boolean preDownload,
                      String expOmd5, String expDmd5, String expNmd5,
                      long expSize, String expUrl, String expSavePath, int expPatchLength) {
        this.id = id;
        this.abbr = abbr;
        this.name = name;
        this.url = url;
        this.savePath = savePath;
        this.configPath = configPath;
        this.size = size;
        this.version = version;
        this.level = level;
        this.metaVersion = metaVersion;
        this.forceGooglePlay = forceGooglePlay;
        this.patchLength = patchLength;
        this.omd5 = omd5;
        this.nmd5 = nmd5;
        this.dmd5 = dmd5;
        this.nadl = nadl;
        // String.valueOf gives the int's decimal text, so 1 becomes "1" and 0 becomes "0"; the
        // field is never null.
        this.forceUpdate = String.valueOf(forceUpdate);
        this.notificationTitle = notificationTitle;
        this.notificationMessage = notificationMessage;
        this.isInstall = isInstall;
        this.preDownload = preDownload;
        this.expOmd5 = expOmd5;
        this.expDmd5 = expDmd5;
        this.expNmd5 = expNmd5;
        this.expSize = expSize;
        this.expUrl = expUrl;
        this.expSavePath = expSavePath;
        this.expPatchLength = expPatchLength;
    }
}
