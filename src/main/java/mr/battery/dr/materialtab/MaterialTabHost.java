/*
 * A TabHost that builds its own tab strip and an empty content frame in code, then draws a sliding
 * indicator bar under the selected tab. Tabs are added with addTabWithTitle, each tagged with its
 * index, and a tab change reaches the optional TabChangeListener as that integer. As a
 * ViewPager.OnPageChangeListener, it stores the page position and scroll offset from the pager,
 * and dispatchDraw reads them to place the indicator, blending its left edge and width between the
 * current tab and the next. The indicator follows a pager only after this view has been registered
 * as that pager's page change listener.
 */
package mr.battery.dr.materialtab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.rey.material.widget.LinearLayout;

import mr.battery.dr.R;

public class MaterialTabHost extends TabHost implements ViewPager.OnPageChangeListener
{
	/**
	 * A ShapeDrawable with no shape draws a filled rectangle over its bounds; the SRC_ATOP filter
	 * set in the constructor paints it in indicatorColor, and dispatchDraw resets the bounds on
	 * every draw.
	 */
	private final ShapeDrawable indicatorDrawable;
	private final TabWidget tabWidget;
	private final int indicatorHeight;
	private final int leftOffset;
	private final LayoutInflater inflater;
	private Typeface typeface;

	/**
	 * DEFAULT is same as IDLE.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	/**
	 * Written only by updateIndicator and read by dispatchDraw; positionOffset is the pager's
	 * fraction, from 0 up to 1, of the way toward page currentPosition + 1.
	 */
	private int currentPosition = 0;
	private float positionOffset = 0;
	private int indicatorColor = 	    Color.parseColor("#FAFAFA");
	private int backgroundColor = 	Color.parseColor("#51b6b8");

	public MaterialTabHost(final Context context) {
		this(context, null);
	}

