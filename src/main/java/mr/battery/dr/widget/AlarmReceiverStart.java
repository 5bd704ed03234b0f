package mr.battery.dr.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.List;

import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.DataRecord;
import mr.battery.dr.util.DeviceSettings;

public class AlarmReceiverStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceStore mPreferenceStore = new PreferenceStore (context);
        String modeId="2";
        String schedule = mPreferenceStore.getValue("NEW_VALUE_1");
        // entries are separated by '@', their fields by '_'; field 5 holds the start profile of an active entry
        String[] entries = schedule.split("@");
        for (int i=0;i<entries.length;i++){
            String[] fields = entries[i].split("_");
            boolean enabled = fields[0].equals("true");
            if (enabled){
                modeId = fields[5];
            }

        }
        DeviceSettings mSitting = new DeviceSettings(context);
        List mdata = mPreferenceStore.getRecords(modeId);
        DataRecord mUnit = (DataRecord) mdata.get(0);
        if(mUnit.getNotes().equals("0")){ mSitting.setWifiEnabled(false); }
        if(mUnit.getAuthor().equals("0")){ mSitting.setMobileData(false); }
        if(mUnit.getLicense().equals("0")){ mSitting.setMasterSync(false); }
        if(mUnit.getCategory().equals("0")){ mSitting.setBluetoothEnabled(false); }

        if(mUnit.getUrl().equals("0")){ mSitting.setRingerMode(AudioManager.RINGER_MODE_SILENT); }
        else if(mUnit.getUrl().equals("1")){ mSitting.setRingerMode(AudioManager.RINGER_MODE_VIBRATE); }
        else if(mUnit.getUrl().equals("2")){ mSitting.setRingerMode(AudioManager.RINGER_MODE_NORMAL); }

        if(mUnit.getIconUrl().equals("0")){ mSitting.setHapticFeedback(0); }
        else if(mUnit.getIconUrl().equals("1")){ mSitting.setHapticFeedback(1); }

        if(mUnit.getDate().equals("15s")){ DeviceSettings.setScreenOffTimeout(context, 15000); }
        else if(mUnit.getDate().equals("30s")){ DeviceSettings.setScreenOffTimeout(context, 30000); }
        else if(mUnit.getDate().equals("1m")){ DeviceSettings.setScreenOffTimeout(context, 60000); }
        else if(mUnit.getDate().equals("2m")){ DeviceSettings.setScreenOffTimeout(context, 120000); }
        else if(mUnit.getDate().equals("5m")){ DeviceSettings.setScreenOffTimeout(context, 300000); }
        else if(mUnit.getDate().equals("10m")){ DeviceSettings.setScreenOffTimeout(context, 600000); }
        else if(mUnit.getDate().equals("30m")){ DeviceSettings.setScreenOffTimeout(context, 1800000); }


        if(mUnit.getDescription().equals("1000")){ mSitting.setBrightnessMode(1); }
        else if(mUnit.getDescription().equals("10%")){ mSitting.setScreenBrightness(10); }
        else if(mUnit.getDescription().equals("20%")){ mSitting.setScreenBrightness(20); }
        else if(mUnit.getDescription().equals("30%")){ mSitting.setScreenBrightness(30); }
        else if(mUnit.getDescription().equals("50%")){ mSitting.setScreenBrightness(50); }
        else if(mUnit.getDescription().equals("80%")){ mSitting.setScreenBrightness(80); }
        else if(mUnit.getDescription().equals("100%")){ mSitting.setScreenBrightness(100); }

        mPreferenceStore.close();

    }
}
