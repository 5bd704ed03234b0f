package mr.battery.dr.util;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

import mr.battery.dr.schedule.AppItem;

/**
 * Reads and switches the device toggles: Wi-Fi, mobile data, sync, Bluetooth, ringer, haptic
 * feedback, brightness, screen-off timeout and rotation. Where the system refuses a change (a
 * missing permission), the call does nothing and throws nothing.
 */
public class DeviceSettings {
    private Context context;
    private ContentResolver resolver;
    private WifiManager wifiManager;
    private AudioManager audioManager;

    public DeviceSettings(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void setWifiEnabled(boolean enabled) {
        try {
            wifiManager.setWifiEnabled(enabled);
        } catch (SecurityException e) {
        }
    }

    public boolean isMobileDataEnabled() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
            }
            // before Android 8 the switch is a hidden ConnectivityManager method
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(context.getSystemService(Context.CONNECTIVITY_SERVICE));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Switches mobile data. Only system apps may do it on most devices; otherwise the data settings
     * screen is opened so that the user can do it.
     */
    public void setMobileData(boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(enabled);
            } else {
                Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                method.setAccessible(true);
                method.invoke(context.getSystemService(Context.CONNECTIVITY_SERVICE), enabled);
            }
        } catch (Exception e) {
            openSettings(Settings.ACTION_DATA_ROAMING_SETTINGS);
        }
    }

    public boolean isMasterSyncEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    public void setMasterSync(boolean enabled) {
        try {
            ContentResolver.setMasterSyncAutomatically(enabled);
        } catch (SecurityException e) {
        }
    }

    public boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    public void setBluetoothEnabled(boolean enabled) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return;
            }
            if (enabled) {
                adapter.enable();
            } else {
                adapter.disable();
            }
        } catch (SecurityException e) {
        }
    }

    /**
     * Returns AudioManager.RINGER_MODE_SILENT, RINGER_MODE_VIBRATE or RINGER_MODE_NORMAL.
     */
    public int getRingerMode() {
        return audioManager.getRingerMode();
    }

    /**
     * Takes AudioManager.RINGER_MODE_SILENT (0), RINGER_MODE_VIBRATE (1) or RINGER_MODE_NORMAL (2).
     */
    public void setRingerMode(int mode) {
        try {
            audioManager.setRingerMode(mode);
        } catch (SecurityException e) {
            // Android 7+ refuses a change into or out of Do Not Disturb without policy access
        }
    }

    /**
     * 1 turns touch vibration on, 0 off.
     */
    public void setHapticFeedback(int enabled) {
        putSystemInt(Settings.System.HAPTIC_FEEDBACK_ENABLED, enabled);
    }

    /**
     * Returns Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC or SCREEN_BRIGHTNESS_MODE_MANUAL.
     */
    public int getBrightnessMode() {
        return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public void setBrightnessMode(int mode) {
        putSystemInt(Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    /**
     * Sets a fixed brightness of 0..100 percent, which turns automatic brightness off.
     */
    public void setScreenBrightness(int percent) {
        setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        putSystemInt(Settings.System.SCREEN_BRIGHTNESS, percent * 255 / 100);
    }

    /**
     * Returns the screen-off timeout in ms, or 0 when it is not known.
     */
    public static int getScreenOffTimeout(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }

    public static void setScreenOffTimeout(Context context, int timeout) {
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
        } catch (SecurityException e) {
            // Android 6+ needs the user's leave to write system settings
        }
    }

    /**
     * Returns 1 when the screen rotates with the device, 0 when it is locked.
     */
    public int getAutoRotation() {
        return Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    public void setAutoRotation(int enabled) {
        putSystemInt(Settings.System.ACCELEROMETER_ROTATION, enabled);
    }

    @SuppressWarnings("deprecation")
    public boolean isAirplaneModeOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        return Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return false;
        }
    }

    public void openLocationSettings() {
        openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    public void openAirplaneSettings() {
        openSettings(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
    }

    /**
     * Whether the app with this package name is among the running apps: 1 while it runs, 2 once it
     * has stopped.
     */
    public int findItemState(ArrayList<AppItem> running, String packageName) {
        for (AppItem item : running) {
            if (item.getPackageName().equalsIgnoreCase(packageName)) {
                return 1;
            }
        }
        return 2;
    }

    private void openSettings(String action) {
        try {
            Intent intent = new Intent(action);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void putSystemInt(String name, int value) {
        try {
            Settings.System.putInt(resolver, name, value);
        } catch (SecurityException e) {
            // Android 6+ needs the user's leave to write system settings
        }
    }
}
