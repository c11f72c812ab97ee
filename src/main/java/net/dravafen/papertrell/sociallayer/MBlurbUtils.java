package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.InputStream;

import net.dravafen.papertrell.utils.XMLUtils;

/**
 * Account helpers of the social layer. The signed-in state (token, e-mail, display name, login
 * type) is kept in SharedPreferences so it survives a restart; MBConst mirrors it.
 */
public class MBlurbUtils {

    private static final String PREFS_NAME = "mblurb_session";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_LOGIN_TYPE = "loginType";

    /**
     * Login types as BookShelfRegister uses them: -1 e-mail (no social login), 2 Facebook,
     * 3 Twitter.
     */
    static final int LOGIN_TYPE_FACEBOOK = 2;
    static final int LOGIN_TYPE_TWITTER = 3;

    private static final String[] ACCOUNT_TAGS = new String[]{"StatusCode", "Status", "Message",
            "AccessToken", "DisplayName"};

    /**
     * E-mail sign-in. Returns {Boolean success, String server message}, or null when the server
     * could not be reached. On success the token is stored and becomes MBConst.ACCESS_TOKEN.
     */
    public static Object[] bookshelfloginMerge(Context c, String email, String password) {
        InputStream in = SocialLayer.loginUser(email, password);
        if (in == null) {
            return null;
        }
        return storeAccountResponse(c, email, XMLUtils.getDocNodeValue(in, ACCOUNT_TAGS, false), true);
    }

    /**
     * Sign-up. emailPwdDisplayName is "email:password:displayName". Returns {Boolean success, String
     * server message}, or null when the server could not be reached. The access token is stored
     * when setAccessToken is true.
     */
    public static Object[] bookshelfregisterAndSetAccessToken(Context c, String emailPwdDisplayName,
                                                              String displayName, String deviceId,
                                                              String loginType, String loginId,
                                                              Boolean isSigningUp, boolean setAccessToken,
                                                              String customFieldsXml) {
        String email = emailPwdDisplayName;
        String password = "";
        int firstColon = emailPwdDisplayName.indexOf(':');
        if (firstColon >= 0) {
            email = emailPwdDisplayName.substring(0, firstColon);
            password = emailPwdDisplayName.substring(firstColon + 1);
            // The password may itself hold ':', so the known display name is cut from the end.
            String suffix = ":" + (displayName == null ? "" : displayName);
            if (password.endsWith(suffix)) {
                password = password.substring(0, password.length() - suffix.length());
            }
        }
        InputStream in = SocialLayer.registerUser(email, password, displayName, deviceId, loginType,
                loginId, customFieldsXml);
        if (in == null) {
            return null;
        }
        return storeAccountResponse(c, email, XMLUtils.getDocNodeValue(in, ACCOUNT_TAGS, false),
                setAccessToken);
    }

    private static Object[] storeAccountResponse(Context c, String email, String[] values,
                                                 boolean setAccessToken) {
        boolean success = "200".equals(values[0]) && values[3].length() > 0;
        String message = values[2];
        if (success && setAccessToken) {
            getPrefs(c).edit()
                    .putString(KEY_ACCESS_TOKEN, values[3])
                    .putString(KEY_EMAIL, email)
                    .putString(KEY_DISPLAY_NAME, values[4])
                    .apply();
            MBConst.ACCESS_TOKEN = values[3];
            MBConst.MB_USERNAME_PASSWORD = email;
            MBConst.MB_DISPLAY_NAME = values[4];
        }
        return new Object[]{Boolean.valueOf(success), message};
    }

    /**
     * True when a user is signed in. Also brings MBConst in step with the stored session.
     */
    public static boolean mbIsUserLoggedIn(Context c) {
        SharedPreferences prefs = getPrefs(c);
        String token = prefs.getString(KEY_ACCESS_TOKEN, "-1");
        boolean loggedIn = !token.equals("-1");
        MBConst.ACCESS_TOKEN = token;
        MBConst.IS_LOGGED_IN = loggedIn;
        if (loggedIn) {
            MBConst.MB_USERNAME_PASSWORD = prefs.getString(KEY_EMAIL, "");
            MBConst.MB_DISPLAY_NAME = prefs.getString(KEY_DISPLAY_NAME, "");
        }
        return loggedIn;
    }

    public static boolean isLoggedInWithEmail(Context c) {
        if (!mbIsUserLoggedIn(c)) {
            return false;
        }
        int loginType = getPrefs(c).getInt(KEY_LOGIN_TYPE, -1);
        return loginType != LOGIN_TYPE_FACEBOOK && loginType != LOGIN_TYPE_TWITTER;
    }

    public static void storeLoginType(Context c, int loginType) {
        getPrefs(c).edit().putInt(KEY_LOGIN_TYPE, loginType).apply();
    }

    public static String getProfilePicturePath(Context c, String fileName) {
        return new File(c.getFilesDir(), fileName).getAbsolutePath();
    }

    /**
     * Signs the user out: the stored session is cleared and MBConst reset. ("Previous_user_details",
     * which tells a different user apart at the next sign-in, is kept by Utils.clearPrevUserData.)
     */
    public static void logout(Context c) {
        getPrefs(c).edit().clear().apply();
        MBConst.ACCESS_TOKEN = "-1";
        MBConst.IS_LOGGED_IN = false;
        MBConst.MB_USERNAME_PASSWORD = "";
        MBConst.MB_DISPLAY_NAME = "";
    }

    private static SharedPreferences getPrefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
