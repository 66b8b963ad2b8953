/*
 * Holds app-wide constants, the map from icon names to drawable resources and the trace colour
 * palette. It also wraps the default SharedPreferences with a getter and setter for each stored
 * value. Each setter writes with apply(), which updates the in-memory preferences at once and the
 * disk later, so a getter called right afterwards sees the new value. Each getter supplies its own
 * default when its key has never been written.
 */
package ru.teltezo.clientuts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.HashMap;

public final class CommonSettings {
    private static final String SESS_TOKEN = "SessionToken";
    /**
     * Read by getIconIdent and filled once in the static block below. The key "car11" points at
     * the square drawable rather than a drawable of the same name.
     */
    public static HashMap<String, Integer>ICONS = new HashMap<String, Integer>();
    /**
     * Palette of fifteen colours, parsed once when the class loads. COLOR_DEFAULT repeats its
     * eighth entry.
     */
    public static final int[] COLOR_SET;
    public static final int   COLOR_DEFAULT;

    private static final String SAVED_REFRESH_INTERVAL = "SavedRefreshInterval";
    /**
     * Bounds and default for the refresh interval. getSaveRefreshInterval returns 60 when nothing
     * is stored, and setSaveRefreshInterval stores the value exactly as given.
     */
    public  static final int    MIN_REFRESH_INTERVAL   = 15;
    public  static final int    MAX_REFRESH_INTERVAL   = 285;
    public  static final int    DEF_REFRESH_INTERVAL   = 60;

    /**
     * Preference keys. Renaming any of them makes values stored earlier unreachable, because the
     * getters would then fall back to their defaults.
     */
    private static final String SAVED_LOGIN            = "SavedLogin";
    private static final String SAVED_PASSWORD         = "SavedPassword";
    private static final String SAVED_ACCOUNT          = "SavedAccount";
    private static final String SAVED_BALANCE          = "SavedBalance";
    private static final String LOGIN_SAVEME           = "LoginSaveMe";
    private static final String TRACE_COLOR            = "TraceColor";
    private static final String ROOT_GROUP             = "RootGroup";

    static {
        ICONS.put("car"     , R.drawable.car     );
        ICONS.put("bus"     , R.drawable.bus     );
        ICONS.put("truck"   , R.drawable.truck   );
        ICONS.put("aeroplan", R.drawable.aeroplan);
        ICONS.put("boat"    , R.drawable.boat    );
        ICONS.put("dog"     , R.drawable.dog     );
        ICONS.put("circle"  , R.drawable.circle  );
        ICONS.put("moto"    , R.drawable.moto    );
        ICONS.put("person"  , R.drawable.person  );
        ICONS.put("refr1"   , R.drawable.refr1   );
        ICONS.put("refr2"   , R.drawable.refr2   );
        ICONS.put("refr3"   , R.drawable.refr3   );
        ICONS.put("refr4"   , R.drawable.refr4   );
        ICONS.put("car11"   , R.drawable.square  );

        COLOR_SET = new int[]{ Color.parseColor("#2062af"), Color.parseColor("#58AEB7"),
                               Color.parseColor("#F4B528"), Color.parseColor("#DD3E48"),
                               Color.parseColor("#BF89AE"), Color.parseColor("#5C88BE"),
                               Color.parseColor("#59BC10"), Color.parseColor("#E87034"),
                               Color.parseColor("#f84c44"), Color.parseColor("#8c47fb"),
                               Color.parseColor("#51C1EE"), Color.parseColor("#8cc453"),
                               Color.parseColor("#C2987D"), Color.parseColor("#CE7777"),
                               Color.parseColor("#9086BA")
                             };

        COLOR_DEFAULT = Color.parseColor("#E87034");
    }

    /**
     * Any name missing from ICONS yields the generic object drawable, and so does null, since
     * HashMap accepts a null key. For example, "bus" gives R.drawable.bus and "tank" gives
     * R.drawable.object.
     */
    public final static int getIconIdent(final String givenName) {
        Integer item = ICONS.get(givenName);

        if(item == null) return R.drawable.object;

        return item;
    }

    /**
     * Stores the session token. getBearer returns an empty string until a token has been stored.
     */
    public static void setBearer(final Context context, final String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(SESS_TOKEN, token).apply();
    }

    public static String getBearer(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SESS_TOKEN, "");
    }

    public final static void setSaveRefreshInterval(final Context context, final int interval) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SAVED_REFRESH_INTERVAL, interval).apply();
    }

    public final static int getSaveRefreshInterval(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SAVED_REFRESH_INTERVAL, DEF_REFRESH_INTERVAL);
    }

    public final static void setSavedLogin(final Context context, final String givenLogin) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SAVED_LOGIN, givenLogin).apply();
    }

    public final static String getSavedLogin(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SAVED_LOGIN, "");
    }

    public final static void setSavedPassw(final Context context, final String givenPassw) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SAVED_PASSWORD, givenPassw).apply();
    }

    public final static String getSavedPassw(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SAVED_PASSWORD, "");
    }

    /**
     * A slash after the first character clears the account before it is stored. For example,
     * "abc/def" is saved as "", while "/abc" (slash at index 0) and "abc" are saved unchanged.
     * givenAccount must not be null, since indexOf is called on it.
     */
    public final static void setSavedAccount(final Context context, final String givenAccount) {
        String smart_account = givenAccount;
        if(smart_account.indexOf("/") > 0) smart_account = "";

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SAVED_ACCOUNT, smart_account).apply();
    }

    public final static String getSavedAccount(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SAVED_ACCOUNT, "");
    }

    public final static void setBalance(final Context context, final String givenBalance) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SAVED_BALANCE, givenBalance).apply();
    }

    /**
     * The balance is kept as text, exactly as passed in, and an empty string is returned when
     * nothing has been stored.
     */
    public final static String getBalance(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SAVED_BALANCE, "");
    }

    public final static void setSaveMe(final Context context, final boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(LOGIN_SAVEME, flag).apply();
    }

    /**
     * Defaults to true, so the save-me option counts as on until setSaveMe(false) has been stored.
     */
    public final static boolean getSaveMe(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LOGIN_SAVEME, true);
    }

    public final static void setTraceColor(final Context context, final int color) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(TRACE_COLOR, color).apply();
    }

    /**
     * Falls back to COLOR_DEFAULT when no trace colour has been chosen.
     */
    public final static int getTraceColor(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(TRACE_COLOR, COLOR_DEFAULT);
    }

    public static void setRootGroup(final Context context, final String root_group) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ROOT_GROUP, root_group).apply();
    }

    /**
     * Returns an empty string when no root group has been stored.
     */
    public static String getRootGroup(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ROOT_GROUP, "");
    }
}
