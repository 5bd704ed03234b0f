/*
 * Creates a lock-screen widget and clicks its button, then checks that the last broadcast is the
 * lock action that the receiver handles.
 */
package mr.battery.dr.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import mr.battery.dr.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetManager.class)
public class WidgetLockScreenProviderTest {

    @Test
    public void buttonBroadcastsLockScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the provider's update. The provider pushes its views by ComponentName,
        // which only reaches this widget through ShadowWidgetManager.
        int id = widgets.createWidget(WidgetLockScreenProvider.class, R.layout.widget_lock_screen);
        View view = widgets.getViewFor(id);

        // The click fires the button's pending intent, which Robolectric records as a broadcast
        // instead of delivering it.
        view.findViewById(R.id.btnlayout_widget).performClick();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("POWER_DOCTOR_LOCK_SCREEN", sent.get(sent.size() - 1).getAction());
    }
}
