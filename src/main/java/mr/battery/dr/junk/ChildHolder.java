/*
 * Groups the widgets of one child row, including its size, check and delete views, as plain
 * package-private fields with no logic.
 */
package mr.battery.dr.junk;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rey.material.widget.RelativeLayout;

class ChildHolder{
    RelativeLayout container;
    ImageView icon;
    TextView title;
    TextView subtitle;
    FrameLayout sizeContainer;
    ImageView checkIcon;
    FrameLayout checkContainer;
    ImageView deleteIcon;
}
