/*
 * Feeds a ViewPager two pages: the user app list at position 0 and the process list at position 1,
 * each created by the fragment's newInstance when the pager requests it. getPageTitleRes maps the
 * same positions to string resource ids for the tab titles, as MaterialTabHost.addTabWithTitle
 * expects.
 */
package mr.battery.dr.materialtab;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import mr.battery.dr.R;
import mr.battery.dr.activity.ProcessListFragment;
import mr.battery.dr.activity.UserAppsFragment;

public class TabPagerAdapter extends FragmentPagerAdapter
{
    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 and 1 yield a fragment; anything else returns null, so callers must
        // keep to the count.
        Fragment f = null;
        if (position == 0) {
            f = UserAppsFragment.newInstance();
        } else if (position == 1) {
            f = ProcessListFragment.newInstance();
        }
        return f;
    }

    /**
     * Must stay 2 to match the positions handled in getItem and getPageTitleRes.
     */
    @Override
    public int getCount() {
        return 2;
    }

    public int getPageTitleRes(int position) {
        // Returns 0 for any other position, which names no string resource.
        int resId = 0;
        switch (position) {
            case 0:
                resId = R.string.applist_tit_apps;
                break;
            case 1:
                resId = R.string.mode_name_monitor;
                break;
        }
        return resId;
    }
}
