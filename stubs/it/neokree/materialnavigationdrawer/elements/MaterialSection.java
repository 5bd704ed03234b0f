/*
 * Builds each drawer row in code as a padded horizontal LinearLayout holding the icon-and-title
 * label and a notification count on the right, and hands row clicks back to the drawer's onClick
 * with this section.
 */
package it.neokree.materialnavigationdrawer.elements;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

/**
 * STAND-IN for the MaterialNavigationDrawer library's section (not served): one drawer entry with
 * a title, an optional icon and a notification count, that opens a fragment or starts an intent.
 */
public class MaterialSection<Fragment> implements View.OnClickListener {

    private final MaterialNavigationDrawer<Fragment> drawer;
    private final String title;
    private final Fragment target;
    private final Intent targetIntent;
    private final LinearLayout view;
    private final TextView titleView;
    private final TextView notificationsView;
    private int sectionColor = Color.LTGRAY;

    public MaterialSection(MaterialNavigationDrawer<Fragment> drawer, String title, int icon, Fragment target, Intent targetIntent) {
        this.drawer = drawer;
        this.title = title;
        this.target = target;
        this.targetIntent = targetIntent;
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, drawer.getResources().getDisplayMetrics());
        view = new LinearLayout(drawer);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(padding, padding, padding, padding);
        titleView = new TextView(drawer);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        titleView.setCompoundDrawablePadding(padding);
        view.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        notificationsView = new TextView(drawer);
        notificationsView.setTextColor(Color.GRAY);
        view.addView(notificationsView);
        view.setOnClickListener(this);
    }

    public MaterialSection<Fragment> setSectionColor(int color) {
        sectionColor = color;
        return this;
    }

    public MaterialSection<Fragment> setNotifications(int notifications) {
        notificationsView.setText(notifications > 0 ? String.valueOf(notifications) : "");
        return this;
    }

    public void setSelected(boolean selected) {
        view.setBackgroundColor(selected ? sectionColor : Color.TRANSPARENT);
        titleView.setTextColor(selected ? Color.WHITE : Color.BLACK);
    }

    public String getTitle() {
        return title;
    }

    public Fragment getTarget() {
        return target;
    }

    public Intent getTargetIntent() {
        return targetIntent;
    }

    public View getView() {
        return view;
    }

    @Override
    public void onClick(View v) {
        drawer.onClick(this);
    }
}
