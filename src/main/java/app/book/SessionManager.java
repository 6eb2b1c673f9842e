/*
 * Holds the signed-in user's id and library URL in static fields. init loads them from
 * preferences, login sets them and saves them when asked, and logout clears them together with all
 * preferences and the Realm data.
 */
package app.book;

import android.content.Context;

import com.calvirix.toolbox.utils.PreferenceUtils;

import eco.app.libropia.v2.R;

import io.realm.Realm;

/**
 * 사용자의 세션 관련 정보를 담고있다.
 */
public class SessionManager {

    private static String getPref(int prefId) {
        // Returns null when the preference was never saved.
        return PreferenceUtils.getString(prefId, null);
    }

    private static Context context;
    private static String userId;
    private static String libraryUrl;

    public static String getUserId() {
        return userId;
    }

    public static String getLibraryUrl() {
        return libraryUrl;
    }

    public static void init(Context context) {
        SessionManager.context = context;

        userId = getPref(R.string.pref_user_id);
        libraryUrl = getPref(R.string.pref_library_url);
    }

    public static boolean isLoggedIn() {

        // A session counts as logged in only while both values are non-null.
        return getLibraryUrl() != null && getUserId() != null;
    }

    public static void logout() {
        userId = null;
        libraryUrl = null;

        // Clears every stored preference, not only the two session keys.
        PreferenceUtils.clear();

        // If the Realm file cannot be deleted, for example while instances are still open, its contents are emptied instead.
        try {
            Realm.deleteRealm(Realm.getDefaultConfiguration());
        } catch (Exception e) {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(Realm::deleteAll);
            }
        }
    }

    public static void login(String userId, String libraryUrl, boolean saveId) {

        try {
            // Without saveId nothing is written, so a later init reads whatever was saved before.
            // A failed write is only logged, and the in-memory session is still set.
            if (saveId) {
                PreferenceUtils.putString(R.string.pref_library_url, libraryUrl);
                PreferenceUtils.putString(R.string.pref_user_id, userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SessionManager.userId = userId;
        SessionManager.libraryUrl = libraryUrl;
    }



    public static void setUserId(String userId) {
        SessionManager.userId = userId;
    }


}
