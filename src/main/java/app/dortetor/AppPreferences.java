package app.dortetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Utility class that encapsulates access to application preferences.
 */
public class AppPreferences {
    /**
     * Created lazily by getInstance. The public constructor can still build separate instances
     * over the same preference store.
     */
    private static AppPreferences instance = null;
    
    private SharedPreferences prefs;
    
    /**
     * Gets the singleton instance of this class.
     * @param context The application context.
     * @return Singleton instance
     */
    public static AppPreferences getInstance(Context context) {
        // Only the context from the first call is kept; the context passed on later calls is
        // ignored.
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }
    
    /**
     * Constructor.
     * @param context The application context.
     */
    public AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
        
    /**
     * Registers the specified shared preference listener.
     * @param listener The shared preference listener to register.
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The preference store does not keep a strong reference to the listener, so the caller
        // must hold one for as long as it expects callbacks.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Unregisters the specified shared preference listener.
     * @param listener The shared preference listener to unregister.
     */
    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
    
    /**
     * Gets the posts strategy.
     * @return The posts strategy value, 7 by default.
     */
    public long getPostsStrategy() {
        // List values are stored as strings, so the value is parsed here. Non-numeric text such as
        // "abc", or a value stored under another type, leaves the default 7.
        long res = 7L;
        try {
            res = Long.valueOf(prefs.getString("prefs_posts_strategy", "7"));
        } catch (Exception e) {
            // Do nothing.
        }
        return res;
    }

    /**
     * Gets the unread posts strategy.
     * @return The unread posts strategy value, -1 by default.
     */
    public long getUnreadPostsStrategy() {
        // Same parsing rule as the posts strategy; any failure yields -1.
        long res = -1L;
        try {
            res = Long.valueOf(prefs.getString("prefs_unreadposts_strategy", "-1"));
        } catch (Exception e) {
            // Do nothing.
        }
        return res;
    }

    /**
     * Gets the channels updates interval.
     * @return Update interval.
     */
    long getUpdateInterval() {
        // Same parsing rule; any failure yields 30.
        long res = 30L;
        try {
            res = Long.valueOf(prefs.getString("prefs_update_interval", "30"));
        } catch (Exception e) {
            // Do nothing.
        }
        return res;
    }
    
    /**
     * Indicates if the data connection is used or should be avoided.
     * @return True if data connection can be used, false otherwise.
     */
    public boolean isDataConnectionUsed() {
        // Unlike isShowReadItems, a value stored under a non-boolean type throws here instead of
        // falling back to true.
        return prefs.getBoolean("prefs_usedataconn", true);
    }
    
    /**
     * Indicates if read posts must be shown or not.
     * @return True if read posts should be shown, false otherwise.
     */
    public boolean isShowReadItems() {
        boolean res = true;
        try {
            res = prefs.getBoolean("prefs_showreaditems", true);
        } catch (Exception e) {
            // Do nothing.
        }
        return res;
    }
    
    /**
     * Defines if read posts must be shown or not.
     * @param show True if read posts should be shown, false otherwise.
     */
    public void setShowReadItems(boolean show) {
        // apply() updates the in-memory value at once and writes it to disk in the background.
        prefs.edit().putBoolean("prefs_showreaditems", show).apply();
    }

    
    /**
     * Gets the registration ID.
     * @return The registration ID.
     */
    public String getRegistrationId() {
        // Null until a registration ID has been stored.
        return prefs.getString("prefs_registrationid", null);
    }
    
    /**
     * Sets the registration ID.
     * @param registrationId The registration ID
     */
    public void setRegistrationId(String registrationId) {
        prefs.edit().putString("prefs_registrationid", registrationId).apply();
    }
    
    /**
     * Gets the registration code.
     * @return The registration code.
     */
    public int getRegistrationCode() {
        // -1 when the code was never set or was stored under a non-int type.
        int res = -1;
        try {
            res = prefs.getInt("prefs_registrationcode", -1);
        } catch (Exception e) {
            // Do nothing.
        }
        return res;
    }

    /**
     * Sets the registration code.
     * @param registrationCode The registration code
     */
    public void setRegistrationCode(int registrationCode) {
        prefs.edit().putInt("prefs_registrationcode", registrationCode).apply();
    }

    /**
     * Gets the push server address.
     * @return The push server address, https://push.example by default.
     */
    public String getPushServer() {
        return prefs.getString("prefs_push_server", "https://push.example");
    }

    /**
     * Indicates if categories have been updated.
     * @return True if categories are updated, false otherwise.
     */
    public boolean areCategoriesUpdated() {
        // Any positive stored value counts as updated; an absent value or 0 does not.
        return (prefs.getInt("prefs_categories_updated", 0) > 0);
    }

    /**
     * Marks categories as updated.
     */
    void markCategoriesUpdated() {
        prefs.edit().putInt("prefs_categories_updated", 1).apply();
    }
}
