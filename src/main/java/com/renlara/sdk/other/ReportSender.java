/*
 * Sends the SDK's device requests through the inherited request machinery from one shared
 * instance. Command 101 asks for a client id with a payload built from the context, while the
 * initial report and the heartbeat both send command 104 with a device-info callback.
 */
package com.renlara.sdk.other;

import android.content.Context;

import unnamed.BaseRequestManager;
import unnamed.DeviceInfoCallback;
import unnamed.ClientIdCallback;

public final class ReportSender extends BaseRequestManager {

    private static ReportSender sInstance;

    /**
     * Public and never changed here, so the caller or callback decides how many attempts are made.
     */
    public int retryCount;

    private ReportSender() {

    }

    public static synchronized ReportSender getInstance() {
        if(sInstance == null) {
            sInstance = new ReportSender();
        }

        return sInstance;
    }

    public final synchronized void requestClientId(Context context) {
        // Requests are sent while the counter is between 0 and 3; at 4 or above the call does
        // nothing.
        if(retryCount <= 3) {
            CommandRequest pre = new CommandRequest((short) 101, (byte)0);
            pre.setPayload(context, buildRequest(context));

            executeRequest(context, pre, new ClientIdCallback(this, context));
        }
    }

    /**
     * Static form of sendHeartbeat that takes the sender instance as an argument.
     */
    public static void sendInit(ReportSender sender, Context context) {
        CommandRequest params = new CommandRequest((short) 104);
        sender.executeRequest(context, params, new DeviceInfoCallback(sender));
    }

    public void sendHeartbeat(Context context) {
        CommandRequest params = new CommandRequest((short) 104);
        executeRequest(context, params, new DeviceInfoCallback(this));
    }

}
