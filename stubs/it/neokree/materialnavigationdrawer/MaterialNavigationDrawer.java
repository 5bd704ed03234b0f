/*
 * onCreate builds the view tree in code: a toolbar over a content frame, beside a 280 dp drawer
 * with a header, scrolling sections and bottom sections. Only then does it call init, so the add
 * calls find those lists ready. Each section's view carries the section as its tag, which is how
 * the first section with a support Fragment target is found and selected after init.
 */
package it.neokree.materialnavigationdrawer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.neokree.materialnavigationdrawer.elements.MaterialSection;

/**
 * STAND-IN for the MaterialNavigationDrawer library (not served): an activity with a toolbar, a
 * content frame and a navigation drawer (the support library's DrawerLayout) holding a custom
 * header, sections, subheaders and bottom sections. A section opens its fragment in the content
 * frame or starts its intent. Subclasses build the drawer in init(). Only the members the app
 * calls.
 */
public abstract class MaterialNavigationDrawer<Fragment> extends AppCompatActivity {

    private DrawerLayout layout;
    private Toolbar toolbar;
    private LinearLayout drawer;
    private FrameLayout header;
    private LinearLayout sections;
    private LinearLayout bottomSections;
    private MaterialSection<Fragment> current;
    private int contentId;

    public abstract void init(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(this);
        main.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        FrameLayout content = new FrameLayout(this);
        content.setId(contentId = View.generateViewId());
        main.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        drawer = new LinearLayout(this);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setBackgroundColor(Color.WHITE);
        header = new FrameLayout(this);
        drawer.addView(header);
        sections = new LinearLayout(this);
        sections.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(sections);
        drawer.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        bottomSections = new LinearLayout(this);
        bottomSections.setOrientation(LinearLayout.VERTICAL);
        drawer.addView(bottomSections);

        layout = new DrawerLayout(this);
        layout.addView(main, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        DrawerLayout.LayoutParams drawerParams = new DrawerLayout.LayoutParams(dp(280), ViewGroup.LayoutParams.MATCH_PARENT);
        drawerParams.gravity = Gravity.START;
        layout.addView(drawer, drawerParams);
        setContentView(layout);
        setSupportActionBar(toolbar);

        init(savedInstanceState);
        for (int i = 0; i < sections.getChildCount(); i++) {
            MaterialSection<Fragment> first = section(sections.getChildAt(i));
            if (first != null && first.getTarget() instanceof android.support.v4.app.Fragment) {
                select(first);
                break;
            }
        }
    }

    public MaterialSection<Fragment> newSection(String title, Fragment target) {
        return new MaterialSection<Fragment>(this, title, 0, target, null);
    }

    public MaterialSection<Fragment> newSection(String title, Intent target) {
        return new MaterialSection<Fragment>(this, title, 0, null, target);
    }

    public MaterialSection<Fragment> newSection(String title, int icon, Intent target) {
        return new MaterialSection<Fragment>(this, title, icon, null, target);
    }

    public void addSection(MaterialSection<Fragment> section) {
        add(sections, section);
    }

    public void addBottomSection(MaterialSection<Fragment> section) {
        add(bottomSections, section);
    }

    public void addSubheader(CharSequence title) {
        TextView subheader = new TextView(this);
        subheader.setText(title);
        subheader.setTextColor(Color.GRAY);
        subheader.setPadding(dp(16), dp(16), dp(16), dp(8));
        sections.addView(subheader);
    }

    public void setDrawerHeaderCustom(View view) {
        header.removeAllViews();
        header.addView(view);
    }

    public void changeToolbarColor(int primaryColor, int primaryDarkColor) {
        // The dark colour is ignored in this stub, while the library also paints the status bar
        // with it.
        toolbar.setBackgroundColor(primaryColor);
    }

    public void setDrawerBackgroundColor(int color) {
        drawer.setBackgroundColor(color);
    }

    public void openDrawer() {
        layout.openDrawer(GravityCompat.START);
    }

    public void closeDrawer() {
        layout.closeDrawer(GravityCompat.START);
    }

    /** A tap on a section: its fragment replaces the content, or its intent starts. */
    public void onClick(MaterialSection<Fragment> section) {
        closeDrawer();
        if (section.getTarget() instanceof android.support.v4.app.Fragment) {
            select(section);
        } else if (section.getTargetIntent() != null) {
            startActivity(section.getTargetIntent());
        }
    }

    private void select(MaterialSection<Fragment> section) {
        if (current != null) {
            current.setSelected(false);
        }
        current = section;
        section.setSelected(true);
        getSupportFragmentManager().beginTransaction()
                .replace(contentId, (android.support.v4.app.Fragment) section.getTarget())
                .commit();
        setTitle(section.getTitle());
    }

    private void add(LinearLayout list, MaterialSection<Fragment> section) {
        View view = section.getView();
        view.setTag(section);
        list.addView(view);
    }

    @SuppressWarnings("unchecked")
    private MaterialSection<Fragment> section(View view) {
        return view.getTag() instanceof MaterialSection ? (MaterialSection<Fragment>) view.getTag() : null;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
