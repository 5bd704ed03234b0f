/*
 * Groups the widgets of one group row: a container, an icon, title and subtitle text, and a check
 * icon inside its own container.
 */
package mr.battery.dr.junk;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rey.material.widget.RelativeLayout;

class GroupHolder {
    RelativeLayout container;
    ImageView icon;
    TextView title;
    TextView subtitle;
    ImageView checkIcon;
    FrameLayout checkContainer;
}