	@SuppressWarnings("deprecation")
	public MaterialTabHost(final Context context, AttributeSet attrs) {
		super(context, attrs);

		// Field initializers have already run here, so backgroundColor and indicatorColor hold
		// their defaults when they are used below.
		inflater = LayoutInflater.from(context);
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		this.setBackgroundColor(backgroundColor);

		indicatorDrawable = new ShapeDrawable();
		indicatorDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
		final Resources res = context.getResources();
		final int tabHeight = res.getDimensionPixelSize(R.dimen.mth_tab_height);
		indicatorHeight = res.getDimensionPixelSize(R.dimen.mth_tab_indicator_height);
		leftOffset = res.getDimensionPixelSize(R.dimen.mth_tab_left_offset);

		// TabHost.setup() looks for children with the ids android.R.id.tabs and
		// android.R.id.tabcontent, so both views must be added with these ids before setup() is
		// called; otherwise it throws.
		tabWidget = new TabWidget(context);
		tabWidget.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tabHeight));
		tabWidget.setId(android.R.id.tabs);
		tabWidget.setStripEnabled(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tabWidget.setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
		}

		addView(tabWidget);
		final FrameLayout tabContent = new FrameLayout(context);
		// The content frame has zero size because page content is not shown inside this host; each
		// tab spec still has to name this frame's id.
		tabContent.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
		tabContent.setId(android.R.id.tabcontent);
		addView(tabContent);

		setup();

		setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(final String s) {
				if (tabChangeListener != null) {
					// Tags are "0", "1", ... as set in addTabWithTitle, so Integer.valueOf succeeds. A
					// non-numeric tag would throw NumberFormatException.
					tabChangeListener.onTabSelected(Integer.valueOf(s));
				}
			}
		});

		// Multiplying by 0 makes the elevation 0 whatever the screen density.
		float density = getResources().getDisplayMetrics().density;
		float elevation = density * 0.0F;
		ViewCompat.setElevation(this, elevation);
	}

	/**
	 * invalidate() schedules a redraw so dispatchDraw picks up the new position and offset.
	 */
	private void updateIndicator(final int position, final float positionOffset) {
		currentPosition = position;
		this.positionOffset = positionOffset;
		invalidate();
	}

	public void alignLeft() {
		tabWidget.setGravity(Gravity.LEFT);
		setPadding(0, 0, 0, 0);
	}

	/**
	 * The pager reports the left-hand page and how far it has moved toward the next one; for
	 * example, halfway from page 1 to page 2 gives position 1 and offset 0.5.
	 */
	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		updateIndicator(position, positionOffset);
	}

	@Override
	public void onPageSelected(final int position) {
		// only move the indicator here while the pager is idle
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			// While the user is dragging or the pager is settling, onPageScrolled keeps moving the
			// indicator. setCurrentTab below runs in every case and syncs the tab widget, which
			// fires onTabChanged and the listener.
			updateIndicator(position, 0);
		}
		setCurrentTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
	}

	private TabChangeListener tabChangeListener;

	/**
	 * The tag is the tab count before this tab is added, so tabs are tagged "0", "1" and so on;
	 * onTabChanged parses these back into indices. The layout root must be the com.rey
	 * LinearLayout, or the cast throws.
	 */
	public void addTabWithTitle(final int titleRes)
	{
		int layoutId = getLayoutId();
		// tabWidget is passed only so the inflated root gets layout params; addTab attaches the
		// view to the widget.
		final LinearLayout tabView = (LinearLayout)inflater.inflate(layoutId, tabWidget, false);

		TextView title = (TextView)tabView.findViewById(R.id.tv_title_tab);
		title.setTypeface(typeface);

		// titleRes is passed to setText as a string resource id.
		title.setText(titleRes);
		addTab(newTabSpec(String.valueOf(tabWidget.getTabCount())).setIndicator(tabView).setContent(android.R.id.tabcontent));
	}


	@Override
	protected void dispatchDraw(final Canvas canvas) {
		super.dispatchDraw(canvas);
		final int childCount = getChildCount();
		// Super has drawn the children first, so the indicator is painted on top of the tabs.
		if (childCount == 0) {
			return;
		}
		final Drawable drawable = indicatorDrawable;
		final View currentTab = tabWidget.getChildTabViewAt(currentPosition);
		// getChildTabViewAt yields null when no tab exists at currentPosition, for example before
		// any tab is added; nothing is drawn then.
		if (currentTab == null) {
			return;
		}
		View nextTab = null;
		if (currentPosition + 1 < tabWidget.getTabCount()) {
			nextTab = tabWidget.getChildTabViewAt(currentPosition + 1);
		}
		final int tabWidth = currentTab.getWidth();
		// On the last tab there is no next tab, so its own width is used and the indicator keeps
		// its width.
		final int nextTabWidth = nextTab == null ? tabWidth : nextTab.getWidth();
		// Worked case: tabWidth 200, nextTabWidth 300, offset 0.25 gives a width of 200 * 0.75 +
		// 300 * 0.25 = 225, and the left edge sits 200 * 0.25 = 50 px right of the current tab's
		// left edge plus the host's left padding.
		final int indicatorWidth = (int)(tabWidth * (1 - positionOffset) + nextTabWidth * positionOffset);
		final int indicatorLeft = (int)(currentTab.getLeft() + getPaddingLeft() + tabWidth * positionOffset);
		final int indicatorRight = indicatorLeft + indicatorWidth;
		// The bar covers the bottom indicatorHeight pixels of the host.
		final int indicatorTop = getHeight() - indicatorHeight;
		final int indicatorBottom = getHeight();
		drawable.setBounds(indicatorLeft, indicatorTop, indicatorRight, indicatorBottom);
		drawable.draw(canvas);
	}

	/**
	 * A subclass may return another layout, but it must contain a TextView with id tv_title_tab
	 * and have the root type that addTabWithTitle casts to.
	 */
	protected int getLayoutId() {
		return R.layout.tab_widget;
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
	}

	 /**
	  * Stores the color and repaints the host background with it; the indicator color stays as it
	  * was.
	  */
	 public void setNewBackgroundColor(int color)
	 {
		 backgroundColor = color;
		 setBackgroundColor(backgroundColor);
	 }

	/**
	 * Receives the tab index parsed from the tag of the tab just selected.
	 */
	public interface TabChangeListener {
		public void onTabSelected(int tabIndex);
	}

	public void setOnTabChangeListener(TabChangeListener tabChangeListener) {
		this.tabChangeListener = tabChangeListener;
	}
}
