/*
 * Tests the home screen's sectors tab and the sector details screen against the host's server
 * data. openSectorsTab signs in, moves the clock, opens tab 1 of a freshly built home activity and
 * waits for the sector rows. click finds a row by its text and clicks it, openedDetails then
 * consumes the started intent and builds the details activity from it, and tab selects a details
 * tab and returns its fragment by tag. openDetails starts the details screen directly for a sector
 * id, and addSector appends sectors to the server state, so any sector a test adds must be in
 * place before the screen loads.
 */
package com.pelbetix.sectors;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbetix.AppHost;
import com.pelbetix.MainActivity;
import com.pelbetix.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SectorsTest extends AppHost {

    /**
     * Kept in a field so a test can pause and resume the same home screen after openSectorsTab
     * returns.
     */
    private ActivityController<MainActivity> home;

    /** The home screen of a signed-in driver, on the sectors tab, with the sectors loaded. */
    private SectorsFragment openSectorsTab() throws Exception {
        signIn();
        // A phone has been up for a while: the loaders' 20 s throttle counts from boot.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // setup() takes the activity through create, start and resume, so the tabs exist before
        // one is selected.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().getActionBar().getTabAt(1).select();
        idle();
        final SectorsFragment sectors = (SectorsFragment) home.get().getFragmentManager().findFragmentByTag("sectors");
        // The seeded server holds six sectors, so at least six rows means the first load has
        // filled the list.
        waitFor("the sectors", () -> rows(sectors.getListView(), android.R.id.text1).size() >= 6);
        return sectors;
    }

    /** One text of each row, as the list shows it. */
    private static List<String> rows(ListView list, int textId) {
        final List<String> rows = new ArrayList<>();
        final ListAdapter adapter = list.getAdapter();
        // A null adapter, before the first load, yields an empty list, which the waitFor
        // conditions rely on.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row view is built with a null convertView, so every position is inflated, not
            // only the rows the ListView has laid out.
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private static void click(ListView list, String text, int textId) {
        // indexOf gives the first row with that text, or -1 when none has it, and the assert then
        // fails with the text as its message.
        final int position = rows(list, textId).indexOf(text);
        assertTrue(text, position >= 0);
        // Passing the row's view, position and adapter id runs the list's item click listener the
        // way a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    /** The sector details screen the last click opened, with its details loaded. */
    private SectorDetailsActivity openedDetails() {
        // getNextStartedActivity removes the intent from the queue, so each call consumes one
        // start; Robolectric only records the start, so the activity is built from that intent
        // here.
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SectorDetailsActivity.class.getName(), intent.getComponent().getClassName());
        final SectorDetailsActivity details = Robolectric.buildActivity(SectorDetailsActivity.class, intent).setup().get();
        // The details count as loaded once the general tab's fragment has an adapter.
        waitFor("the details", () -> tab(details, 0, "general").getListAdapter() != null);
        return details;
    }

    private ListFragment tab(Activity activity, int position, String tag) {
        activity.getActionBar().getTabAt(position).select();
        // Running the looper lets the fragment transaction started by the tab selection finish, so
        // the fragment can be found by its tag.
        idle();
        return (ListFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void sectorsTabListsTheSectorsSortedAndRefreshesThemEvery20Seconds() throws Exception {
        final ListView list = openSectorsTab().getListView();
        // The expected rows are sorted by code: BO, C, KP, LI, LT, ZI.
        assertEquals(List.of("BO - Bohunice", "C - Centrum", "KP - Královo Pole", "LI - Líšeň",
                "LT - Letiště Tuřany", "ZI - Židenice"), rows(list, android.R.id.text1));

        synchronized (server) {
            // Code "AB" sorts ahead of every seeded sector, so after the refresh it is expected at
            // row 0.
            server.state().getJSONArray("sectors").put(new JSONObject().put("id", 7).put("code", "AB")
                    .put("lat", 49.3).put("lng", 16.5).put("queue", new JSONArray()));
        }
        // After 10 s the list still shows six rows, and only once the clock reaches 20 s does the
        // seventh appear, which pins the refresh period.
        advance(10_000);
        assertEquals(6, rows(list, android.R.id.text1).size());
        advance(10_000);
        waitFor("the refresh", () -> rows(list, android.R.id.text1).size() == 7);
        assertEquals("AB", rows(list, android.R.id.text1).get(0));
    }

    @Test
    public void filterMatchesAnyPartOfCodeAndNameIgnoringCaseAndLiterally() throws Exception {
        final SectorsFragment sectors = openSectorsTab();
        final EditText filter = (EditText) sectors.getView().findViewById(R.id.filter_sectors);
        final ListView list = sectors.getListView();

        // Upper-case "IC" matches the lower-case "ic" in "Bohunice" and "Židenice".
        filter.setText("IC");
        assertEquals(List.of("BO - Bohunice", "ZI - Židenice"), rows(list, android.R.id.text1));
        // Lower-case "ži" matches "Ži", so case is ignored for letters with diacritics too.
        filter.setText("ži");
        assertEquals(List.of("ZI - Židenice"), rows(list, android.R.id.text1));
        // "c - c" matches only across the code, the " - " and the name of "C - Centrum", so the
        // filter runs over the whole displayed text.
        filter.setText("c - c");
        assertEquals(List.of("C - Centrum"), rows(list, android.R.id.text1));
        // A dot matches nothing, so it is taken as a character and not as a pattern.
        filter.setText(".");
        assertEquals(List.of(), rows(list, android.R.id.text1));
        // A filter of spaces only shows all six sectors.
        filter.setText("   ");
        assertEquals(6, rows(list, android.R.id.text1).size());
    }

    @Test
    public void currentSectorButtonOpensTheSectorTheCarStandsIn() throws Exception {
        final SectorsFragment sectors = openSectorsTab();
        // With no position fix yet, the button starts disabled.
        assertFalse(sectors.getView().findViewById(R.id.current_sector_button).isEnabled());

        // This fix lies in sector 1, the one with code C, as the wait on "sectorId" and the later
        // "sectorCode" extra show.
        fix(49.1951, 16.6068);
        waitFor("the car's sector", () -> prefs().getLong("sectorId", 0) == 1);
        // The button is checked after the home screen is paused and resumed, once the sector id
        // has been stored.
        home.pause().resume();
        assertTrue(sectors.getView().findViewById(R.id.current_sector_button).isEnabled());

        sectors.getView().findViewById(R.id.current_sector_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so openedDetails can still consume it.
        assertEquals("C", shadowOf(app).peekNextStartedActivity().getStringExtra("sectorCode"));
        final ListView general = tab(openedDetails(), 0, "general").getListView();
        // Row 0 of the general tab shows the sector name, and row 1 holds the overview fields.
        assertEquals("Sector: C - Centrum", text(general.getAdapter().getView(0, null, general), R.id.sector_name));
    }

    @Test
    public void sectorDetailsShowTheFourTabsAndOpenANeighbour() throws Exception {
        click(openSectorsTab().getListView(), "C - Centrum", android.R.id.text1);
        final SectorDetailsActivity details = openedDetails();

        final ListView general = tab(details, 0, "general").getListView();
        assertEquals("Sector: C - Centrum", text(general.getAdapter().getView(0, null, general), R.id.sector_name));
        final android.view.View overview = general.getAdapter().getView(1, null, general);
        assertEquals("Order properties: Kombi, Platba kartou", text(overview, R.id.order_properties));
        assertEquals("Maximum cars: 15", text(overview, R.id.max_cars));
        assertEquals("Preferred choice: allowed", text(overview, R.id.preferred_choice));

        final ListView activity = tab(details, 1, "activity").getListView();
        final android.view.View counts = activity.getAdapter().getView(0, null, activity);
        assertEquals("Pre-orders within an hour: 1", text(counts, R.id.preorders_count));
        assertEquals("Free cars: 0", text(counts, R.id.free_vehicles_count));
        assertEquals("Cars heading here: 0", text(counts, R.id.heading_towards_sector_count));
        // The action bar subtitle carries the sector code.
        assertEquals("Sector C", details.getActionBar().getSubtitle().toString());

        final ListView intervals = tab(details, 2, "intervals").getListView();
        // Each interval row shows its start day and hour, its end day and hour, and the car limit.
        assertEquals(List.of("From Monday 6:00", "From Saturday 0:00"), rows(intervals, R.id.from));
        assertEquals(List.of("to Friday 18:00", "to Sunday 24:00"), rows(intervals, R.id.to));
        assertEquals(List.of("Cars allowed: 20", "Cars allowed: 10"), rows(intervals, R.id.max_cars));

        final ListFragment neighborsTab = tab(details, 3, "neighbors");
        // The neighbours load after the details themselves, so their adapter is waited for on its
        // own.
        waitFor("the neighbours", () -> neighborsTab.getListAdapter() != null);
        final ListView neighbors = neighborsTab.getListView();
        // The neighbours are not sorted by code (KP, ZI, BO), so the order comes from the sector's
        // data.
        assertEquals(List.of("KP - Královo Pole", "ZI - Židenice", "BO - Bohunice"), rows(neighbors, R.id.sector_name));
        click(neighbors, "ZI - Židenice", R.id.sector_name);
        // Židenice has sector id 3, which the neighbour row passes on as the "sectorId" extra.
        assertEquals(3, shadowOf(app).peekNextStartedActivity().getLongExtra("sectorId", 0));
        final SectorDetailsActivity neighbour = openedDetails();
        final ListView neighbourGeneral = tab(neighbour, 0, "general").getListView();
        final android.view.View neighbourOverview = neighbourGeneral.getAdapter().getView(1, null, neighbourGeneral);
        // A sector without order properties shows "none", and one without preferred choice shows
        // "not allowed".
        assertEquals("Order properties: none", text(neighbourOverview, R.id.order_properties));
        assertEquals("Preferred choice: not allowed", text(neighbourOverview, R.id.preferred_choice));
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The details screen of one sector, opened as the list opens it. */
    private SectorDetailsActivity openDetails(long sectorId) throws Exception {
        // Sets up the same as openSectorsTab, but opens no home screen.
        signIn();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context and not from an activity.
        app.startActivity(new Intent(app, SectorDetailsActivity.class).putExtra("sectorId", sectorId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return openedDetails();
    }

    private void addSector(JSONObject sector) throws Exception {
        synchronized (server) {
            // put changes the caller's object, adding a fixed position and an empty queue to each
            // added sector.
            server.state().getJSONArray("sectors").put(sector.put("lat", 49.3).put("lng", 16.5)
                    .put("queue", new JSONArray()));
        }
    }

    @Test
    public void intervalsShowTheDayNamesAndHoursOrNoIntervals() throws Exception {
        // Days are numbered from Monday as 1 and hours are whole, so sinceDay 2 with sinceHour 7
        // is expected as "From Tuesday 7:00" and toDay 3 with toHour 9 as "to Wednesday 9:00".
        addSector(new JSONObject().put("id", 8).put("code", "T").put("carMaxCountIntervals", new JSONArray()
                .put(new JSONObject("{sinceDay: 2, toDay: 3, sinceHour: 7, toHour: 9, maxCars: 4}"))
                .put(new JSONObject("{sinceDay: 4, toDay: 4, sinceHour: 22, toHour: 23, maxCars: 1}"))));
        final ListView intervals = tab(openDetails(8), 2, "intervals").getListView();
        assertEquals(List.of("From Tuesday 7:00", "From Thursday 22:00"), rows(intervals, R.id.from));
        assertEquals(List.of("to Wednesday 9:00", "to Thursday 23:00"), rows(intervals, R.id.to));
        assertEquals(List.of("Cars allowed: 4", "Cars allowed: 1"), rows(intervals, R.id.max_cars));

        // Sector 3 has no intervals, so the list is empty and the fragment shows its empty text.
        final ListFragment none = tab(openDetails(3), 2, "intervals");
        assertEquals(0, none.getListAdapter().getCount());
        // ListFragment's default empty text view has the framework id "internalEmpty", which is
        // not public, so it is looked up by name.
        final int emptyText = app.getResources().getIdentifier("internalEmpty", "id", "android");
        assertEquals("No intervals", ((TextView) none.getView().findViewById(emptyText)).getText().toString());
    }

    @Test
    public void neighbourWithoutANameShowsItsCodeAlone() throws Exception {
        addSector(new JSONObject().put("id", 7).put("code", "N"));
        // Neighbours are given as sector ids, and here the unnamed sector 7 is listed first.
        addSector(new JSONObject().put("id", 8).put("code", "T").put("name", "Test").put("neighbors", new JSONArray("[7, 1]")));
        final ListFragment neighbors = tab(openDetails(8), 3, "neighbors");
        waitFor("the neighbours", () -> neighbors.getListAdapter() != null);
        // The unnamed neighbour shows its code alone, and the list keeps the order of the ids, 7
        // then 1.
        assertEquals(List.of("N", "C - Centrum"), rows(neighbors.getListView(), R.id.sector_name));
    }
}
