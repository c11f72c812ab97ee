package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.dravafen.papertrell.baselibrary.ServerSettings;

/**
 * Calls to the Papertrell server. The base address is ServerSettings.getServerAddress. Each call
 * returns the response body (XML) as an InputStream, or null when the request fails. Values the
 * callers already encode are sent as they are; raw values are URL-encoded here.
 */
public class SocialLayer {

    private static final String TAG = "SocialLayer";
    private static final int TIMEOUT_MS = 15000;

    private static Context appContext;

    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
        // Restores the signed-in session (token) kept in SharedPreferences.
        MBlurbUtils.mbIsUserLoggedIn(appContext);
    }

    /**
     * A page of the store catalogue. page is the page number (1 = first), not a row offset.
     * urlEncodedSearchText and encodedFilterCategory come encoded; the two int flags are not used by
     * the server.
     */
    public static InputStream getAllTitlesByPagination(String accessToken, String urlEncodedSearchText,
                                                       int flag, String categoryId, String encodedFilterCategory,
                                                       int page, int limit, int type) {
        return get("/store/titles?token=" + urlEncode(accessToken) + "&search=" + nullToEmpty(urlEncodedSearchText)
                + "&category=" + urlEncode(categoryId) + "&filter=" + nullToEmpty(encodedFilterCategory)
                + "&page=" + page + "&limit=" + limit);
    }

    /**
     * Number of store titles matching the search; searchText comes raw.
     */
    public static InputStream getSearchTitleCount(String accessToken, String categoryId,
                                                  String encodedFilterCategory, String searchText) {
        return get("/store/count?token=" + urlEncode(accessToken) + "&category=" + urlEncode(categoryId)
                + "&filter=" + nullToEmpty(encodedFilterCategory) + "&search=" + urlEncode(searchText));
    }

    /**
     * A page of the signed-in user's library. urlEncodedSearchText comes encoded; flag and
     * shelfId are not used by the server.
     */
    public static InputStream getLibraryDataByPagination(String accessToken, String urlEncodedSearchText,
                                                         int flag, String shelfId, int page, int limit) {
        return get("/library/titles?token=" + urlEncode(accessToken) + "&search=" + nullToEmpty(urlEncodedSearchText)
                + "&page=" + page + "&limit=" + limit);
    }

    /**
     * Number of library titles matching the search; searchText comes raw.
     */
    public static InputStream getLibraryTitleCount(String accessToken, String searchText) {
        return get("/library/count?token=" + urlEncode(accessToken) + "&search=" + urlEncode(searchText));
    }

    public static InputStream getTitleDetails(String titleId, String accessToken) {
        return get("/title/details?id=" + urlEncode(titleId) + "&token=" + urlEncode(accessToken));
    }

    public static InputStream getForgotPassword(String email) {
        return get("/user/forgotpassword?email=" + urlEncode(email));
    }

    public static InputStream verifySubscrition(String accessToken) {
        return get("/user/subscription?token=" + urlEncode(accessToken));
    }

    /**
     * E-mail sign-in. XML with StatusCode, Status, Message, AccessToken, DisplayName.
     */
    public static InputStream loginUser(String email, String password) {
        return post("/user/login", "email=" + urlEncode(email) + "&password=" + urlEncode(password));
    }

    /**
     * Sign-up. XML with StatusCode, Status, Message, AccessToken, DisplayName.
     */
    public static InputStream registerUser(String email, String password, String displayName,
                                           String deviceId, String loginType, String loginId,
                                           String customFields) {
        return post("/user/register", "email=" + urlEncode(email) + "&password=" + urlEncode(password)
                + "&displayName=" + urlEncode(displayName) + "&deviceId=" + urlEncode(deviceId)
                + "&loginType=" + urlEncode(loginType) + "&loginId=" + urlEncode(loginId)
                + "&customFields=" + urlEncode(customFields));
    }

    /**
     * The custom sign-up fields: a JSON array of field descriptions (see CustomSignUpView).
     */
    public static InputStream getCustomSignUpFields() {
        return get("/user/signupfields");
    }

    /**
     * URL of the title's zip (the full title, or its sample when sample is true).
     */
    public static String getTitleDownloadUrl(String titleId, String accessToken, boolean sample) {
        return getBaseAddress() + "/title/download?id=" + urlEncode(titleId) + "&token=" + urlEncode(accessToken)
                + "&sample=" + (sample ? "1" : "0");
    }

    /**
     * URL of the page listing a title's likes or comments; type is "likes" or "comments".
     */
    public static String getTitleActivityUrl(String titleId, String type) {
        return getBaseAddress() + "/title/activity?id=" + urlEncode(titleId) + "&type=" + urlEncode(type)
                + "&token=" + urlEncode(MBConst.ACCESS_TOKEN);
    }

    private static String getBaseAddress() {
        String address = ServerSettings.getServerAddress(appContext);
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address;
    }

    private static InputStream get(String path) {
        return request(path, null);
    }

    private static InputStream post(String path, String formBody) {
        return request(path, formBody);
    }

    /**
     * The whole body is read before the connection is closed, so callers get a stream that needs
     * no network. Any status other than 200 counts as a failure.
     */
    private static InputStream request(String path, String formBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getBaseAddress() + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (formBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(formBody.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + connection.getResponseCode() + " for " + path);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return new ByteArrayInputStream(body.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, "Request failed: " + path, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
