/*
 * Keeps the signed-in account's access and refresh tokens in one private preferences file reached
 * through the application context, so any Context gives the same store; a missing token reads as
 * an empty string.
 */
package androidx.datastore.preferences.protobuf;

import android.content.Context;

/** The app's session token store: the access and refresh tokens of the signed-in account. */
public final class SessionTokenStore {
    public static String getAccessToken(Context context) {
        return preferences(context).getString("access_token", "");
    }

    public static String getRefreshToken(Context context) {
        return preferences(context).getString("refresh_token", "");
    }

    /**
     * A null refresh token is saved as an empty string, which getRefreshToken then returns like a
     * missing one.
     */
    public static void saveTokens(Context context, String accessToken, String refreshToken) {
        preferences(context).edit()
            .putString("access_token", accessToken)
            .putString("refresh_token", refreshToken == null ? "" : refreshToken)
            .commit();
    }

    public static void clear(Context context) {
        preferences(context).edit().clear().commit();
    }

    private static android.content.SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("synk_mail_session", Context.MODE_PRIVATE);
    }
}
