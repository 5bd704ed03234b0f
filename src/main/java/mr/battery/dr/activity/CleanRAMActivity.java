package mr.battery.dr.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.CpuTemperature;
import mr.battery.dr.util.ThemeColors;

/**
 * The RAM cleaner. On open it kills the background processes of the apps that are not in the
 * whitelist (never this app's own), then shows the memory freed. Leaving returns RESULT_OK. Unless
 * started with KILL=false, it ends its own process on destroy, as the other cleaners do.
 */
public class CleanRAMActivity extends Activity {
    private TextView infoText;
    private View doneButton;
    private boolean killOnExit = true;
    private boolean cleaning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_ram);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            killOnExit = extras.getBoolean("KILL");
        ThemeColors.load(this);
        findViewById(R.id.view_boost).setBackgroundColor(ThemeColors.primaryColor);
        infoText = (TextView) findViewById(R.id.tv_ram_info);
        doneButton = findViewById(R.id.ll_btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        cleaning = true;
        new CleanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        if (!cleaning) {
            setResult(RESULT_OK);
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (killOnExit)
            Process.killProcess(Process.myPid());
    }

    /**
     * Kills the background processes of the apps that are not in the whitelist, never this app's
     * own. MyService does the same when the screen turns off.
     */
    public static void killBackgroundApps(Context context) {
        PreferenceStore store = new PreferenceStore(context);
        ArrayList<String> whitelist = store.getWhitelist();
        store.close();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Set<String> running = new LinkedHashSet<String>();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Newer releases list only this app's own processes, but every running service.
            for (RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE))
                running.add(info.process.split(":")[0]);
        } else {
            for (RunningAppProcessInfo info : am.getRunningAppProcesses())
                running.add(info.processName);
        }
        for (String name : running)
            if (!name.contains(context.getPackageName()) && !whitelist.contains(name))
                am.killBackgroundProcesses(name);
    }

    /** Returns the MB freed. */
    class CleanTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            int before = CpuTemperature.getFreeMemory(getApplicationContext());
            killBackgroundApps(getApplicationContext());
            return CpuTemperature.getFreeMemory(getApplicationContext()) - before;
        }

        @Override
        protected void onPostExecute(Integer freed) {
            if (freed < 1)
                infoText.setText(R.string.phone_boosted);
            else
                infoText.setText(getString(R.string.boosted) + " " + freed + " " + getString(R.string.mb));
            doneButton.setVisibility(View.VISIBLE);
            cleaning = false;
        }
    }
}
