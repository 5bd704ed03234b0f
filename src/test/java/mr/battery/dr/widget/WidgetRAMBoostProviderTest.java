/*
 * Feeds a fixed memory state to the activity manager, then creates a RAM boost widget. It checks
 * that the widget shows the share of memory in use, both as text and as a progress bar, and that
 * its button sends the boost action.
 */
package mr.battery.dr.widget;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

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
public class WidgetRAMBoostProviderTest {

    @Test
    public void showsRamUseAndItsButtonBoosts() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // There is 4 GiB in total and 1 GiB free, so 3 GiB of 4 are used. The widget must show 75
        // in both the label and the progress bar.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

        View view = widgets.getViewFor(widgets.createWidget(WidgetRAMBoostProvider.class, R.layout.widget_ram_boots));

        assertEquals("75%", ((TextView) view.findViewById(R.id.tv)).getText().toString());
        assertEquals(75, ((ProgressBar) view.findViewById(R.id.progressBar1)).getProgress());
        // COM_BOOTS_RAM is the same action MyBroadcastRAMBoostReceiverTest sends to trigger the
        // boost.
        view.findViewById(R.id.btnlayout_widget).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("COM_BOOTS_RAM", sent.get(sent.size() - 1).getAction());
    }
}
