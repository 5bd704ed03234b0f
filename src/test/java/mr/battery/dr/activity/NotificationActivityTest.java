/*
 * Checks that each of the six notification-style buttons writes its own key and value to the
 * preference store and broadcasts a notification update. One activity is built, and the buttons
 * are clicked in turn. After each click, the test reads the stored value back through a second
 * store opened on the same activity. It also inspects the newest broadcast. The dark and light
 * colour buttons are clicked last, in that order, so the final check on the two colour images
 * expects light to be marked.
 */
package mr.battery.dr.activity;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void savesEachChoiceAndAsksForAnUpdate() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // Index i of buttons pairs with stored[i], which holds the key that button writes and the
        // value expected after the click.
        int[] buttons = {R.id.btn_type_battery, R.id.btn_type_ram, R.id.btn_themes_1, R.id.btn_themes_2,
                R.id.btn_themes_color_dark, R.id.btn_themes_color_light};
        String[][] stored = {{"NOTIFI_ICON_TYPE", "1"}, {"NOTIFI_ICON_TYPE", "0"}, {"NOTIFI_TYPE", "1"}, {"NOTIFI_TYPE", "0"},
                {"NEW_VALUE_5", "1"}, {"NEW_VALUE_5", "0"}};
        PreferenceStore store = new PreferenceStore(activity);
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();

            assertEquals(stored[i][1], store.getValue(stored[i][0]));
            // Broadcasts pile up across the loop, so only the last one belongs to the click just
            // made.
            List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
            Intent update = sent.get(sent.size() - 1);
            assertEquals("POWER_DOCTOR_NOTIFICATION_UPDATE", update.getAction());
            // The default of -1 makes a missing mode extra fail the check instead of passing as 0.
            assertEquals(0, update.getIntExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", -1));
        }
        store.close();
        // Light was clicked after dark, so only its check image is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_themes_color_light).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_themes_color_dark).getVisibility());
    }
}
