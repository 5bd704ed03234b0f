package mr.battery.dr.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.rey.material.widget.FrameLayout;
import com.rey.material.widget.RelativeLayout;

import mr.battery.dr.R;
import mr.battery.dr.util.ThemeColors;
import mr.battery.dr.widget.MyAdminReceiver;

/**
 * Grants or revokes device admin for MyAdminReceiver. When launched with "UNINSTALL", it revokes
 * admin and opens the system uninstall prompt.
 */
public class DeviceAdminActivity extends Activity {
    private DevicePolicyManager policyManager;
    private ComponentName adminComponent;
    private FrameLayout backButton;
    private RelativeLayout lockScreenButton;
    private SwitchButton lockSwitch;
    private TextView lockStatusText;
    private boolean adminActive;
    private boolean killOnDestroy = true;
    private boolean uninstallOnStart = false;

    /**
     * setCheckedNoEvent syncs the switch without firing its listener. Firing it would re-open the
     * admin prompt or revoke admin.
     */
    private void refreshAdminState() {
        adminActive = policyManager.isAdminActive(adminComponent);
        if (adminActive) {
            lockSwitch.setCheckedNoEvent(true);
            lockStatusText.setText(R.string.enable);
            lockStatusText.setTextColor(getResources().getColor(R.color.colorThumbTrue));
        } else {
            lockSwitch.setCheckedNoEvent(false);
            lockStatusText.setText(R.string.disable);
            lockStatusText.setTextColor(getResources().getColor(R.color.color_text_title_item_setting));
        }
    }

    private void applyTheme() {
        ThemeColors.load(this);
        Typeface normal = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        ((TextView) this.findViewById(R.id.tv_title)).setTypeface(bold);
        ((TextView) this.findViewById(R.id.tv_lock_screen)).setTypeface(bold);
        ((TextView) this.findViewById(R.id.tv_title_content)).setTypeface(bold);
        ((TextView) this.findViewById(R.id.tv_content)).setTypeface(normal);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            tintStatusBar(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }
        findViewById(R.id.layout_action_bar).setBackgroundColor(ThemeColors.primaryColor);
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void tintStatusBar(View statusBar, int color) {
        // Below API 19 nothing changes. On 19–20 the placeholder is sized to the status bar height
        // and painted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            statusBar.getLayoutParams().height = statusBarHeight;
            statusBar.setBackgroundColor(color);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 15 is the request code of every admin prompt here. A cancelled prompt skips this branch,
        // but onResume refreshes anyway.
        if (requestCode == 15 && resultCode == RESULT_OK) {
            refreshAdminState();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_divice_admin);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Missing keys read as false, so any extras without "KILL" stop the process kill on
            // destroy.
            killOnDestroy = bundle.getBoolean("KILL");
            uninstallOnStart = bundle.getBoolean("UNINSTALL");
        }
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        backButton = (FrameLayout) findViewById(R.id.btn_back);
        lockScreenButton = (RelativeLayout) findViewById(R.id.setting_lock_screen);
        lockSwitch = (SwitchButton) findViewById(R.id.switch_enable_lock_screen);
        lockStatusText = (TextView) findViewById(R.id.tv_lock_screen);
        backButton.setOnClickListener(clickListener);
        lockScreenButton.setOnClickListener(clickListener);
        policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, MyAdminReceiver.class);
        // Must run after policyManager and adminComponent are set.
        refreshAdminState();
        // applyTheme runs at the end of onCreate and sets these again, so tv_content ends up in
        // Roboto-Regular.
        Typeface normal = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        ((TextView) this.findViewById(R.id.tv_title)).setTypeface(bold);
        ((TextView) this.findViewById(R.id.tv_lock_screen)).setTypeface(bold);
        ((TextView) this.findViewById(R.id.tv_title_content)).setTypeface(bold);
        ((TextView) this.findViewById(R.id.tv_content)).setTypeface(normal);
        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning on only opens the system prompt; the admin state is confirmed when the
                // prompt returns.
                if (isChecked) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.screen_off_message));
                    startActivityForResult(intent, 15);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                } else {
                    // Revocation is immediate, and the switch is already off, so only the label
                    // changes.
                    policyManager.removeActiveAdmin(adminComponent);
                    lockStatusText.setText(R.string.disable);
                    lockStatusText.setTextColor(getResources().getColor(R.color.color_text_title_item_setting));
                }
            }
        });
        if (uninstallOnStart) {
            // The admin must be removed before the app can be uninstalled
            policyManager.removeActiveAdmin(adminComponent);
            lockSwitch.setCheckedNoEvent(false);
            lockStatusText.setText(R.string.disable);
            lockStatusText.setTextColor(getResources().getColor(R.color.color_text_title_item_setting));
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            startActivity(uninstallIntent);
        } else if (!policyManager.isAdminActive(adminComponent)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.screen_off_message));
            startActivityForResult(intent, 15);
        }
        applyTheme();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (killOnDestroy) {
            Process.killProcess(Process.myPid());
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back:
                    onBackPressed();
                    break;
                case R.id.setting_lock_screen:
                    // Reads the live state instead of the cached flag, since admin may have
                    // changed outside this screen.
                    adminActive = policyManager.isAdminActive(adminComponent);
                    if (adminActive) {
                        policyManager.removeActiveAdmin(adminComponent);
                        lockSwitch.setCheckedNoEvent(false);
                        lockStatusText.setText(R.string.disable);
                        lockStatusText.setTextColor(getResources().getColor(R.color.color_text_title_item_setting));
                    } else {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.screen_off_message));
                        startActivityForResult(intent, 15);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Picks up changes made in system settings and prompts that were cancelled.
        refreshAdminState();
    }
}
