package net.dravafen.papertrell.sociallayer;

/**
 * Session state of the social layer. MBlurbUtils keeps it in step with SharedPreferences.
 */
public class MBConst {

    /**
     * Access token sent with every server call; "-1" means not signed in.
     */
    public static String ACCESS_TOKEN = "-1";
    public static boolean IS_LOGGED_IN = false;
    /**
     * Identifies the signed-in user (the account's e-mail; no password is kept). Compared with the
     * stored "Previous_user_details" to detect a different user.
     */
    public static String MB_USERNAME_PASSWORD = "";
    public static String MB_DISPLAY_NAME = "";
    public static String FB_EMAIL_ID = "";
    public static String FB_USER_ID = "";
    public static String T_USER_ID = "";
}
