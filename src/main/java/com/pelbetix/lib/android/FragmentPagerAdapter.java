package com.pelbetix.lib.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link PagerAdapter} that
 * adds and detaches fragments as the user scrolls.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final FragmentManager fragmentManager;

    // Cache fragments on their respective position numbers
    private final Map<Integer, Fragment> fragments = new HashMap<>();

    private FragmentTransaction currentTransaction = null;
    private Fragment currentPrimaryItem = null;

    public FragmentPagerAdapter(Activity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getFragmentManager();
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Reattaches a fragment the manager still holds under the tab's tag; otherwise gets one via
     * getItem and adds it under that tag. The transaction stays open until finishUpdate.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        PagedFragmentsTabListener<?> fragmentTabListener = getFragmentTabListenerForPosition(position);
        // No listener for this position means no page object.
        if (fragmentTabListener == null) return null;

        String name = fragmentTabListener.getFragmentTag();

        // Do we already have this fragment?
        boolean stateExists = false;
        // The tag lookup comes before the position cache, so a fragment the manager kept is
        // reattached rather than added a second time.
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            stateExists = true;
        } else {
            // check the cache if we have this fragment stored
            fragment = fragments.get(position);
        }

        if (stateExists) {
            currentTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            currentTransaction.add(container.getId(), fragment, name);
        }

        // Non-primary pages start with their menu and visibility hint off; setPrimaryItem turns
        // them on for the current page.
        if (fragment != currentPrimaryItem) {
            FragmentCompat.setMenuVisibility(fragment, false);
            FragmentCompat.setUserVisibleHint(fragment, false);
        }

        // Listeners hear "attached" on every instantiation and "created" once per fragment: from
        // getItem for a new one, from here when an existing fragment is reattached.
        if (stateExists) fragmentTabListener.getChangeNotifier().notifyFragmentTabCreated(fragment);
        fragmentTabListener.getChangeNotifier().notifyFragmentTabAttached(fragment);

        return fragment;
    }

    /**
     * Returns the cached fragment for the given position, or instantiates a new one,
     * caches it and hands it to the tab listener of that position.
     *
     * @return fragment for the given position, or null if none could be found.
     */
    public Fragment getItem(int position) {
        Fragment fragment = null;
        if (fragments.containsKey(position)) {
            fragment = fragments.get(position);
        } else {
            Fragment newFragmentInstance = instantiateFragment(position);
            if (newFragmentInstance != null) {
                PagedFragmentsTabListener<?> fragmentTabListener = getFragmentTabListenerForPosition(position);
                if (fragmentTabListener != null) {
                    fragment = newFragmentInstance;
                    // Only fragments that have a listener are cached. Without a listener null is
                    // returned and nothing is stored.
                    fragments.put(position, fragment);
                    fragmentTabListener.setFragment(fragment); // make sure the new fragment is set into the tab listener
                    fragmentTabListener.getChangeNotifier().notifyFragmentTabCreated(fragment);
                }
            }
        }
        return fragment;
    }

    /**
     * Creates the fragment from the listener's class and arguments, then sets its tag by
     * reflection.
     */
    private Fragment instantiateFragment(int position) {
        PagedFragmentsTabListener<?> fragmentTabListener = getFragmentTabListenerForPosition(position);
        if (fragmentTabListener == null) return null;
        // Setting tag for fragment
        Fragment fragment = Fragment.instantiate(
                activity,
                fragmentTabListener.getFragmentClass().getName(),
                fragmentTabListener.getArgs());
        Class<Fragment> fragmentClass = Fragment.class;
        try {
            // Writes the private mTag field of android.app.Fragment. If this fails, the error is
            // only logged and the tag stays unset.
            Field field = fragmentClass.getDeclaredField("mTag");
            field.setAccessible(true);
            field.set(fragment, fragmentTabListener.getFragmentTag());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.wtf("FragmentPagerAdapter", e);
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Fragments still in the cache keep their page and all others are reported as removed, so
        // after destroyFragmentCache every page is rebuilt.
        for (Map.Entry<Integer, Fragment> entry : fragments.entrySet()) {
            if (entry.getValue().equals(object)) {
                return POSITION_UNCHANGED;
            }
        }
        return POSITION_NONE;
    }

    /**
     * Detaches the fragment, removes it from the cache and notifies its tab listener.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = (Fragment) object;
        currentTransaction.detach(fragment);
        // The detached fragment stays in the manager under its tag, so the next instantiateItem
        // for it reattaches it through findFragmentByTag.
        fragments.remove(position);
        PagedFragmentsTabListener<?> fragmentTabListener = getFragmentTabListenerForPosition(position);
        if (fragmentTabListener != null) {
            fragmentTabListener.getChangeNotifier().notifyFragmentTabDetached(fragment);
        }
    }

    public void destroyFragmentCache() {
        // Removes the fragments from the cache
        fragments.clear();
        // Calls back into getItemPosition, which now reports every page as POSITION_NONE.
        notifyDataSetChanged();
    }

    /**
     * Shows the menu and the user visible hint only for the primary fragment.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Flags change only when the primary page changes; the previous page is hidden before the
        // new one is shown.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                FragmentCompat.setMenuVisibility(currentPrimaryItem, false);
                FragmentCompat.setUserVisibleHint(currentPrimaryItem, false);
            }
            if (fragment != null) {
                FragmentCompat.setMenuVisibility(fragment, true);
                FragmentCompat.setUserVisibleHint(fragment, true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // Allowing state loss keeps paging after onSaveInstanceState from throwing, but such a
            // commit may be lost on restore.
            currentTransaction.commitAllowingStateLoss();
            // Cleared so the next instantiate or destroy opens a fresh transaction.
            currentTransaction = null;

            // Execute the commit right away
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Returns the fragment tab listener for the given position
     */
    public abstract PagedFragmentsTabListener<?> getFragmentTabListenerForPosition(int position);

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page view belongs to the fragment whose root view it is.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved; instantiateItem finds existing fragments through the fragment
        // manager's tags instead.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
