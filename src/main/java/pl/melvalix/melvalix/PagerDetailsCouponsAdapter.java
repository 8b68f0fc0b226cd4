package pl.melvalix.melvalix;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pages of the coupon details: 0 description, 1 contact, 2 points and the action button. The
 * count is the number of tabs CouponsAllDetailsActivity added.
 */
public class PagerDetailsCouponsAdapter extends FragmentStatePagerAdapter {

    private int count;

    public PagerDetailsCouponsAdapter(FragmentManager fm, int count) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new CouponsDetailsDescriptions();
            case 1:
                return new CouponsDetailsContact();
            default:
                return new CouponsDetailsGet();
        }
    }

    @Override
    public int getCount() {
        return count;
    }
}
