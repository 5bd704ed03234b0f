/*
 * Handles the broadcast actions sent by the home-screen widgets and notification buttons.
 * onReceive stores the Context in a field, reloads the kill whitelist and dispatches on the action
 * string: a RAM boost that kills other background processes and animates the widget gauge through
 * RamBoostTask, a gauge refresh, launching cleanup and battery activities, cycling the screen-off
 * timeout, toggling the camera torch and locking the screen. Static fields carry the gauge value,
 * the boost flag, the pre-boost free memory and the open camera from one broadcast to the next.
 * Helpers read the context field, so onReceive must set it before calling them.
 */
package mr.battery.dr.widget;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mr.battery.dr.ActivityQC;
import mr.battery.dr.R;
import mr.battery.dr.activity.BatterySaverActivity;
import mr.battery.dr.activity.CleanJunkActivity;
import mr.battery.dr.activity.CleanRAMActivity;
import mr.battery.dr.activity.CoolDownCPUActivity;
import mr.battery.dr.activity.DeviceAdminActivity;
import mr.battery.dr.activity.FastChargeActivity;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.CpuTemperature;
import mr.battery.dr.util.DeviceSettings;

public class MyBroadcastRAMBoostReceiver extends BroadcastReceiver {
	/**
	 * Layout shared between boostRam and RamBoostTask; the task keeps mutating and pushing this
	 * same object from its background thread.
	 */
	private RemoteViews views; 
	private Context context;
	/**
	 * Gauge value in percent, static so an animation starts from the last value shown; the initial
	 * value is used only until the first refresh or boost.
	 */
	private static int progress = 64; 
	private static int targetPercent = 0;
	
	/**
	 * True from the start of a boost until onPostExecute; while set, boostRam and refreshRamWidget
	 * do nothing, so taps and refreshes cannot overlap the animation.
	 */
	private static boolean boosting = false; 
	/**
	 * Free memory read just before the kill, subtracted from the post-boost reading to report what
	 * was freed.
	 */
	private static int memoryBefore = 0;

	/**
	 * Opened at the start of each onReceive and closed at its end.
	 */
	private PreferenceStore settingsStore;

	/**
	 * Static so the camera opened by one torch broadcast is still held when the next one arrives
	 * to switch it off and release it.
	 */
	private static Camera camera;
	private Camera.Parameters cameraParams;

	private DevicePolicyManager policyManager;
	private ComponentName adminComponent;

	/**
	 * Names exempt from killing, compared by exact match; replaced with the stored list on every
	 * broadcast.
	 */
	public ArrayList<String> whitelist = new ArrayList<String>();
	
	/**
	 * Rebuilds the RAM widget from current usage and stores it in progress so the next boost
	 * animation starts from the displayed value; the click intent is set again because the new
	 * RemoteViews replaces the whole layout.
	 */
	private void refreshRamWidget(Context context) {
		if (!boosting) {
			views = null;
			views = new RemoteViews(context.getPackageName(), R.layout.widget_ram_boots);
			int percent = CpuTemperature.getRamUsagePercent(this.context);
			progress = percent;
			views.setProgressBar(R.id.progressBar1, 100, percent, false);
			views.setProgressBar(R.id.progressBar2, 100, percent, false);
			views.setTextViewText(R.id.tv, percent+"%");
			views.setOnClickPendingIntent(R.id.btnlayout_widget, WidgetRAMBoostProvider.boostIntent(context));
			WidgetRAMBoostProvider.updateWidget(context.getApplicationContext(), views);
		}
			
	}
	

	/**
	 * Any failure, including a missing method, is swallowed, so callers go on to open their
	 * activity either way.
	 */
	public static void cancelNotification(Context ctx, int notifyId) {
	    try {
				NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				nMgr.cancel(notifyId);
	    } catch (java.lang.NoSuchMethodError | Exception e) {
	    }
	}
	
	private void showLockWidget(Context context) {
		views = null;
		views = new RemoteViews(context.getPackageName(),R.layout.widget_lock_screen);
		views.setOnClickPendingIntent(R.id.btnlayout_widget, WidgetLockScreenProvider.lockScreenIntent(context));
		WidgetLockScreenProvider.updateWidget(context.getApplicationContext(), views);
	}
	
	/**
	 * Reads free memory before killing so memoryBefore reflects the state prior to the boost, then
	 * starts the animation on the thread pool and pushes the fresh layout with its click intent.
	 */
	private void boostRam(Context context) {
		if (!boosting) {
		views = null;
		views = new RemoteViews(context.getPackageName(),R.layout.widget_ram_boots);
		memoryBefore = CpuTemperature.getFreeMemory(this.context);
		killBackgroundApps();
		
		// Set here on the main thread, so a second tap before the task starts finds it set.
		boosting = true;
		// The task then writes every frame into this same views object.
		new RamBoostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		views.setOnClickPendingIntent(R.id.btnlayout_widget, WidgetRAMBoostProvider.boostIntent(context));
		WidgetRAMBoostProvider.updateWidget(context.getApplicationContext(), views);
		}
	}

