package kenneth.iptv;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import w4.k_2;

public final class ExtraPreference extends androidx.appcompat.app.d_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.a_2 actionBar = G();
        k_2.b(actionBar);
        androidx.appcompat.app.a_2 actionBar2 = G();
        k_2.b(actionBar2);
        actionBar.s(true);
        actionBar2.v(true);
        if (Data.Companion.isDebug())
            Log.e("","ExtraPreference");

         // Every create, including a recreation, puts a new SettingsFragment in place of the whole
         // content view.
         getSupportFragmentManager()
            .o()
            .n(android.R.id.content, new SettingsFragment())
            .g();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        k_2.e(menuItem, "menuItem");
        // The home button closes this screen outright; all other items go to the default handling.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }
}
