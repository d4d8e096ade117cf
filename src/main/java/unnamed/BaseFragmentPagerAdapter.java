package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A fragment pager adapter that keeps the pages it has shown, so their owner can reach them. */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    public BaseFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        synchronized (fragments) {
            if (!fragments.contains(fragment))
                fragments.add(fragment);
        }
        return fragment;
    }

    /** Every page made so far, pages scrolled out of view (detached, edits kept) included. */
    public List<Fragment> getFragments() {
        synchronized (fragments) {
            return new ArrayList<Fragment>(fragments);
        }
    }
}
