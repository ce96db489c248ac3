/*
 * Shows one sector's details across four tabs in a ViewPager and keeps them refreshed from the
 * server through a loader. onCreate reads the sector id and code from the intent, starts the
 * loader and wires one tab listener per page. As the listeners create tab fragments, the activity
 * records the general, activity and intervals fragments by tag. Each finished load stores the map,
 * pushes it to those recorded fragments and updates the subtitle, then signals a content change so
 * the loader fetches again, no sooner than 20 seconds later. A fragment attached after a load gets
 * the stored map at once.
 */
package com.pelbetix.sectors;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObservable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import com.pelbetix.R;
import com.pelbetix.api.API;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.android.ActivityHelper;
import com.pelbetix.lib.android.DefaultOnPageChangeListener;
import com.pelbetix.lib.android.FragmentPagerAdapter;
import com.pelbetix.lib.android.FragmentsTabListener;
import com.pelbetix.lib.android.PagedFragmentsTabListener;
import com.pelbetix.lib.json.JSONArrayReader;
import com.pelbetix.lib.json.JSONObjectReader;
import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.Request;
import com.pelbetix.lib.jsonrpc2.Response;
import com.pelbetix.services.BackgroundServiceListener;
import com.pelbetix.services.BackgroundServiceListenerImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SectorDetailsActivity extends Activity
                                   implements LoaderManager.LoaderCallbacks<Map<String, Object>>,
                                              FragmentsTabListener.OnFragmentTabChangeListener
{
    static final String TAG = SectorDetailsActivity.class.getSimpleName();

    /**
     * Latest loaded map; null until the first load that returns data, then handed to every details
     * fragment attached later.
     */
    private Map<String, Object> details = null;
    private SectorDetailsPresentingFragment generalDetailsFragment = null;
    private SectorDetailsPresentingFragment activityFragment = null;
    private SectorDetailsPresentingFragment intervalsFragment = null;
    /**
     * Taken from the intent, 0 when the extra is absent; passed to the loader and to the neighbors
     * tab.
     */
    private Long sectorId = null;
    private BackgroundServiceListener backgroundServiceListener = null;
    /**
     * Text for the action bar subtitle, built first from the intent code and then from the loaded
     * code.
     */
    private String subtitle = "";
    /**
     * Whether the selected tab wants the subtitle, so a finished load updates it on screen only
     * when it is shown.
     */
    private boolean showSubtitle = false;
    private PagedFragmentsTabListener<SectorGeneralDetailsFragment> homeTabListener = null;
    private PagedFragmentsTabListener<SectorActivityFragment> activityTabListener = null;
    private PagedFragmentsTabListener<SectorIntervalsFragment> intervalsTabListener = null;
    private PagedFragmentsTabListener<SectorNeighborsFragment> neighborsTabListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sector_details);
        forceTabs();

        sectorId = getIntent().getLongExtra("sectorId", 0L);
        String sectorCode = getIntent().getStringExtra("sectorCode");
        final ActionBar actionBar = getActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(true);
        // A missing or empty code shows an ellipsis until the loaded details supply the real code.
        subtitle =
                getString(R.string.sector_details_title, (sectorCode == null || sectorCode.isEmpty()) ? "…" : sectorCode);

        // The loader starts before any tab exists; its results reach fragments either in
        // onLoadFinished or later through onFragmentTabAttached.
        getLoaderManager().initLoader(LOADER_ID_LOAD_DETAILS, null, this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // Each listener's tag must match the cases in onFragmentTabCreated and getTitle; a tag
        // with no case makes getTitle throw when that tab is selected.
        homeTabListener = new PagedFragmentsTabListener<>(this, viewPager, "general", SectorGeneralDetailsFragment.class, this);
        ActionBar.Tab generalDetailsTab = actionBar.newTab().setIcon(R.drawable.home_grid_overview).setTabListener(homeTabListener);
        activityTabListener = new PagedFragmentsTabListener<>(this, viewPager, "activity", SectorActivityFragment.class, this);
        ActionBar.Tab activityTab = actionBar.newTab().setIcon(R.drawable.vehicle_activity_tab).setTabListener(activityTabListener);
        intervalsTabListener = new PagedFragmentsTabListener<>(this, viewPager, "intervals", SectorIntervalsFragment.class, this);
        ActionBar.Tab intervalsTab = actionBar.newTab().setIcon(R.drawable.settings_tab).setTabListener(intervalsTabListener);

        final Bundle neighbourArguments = new Bundle(1);
        // Only the neighbors fragment gets the sector id as an argument; the other three receive
        // their data through setDetails.
        neighbourArguments.putLong("sectorId", sectorId);
        neighborsTabListener = new PagedFragmentsTabListener<>(this, viewPager, "neighbors", SectorNeighborsFragment.class, this, neighbourArguments);
        ActionBar.Tab neighboursTab = actionBar.newTab().setIcon(R.drawable.home_grid_sectors).setTabListener(neighborsTabListener);

        viewPager.setAdapter(new SectorDetailsAdapter());
        viewPager.setOnPageChangeListener(new DefaultOnPageChangeListener(actionBar));

        // Tabs are added in the same order the adapter maps positions 0 to 3, and the first one is
        // selected.
        actionBar.addTab(generalDetailsTab, true);
        actionBar.addTab(activityTab);
        actionBar.addTab(intervalsTab);
        actionBar.addTab(neighboursTab);

        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private class SectorDetailsAdapter extends FragmentPagerAdapter
    {
        SectorDetailsAdapter()
        {
            super(SectorDetailsActivity.this);
        }

        /**
         * Maps page positions to tab listeners in the order the tabs are added; positions outside
         * 0 to 3 return null.
         */
        @Override
        public PagedFragmentsTabListener<?> getFragmentTabListenerForPosition(
                int position)
        {
            switch (position)
            {
                case 0:
                    return SectorDetailsActivity.this.homeTabListener;
                case 1:
                    return SectorDetailsActivity.this.activityTabListener;
                case 2:
                    return SectorDetailsActivity.this.intervalsTabListener;
                case 3:
                    return SectorDetailsActivity.this.neighborsTabListener;
                default:
                    return null;
            }
        }

        @Override
        public int getCount()
        {
            // Four pages, one per tab listener.
            return 4;
        }
    }

    /**
     * Forces the tabs to be shown apart from the action bar instead of embedded in it.
     * The hidden setHasEmbeddedTabs method is called through reflection.
     */
    private void forceTabs()
    {
        try
        {
            final ActionBar actionBar = getActionBar();
            assert actionBar != null;
            // getDeclaredMethod searches only the runtime class of the action bar, so the lookup
            // fails if that class inherits the method or lacks it, and the catch below then keeps
            // the default.
            Method setHasEmbeddedTabsMethod =
                actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabsMethod.setAccessible(true);
            setHasEmbeddedTabsMethod.invoke(actionBar, false);
        }
        catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException exception)
        {
            // The default tab placement is kept when the call fails
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHelper.clearLastActivity(this);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with unregister in onPause, so the listener is registered only while the activity
        // is in the foreground.
        getBackgroundServiceListener().register();
    }

    @Override
    protected void onPause()
    {
        getBackgroundServiceListener().unregister();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Creates the listener on first use and then reuses it, so register and unregister always act
     * on the same instance.
     */
    private BackgroundServiceListener getBackgroundServiceListener()
    {
        if (backgroundServiceListener == null)
        {
            backgroundServiceListener = new BackgroundServiceListenerImpl(this);
        }
        return backgroundServiceListener;
    }

    @Override
    public <T extends Fragment> void onFragmentTabCreated(T newFragment)
    {
        // Only the general, activity and intervals tags are recorded; a fragment with any other
        // tag is ignored here and never receives details from onLoadFinished.
        if (newFragment instanceof SectorDetailsPresentingFragment)
        {
            switch (newFragment.getTag())
            {
                case "general":
                    generalDetailsFragment = (SectorDetailsPresentingFragment) newFragment;
                    break;
                case "activity":
                    activityFragment = (SectorDetailsPresentingFragment) newFragment;
                    break;
                case "intervals":
                    intervalsFragment = (SectorDetailsPresentingFragment) newFragment;
                    break;
            }
        }
    }

    @Override
    public <T extends Fragment> void onFragmentTabAttached(T newFragment)
    {
        // Covers fragments attached after a load has finished, which would otherwise show nothing
        // until the next refresh.
        if (details != null && newFragment instanceof SectorDetailsPresentingFragment)
        {
            ((SectorDetailsPresentingFragment) newFragment).setDetails(details);
        }
    }

    @Override
    public <T extends Fragment> void onFragmentTabDetached(T newFragment)
    {
    }

    @Override
    public <T extends Fragment> void onFragmentTabSelected(T newFragment)
    {
        setTitle(getTitle(newFragment.getTag()));
        // A details fragment decides whether the subtitle shows, while any other fragment shows
        // it; the choice is kept so onLoadFinished knows whether to update the visible subtitle.
        if (newFragment instanceof SectorDetailsPresentingFragment)
        {
            showSubtitle = ((SectorDetailsPresentingFragment) newFragment).showSubtitle();
        }
        else
        {
            showSubtitle = true;
        }
        assert getActionBar() != null;
        if (showSubtitle)
        {
            getActionBar().setSubtitle(subtitle);
        }
        else
        {
            getActionBar().setSubtitle(null);
        }
    }

    /**
     * Maps a tab tag to its title resource; any tag other than the four used in onCreate throws
     * IllegalArgumentException.
     */
    private int getTitle(String tag)
    {
        switch (tag)
        {
            case "general":
                return R.string.sector_details_general;
            case "activity":
                return R.string.sector_details_activity;
            case "intervals":
                return R.string.sector_details_intervals;
            case "neighbors":
                return R.string.sector_details_neighbors;
            default:
                throw new IllegalArgumentException(String.format("Tag '%s' unknown", tag));
        }
    }

    @Override
    public <T extends Fragment> void onFragmentTabUnselected(T newFragment)
    {
    }

    @Override
    public <T extends Fragment> void onFragmentTabReselected(T newFragment)
    {
    }

    @Override
    public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args)
    {
        final Loader<Map<String, Object>> loader;
        switch (id)
        {
            case LOADER_ID_LOAD_DETAILS:
                // The throttle of 20*1000 ms means a new background load starts no sooner than 20
                // seconds after the previous one finished. notifyChange runs before the loader is
                // started, so it only marks the content as changed, and onStartLoading then forces
                // the first load.
                loader = new SectorDetailsLoader(this, sectorId);
                ((SectorDetailsLoader) loader).setUpdateThrottle(20*1000);
                ((SectorDetailsLoader) loader).getObservable().notifyChange(false /* selfChange */);
                break;
            default:
                loader = null;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data)
    {
        // Whether or not data arrived, each finished load ends by signalling a content change,
        // which makes the started loader run again once the 20-second throttle allows, so the
        // details refresh repeatedly.
        switch (loader.getId())
        {
            case LOADER_ID_LOAD_DETAILS:
                // A null result leaves the stored map and the fragments unchanged; only the log
                // records the empty load.
                if (data != null)
                {
                    details = data;
                    Log.d(TAG, "Loader finished, got " + data.toString());
                    if (generalDetailsFragment != null)
                    {
                        generalDetailsFragment.setDetails(details);
                    }
                    if (activityFragment != null)
                    {
                        activityFragment.setDetails(details);
                    }
                    if (intervalsFragment != null)
                    {
                        intervalsFragment.setDetails(details);
                    }
                    if (details != null)
                    {
                        // Replaces the intent code with the loaded one; while a tab that hides the
                        // subtitle is selected, the new text waits until a tab that shows it is
                        // selected.
                        subtitle = getString(R.string.sector_details_title, details.get("code"));
                        if (showSubtitle)
                        {
                            assert getActionBar() != null;
                            getActionBar().setSubtitle(subtitle);
                        }
                    }
                }
                else
                {
                    Log.d(TAG, "Loader finished, got no data though");
                }
                ((SectorDetailsLoader) loader).getObservable().notifyChange(false);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader)
    {
        switch (loader.getId())
        {
            case LOADER_ID_LOAD_DETAILS:
                // Passing null makes each recorded fragment drop its list adapter.
                if (generalDetailsFragment != null)
                {
                    generalDetailsFragment.setDetails(null);
                }
                if (activityFragment != null)
                {
                    activityFragment.setDetails(null);
                }
                if (intervalsFragment != null)
                {
                    intervalsFragment.setDetails(null);
                }
                break;
        }
    }

    /**
     * Fetches the sector's details over JSON-RPC and caches the last map; a change signalled
     * through its observable clears that cache and, while the loader is started, forces a new
     * load.
     */
    private static class SectorDetailsLoader extends AsyncTaskLoader<Map<String, Object>>
    {
        private Map<String, Object> details = null;
        private final Long sectorId;
        /**
         * Reacts to notifyChange on the observable below by calling onContentChanged.
         */
        private final ForceLoadContentObserver observer;
        private final ContentObservable observable;

        SectorDetailsLoader(Context context, Long sectorId)
        {
            super(context);
            this.sectorId = sectorId;
            observer = new ForceLoadContentObserver();
            observable = new ContentObservable();
            observable.registerObserver(observer);
        }

        public ContentObservable getObservable()
        {
            return observable;
        }

        @Override
        public Map<String, Object> loadInBackground()
        {
            final SharedPreferences apiPreferences = ApiHelper.apiPreferences(getContext());
            // Each run builds a new map and returns an unmodifiable view of it, or null when the
            // response is not ok, carries no data object, or the URL is malformed.
            Map<String, Object> details = new HashMap<>(8);
            try
            {
                final Client client = new Client(getContext());
                // Without a stored token, the literal "none" is sent.
                final String token = apiPreferences.getString("token", "none");
                Request sectorDetailsRequest = API.Sector.getSectorInfo(token, sectorId).createRequest(client);
                final Response sectorDetailsResponse = client.send(sectorDetailsRequest);
                if (sectorDetailsResponse.isOk())
                {
                    final JSONObjectReader data =
                            new JSONObjectReader(sectorDetailsResponse.getResult().optJSONObject("data"));
                    if (!data.isNull())
                    {
                        readDetails(data, details);
                        // Cached so onStartLoading can redeliver it; onContentChanged clears it
                        // again.
                        this.details = details;
                        return Collections.unmodifiableMap(this.details);
                    }
                }
            }
            catch (MalformedURLException exception)
            {
                Log.wtf(TAG, exception);
            }
            return null;
        }

        private void readDetails(JSONObjectReader data, Map<String, Object> details)
        {
            details.put("id", data.readLong("id"));
            details.put("code", data.readString("code"));
            details.put("name", data.readString("name"));
            details.put("preOrderCountToOneHour", data.readLong("preOrderCountToOneHour"));
            details.put("targetingCarsToSectorCount", data.readLong("targetingCarsToSectorCount"));
            details.put("signedCars", data.readLong("signedCars"));
            details.put("occupiedCarsCount", data.readLong("occupiedCarsCount"));
            details.put("freeCarsCount", data.readLong("freeCarsCount"));
            // maxCarsCount is filled from the server's defaultCarMaxCount field, and
            // preferredChoiceAllowed is false when the field is absent.
            details.put("maxCarsCount", data.readLong("defaultCarMaxCount"));
            details.put("preferredChoiceAllowed", data.readBoolean("preferredChoiceAllowed", false));
            details.put("orderProperties", data.readStringArray("orderProperties"));

            // The key is always set, to an empty collection when the array is missing or empty;
            // null entries are skipped, and each remaining entry becomes a map of its five integer
            // fields.
            Collection<Map<String, Integer>> carMaxCountIntervals = new ArrayList<>();
            JSONArrayReader carMaxCountIntervalsArray = data.readArray("carMaxCountIntervals");
            if (carMaxCountIntervalsArray != null && carMaxCountIntervalsArray.size() > 0)
            {
                for (int i = 0; i < carMaxCountIntervalsArray.size(); i++)
                {
                    JSONObjectReader intervalData = carMaxCountIntervalsArray.readObject(i);
                    if (intervalData != null)
                    {
                        Map<String, Integer> interval = new HashMap<>(5);
                        interval.put("sinceDay", intervalData.readInt("sinceDay"));
                        interval.put("sinceHour", intervalData.readInt("sinceHour"));
                        interval.put("toDay", intervalData.readInt("toDay"));
                        interval.put("toHour", intervalData.readInt("toHour"));
                        interval.put("maxCars", intervalData.readInt("maxCars"));
                        carMaxCountIntervals.add(interval);
                    }
                }
            }
            details.put("carMaxCountIntervals", carMaxCountIntervals);
        }

        @Override
        protected void onStartLoading()
        {
            // A cached map is delivered at once, and a new load still follows if a change is
            // pending or nothing is cached.
            if (details != null)
            {
                deliverResult(details);
            }
            if (takeContentChanged() || details == null)
            {
                forceLoad();
            }
        }

        @Override
        public void onContentChanged()
        {
            // Clearing the cache first stops onStartLoading from redelivering the old map, so
            // after a change the next start always loads.
            details = null;
            super.onContentChanged();
        }
    }

    /**
     * Loader id passed to initLoader and matched in every loader callback.
     */
    private static final int LOADER_ID_LOAD_DETAILS = 7;
}
