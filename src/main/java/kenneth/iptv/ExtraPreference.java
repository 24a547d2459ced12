/*
 * Shows the settings screen. onCreate turns on the action bar's up button and places a
 * SettingsFragment in the activity's content area. onOptionsItemSelected closes the activity when
 * the home item is pressed and passes every other item to the superclass.
 */
package kenneth.iptv;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

public final class ExtraPreference extends androidx.appcompat.app.AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // The action bar is used without a null check, so the activity's theme must supply one.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        if (Data.Companion.isDebug())
            Log.e("","ExtraPreference");

         getSupportFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, new SettingsFragment())
            .commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }
}
