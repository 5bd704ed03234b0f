/*
 * Empty device-admin receiver; its class names the admin component the lock action checks.
 */
package mr.battery.dr.widget;

import android.app.admin.DeviceAdminReceiver;

public class MyAdminReceiver extends DeviceAdminReceiver {
}
