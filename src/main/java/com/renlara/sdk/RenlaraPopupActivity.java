/*
 * Hosts the popup ad screen. It passes creation, configuration changes and destruction to one
 * PopupController, created along with the activity, which does all the work and receives the
 * activity itself on each call.
 */
package com.renlara.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.renlara.sdk.other.PopupController;

/**
 * The popup ad screen. Its lifecycle is run by a PopupController.
 */
public class RenlaraPopupActivity extends Activity {

    private final PopupController controller = new PopupController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller.onCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        controller.onConfigurationChanged(newConfig, this);
    }

    @Override
    protected void onDestroy() {
        // The controller is told before the activity's own teardown runs.
        controller.onDestroy(this);
        super.onDestroy();
    }
}
