package com.galvedex.magicwhistle;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver named by MainActivity and WhistleListeningService. Its force-lock
 * policy (res/xml/device_admin.xml) is what lockNow() needs.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
