/*
 * Maps three broadcasts onto InstallManager calls. The first is the SDK's own state-change notice,
 * split by an extra into install and remove. The others are the clear-notice action and the system
 * package-added broadcast. The package name comes from the intent data and is passed on as is, so
 * it is null when the intent carries no data.
 */
package com.renlara.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renlara.sdk.other.InstallManager;

/**
 * Receives the SDK's install notices and package changes. The package concerned is the intent's
 * "package:" data.
 */
public class RenlaraStateReceiver extends BroadcastReceiver {

    private static final String ACTION_STATE_CHANGE = "com.renlara.sdk.action.STATE_CHANGE";

    private static final String ACTION_CLEAR_NOTICE = "com.renlara.sdk.action.CLEAR_NOTICE";

    private static final String EXTRA_SENDER_PACKAGE = "com.renlara.extra.sender.packagename";

    private static final String EXTRA_ACTION_TYPE = "com.renlara.extra.receive.action.type";

    private static final String TYPE_INSTALL_APP = "com.renlara.extra.install.app";

    private static final String TYPE_REMOVE_APP = "com.renlara.extra.remove.app";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }
        Uri data = intent.getData();
        // For data "package:com.example.app1", getSchemeSpecificPart gives "com.example.app1".
        String packageName = data != null ? data.getSchemeSpecificPart() : null;
        String action = intent.getAction();
        InstallManager installManager = InstallManager.getInstance();

        if (ACTION_STATE_CHANGE.equals(action)) {
            // Only notices sent by this app are handled.
            if (!TextUtils.equals(intent.getStringExtra(EXTRA_SENDER_PACKAGE), context.getPackageName())) {
                return;
            }
            // A state-change notice whose type extra is missing or matches neither constant passes
            // the sender check but makes no call.
            String type = intent.getStringExtra(EXTRA_ACTION_TYPE);
            if (TYPE_INSTALL_APP.equals(type)) {
                installManager.openApp(context, packageName);
            } else if (TYPE_REMOVE_APP.equals(type)) {
                installManager.markInstalling(context, packageName);
            }
        } else if (ACTION_CLEAR_NOTICE.equals(action)) {
            // No sender check applies to this action; any clear-notice intent reaches markPaused.
            installManager.markPaused(context, packageName);
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // Any action other than these three returns without a call.
            installManager.markActive(context, packageName);
        }
    }
}
