/*
 * Applies the settings profile stored for the start of a schedule when its alarm fires. It reads
 * the same schedule string as AlarmReceiverEnd but takes the start profile id, loads that
 * profile's first DataRecord and applies it through DeviceSettings. Radios and sync can only be
 * switched off here, while ringer, haptic, timeout and brightness codes act as in the end
 * receiver.
 */
package mr.battery.dr.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.DataRecord;
import mr.battery.dr.util.DeviceSettings;

public class AlarmReceiverStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceStore mPreferenceStore = new PreferenceStore (context);
        // Fallback profile id when no entry is enabled; an empty schedule yields one entry whose
        // first field is not "true".
        String modeId="2";
        String schedule = mPreferenceStore.getValue("NEW_VALUE_1");
        // entries are separated by '@', their fields by '_'; field 5 holds the start profile of an active entry
        String[] entries = schedule.split("@");
        // Later enabled entries overwrite earlier ones, so the last enabled entry decides; it
        // needs at least six fields for index 5.
        for (int i=0;i<entries.length;i++){
            String[] fields = entries[i].split("_");
            boolean enabled = fields[0].equals("true");
            if (enabled){
                modeId = fields[5];
            }

        }
        DeviceSettings settings = new DeviceSettings(context);
        DataRecord mode = mPreferenceStore.getRecords(modeId).get(0);
        // Only a stored "0" acts on these four toggles; "1" leaves Wi-Fi, mobile data, sync and
        // Bluetooth unchanged.
        if(mode.getWifi().equals("0")){ settings.setWifiEnabled(false); }
        if(mode.getMobileData().equals("0")){ settings.setMobileData(false); }
        if(mode.getSync().equals("0")){ settings.setMasterSync(false); }
        if(mode.getBluetooth().equals("0")){ settings.setBluetoothEnabled(false); }

        // Codes "0", "1" and "2" select silent, vibrate and normal; anything else keeps the
        // current ringer mode.
        if(mode.getRinger().equals("0")){ settings.setRingerMode(AudioManager.RINGER_MODE_SILENT); }
        else if(mode.getRinger().equals("1")){ settings.setRingerMode(AudioManager.RINGER_MODE_VIBRATE); }
        else if(mode.getRinger().equals("2")){ settings.setRingerMode(AudioManager.RINGER_MODE_NORMAL); }

        if(mode.getHaptic().equals("0")){ settings.setHapticFeedback(0); }
        else if(mode.getHaptic().equals("1")){ settings.setHapticFeedback(1); }

        // Unknown timeout labels leave the screen-off timeout unchanged; "10m" becomes 10 × 60000
        // = 600000 ms.
        if(mode.getTimeout().equals("15s")){ DeviceSettings.setScreenOffTimeout(context, 15000); }
        else if(mode.getTimeout().equals("30s")){ DeviceSettings.setScreenOffTimeout(context, 30000); }
        else if(mode.getTimeout().equals("1m")){ DeviceSettings.setScreenOffTimeout(context, 60000); }
        else if(mode.getTimeout().equals("2m")){ DeviceSettings.setScreenOffTimeout(context, 120000); }
        else if(mode.getTimeout().equals("5m")){ DeviceSettings.setScreenOffTimeout(context, 300000); }
        else if(mode.getTimeout().equals("10m")){ DeviceSettings.setScreenOffTimeout(context, 600000); }
        else if(mode.getTimeout().equals("30m")){ DeviceSettings.setScreenOffTimeout(context, 1800000); }


        if(mode.getBrightness().equals("1000")){ settings.setBrightnessMode(1); }
        else if(mode.getBrightness().equals("10%")){ settings.setScreenBrightness(10); }
        else if(mode.getBrightness().equals("20%")){ settings.setScreenBrightness(20); }
        else if(mode.getBrightness().equals("30%")){ settings.setScreenBrightness(30); }
        else if(mode.getBrightness().equals("50%")){ settings.setScreenBrightness(50); }
        else if(mode.getBrightness().equals("80%")){ settings.setScreenBrightness(80); }
        else if(mode.getBrightness().equals("100%")){ settings.setScreenBrightness(100); }

        mPreferenceStore.close();

    }
}
