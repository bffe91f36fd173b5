/*
 * Tests the main screen's timetable: where the station list starts given the device location, the
 * station search and from/to choice, and the trips shown for a day, run under Robolectric against
 * the test backend. startMain here runs a first start: it waits until the stations are stored,
 * waits out the intro, picks English and launches the main screen. openResults taps an origin and
 * a destination and waits for trips. setLocation plants a last-known GPS fix, which the main
 * screen reads when it starts or comes back.
 */
package lv.welsalix.pasazieruvilciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lv.welsalix.pasazieruvilciens.activities.MainActivity;
import lv.welsalix.pasazieruvilciens.adapter.ResultListAdapter;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.objects.SimpleTripItem;
import lv.welsalix.pasazieruvilciens.objects.TripItem;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The location, the station search, the trips of a day. */
public class TimetableSearchTest extends AppTestBase {
    /**
     * Departures and "today" are compared in Riga time, so the checks do not depend on the test
     * machine's zone.
     */
    private static final ZoneId RIGA = ZoneId.of("Europe/Riga");

    @Test
    public void lastKnownLocationIsStoredAndPinsTheClosestStationUnderRiga() throws Exception {
        // Granting permissions up front leaves no request pending, so the main screen can read the
        // location as soon as it starts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = startMain();
        RecyclerView from = main.get().findViewById(R.id.fromList);
        // With no location stored, the list opens with its default order.
        assertEquals(Arrays.asList("Rīga", "Torņakalns", "Olaine"), names(from).subList(0, 3));

        setLocation(56.79, 23.94); // by Olaine
        // A full stop and restart makes the screen read the location again.
        main.pause().stop().restart().start().resume();
        settle();
        assertEquals(56.79, app().getSettings().getLatitude(), 1e-9);
        // Rīga stays first and the closest station, Olaine, moves up to second.
        assertEquals(Arrays.asList("Rīga", "Olaine", "Torņakalns"), names(from).subList(0, 3));

        Realm realm = app().getDatabase();
        realm.beginTransaction();
        // With Rīga removed, Olaine, the closest station, heads the list.
        realm.where(Station.class).equalTo("id", 1).findFirst().deleteFromRealm();
        realm.commitTransaction();
        main.pause().stop().restart().start().resume();
        settle();
        assertEquals(Arrays.asList("Olaine", "Torņakalns", "Jelgava"), names(from).subList(0, 3));
    }

    @Test
    public void locationGrantedInTheFirstRunsJointRequestIsStored() throws Exception {
        setLocation(56.79, 23.94);
        MainActivity main = startMain().get();
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Each entry of the joint request is answered denied, except fine location, which is
        // answered granted.
        int[] answers = new int[asked.requestedPermissions.length];
        for (int i = 0; i < answers.length; i++) {
            boolean location = asked.requestedPermissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION);
            answers[i] = location ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The shadow grant matches the answer, so any permission check the app makes afterwards
        // also passes.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        assertEquals(56.79, app().getSettings().getLatitude(), 1e-9);
    }

