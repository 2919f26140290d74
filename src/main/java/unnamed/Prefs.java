/*
 * Static helpers over SharedPreferences. The float and boolean getters read fixed keys from the
 * default preferences, falling back to 2.5 and false. Every put helper writes one value with
 * commit, which blocks until the write is stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

    public static int getDefaultTimeout() {
        // A constant; no preference is read.
        return 900;
    }

    public static float getStoredFloat(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("lbdssc", 2.5f);
    }

    public static void setStoredFloat(final Context context, final float v) {
        // Uses the same key as getStoredFloat, so a value set here is what it returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("lbdssc", v).commit();
    }

    public static void putInt(final SharedPreferences sharedPreferences, final String s, final int n) {
        sharedPreferences.edit().putInt(s, n).commit();
    }

    public static void putString(final SharedPreferences sharedPreferences, final String s, final String value) {
        sharedPreferences.edit().putString(s, value).commit();
    }

    public static void putBoolean(final SharedPreferences sharedPreferences, final String s, final boolean b) {
        sharedPreferences.edit().putBoolean(s, b).commit();
    }

    public static boolean getStoredBoolean(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sx34ZVsew", false);
    }
}
