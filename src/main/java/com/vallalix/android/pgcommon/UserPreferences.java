/*
 * Reads and writes the install referrer and a generated UDID as strings in one private
 * SharedPreferences file of the application. Reads and removals go through a lazily cached handle.
 * Writes open the same file through the given context and save with a synchronous commit.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class UserPreferences {
    public static final String REFERRER_INTENT_KEY = "referrer";
    public static final String SHARED_PREFERENCES_ID = "com.vallalix.android.common";
    public static final String REFERRER_PREF = "REFERRER";
    // save the generated UDID
    public static final String UDID_PREF = "GENERATED_UDID";
    
    protected SharedPreferences preferences;
    final private Context context;

    public UserPreferences(Context context) {
        this.context = context;
    }
    
    /**
     * Created on first use from the application context and reused afterwards.
     */
    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public String getReferrerUrl() {
        return readPreferencesKey(REFERRER_PREF);
    }

    public void setReferrerUrl(String referrer) {
        writePreferencesKeyValue(REFERRER_PREF, referrer);
    }
    
    /**
     * Stores the referrer from the intent's REFERRER_INTENT_KEY extra.
     */
    public void setReferrerUrl(Intent intent) {
        // A missing extra gives a null value, and SharedPreferences treats a null string put as
        // removing the key.
        writePreferencesKeyValue(REFERRER_PREF, intent.getStringExtra(REFERRER_INTENT_KEY));
    }
    
    public void removeInstallReferrer() {
        removePreferencesKey(REFERRER_PREF);
    }    
    
    public void setGeneratedUDID(String udidString) {
        writePreferencesKeyValue(UDID_PREF, udidString);
    }
    
    public String getGeneratedUDID() {
        return readPreferencesKey(UDID_PREF);
    }

    private String readPreferencesKey(String key) {
        // Returns null when the key was never stored.
        return getPreferences().getString(key, null);           
    }
    
    /**
     * commit blocks until the write is done. Any Throwable is swallowed, so callers can't tell
     * whether the value was saved.
     */
    private void writePreferencesKeyValue(String key, String value) {
        try {
            SharedPreferences.Editor prefEditor = context.getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE).edit();
            prefEditor.putString(key, value);
            prefEditor.commit();        
        } catch (Throwable t) {
            // Ignore failures to save
        }
    }
    
    private void removePreferencesKey(String key) {
        SharedPreferences.Editor prefEditor = getPreferences().edit();
        prefEditor.remove(key);
        prefEditor.commit();
    }
}