    @Test
    public void noStationIsPinnedForALocationFartherThan300Km() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Berlin is far beyond 300 km from every station, so the fix is stored but the order stays
        // the default.
        setLocation(52.52, 13.40); // Berlin
        RecyclerView from = startMain().get().findViewById(R.id.fromList);
        assertEquals(52.52, app().getSettings().getLatitude(), 1e-9);
        assertEquals(Arrays.asList("Rīga", "Torņakalns", "Olaine"), names(from).subList(0, 3));
    }

    @Test
    public void searchFoldsDiacriticsTheToListLeavesOutTheOriginAndBackStepsOut() throws Exception {
        MainActivity main = startMain().get();
        RecyclerView from = main.findViewById(R.id.fromList);
        assertEquals("Rīga", names(from).get(0));
        int rows = from.getAdapter().getItemCount();
        EditText search = main.findViewById(R.id.etSearch);
        for (String typed : new String[]{"riga", "Rīg", "tornakalns"}) {
            search.setText(typed);
            // 100 ms lets the filter apply to the typed text before the list is read.
            idleFor(100);
            // "riga" and "tornakalns" match without the long vowel or cedilla, so the search folds
            // diacritics; the typed text labels a failing case.
            assertEquals(typed, Arrays.asList(typed.startsWith("t") ? "Torņakalns" : "Rīga"), names(from));
        }
        tapStation(main, "Torņakalns");
        // After the origin is picked, the same list view shows the destinations.
        RecyclerView to = main.findViewById(R.id.fromList);
        assertEquals("Torņakalns", text(main, R.id.tvFromTitle));
        // The destination list has one row fewer than before, because the origin is left out.
        assertEquals(rows - 1, to.getAdapter().getItemCount());
        assertFalse(names(to).contains("Torņakalns"));

        main.onBackPressed();
        // 1000 ms lets the step back finish before the origin title is checked to be gone.
        idleFor(1000);
        assertNull(main.findViewById(R.id.tvFromTitle));
        assertEquals(rows, ((RecyclerView) main.findViewById(R.id.fromList)).getAdapter().getItemCount());
        // A back press on the first list shows a hint instead of closing the screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.back_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsListTodaysTripsWithTheNextOneHighlightedAndScrolledTo() throws Exception {
        MainActivity main = startMain().get();
        // before and after, in epoch seconds, bracket the moment the app picks the next trip,
        // since that moment cannot be read directly.
        long before = System.currentTimeMillis() / 1000;
        RecyclerView results = openResults(main, "Rīga", "Torņakalns");
        long after = System.currentTimeMillis() / 1000;
        assertEquals("Rīga", text(main, R.id.tvFromTitle));
        assertEquals("Torņakalns", text(main, R.id.tvToTitle));
        assertTrue(text(main, R.id.tvDateText).startsWith("Today "));
        List<TripItem> trips = ((ResultListAdapter) results.getAdapter()).getActiveData();
        // The backend's first trip of the day leaves at 07:00 Riga time.
        assertEquals(ZonedDateTime.now(RIGA).with(LocalTime.of(7, 0)).toEpochSecond(), trips.get(0).getDeparture());

        int highlighted = -1;
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            View mark = row.findViewById(R.id.vSideLine);
            if (mark != null && mark.getVisibility() == View.VISIBLE) {
                // No more than one row may carry the highlight mark.
                assertEquals(-1, highlighted);
                highlighted = results.getChildAdapterPosition(row);
                // The highlighted row is scrolled to the top, unless the list cannot scroll
                // further down.
                assertTrue(row.getTop() == 0 || !results.canScrollVertically(1));
            }
        }
        if (highlighted < 0) {
            // With no highlight, every trip must have left by the end of the load.
            assertTrue(trips.get(trips.size() - 1).getDeparture() <= after);
        } else {
            assertTrue(trips.get(highlighted).getDeparture() > before);
            // The highlighted trip leaves after the load began, and the one before it had left by
            // the end of the load.
            assertTrue(highlighted == 0 || trips.get(highlighted - 1).getDeparture() <= after);
        }
    }

    @Test
    public void dayArrowsAndDatePickerNeverGoBeforeTodayAndHintPastNineDays() throws Exception {
        MainActivity main = startMain().get();
        openResults(main, "Rīga", "Jelgava");
        View left = main.findViewById(R.id.ivArrowLeft);
        // Today is the earliest day, so the left arrow is not clickable.
        assertFalse(left.isClickable());
        main.findViewById(R.id.ivArrowRight).performClick();
        idleUntil(() -> text(main, R.id.tvDateText).startsWith("Tomorrow "));
        assertTrue(left.isClickable());
        left.performClick();
        idleUntil(() -> text(main, R.id.tvDateText).startsWith("Today "));
        assertFalse(left.isClickable());
        // A tap on the disabled arrow must leave the day on today.
        left.performClick();
        settle();
        assertTrue(text(main, R.id.tvDateText).startsWith("Today "));

        LocalDate today = LocalDate.now(RIGA);
        main.findViewById(R.id.tvDateText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's minimum date is today in Riga.
        assertEquals(today, Instant.ofEpochMilli(picker.getDatePicker().getMinDate()).atZone(RIGA).toLocalDate());
        // Ten days ahead shows the change hint; nine days ahead hides it, so the hint starts after
        // the ninth day.
        for (int days : new int[]{10, 9}) {
            LocalDate day = today.plusDays(days);
            main.findViewById(R.id.ivCalendarIcon).performClick();
            picker.getDatePicker().updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String shown = day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            idleUntil(() -> text(main, R.id.tvDateText).equals(shown));
            assertEquals(days > 9 ? View.VISIBLE : View.GONE, main.findViewById(R.id.tvResultChange).getVisibility());
        }
    }

    @Test
    public void recreatedScreenKeepsTheResultsShown() throws Exception {
        ActivityController<MainActivity> main = startMain();
        openResults(main.get(), "Rīga", "Jelgava");
        main.recreate();
        settle();
        assertEquals("Jelgava", text(main.get(), R.id.tvToTitle));
    }

    @Test
    public void swapShowsTheTripsTheOtherWay() throws Exception {
        MainActivity main = startMain().get();
        RecyclerView results = openResults(main, "Rīga", "Jelgava");
        main.findViewById(R.id.ivSwitchButton).performClick();
        // Train 6102 heads the list once the swap has loaded trips in the other direction.
        idleUntil(() -> ((SimpleTripItem) ((ResultListAdapter) results.getAdapter()).getActiveData().get(0)).getTrainNr().equals("6102"));
        assertEquals("Jelgava", text(main, R.id.tvFromTitle));
        assertEquals("Rīga", text(main, R.id.tvToTitle));
    }

    @Test
    public void networkErrorTellsNoNetworkFromTimeoutAndATapRetries() throws Exception {
        MainActivity main = startMain().get();
        RecyclerView results = openResults(main, "Rīga", "Jelgava");
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // The port is kept so that the backend can be restarted at the same address the app uses.
        int port = URI.create(backend.url()).getPort();
        backend.stop();
        // With no active network, the error names missing internet rather than a timeout.
        network.setActiveNetworkInfo(null);
        TextView error = main.findViewById(R.id.tvHintNoResultsNetwork);
        main.findViewById(R.id.ivArrowRight).performClick();
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.results_hint_no_result_internet_none), error.getText().toString());
        assertEquals(View.GONE, results.getVisibility());

        network.setActiveNetworkInfo(connected);
        error.performClick();
        // With the network back but the backend still down, the retry ends in the timeout message.
        idleUntil(() -> error.getText().toString().equals(main.getString(R.string.results_hint_no_result_internet_timeout)));
        backend.start(port);
        error.performClick();
        idleUntil(() -> results.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
        // The retry keeps the day that was chosen before the failure.
        assertTrue(text(main, R.id.tvDateText).startsWith("Tomorrow "));
    }

    /** First run in English, the stations from the server stored before the main screen opens. */
    private ActivityController<MainActivity> startMain() throws Exception {
        Activity intro = launch(launcherIntent()).get();
        // Stations are fetched on the intro screen, and the test waits until they are stored.
        idleUntil(() -> app().getDatabase().where(Station.class).findAll().size() > 0);
        idleFor(2100);
        // Tapping English answers the first-run language choice before the main screen is
        // launched.
        intro.findViewById(R.id.rlLangEN).performClick();
        ActivityController<MainActivity> main = launch(shadowOf(intro).getNextStartedActivity());
        settle();
        return main;
    }

    private RecyclerView openResults(MainActivity main, String from, String to) {
        tapStation(main, from);
        tapStation(main, to);
        RecyclerView results = main.findViewById(R.id.resultList);
        // More than one item means the trips have arrived, not only a placeholder row.
        idleUntil(() -> results.getAdapter().getItemCount() > 1);
        // The extra second lets work posted after loading finish before the rows are checked.
        idleFor(1000);
        return results;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only rows laid out on screen are read, and rows without a station name are skipped, so
        // callers compare the head of the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvStationName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private void setLocation(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is stamped with the current time, so it is as fresh as possible when the app
        // reads it.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }
}
