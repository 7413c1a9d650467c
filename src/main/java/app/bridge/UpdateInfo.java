package app.bridge;

/** A newer app version from the update feed: its versionCode, the APK's SHA-256 (hex) and URL. */
public final class UpdateInfo {
    public final int versionCode;
    public final String checksum;
    public final String url;

    public UpdateInfo(int versionCode, String checksum, String url) {
        this.versionCode = versionCode;
        this.checksum = checksum;
        this.url = url;
    }
}
