package kenneth.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import w4.k_2;

public final class SettingsFragment extends androidx.preference.h_2 implements Preference.d_2, Preference.e_2 {

    private SwitchPreference wifiPreference;
    private SharedPreferences sharedPrefs;
    private ListPreference sleepPreference;

    private Context attachedContext;

    /**
     * Maps the stored minutes to summary entries: "15"→1, "30"→2, "60"→3, "120"→4. Any other
     * value, including "" and "0", maps to 0. The string array needs at least five entries in that
     * order, and str must be non-null or the switch throws.
     */
    private void updateSleepSummary(String str) {
        if (Data.Companion.isDebug())
            Log.e("","CONF_SLEEP = "+str);
        switch (str) {
            case "15":
                sleepPreference.x0(O().getStringArray(2130903043)[1]);
                break;
            case "30":
                sleepPreference.x0(O().getStringArray(2130903043)[2]);
                break;
            case "60":
                sleepPreference.x0(O().getStringArray(2130903043)[3]);
                break;
            case "120":
                sleepPreference.x0(O().getStringArray(2130903043)[4]);
                break;
            default:
                sleepPreference.x0(O().getStringArray(2130903043)[0]);
                break;
        }
    }

    @Override // androidx.preference.h_2
    public void S1(Bundle savedInstanceState, String rootKey) {
        if (Data.Companion.isDebug())
            Log.e("","onCreatePreferences");
        // attachedContext must already be set by m0 or n0, or the check here fails.
        Context context = attachedContext;
        k_2.b(context);
        sharedPrefs = androidx.preference.k_2.b(context);

        a2(2132082690, rootKey);
        if (Data.Companion.isDebug())
            Log.e("","after setPreferencesFromResource");
        sleepPreference = (ListPreference) b("CONF_SLEEP");

        SharedPreferences sharedPreferences = sharedPrefs;
        k_2.b(sharedPreferences);

        // A missing key reads as "", which shows entry 0.
        String string = sharedPreferences.getString("CONF_SLEEP", "");
        k_2.b(string);
        updateSleepSummary(string);

        wifiPreference = (SwitchPreference) b("CONF_WIFI");
        k_2.b(wifiPreference);
        // Both preferences report changes to e, which keeps the sleep summary and Data in step.
        wifiPreference.u0(this);
        Preference preference = sleepPreference;
        k_2.b(preference);
        preference.u0(this);
    }


    @Override // androidx.preference.Preference.d_2
    public boolean f(Preference preference) {
        k_2.e(preference, "preference");
        return false;
    }

    @Override
    public void m0(Activity activity) {
        k_2.e(activity, "activity");
        super.m0(activity);
        attachedContext = activity;    }

    @Override
    public void n0(Context context) {
        k_2.e(context, "context");
        super.n0(context);
        // Only Activity contexts are recorded; for any other context the field keeps its earlier
        // value.
        if (context instanceof Activity) {
            attachedContext = context;
        }
    }

    @Override // androidx.preference.Preference.e_2
    public boolean e(Preference preference, Object obj) {
        k_2.e(preference, "preference");
        k_2.e(obj, "obj");
        if (Data.Companion.isDebug())
            Log.e("","Preference Changed..."+preference);
        // The wifi value must be a Boolean and the sleep value a String, or the cast throws
        // ClassCastException. The change is always accepted.
        if (k_2.a(preference, wifiPreference))
            Data.Companion.setBWifi((Boolean) obj);
        else if (k_2.a(preference, sleepPreference))
            updateSleepSummary((String) obj);
        return true;
    }
}
