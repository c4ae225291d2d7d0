/*
 * Stores a token, a refresh token, the token timestamp, an expiry, an access code with its short
 * form, and a retry count through the static SecurePreferences API, behind a singleton created by
 * init. The setters silently ignore null, empty or wrong-length input, so values can be replaced
 * but not cleared, except the code through clearCode. setCode and getShortCode work together:
 * storing a full code also stores its short form, and getShortCode falls back to that short form
 * when the current code is not full length.
 */
package app.data;

import android.content.Context;

import app.exception.NullContextException;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class SecureStore {
    /**
     * The only code length setCode accepts. getShortCode cuts at SUBSTRING_START, so 18 − 12
     * leaves a 6-character short code.
     */
    public static int TOKEN_LENGTH = 18;
    private static SecureStore instance;
    private Context context;
    private int SUBSTRING_START = 12;

    private SecureStore(Context c) {
        context = c;
    }

    public static SecureStore getInstance() {
        return instance;
    }

    /**
     * A null Context throws; repeated calls keep the first instance.
     */
    public static void init(Context c) throws NullContextException {
        if (c == null) {
            throw new NullContextException();
        } else if (instance == null) {
            instance = new SecureStore(c);
        }
    }

    /**
     * Overwrites only the full code with an empty string. The separately stored short code stays,
     * so getShortCode keeps returning it.
     */
    public void clearCode() {
        SecurePreferences.setValue("D256E89B32EB84A8029B5ACB46773B71FC550396E756E024379A7094E2626433", "");
    }

    public String getToken() {
        return SecurePreferences.getStringValue("82244417F956AC7C599F191593F7E441A4FAFA20A4158FD52E154F1DC4C8ED92", null);
    }

    public Long getTokenTimestamp() {
        return SecurePreferences.getLongValue("83689058A7102B273883417F8300810A3FFAB0F43666DA815272DD1816408B0F", 0L);
    }

    public String getCode() {
        return SecurePreferences.getStringValue("D256E89B32EB84A8029B5ACB46773B71FC550396E756E024379A7094E2626433", "");
    }

    public Long getExpiry() {
        // This default is returned when no expiry has been stored.
        return SecurePreferences.getLongValue("B550BFD62EACC25C1529A6D3E59F83152B7054543CD735A3B0B4EC0FA272EC21", 2592000000L);
    }

    public String getRefreshToken() {
        return SecurePreferences.getStringValue("F3EC8E880A46C8A6FB105396EE5400124F828934A9DD68C668F796CF6D47B1C8", null);
    }

    // A full-length code yields its tail; otherwise the previously stored short code is returned.
    public String getShortCode() {
        if (getCode() == null) {
            return null;
        }
        // For example, an 18-character code returns its characters 12 to 17, while an empty code
        // after clearCode reads the saved short form instead.
        if (getCode().length() != TOKEN_LENGTH) {
            return SecurePreferences.getStringValue("D256E89B32EB84A8029B5ACB46773B71FC550396E756E024379A7094E2uie87b", "");
        }
        return getCode().substring(SUBSTRING_START);
    }

    public void setToken(String t) {
        // A null or empty token is ignored, so the previous token stays stored.
        if (t != null && t.length() != 0) {
            SecurePreferences.setValue("82244417F956AC7C599F191593F7E441A4FAFA20A4158FD52E154F1DC4C8ED92", t);
        }
    }

    public void setTokenTimestamp(Long timestamp) {
        if (timestamp == null) {
            return;
        }
        SecurePreferences.setValue("83689058A7102B273883417F8300810A3FFAB0F43666DA815272DD1816408B0F", timestamp.longValue());
    }

    public void setCode(String c) {
        if (c != null && c.length() == TOKEN_LENGTH) {
            // The full code must be stored before getShortCode runs, because that call reads the
            // code back to derive the tail. In the other order it would save the previous code's
            // short form.
            SecurePreferences.setValue("D256E89B32EB84A8029B5ACB46773B71FC550396E756E024379A7094E2626433", c);
            SecurePreferences.setValue("D256E89B32EB84A8029B5ACB46773B71FC550396E756E024379A7094E2uie87b", getShortCode());
        }
    }

    public void setExpiry(Long exp) {
        if (exp == null) {
            return;
        }
        SecurePreferences.setValue("B550BFD62EACC25C1529A6D3E59F83152B7054543CD735A3B0B4EC0FA272EC21", exp.longValue());
    }


    public void setRefreshToken(String r) {
        if (r != null && r.length() != 0) {
            SecurePreferences.setValue("F3EC8E880A46C8A6FB105396EE5400124F828934A9DD68C668F796CF6D47B1C8", r);
        }
    }

    public void setRetryCount(Integer rc) {
        if (rc == null) {
            return;
        }
        // Unboxed only after the null check, so a null count returns early instead of throwing.
        int retryCount = rc;
        SecurePreferences.setValue("23492384921FYHFFFHFHUHUFHISUFH838728278FHHFYEGFYEY2838238942342F", retryCount);
    }
}
