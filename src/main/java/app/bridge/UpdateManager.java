/*
 * Provides the steps of installing a downloaded update. download writes the APK to a file,
 * verifyChecksum and verifyPackage throw unless its SHA-256, package name and version match, and
 * installApk streams it into a PackageInstaller session. clearPendingApk forgets and deletes the
 * file whose path is stored under pending_apk, and isAlive tells whether an activity can still
 * show UI. Both checks report a mismatch by throwing rather than by returning a flag.
 */
package app.bridge;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

import com.talvelor.app.UpdateInstallReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public final class UpdateManager {
    /**
     * The status is checked before the file is opened, so a non-200 answer leaves an existing file
     * as it was; otherwise the file is truncated and rewritten.
     */
    public static void download(UpdateInfo update, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(update.url).openConnection();
        try {
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(35000);
            if (connection.getResponseCode() != 200) {
                throw new IOException("Update download failed: HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                // A read failure mid-copy throws after part of the body is written.
                input.transferTo(output);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Hashes in 16 KiB chunks, so the APK is never held in memory whole.
     */
    public static void verifyChecksum(File file, String checksum) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16_384];
            for (int count; (count = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) {
            // Two lowercase digits per byte, 64 in all; a negative byte such as -1 formats as ff.
            hex.append(String.format("%02x", value));
        }
        // Case is ignored, so an uppercase feed checksum matches; a null one never does.
        if (!hex.toString().equalsIgnoreCase(checksum)) {
            throw new IOException("Update checksum mismatch");
        }
    }

    public static void verifyPackage(Context context, File file, int versionCode) throws IOException {
        // Null for a file that can't be parsed as an APK, which fails like a wrong package.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        // The version must equal the feed's exactly: feed 13 with archive 14 also throws.
        if (info == null || !context.getPackageName().equals(info.packageName)
                || info.getLongVersionCode() != versionCode) {
            throw new IOException("Update is not the expected package");
        }
    }

    /** Hands the APK to PackageInstaller; the result reaches UpdateInstallReceiver. */
    public static void installApk(Context context, File apk) {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("update.apk", 0, apk.length())) {
                    input.transferTo(output);
                    session.fsync(output);
                }
                Intent status = new Intent(context, UpdateInstallReceiver.class)
                    .setAction("com.talvelor.app.UPDATE_INSTALL_STATUS");
                // Mutable, so the installer can add its status extras.
                PendingIntent callback = PendingIntent.getBroadcast(context, sessionId, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(callback.getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            // Nothing is rethrown: a failed start drops the saved APK and tells the user.
            Log.w("PostbridgeUpdate", "Update install could not start", e);
            clearPendingApk(context);
            Toast.makeText(context, "Postbox update was not installed.", Toast.LENGTH_LONG).show();
        }
    }

    public static void clearPendingApk(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("synk_mail_updates", Context.MODE_PRIVATE);
        // Read before the key is removed; empty means nothing was saved, so no file is deleted.
        String path = preferences.getString("pending_apk", "");
        preferences.edit().remove("pending_apk").apply();
        if (!path.isEmpty()) {
            new File(path).delete();
        }
    }

    public static boolean isAlive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
