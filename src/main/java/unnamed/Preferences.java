/*
 * Wraps SharedPreferences so that settings are read and written under an enum key's name, with
 * several aliases over the same getters and setters. Every write is committed at once.
 */
package unnamed;

import android.content.SharedPreferences;

/**
 * The stored settings, each under its key's name; an indexed key puts the index between the
 * parts of its name (CAMERA__FACING, 1 gives CAMERA_1_FACING).
 */
public class Preferences {
    private final SharedPreferences prefs;

    public Preferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(Enum<?> key) {
        return getString(key, null);
    }

    public String getString(Enum<?> key, String def) {
        return prefs.getString(key.name(), def);
    }

    public String get(Enum<?> key, String def) {
        return getString(key, def);
    }

    public void setString(Enum<?> key, String value) {
        // commit writes synchronously, so the value is stored by the time the call returns.
        prefs.edit().putString(key.name(), value).commit();
    }

    public int getInt(Enum<?> key) {
        return getInt(key, 0);
    }

    public int getInt(Enum<?> key, int def) {
        return prefs.getInt(key.name(), def);
    }

    public int getIntOrDefault(Enum<?> key, int def) {
        return getInt(key, def);
    }

    public int getPort(Enum<?> key, int def) {
        return getInt(key, def);
    }

    public void setInt(Enum<?> key, int value) {
        prefs.edit().putInt(key.name(), value).commit();
    }

    private static String indexed(Enum<?> key, int index) {
        // Every "__" in the name is replaced, so CAMERA__FACING with index 0 becomes
        // CAMERA_0_FACING.
        return key.name().replace("__", "_" + index + "_");
    }

    public int getIndexedInt(Enum<?> key, int index) {
        // An unset indexed key reads as -1, not 0.
        return prefs.getInt(indexed(key, index), -1);
    }

    public int getCameraFacing(Enum<?> key, int index) {
        return getIndexedInt(key, index);
    }

    public void setIndexedInt(Enum<?> key, int index, int value) {
        prefs.edit().putInt(indexed(key, index), value).commit();
    }

    public boolean getBoolean(Enum<?> key) {
        return getBooleanOrDefault(key, false);
    }

    public boolean getBooleanOrDefault(Enum<?> key, boolean def) {
        return prefs.getBoolean(key.name(), def);
    }

    public void setBoolean(Enum<?> key, boolean value) {
        prefs.edit().putBoolean(key.name(), value).commit();
    }

    public boolean getFlag(Enum<?> key) {
        return getBoolean(key);
    }

    public void setFlag(Enum<?> key, boolean value) {
        setBoolean(key, value);
    }

    /** Counts one more error under this key. */
    public synchronized void recordError(String key) {
        // Unlike the other methods, this one takes the raw string as the key. synchronized keeps
        // two callers on this instance from reading the same count and losing an increment; a
        // missing key starts at 0, so the first call stores 1.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();
    }
}
