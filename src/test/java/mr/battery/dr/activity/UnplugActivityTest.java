/*
 * Drives the unplug reminder screen through Robolectric in its three modes, as the MODE extra
 * picks them: 1 sets a new PIN, 2 asks the stored PIN before showing the settings, and 0 runs the
 * countdown that an unplug after charging opens. The helpers tap the digit pad, drag seek bars and
 * read back texts, visibilities, animations and drawables. A PreferenceStore on the application
 * context seeds and reads the stored values: the PIN as "pass_" plus its digits, flags as
 * "true"/"false", and the settings string. Main-looper time moves only through idle, so delayed
 * checks, countdown ticks and the alarm run when a test advances it.
 */
package mr.battery.dr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mr.battery.dr.R;
import mr.battery.dr.myservice.BatteryDriver;
import mr.battery.dr.storage.PreferenceStore;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnplugActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One store per test instance, opened before each test and closed in tearDown, so values
     * written here reach the activity and any service through the same preferences.
     */
    private final PreferenceStore store = new PreferenceStore(app);

    @After
    public void tearDown() {
        // Closing after every test keeps the store from staying open into the next test's fresh
        // instance.
        store.close();
    }

    private static void idle(long ms) {
        // idleFor runs every main-looper task due within the span and moves Robolectric's clock
        // with it; without this no countdown tick, delayed PIN check or alarm would run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private UnplugActivity open(int mode) {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and clickable when this returns.
        return Robolectric.buildActivity(UnplugActivity.class, new Intent(app, UnplugActivity.class).putExtra("MODE", mode)).setup().get();
    }

    /** Taps a PIN on the pad and waits for the check after its fourth digit. */
    private static void pin(UnplugActivity activity, String digits) {
        // The array index equals the digit, so keys[digit - '0'] maps '0' to btn_0 and '7' to
        // btn_7; any non-digit character would index out of range.
        int[] keys = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        for (char digit : digits.toCharArray()) {
            activity.findViewById(keys[digit - '0']).performClick();
        }
        // The PIN is checked on a delay after the fourth digit, so 400 ms of looper time lets that
        // check and its screen change run before the test asserts.
        idle(400);
    }

    /** Opens the settings through the PIN prompt (MODE 2) with the stored PIN 1234. */
    private UnplugActivity settings() {
        UnplugActivity activity = open(2);
        pin(activity, "1234");
        // A further 100 ms lets the switch from the prompt to the settings layout finish before
        // the caller reads the settings views.
        idle(100);
        return activity;
    }

    private static String text(UnplugActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(UnplugActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Drags a seek bar's thumb to its start or its end and lets go. */
    private static void drag(UnplugActivity activity, int id, boolean toEnd) {
        DiscreteSeekBar bar = (DiscreteSeekBar) activity.findViewById(id);
        // Half the height keeps every touch inside the bar vertically.
        float y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        float from = bar.getWidth() / 2f;
        // Moving to x = width or x = 0 drives the bar to its maximum or minimum; the tests then
        // expect 05s for the time out, 0 for volume and 10 for blink speed.
        float to = toEnd ? bar.getWidth() : 0;
        // The three events share one down time and are spaced 0, 50 and 100 ms apart, making one
        // press, move and release gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** How often the prompt has been shaken. */
    private static int shakes(UnplugActivity activity) {
        View prompt = activity.findViewById(R.id.tv_input_pass);
        // Each shake starts one animation on the prompt text, and the shadow keeps every animation
        // started, so the count grows for the life of that view.
        return shadowOf(prompt).getAnimations().size();
    }

    /** The dots' drawables: true for a filled one. */
    private static boolean[] dots(UnplugActivity activity) {
        int[] ids = {R.id.view_input_pass_1, R.id.view_input_pass_2, R.id.view_input_pass_3, R.id.view_input_pass_4};
        boolean[] filled = new boolean[4];
        for (int i = 0; i < 4; i++) {
            // A dot counts as filled only when its background was made from button_pass_input,
            // compared by resource id.
            filled[i] = shadowOf(activity.findViewById(ids[i]).getBackground()).getCreatedFromResId() == R.drawable.button_pass_input;
        }
        return filled;
    }

    @Test
    public void setsAPinOnceItsConfirmationMatchesAndAMismatchAsksAgain() {
        // MODE 1 first asks for a new PIN and then for the same digits again.
        UnplugActivity activity = open(1);
        assertEquals(app.getString(R.string.enter_new_pass), text(activity, R.id.tv_input_pass));
        pin(activity, "0427");
        assertEquals(app.getString(R.string.confirm_pass), text(activity, R.id.tv_input_pass));
        assertEquals(0, shakes(activity));

        // "0428" does not match "0427": the prompt stays on confirmation, shakes once, stores
        // nothing (the store still reads "NULL") and the settings stay hidden.
        pin(activity, "0428");
        assertEquals(app.getString(R.string.confirm_pass), text(activity, R.id.tv_input_pass));
        assertEquals(1, shakes(activity));
        assertEquals("NULL", store.getValue("UNPLUG_REMIN_PASS"));
        assertFalse(shown(activity, R.id.layout_unplug_setting));

        // After a mismatch the first entry is kept, so confirming "0427" again is enough to store
        // it.
        pin(activity, "0427");
        // A matching confirmation stores the PIN with the "pass_" prefix, turns the reminder on
        // and swaps the pad for the settings.
        assertEquals("pass_0427", store.getValue("UNPLUG_REMIN_PASS"));
        assertEquals("true", store.getValue("UNPLUG_REMIN"));
        assertTrue(shown(activity, R.id.layout_unplug_setting));
        assertFalse(shown(activity, R.id.layout_pass));
    }

    @Test
    public void theRightPinOpensTheSettingsAndAWrongOneShakesAndClears() {
        store.setValue("UNPLUG_REMIN_PASS", "pass_1234");
        UnplugActivity activity = open(2);
        // "1243" holds the right digits in the wrong order; it shakes the prompt and clears every
        // dot, as new boolean[4] is all false.
        pin(activity, "1243");
        assertEquals(1, shakes(activity));
        assertArrayEquals(new boolean[4], dots(activity));
        assertFalse(shown(activity, R.id.layout_unplug_setting));

        pin(activity, "1234");
        assertTrue(shown(activity, R.id.layout_unplug_setting));
        assertFalse(shown(activity, R.id.layout_pass));
    }

    @Test
    public void theSettingsAreStoredAndShownAgain() {
        store.setValue("UNPLUG_REMIN_PASS", "pass_1234");
        store.setValue("UNPLUG_REMIN", "true");
        UnplugActivity activity = settings();
        // The defaults: 15 s, volume 50, vibrate on, flash off, blink speed 3.
        assertEquals("15s", text(activity, R.id.tv_time_out_content));
        assertEquals(50, ((DiscreteSeekBar) activity.findViewById(R.id.seekbar_volume)).getProgress());
        assertEquals(3, ((DiscreteSeekBar) activity.findViewById(R.id.seekbar_blink_speed)).getProgress());

        // Tapping the row flips the stored flag from "true" to "false", and setting the switch
        // writes "true" back, so both controls keep UNPLUG_REMIN current.
        activity.findViewById(R.id.btn_unplug_notify_on_off).performClick();
        assertEquals("false", store.getValue("UNPLUG_REMIN"));
        assertEquals(app.getString(R.string.disable), text(activity, R.id.tv_unplug_notify_on_off));
        ((SwitchButton) activity.findViewById(R.id.switch_unplug_notify_on_off)).setChecked(true);
        assertEquals("true", store.getValue("UNPLUG_REMIN"));

        drag(activity, R.id.seekbar_time_out, false);
        assertEquals("05s", text(activity, R.id.tv_time_out_content));
        drag(activity, R.id.seekbar_volume, false);
        drag(activity, R.id.seekbar_blink_speed, true);
        // The settings string joins time out, volume, vibrate, flash and blink speed with "_":
        // after the drags it reads 5 s, volume 0, vibrate on, flash off, speed 10.
        assertEquals("5_0_ON_OFF_10", store.getValue("UNPLUG_REMIN_SETTINGS_VALUE"));
        activity.findViewById(R.id.ll_vibrate).performClick();
        activity.findViewById(R.id.btn_flash_alert).performClick();
        // Each tap flips its own field only: vibrate ON to OFF and flash OFF to ON, the numbers
        // unchanged.
        assertEquals("5_0_OFF_ON_10", store.getValue("UNPLUG_REMIN_SETTINGS_VALUE"));

        // A second settings screen reads the stored string back into the bars, the icons and the
        // switches.
        UnplugActivity again = settings();
        assertEquals("05s", text(again, R.id.tv_time_out_content));
        assertEquals(5, ((DiscreteSeekBar) again.findViewById(R.id.seekbar_time_out)).getProgress());
        assertEquals(0, ((DiscreteSeekBar) again.findViewById(R.id.seekbar_volume)).getProgress());
        assertEquals(10, ((DiscreteSeekBar) again.findViewById(R.id.seekbar_blink_speed)).getProgress());
        ImageView volume = (ImageView) again.findViewById(R.id.img_volume);
        // Volume 0 shows the silent icon.
        assertEquals(R.drawable.ic_silent, shadowOf(volume.getDrawable()).getCreatedFromResId());
        // PorterDuffColorFilter equality compares color and mode, so this checks that vibrate off
        // dims its icon.
        assertEquals(new PorterDuffColorFilter(app.getResources().getColor(R.color.color_button_setting_icon_dim), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) again.findViewById(R.id.img_vibrate)).getColorFilter());
        assertTrue(((SwitchButton) again.findViewById(R.id.switch_flash_alert)).isChecked());
        assertTrue(((SwitchButton) again.findViewById(R.id.switch_unplug_notify_on_off)).isChecked());
        assertEquals(app.getString(R.string.enable), text(again, R.id.tv_unplug_notify_on_off));
    }

    @Test
    public void changingThePinTakesTheOldOneFirst() {
        store.setValue("UNPLUG_REMIN_PASS", "pass_1234");
        UnplugActivity activity = settings();
        activity.findViewById(R.id.ll_change_pass).performClick();
        assertTrue(shown(activity, R.id.layout_pass));
        assertEquals(app.getString(R.string.enter_pass), text(activity, R.id.tv_input_pass));

        // With a PIN stored, a change first asks the old one; only after it matches does the
        // prompt ask for a new PIN.
        pin(activity, "1234");
        assertEquals(app.getString(R.string.enter_new_pass), text(activity, R.id.tv_input_pass));
        // The new PIN is then entered twice, as in MODE 1, before it replaces the old one.
        pin(activity, "5678");
        pin(activity, "5678");
        assertEquals("pass_5678", store.getValue("UNPLUG_REMIN_PASS"));
        assertTrue(shown(activity, R.id.layout_unplug_setting));
        assertFalse(shown(activity, R.id.layout_pass));
    }

    @Test
    public void unpluggingOpensTheCountdownThatSoundsTheAlarmWhenItRunsOutAndTheRightPinStopsIt() {
        store.setValue("UNPLUG_REMIN", "true");
        store.setValue("UNPLUG_REMIN_PASS", "pass_1234");
        // "10_40_ON_ON_5" in the settings order: a 10 s countdown, volume 40, vibrate on, flash on
        // and blink speed 5.
        store.setValue("UNPLUG_REMIN_SETTINGS_VALUE", "10_40_ON_ON_5");
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source reports a 1000 ms duration with no preparation delay, and every
        // MediaPlayer created is collected so the test can find the alarm's player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alarm volume before the alert, to check that stopping the alarm restores it.
        int volumeBefore = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        BatteryDriver driver = new BatteryDriver();

        // A plugged reading followed by an unplugged one is what makes the service open the
        // countdown.
        driver.battery(60, BATTERY_PLUGGED_AC);
        driver.battery(60, 0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnplugActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("MODE", -1));
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context such
        // as the service.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Built from the intent the service started, so the activity gets MODE 0 exactly as sent.
        UnplugActivity activity = Robolectric.buildActivity(UnplugActivity.class, started).setup().get();
        assertEquals("10", text(activity, R.id.tv_time_out));
        idle(10500);
        assertEquals("00", text(activity, R.id.tv_time_out));
        // At 10.5 s the countdown shows 00 but the alarm has not yet made a player.
        assertTrue(players.isEmpty());

        // Polls in 10 ms steps for at most 1000 ms until the alarm creates its player, so the test
        // does not rest on the exact delay.
        for (int waited = 0; players.isEmpty() && waited < 1000; waited += 10) {
            idle(10);
        }
        assertTrue(shown(activity, R.id.img_time_out));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());
        // The alarm stream is set to 40% of its maximum, rounded up: with a maximum of 7 that is
        // ceil(2.8) = 3.
        assertEquals((int) Math.ceil(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.4), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(vibrator).isVibrating());
        // A repeat index of 0 makes the vibration pattern loop from its start until it is
        // cancelled.
        assertEquals(0, shadowOf(vibrator).getRepeat());
        Camera.Parameters flash = Camera.open().getParameters();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.getFlashMode());
        // The torch alternates on and off, as these 200 ms steps show.
        idle(200);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash.getFlashMode());
        idle(200);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.getFlashMode());

        // The right PIN finishes the screen, releases the player (END), restores the alarm volume
        // and stops the vibration.
        pin(activity, "1234");
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(volumeBefore, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(shadowOf(vibrator).isVibrating());
        idle(1000);
        // A second of looper time lets the blinking stop and leaves the flash off.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash.getFlashMode());
        driver.close();
    }

    @Test
    public void onlyAnUnplugWithTheReminderOnOpensTheCountdown() {
        store.setValue("UNPLUG_REMIN_PASS", "pass_1234");
        // With auto-open off, the plug-in does not start another activity that
        // getNextStartedActivity would report in place of the countdown.
        store.setValue("AUTO_OPEN_BATTERY_DOCTTOR", "false");
        BatteryDriver driver = new BatteryDriver();
        driver.battery(60, 0);
        driver.battery(60, BATTERY_PLUGGED_AC);
        // With the reminder off, a plug-in followed by an unplug opens nothing.
        driver.battery(60, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        store.setValue("UNPLUG_REMIN", "true");
        // With the reminder on, a repeated unplugged reading and a plug-in are neither an unplug
        // after charging, so nothing opens.
        driver.battery(60, 0);
        driver.battery(60, BATTERY_PLUGGED_AC);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        driver.close();
    }

    @Test
    public void theRightPinBeforeTheTimeoutSendsTheStopAndNoAlarmFollows() {
        store.setValue("UNPLUG_REMIN_PASS", "pass_1234");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        BatteryDriver driver = new BatteryDriver();
        UnplugActivity activity = open(0);
        // Opened directly in MODE 0 with no stored settings, the countdown starts from 15.
        assertEquals("15", text(activity, R.id.tv_time_out));
        idle(5000);
        pin(activity, "1234");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int count = sent.size();
        // The newest broadcast is the stop the right PIN sends: UNPLUG_ALERT with mode 0.
        Intent stop = sent.get(count - 1);
        assertEquals("UNPLUG_ALERT", stop.getAction());
        assertEquals(0, stop.getIntExtra("UNPLUG_ALERT_MODE", -1));
        assertTrue(activity.isFinishing());

        // 20 s is past the original 15 s deadline; no broadcast added and no vibration show that
        // the countdown was cancelled.
        idle(20000);
        assertEquals(count, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        assertFalse(shadowOf(vibrator).isVibrating());
        driver.close();
    }

    @Test
    public void anAlertArrivingDuringAPinChangeShowsItsCountdownAndTheRightPinStopsIt() {
        store.setValue("UNPLUG_REMIN_PASS", "pass_1234");
        ActivityController<UnplugActivity> controller = Robolectric.buildActivity(UnplugActivity.class,
                new Intent(app, UnplugActivity.class).putExtra("MODE", 2)).setup();
        UnplugActivity activity = controller.get();
        pin(activity, "1234");
        // The change-PIN prompt is showing when the alert arrives.
        activity.findViewById(R.id.ll_change_pass).performClick();

        // as Android delivers it: between a pause and a resume
        controller.pause().newIntent(new Intent(app, UnplugActivity.class).putExtra("MODE", 0)).resume();
        assertFalse(activity.isFinishing());
        assertEquals("15", text(activity, R.id.tv_time_out));
        // The countdown pad hides the cancel/retry buttons of the change-PIN prompt, so the pad
        // now checks the PIN against the alert.
        assertFalse(shown(activity, R.id.layout_button_cancel_retry));
        pin(activity, "1234");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra("UNPLUG_ALERT_MODE", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondCountdownReplacesTheFirstSoTheRightPinLeavesNoAlarm() {
        store.setValue("UNPLUG_REMIN_PASS", "pass_1234");
        open(0);
        // The first countdown has 10 s left when a second one opens.
        idle(5000);
        UnplugActivity again = open(0);
        pin(again, "1234");
        int count = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();

        // 20 s covers both deadlines; an unchanged broadcast count shows that the first
        // countdown's timer no longer fires.
        idle(20000);
        assertEquals(count, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
