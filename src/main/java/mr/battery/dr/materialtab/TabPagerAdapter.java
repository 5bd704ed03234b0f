package mr.battery.dr.materialtab;

import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.u;

import mr.battery.dr.R;
import mr.battery.dr.activity.ProcessListFragment;
import mr.battery.dr.activity.UserAppsFragment;

public class TabPagerAdapter extends u
{
    public TabPagerAdapter(q fm) {
        super(fm);
    }

    /**
     * Only positions 0 and 1 map to a fragment; any other position returns null.
     */
    @Override
    public l a(int position) {
        l f = null;
        if (position == 0) {
            f = UserAppsFragment.newInstance();
        } else if (position == 1) {
            f = ProcessListFragment.newInstance();
        }
        return f;
    }

    /**
     * Must stay 2 to match the positions handled in a and getPageTitleRes.
     */
    @Override
    public int b() {
        return 2;
    }

    /**
     * Returns 0 for any position other than 0 and 1.
     */
    public int getPageTitleRes(int position) {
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
