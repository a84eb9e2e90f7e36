/*
 * Shows the home screen's status text. onCreate sets the layout and bar padding once and binds the
 * nav bar with no tab highlighted. onResume rewrites the text from the saved mock flag and server
 * URL every time the screen comes back.
 */
package org.soldetor.player.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.soldetor.player.R;
import org.soldetor.player.util.AppPrefs;

/**
 * Landing screen of mock mode. It makes no server request; the nav bar leads to the other screens.
 */
public class HomeActivity extends Activity {
    private TextView homeStatusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Must come after setContentView, because it pads the root of the layout that was just
        // set.
        SystemBarInsets.applyToContent(this);

        // Kept in a field because onResume, which runs after onCreate, writes to it on every
        // return.
        homeStatusTextView = findViewById(R.id.homeStatusTextView);

        AppNavigation.bind(this, AppNavigation.Tab.NONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, because Settings can end mock mode while this screen is stacked.
        if (AppPrefs.isMockMode(this)) {
            homeStatusTextView.setText(
                    "Mock mode is on. No server request is made.\n\n"
                            + "Open My Devices to see the mock devices and their channels.\n"
                            + "server=" + AppPrefs.getServerUrl(this)
            );
        } else {
            homeStatusTextView.setText("Mock mode is off.\nserver=" + AppPrefs.getServerUrl(this));
        }
    }
}
