package de.lorvovio.android.mdc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes values into a given Editor and reads them from given SharedPreferences; the caller
 * applies or commits. enc2 hashes a text under the key gathered by {@link KeyClassF}.
 */
public class SharedPrefUtil {

    private static final String HMAC_ALGORITHM = "HmacMD5";

    private final Context context;

    public SharedPrefUtil(Context context) {
        this.context = context;
    }

    public void putString(SharedPreferences.Editor editor, String key, String value) {
        editor.putString(key, value);
    }

    public void putLong(SharedPreferences.Editor editor, String key, long value) {
        editor.putLong(key, value);
    }

    public void remove(SharedPreferences.Editor editor, String key) {
        editor.remove(key);
    }

    public String readString(SharedPreferences prefs, String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public long readLong(SharedPreferences prefs, String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public int readInteger(SharedPreferences prefs, String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * HmacMD5 of the text's UTF-8 bytes under the gathered key, Base64 without padding or line
     * breaks: always 22 characters.
     */
    public String enc2(String text) throws Exception {
        String key = Util.getKeyClassF().getKey();
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
        byte[] hash = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
