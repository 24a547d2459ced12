/*
 * Builds the settings screen from R.xml.preferences and keeps two entries in step. onAttach
 * records the host activity. onCreatePreferences uses it to open the default shared preferences,
 * sets the sleep entry's summary from the stored CONF_SLEEP value, and registers this fragment as
 * the change listener for the CONF_WIFI switch and the CONF_SLEEP list. onPreferenceChange copies
 * the Wi-Fi switch value into Data and refreshes the sleep summary.
 */
package kenneth.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

public final class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private SwitchPreference wifiPreference;
    private SharedPreferences sharedPrefs;
    private ListPreference sleepPreference;

    private Context attachedContext;

    /**
     * Maps the minutes string to an index in R.array.sleep_summaries: "15" gives 1, "30" gives 2,
     * "60" gives 3 and "120" gives 4. Any other value gives 0, so the array needs at least five
     * entries.
     */
    private void updateSleepSummary(String str) {
        if (Data.Companion.isDebug())
            Log.e("","CONF_SLEEP = "+str);
        switch (str) {
            case "15":
                sleepPreference.setSummary(getResources().getStringArray(R.array.sleep_summaries)[1]);
                break;
            case "30":
                sleepPreference.setSummary(getResources().getStringArray(R.array.sleep_summaries)[2]);
                break;
            case "60":
                sleepPreference.setSummary(getResources().getStringArray(R.array.sleep_summaries)[3]);
                break;
            case "120":
                sleepPreference.setSummary(getResources().getStringArray(R.array.sleep_summaries)[4]);
                break;
            default:
                sleepPreference.setSummary(getResources().getStringArray(R.array.sleep_summaries)[0]);
                break;
        }
    }

    @Override // androidx.preference.PreferenceFragmentCompat
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (Data.Companion.isDebug())
            Log.e("","onCreatePreferences");
        // attachedContext must already be set by onAttach.
        Context context = attachedContext;
        sharedPrefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

        // The preferences must be inflated before findPreference can return the CONF_SLEEP and
        // CONF_WIFI entries.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        if (Data.Companion.isDebug())
            Log.e("","after setPreferencesFromResource");
        sleepPreference = findPreference("CONF_SLEEP");

        SharedPreferences sharedPreferences = sharedPrefs;

        // When CONF_SLEEP is absent, the default matches no case and the first summary is shown.
        String string = sharedPreferences.getString("CONF_SLEEP", "");
        updateSleepSummary(string);

        wifiPreference = findPreference("CONF_WIFI");
        // Both preferences report changes to onPreferenceChange, which keeps the sleep summary and Data in step.
        wifiPreference.setOnPreferenceChangeListener(this);
        Preference preference = sleepPreference;
        preference.setOnPreferenceChangeListener(this);
    }


    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        // This fragment never registers itself as a click listener, so its own setup never routes
        // clicks here.
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachedContext = activity;    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            attachedContext = context;
        }
    }

    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object obj) {
        if (Data.Companion.isDebug())
            Log.e("","Preference Changed..."+preference);
        // The casts expect the switch to deliver a Boolean and the list a String. Returning true
        // lets the preference store the new value.
        if (preference == wifiPreference)
            Data.Companion.setBWifi((Boolean) obj);
        else if (preference == sleepPreference)
            updateSleepSummary((String) obj);
        return true;
    }
}