	/**
	 * Kills the background processes of every other app not in the whitelist. Above Lollipop it
	 * works from running services grouped by package, otherwise from running app processes. The
	 * own package from R.string.app_package is skipped case-insensitively, and any exception ends
	 * the sweep silently.
	 */
	@SuppressWarnings("deprecation")
	public void killBackgroundApps(){
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
		        Hashtable<String, List<RunningServiceInfo>> servicesByPackage = new Hashtable<String, List<RunningServiceInfo>>();
		        List<RunningServiceInfo> list;
		        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		        // Integer.MAX_VALUE requests the full list rather than a capped number of
		        // services.
		        List<RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		        for (RunningServiceInfo rs : services) {
		            String packageName = rs.service.getPackageName();

		            // Groups services per package, so a package with several services is still
		            // killed only once.
		            if (servicesByPackage.get(packageName) == null) {
		                list = new ArrayList<RunningServiceInfo>();
		                list.add(rs);
		                servicesByPackage.put(packageName, list);
		            } else {
		                servicesByPackage.get(packageName).add(rs);
		            }
		        }

		        Set<String> keys = servicesByPackage.keySet();
		        for (Iterator<String> it = keys.iterator(); it.hasNext();) {
		            String key = it.next();
		            List<RunningServiceInfo> packageServices = servicesByPackage.get(key);

					// The name used is the first service's process name up to any ':', e.g.
					// "com.example:sync" becomes "com.example".
					if (!packageServices.get(0).process.split(":")[0].equalsIgnoreCase(context.getString(R.string.app_package))) {
						boolean whitelisted = false;
						if (whitelist != null) {
							for (int i = 0; i < whitelist.size(); ++i) {
								if (packageServices.get(0).process.split(":")[0].equals(whitelist.get(i))) {
									whitelisted = true;
									break;
								}
							}
						}
						if (!whitelisted)
							am.killBackgroundProcesses(packageServices.get(0).process.split(":")[0]);
					}
		        }

		        servicesByPackage.clear();
			} else {
				ActivityManager mgr = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

				List<ActivityManager.RunningAppProcessInfo> runningProcesses = mgr.getRunningAppProcesses();
				String myProcess = this.context.getString(R.string.app_package);

				for(Iterator<ActivityManager.RunningAppProcessInfo> it = runningProcesses.iterator(); it.hasNext();){
					ActivityManager.RunningAppProcessInfo runningProcess = it.next();

					// Here the full process name is compared and killed, without stripping a ':'
					// suffix.
					if (!runningProcess.processName.equalsIgnoreCase(myProcess)) {
						boolean whitelisted = false;
						if (whitelist != null) {
							for (int i = 0; i < whitelist.size(); ++i) {
								if (runningProcess.processName.equals(whitelist.get(i))) {
									whitelisted = true;
									break;
								}
							}
						}
						if (!whitelisted)
							mgr.killBackgroundProcesses(runningProcess.processName);
					}
				}
			}
		} catch (Exception e) {

		}
	    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Must be stored first: boostRam, refreshRamWidget, killBackgroundApps and RamBoostTask
		// all read this field.
		this.context = context;
		settingsStore = new PreferenceStore(this.context);
		whitelist = null;
		// Reloaded on every broadcast, so whitelist changes take effect on the next boost.
		whitelist = settingsStore.getWhitelist();
		if(intent.getAction().equals("COM_BOOTS_RAM")){
			boostRam(this.context);
		} else if (intent.getAction().equals("COM_UPDATE_WIDGET")){
		    refreshRamWidget(this.context);
		} else if (intent.getAction().equals("CLEAN_RAM")){
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver's
			// Context, not from an Activity.
			Intent screenIntent = new Intent(context, CleanRAMActivity.class);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(screenIntent);
		}else if (intent.getAction().equals("FAST_CHARGE")){
			// Dismisses the notification with this id before opening its screen, so the tapped
			// notification disappears.
			cancelNotification(context, 109);
			Intent screenIntent = new Intent(context, FastChargeActivity.class);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(screenIntent);
		}else if (intent.getAction().equals("SAVE_BATTERY")){
			cancelNotification(context, 109);
			Intent screenIntent = new Intent(context, BatterySaverActivity.class);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(screenIntent);
		}else if (intent.getAction().equals("BATTERY_FULL")){
			cancelNotification(context, 109);
			Intent screenIntent = new Intent(context, ActivityQC.class);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(screenIntent);
		}else if (intent.getAction().equals("MEMORY_HIGHT")){
			cancelNotification(context, 107);
			Intent screenIntent = new Intent(context, CleanRAMActivity.class);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(screenIntent);
		} else if (intent.getAction().equals("POWER_DOCTOR_CLEAN_RAM")) {
			Intent screenIntent = new Intent(this.context, CleanRAMActivity.class);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(screenIntent);
		} else if (intent.getAction().equals("POWER_DOCTOR_CLEAN_JUNK")) {
			Intent screenIntent = new Intent(context, CleanJunkActivity.class);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(screenIntent);
		} else if (intent.getAction().equals("POWER_DOCTOR_COOL_DOWN")) {
			Intent screenIntent = new Intent(context, CoolDownCPUActivity.class);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(screenIntent);
		} else if (intent.getAction().equals("POWER_DOCTOR_TIME_OUT")) {

			// From Android M, changing the timeout needs the write-settings permission; without it
			// the user is sent to the grant screen and the timeout is left as is.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
				if (!Settings.System.canWrite(context)){
					Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettingsIntent.setData(Uri.parse("package:" + this.context.getPackageName()));
					writeSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.context.startActivity(writeSettingsIntent);

					// CLOSE_SYSTEM_DIALOGS collapses the notification shade so the settings screen
					// is visible.
					Intent closeNotify = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
					this.context.sendBroadcast(closeNotify);
				}else {
					// Cycles 15s, 30s, 1m, 2m, 5m, 10m and back to 15s; any other value, e.g.
					// 1800000, restarts at 15000.
					switch (DeviceSettings.getScreenOffTimeout(this.context)) {
						case 15000:

							DeviceSettings.setScreenOffTimeout(this.context, 30000);

							break;
						case 30000:
							DeviceSettings.setScreenOffTimeout(this.context, 60000);

							break;
						case 60000:
							DeviceSettings.setScreenOffTimeout(this.context, 120000);

							break;
						case 120000:
							DeviceSettings.setScreenOffTimeout(this.context, 300000);

							break;
						case 300000:

							DeviceSettings.setScreenOffTimeout(this.context, 600000);

							break;
						case 600000:
							DeviceSettings.setScreenOffTimeout(this.context, 15000);
							break;
							default:
								DeviceSettings.setScreenOffTimeout(this.context, 15000);
								break;
					}
				}
			}else{


				// Before M no permission check is made; the cycle is the same as above.
				switch (DeviceSettings.getScreenOffTimeout(this.context)) {
					case 15000:

						DeviceSettings.setScreenOffTimeout(this.context, 30000);

						break;
					case 30000:
						DeviceSettings.setScreenOffTimeout(this.context, 60000);

						break;
					case 60000:
						DeviceSettings.setScreenOffTimeout(this.context, 120000);

						break;
					case 120000:
						DeviceSettings.setScreenOffTimeout(this.context, 300000);

						break;
					case 300000:

						DeviceSettings.setScreenOffTimeout(this.context, 600000);

						break;
					case 600000:
						DeviceSettings.setScreenOffTimeout(this.context, 15000);
						break;
					default:
						DeviceSettings.setScreenOffTimeout(this.context, 15000);
						break;
				}

			}
			// Asks for a notification update with mode 0 after either branch, including when only
			// the permission screen was opened.
			Intent updateNotification = new Intent();
			updateNotification.setAction("POWER_DOCTOR_NOTIFICATION_UPDATE");
			updateNotification.putExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", 0);
			context.sendBroadcast(updateNotification);
		} else if (intent.getAction().equals("POWER_DOCTOR_FLASHLIGHT")) {

			try {
				// Opens the camera lazily; if opening fails, camera stays null and this broadcast
				// does nothing.
				if (camera == null) {
					try {
						camera = Camera.open();
						cameraParams = camera.getParameters();
					} catch (final RuntimeException ignored) {

					}
				}

				if (camera != null) {
					cameraParams = camera.getParameters();
					// Toggles on the current flash mode: anything but torch turns the torch on and
					// keeps the camera open; torch turns it off and releases the camera so the
					// next tap opens it again.
					if (!cameraParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
						cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						camera.setParameters(cameraParams);
						camera.startPreview();

						Intent updateNotification = new Intent();
						updateNotification.setAction("POWER_DOCTOR_NOTIFICATION_UPDATE");
						updateNotification.putExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", 0);
						updateNotification.putExtra("POWER_DOCTOR_NOTIFICATION_FLASH_MODE", true);
						context.sendBroadcast(updateNotification);
					} else {
						cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						camera.setParameters(cameraParams);
						camera.stopPreview();
						camera.release();
						camera = null;
						cameraParams = null;

						Intent updateNotification = new Intent();
						updateNotification.setAction("POWER_DOCTOR_NOTIFICATION_UPDATE");
						updateNotification.putExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", 0);
						updateNotification.putExtra("POWER_DOCTOR_NOTIFICATION_FLASH_MODE", false);
						context.sendBroadcast(updateNotification);
					}
				}

			} catch (Exception e) {
				// On any failure the camera is released and cleared so the next tap starts with a
				// fresh open.
				camera.release();
				camera = null;
				cameraParams = null;

				Intent updateNotification = new Intent();
				updateNotification.setAction("POWER_DOCTOR_NOTIFICATION_UPDATE");
				updateNotification.putExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", 0);
				updateNotification.putExtra("POWER_DOCTOR_NOTIFICATION_FLASH_MODE", 0);
				context.sendBroadcast(updateNotification);
			}
		} else if (intent.getAction().equals("POWER_DOCTOR_LOCK_SCREEN")) {
			// Repushes the lock widget layout first, then locks only if this app is an active
			// device admin; otherwise it opens DeviceAdminActivity.
			showLockWidget(this.context);

			policyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			adminComponent = new ComponentName(this.context, MyAdminReceiver.class);

			if (policyManager.isAdminActive(adminComponent)) {
				policyManager.lockNow();
			} else {
				Intent screenIntent = new Intent(context, DeviceAdminActivity.class);
				screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(screenIntent);
			}

		}
		
		// Reached after every branch, including unknown actions; RamBoostTask does not use the
		// store, so closing it here does not affect a running boost.
		settingsStore.close();
		settingsStore = null;
	}
		
	/**
	 * Inner class so it can read the receiver's views and context fields; runs the gauge animation
	 * off the main thread and reports the result on it.
	 */
	public class RamBoostTask extends AsyncTask<Void, Void, Void> {
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... values) {
        	// Already set by boostRam; setting it again keeps the flag true for the task's whole
        	// run.
        	boosting = true;
        		try {
        			// animate the gauge down to zero, then back up to the current usage
        			while (progress > 0) { 
        				progress = progress - 1;
        				views.setTextViewText(R.id.tv, progress+"%");
        				views.setProgressBar(R.id.progressBar2, 100, progress, false);
        				views.setProgressBar(R.id.progressBar1, 100, progress, false);
        				WidgetRAMBoostProvider.updateWidget(context.getApplicationContext(), views);
        				try {
        		            // One frame every 3 ms going down and 2 ms going up: from 64 to 0 and
        		            // back to 40 is at least 64 × 3 + 40 × 2 = 272 ms of sleep.
        		            Thread.sleep(3);
        		        } catch (InterruptedException e) {
        		            e.printStackTrace();
        		        }
        			}
        			// Usage is measured only after the descent, i.e. after killBackgroundApps has
        			// run, and becomes the height the gauge climbs back to.
        			targetPercent =  CpuTemperature.getRamUsagePercent(context); 
        			
        			while (progress < targetPercent) { 
        				progress = progress + 1;
        				views.setTextViewText(R.id.tv, progress+"%");
        				views.setProgressBar(R.id.progressBar2, 100, progress, false);
        				views.setProgressBar(R.id.progressBar1, 100, progress, false);
        				WidgetRAMBoostProvider.updateWidget(context.getApplicationContext(), views);
        				try {
        		            Thread.sleep(2);
        		        } catch (InterruptedException e) {
        		            e.printStackTrace();
        		        }
        			}
        			
        		} catch(Exception e) {
        			
        		}
			return null;
        }
        

        @Override
        protected void onProgressUpdate(Void... values) {
            
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            
            // Cleared on the main thread once the animation ends, allowing the next boost and
            // refreshes again.
            boosting = false;
            	// Freed amount is free memory now minus memoryBefore; below 1, e.g. 500 before and
            	// 500 after, shows the plain boosted message, otherwise e.g. 620 − 500 shows 120
            	// followed by R.string.mb.
            	if (CpuTemperature.getFreeMemory(context) - memoryBefore < 1) {
            		Toast.makeText(context, context.getString(R.string.phone_boosted), Toast.LENGTH_LONG).show();
            	} else {
            		Toast.makeText(context, context.getString(R.string.boosted)+" "+ (CpuTemperature.getFreeMemory(context) - memoryBefore) +context.getString(R.string.mb), Toast.LENGTH_LONG).show();
            }
        }
    } 


}
