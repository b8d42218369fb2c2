package shared.MobileVoip;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One settings store. Values are kept as strings; a value written with a password is encrypted
 * with AES under a key derived from that password, and must be read back with the same password.
 * A cursor walks a list of records kept in the same store under the keys "index.field".
 */
public class SettingsStore {

    private final SharedPreferences preferences;

    SettingsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public Map<String, Object> getAll() {
        // Returns a copy, so changing the map does not change the store.
        return new HashMap<String, Object>(preferences.getAll());
    }

    /** Writes the store to disk now; the other writes go to disk in the background. */
    public void save() {
        preferences.edit().commit();
    }

    /** Null when the key is missing. */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(byte[] password, String key) {
        return decrypt(password, preferences.getString(key, null));
    }

    /** The default when the key is missing or does not hold a number. */
    public int getInt(String key, int defaultValue) {
        // Ints are stored as strings, so a stored "7" reads back as 7 and a stored "x" gives the
        // default.
        return toInt(preferences.getString(key, null), defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putString(byte[] password, String key, String value) {
        // Encrypted values share the plain keys. Reading one without the password returns the
        // Base64 text.
        putString(key, encrypt(password, value));
    }

    public void putInt(String key, int value) {
        putString(key, Integer.toString(value));
    }

    public SettingsCursor openCursor() {
        return new SettingsCursor();
    }

    private static int toInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static SecretKeySpec keyFor(byte[] password) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password);
        // The first 16 bytes of the SHA-256 digest form an AES-128 key, so the same password
        // always gives the same key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    private static String encrypt(byte[] password, String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            // A fresh random IV on each write makes the same value encrypt differently every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(password), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is the 16 IV bytes, then the ciphertext. A 5-byte value pads to 16,
            // giving 32 bytes and 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Only a missing algorithm gets here, not bad input, so it surfaces unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Null when there is no value or it was not written with this password. */
    private static String decrypt(byte[] password, String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Input shorter than 16 bytes makes IvParameterSpec throw IllegalArgumentException,
            // which is caught below.
            cipher.init(Cipher.DECRYPT_MODE, keyFor(password), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Walks the records from the first one; next() moves to the following record. */
    public class SettingsCursor {
        private int index = 0;

        private String keyOf(String field) {
            // Field "name" of record 2 is stored under "2.name".
            return index + "." + field;
        }

        /** Removes every record and goes back to the first, before the list is written again. */
        public void reset() {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : preferences.getAll().keySet()) {
                int dot = key.indexOf('.');
                // Only keys whose part before the first dot is all digits are record fields:
                // "2.name" is removed, while "a.b" and ".x" stay.
                if (dot > 0 && key.substring(0, dot).matches("[0-9]+")) {
                    editor.remove(key);
                }
            }
            // apply changes the in-memory values at once, so writes made after reset see the
            // removals.
            editor.apply();
            index = 0;
        }

        public boolean has(String field) {
            return preferences.contains(keyOf(field));
        }

        public int getInt(String field) {
            // A missing or non-numeric field reads as 0.
            return toInt(preferences.getString(keyOf(field), null), 0);
        }

        public int getInt(byte[] password, String field) {
            // Also 0 when the field was not written with this password.
            return toInt(decrypt(password, preferences.getString(keyOf(field), null)), 0);
        }

        public String getString(String field) {
            return preferences.getString(keyOf(field), null);
        }

        public String getString(byte[] password, String field) {
            return decrypt(password, preferences.getString(keyOf(field), null));
        }

        public void next() {
            // The cursor has no end; has tells whether the current record holds a field.
            index++;
        }

        public void putInt(String field, int value) {
            SettingsStore.this.putInt(keyOf(field), value);
        }

        public void putString(String field, String value) {
            SettingsStore.this.putString(keyOf(field), value);
        }

        public void putInt(byte[] password, String field, int value) {
            // The int is encrypted as its decimal text, which getInt with the same password parses
            // back.
            SettingsStore.this.putString(password, keyOf(field), Integer.toString(value));
        }

        public void putString(byte[] password, String field, String value) {
            SettingsStore.this.putString(password, keyOf(field), value);
        }
    }
}
