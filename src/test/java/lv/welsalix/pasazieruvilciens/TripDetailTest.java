/*
 * Robolectric tests that drive MainActivity's timetable tab the way a user would, then check
 * transfer trips, favourite routes kept in Realm, the trip detail screen and train change
 * subscriptions. The private helpers form a chain: results picks both stations and a date, loaded
 * waits out the loader, and detail taps a row and waits for the detail screen's route request.
 * Waiting is measured by what the test backend has served, since routeRequests counts every served
 * path containing "route" since the test began. Native graphics mode lets the stops table be drawn
 * into a bitmap and its pixels read.
 */
package lv.welsalix.pasazieruvilciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.PictureDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import io.realm.Realm;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import lv.welsalix.pasazieruvilciens.activities.MainActivity;
import lv.welsalix.pasazieruvilciens.activities.WebActivity;
import lv.welsalix.pasazieruvilciens.adapter.ResultListAdapter;
import lv.welsalix.pasazieruvilciens.database.FavouriteRoute;
import lv.welsalix.pasazieruvilciens.database.Station;
import lv.welsalix.pasazieruvilciens.database.SubscribedTrain;
import lv.welsalix.pasazieruvilciens.objects.TripItem;
import lv.welsalix.pasazieruvilciens.util.Device;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Transfer trips, favourites, the trip detail screen, train change notifications. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripDetailTest extends AppTestBase {

    /**
     * Callers that don't care about the day get a Wednesday.
     */
    private RecyclerView results(MainActivity main, String from, String to) {
        return results(main, from, to, DayOfWeek.WEDNESDAY);
    }

    /** The timetable tab as a user walks it: from list, to list, then the next such weekday in the date picker. */
    private RecyclerView results(MainActivity main, String from, String to, DayOfWeek weekday) {
        // Blocks until Realm holds at least one Station, so the station lists have entries to tap
        // before the first tap.
        idleUntil(() -> app().getDatabase().where(Station.class).findAll().size() > 0);
        tapStation(main, from);
        tapStation(main, to);
        loaded(main);
        main.findViewById(R.id.tvDateText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // TemporalAdjusters.next is strictly after today in Riga's time zone, so on a Wednesday
        // this gives the Wednesday seven days on, never today.
        LocalDate day = LocalDate.now(ZoneId.of("Europe/Riga")).with(TemporalAdjusters.next(weekday));
        // DatePicker months count from 0, so a day in March (month value 3) is passed as 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date starts a new load, so the loader is waited out a second time.
        loaded(main);
        return main.findViewById(R.id.resultList);
    }

    private void loaded(MainActivity main) {
        // The first second gives the loader time to appear; without it the GONE check could pass
        // before loading even starts.
        idleFor(1000);
        idleUntil(() -> vis(main, R.id.rlLoader) == View.GONE);
        // The trailing second lets the result rows be laid out before callers read them by
        // position.
        idleFor(1000);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only
        // positions already on screen work here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int vis(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Activity detail(MainActivity main, RecyclerView list, int position) throws Exception {
        // The count is read before the tap, so the wait below ends only on the detail screen's own
        // request, not on one served earlier.
        int routes = routeRequests();
        row(list, position).findViewById(R.id.llContent).performClick();
        Activity detail = next(main);
        idleUntil(() -> routeRequests() > routes);
        settle();
        return detail;
    }

    private int routeRequests() {
        // Cumulative over the whole test: after one detail screen and one step to the previous
        // trip it reads 2, which the detail test relies on.
        return (int) backend.servedPaths().stream().filter(p -> p.contains("route")).count();
    }

    @Test
    public void transferTripsFilterByStationWithPopupAndSvgIcon() throws Exception {
        MainActivity main = startInLanguage("ru");
        RecyclerView list = results(main, "Jelgava", "Majori");
        // Jelgava to Majori is answered with transfer trips, here first through Rīga, shown in the
        // header with a chevron for more choices.
        assertEquals(View.VISIBLE, vis(main, R.id.multiple_joined_chevron));
        assertEquals(main.getString(R.string.joined_station_popup, "Rīga"), text(main, R.id.joined_station_name));

        main.findViewById(R.id.joined_route_container).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second entry of the station chooser; after confirming, the header, the list of
        // 3 trips and each row name Torņakalns.
        chooser.getListView().performItemClick(null, 1, 1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(500);
        assertEquals(main.getString(R.string.joined_station_popup, "Torņakalns"), text(main, R.id.joined_station_name));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.joined_station_name, "Torņakalns"), text(row(list, 1).findViewById(R.id.joined_station)));

        View transfer = row(list, 0).findViewById(R.id.vgTransfer);
        ImageView icon = transfer.findViewById(R.id.ivTransfer);
        // The transfer icon is an SVG loaded later, so the click waits until it has become a
        // PictureDrawable.
        idleUntil(() -> icon.getDrawable() instanceof PictureDrawable);
        transfer.performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // The app was started in Russian, so the popup text comes out in Russian with the station
        // name untranslated.
        assertEquals("Пересадка на станции Torņakalns, 47 мин", text(popup.getContentView().findViewById(R.id.tvTransferInfoText)));
        popup.getContentView().findViewById(R.id.ibTransferPopupClose).performClick();
        assertFalse(popup.isShowing());

        Activity detail = detail(main, list, 0);
        // A transfer trip's detail names both trains joined by a dash.
        assertEquals("Поезда 6102-6201", text(detail, R.id.tvTrain));
        assertEquals("Пересадка на станции Torņakalns, 47 мин", text(detail, R.id.tvTransfer));
        ImageView detailIcon = detail.findViewById(R.id.ivTransfer);
        idleUntil(() -> detailIcon.getDrawable() instanceof PictureDrawable);
    }

    @Test
    public void aDayWithDirectTripsDropsTheTransferChoiceOfTheDayBefore() throws Exception {
        MainActivity main = startInLanguage("en");
        // On this Sunday Ogre to Torņakalns is offered only with a transfer, so the transfer
        // header is shown.
        RecyclerView list = results(main, "Ogre", "Torņakalns", DayOfWeek.SUNDAY);
        assertEquals(View.VISIBLE, vis(main, R.id.joined_route_container));
        // One day right is Monday, which has a direct train: the transfer header must go and
        // exactly 1 trip remain.
        main.findViewById(R.id.ivArrowRight).performClick();
        loaded(main);
        assertEquals(View.GONE, vis(main, R.id.joined_route_container));
        assertEquals(1, ((ResultListAdapter) list.getAdapter()).getActiveData().size());
    }

    @Test
    public void anAnswerForADayLeftBeforeItCameDoesNotReplaceTheDayShown() throws Exception {
        MainActivity main = startInLanguage("en");
        RecyclerView list = results(main, "Ogre", "Torņakalns", DayOfWeek.MONDAY);
        int asked = backend.servedPaths().size();
        main.findViewById(R.id.ivArrowLeft).performClick(); // Sunday: no direct train, so transfers are asked next
        main.findViewById(R.id.ivArrowRight).performClick(); // back to Monday before Sunday's answer is read
        // Both days' answers wait in the main thread's queue before it runs, so Sunday's transfer request answers last.
        for (int i = 0; i < 500 && backend.servedPaths().size() < asked + 2; i++) Thread.sleep(10);
        // Gives the answers time to arrive; the two settle passes then run whatever they queued on
        // the main thread.
        Thread.sleep(300);
        settle();
        settle();
        // Monday must still be shown, with its single direct trip and no transfer header from
        // Sunday's late answer.
        assertEquals(View.GONE, vis(main, R.id.joined_route_container));
        assertEquals(1, ((ResultListAdapter) list.getAdapter()).getActiveData().size());
    }

    @Test
    public void favouritesOfARouteAndItsReverseStayApart() throws Exception {
        MainActivity main = startInLanguage("en");
        results(main, "Rīga", "Skulte");
        View screen = main.findViewById(R.id.main_content);
        screen.findViewById(R.id.ivFavButton).performClick();
        idleFor(400);
        screen.findViewById(R.id.ivSwitchButton).performClick();
        // After the switch the route is Skulte to Rīga; favouriting it too must give a second row,
        // not reuse the first.
        loaded(main);
        screen.findViewById(R.id.ivFavButton).performClick();
        idleFor(400);
        assertEquals(2, app().getDatabase().where(FavouriteRoute.class).findAll().size());
    }

    @Test
    public void favouriteToggledListedOpensItsResultsAndIsDeletedThere() throws Exception {
        MainActivity main = startInLanguage("en");
        results(main, "Rīga", "Jelgava");
        View screen = main.findViewById(R.id.main_content);
        Realm realm = app().getDatabase();
        screen.findViewById(R.id.ivFavButton).performClick();
        // The favourite is not written at once: the count is still 0 right after the click and
        // reaches 1 only after idling.
        assertEquals(0, realm.where(FavouriteRoute.class).findAll().size());
        idleFor(400);
        assertEquals(1, realm.where(FavouriteRoute.class).findAll().size());

        // The direction is switched first, so opening the favourite must bring back Rīga to
        // Jelgava rather than keep the current Jelgava to Rīga.
        screen.findViewById(R.id.ivSwitchButton).performClick();
        loaded(main);
        main.findViewById(R.id.tabFavs).performClick();
        idleFor(500);
        RecyclerView favs = main.findViewById(R.id.rvFavs);
        assertEquals(View.GONE, vis(main, R.id.tvNoFavs));
        assertEquals("Jelgava", text(favs.getChildAt(0).findViewById(R.id.tvToTitle)));
        favs.getChildAt(0).findViewById(R.id.rlClickLayout).performClick();
        loaded(main);
        // Opening a favourite moves the pager back to its first page, the timetable.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        View opened = main.findViewById(R.id.main_content);
        assertEquals("Rīga", text(opened.findViewById(R.id.tvFromTitle)));
        assertEquals("Jelgava", text(opened.findViewById(R.id.tvToTitle)));

        main.findViewById(R.id.tabFavs).performClick();
        // The star on the favourites list deletes the route, which empties Realm and brings back
        // the no-favourites text.
        favs.getChildAt(0).findViewById(R.id.ivFavButton).performClick();
        idleFor(400);
        assertEquals(0, realm.where(FavouriteRoute.class).findAll().size());
        assertEquals(View.VISIBLE, vis(main, R.id.tvNoFavs));
    }

    @Test
    public void tripDetailShowsTripPagesDrawsStopsAndOpensSubscriptionPage() throws Exception {
        MainActivity main = startInLanguage("en");
        RecyclerView list = results(main, "Jelgava", "Rīga");
        // Row 1 is opened so there is a previous trip, row 0, whose departure shows on the
        // previous button, and no next one.
        Activity detail = detail(main, list, 1);
        assertEquals("Train 6104", text(detail, R.id.tvTrain));
        assertEquals(text(row(list, 1).findViewById(R.id.tvDepart)), text(detail, R.id.tvDepartTime));
        assertEquals(text(row(list, 1).findViewById(R.id.tvPrice)), text(detail, R.id.tvPrice));
        assertEquals("Departure track: 5", text(detail, R.id.tvRoadNumber));
        assertEquals(View.VISIBLE, vis(detail, R.id.bBuy));
        assertEquals(View.INVISIBLE, vis(detail, R.id.rlNextResult));
        assertEquals(text(row(list, 0).findViewById(R.id.tvDepart)), text(detail, R.id.tvPrevDepart));
        assertEquals(View.VISIBLE, vis(detail, R.id.llChangesRedLayout));
        assertEquals("Because of track works the train runs 10 minutes later between Olaine and Jelgava.",
                text(((ViewGroup) detail.findViewById(R.id.llChangesTextLayout)).getChildAt(0)));

        // Jelgava (zone D), C, Olaine, A, Torņakalns, Rīga (zone A): the stops drawn one under another.
        View table = detail.findViewById(R.id.stationsTable);
        // The stops table stays hidden until onEnterAnimationComplete, which the test calls
        // directly to reveal it.
        assertEquals(View.INVISIBLE, table.getVisibility());
        detail.onEnterAnimationComplete();
        assertEquals(View.VISIBLE, table.getVisibility());
        idleFor(100);
        Bitmap drawn = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
        table.draw(new Canvas(drawn));
        // Samples a column a third across the screen; the first stop sits 3 size30 down and each
        // later stop 2.5 size20 further.
        int x = Device.getScreenWidth() / 3;
        int y = detail.getResources().getDimensionPixelSize(R.dimen.size30) * 3;
        // The cast truncates: a size20 of 15 px gives 37.5, so step is 37 and the last stop is
        // sampled 185 px below the first.
        int step = (int) (detail.getResources().getDimensionPixelSize(R.dimen.size20) * 2.5);
        // The first stop and the sixth one, five steps down, are expected in two different
        // colours.
        assertEquals(0xff3aaa35, drawn.getPixel(x, y));
        assertEquals(0xffc3141d, drawn.getPixel(x, y + 5 * step));

        detail.findViewById(R.id.rlPrevResult).performClick();
        // The count reaches 2 only once the previous trip's own route request has been served
        // after the first one.
        idleUntil(() -> routeRequests() == 2);
        settle();
        assertEquals("Train 6102", text(detail, R.id.tvTrain));
        // Train 6102 has no track number and no change notice, and being the first trip it has no
        // previous button.
        assertEquals(View.GONE, vis(detail, R.id.rlRoadNumber));
        assertEquals(View.GONE, vis(detail, R.id.llChangesRedLayout));
        assertEquals(View.INVISIBLE, vis(detail, R.id.rlPrevResult));
        assertEquals(View.VISIBLE, vis(detail, R.id.rlNextResult));

        detail.findViewById(R.id.rlMonthlyTicket).performClick();
        WebActivity web = next(detail);
        // Only the start of the address is compared, so whatever parameters follow the station ids
        // may vary.
        assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.wv)).getLastLoadedUrl()
                .startsWith(backend.url() + "/buy/subscription?from=4&to=1&"));
    }

    @Test
    public void unsellableTripHasNoBuyButton() throws Exception {
        MainActivity main = startInLanguage("en");
        Activity detail = detail(main, results(main, "Limbaži", "Rīga"), 0);
        assertEquals(View.VISIBLE, vis(detail, R.id.llIsBus));
        assertEquals(View.GONE, vis(detail, R.id.bBuy));
        assertEquals(View.VISIBLE, vis(detail, R.id.tvBuyElse));
    }

    @Test
    public void departsSoonBarClosesAndDepartedTripCannotBeBought() throws Exception {
        MainActivity main = startInLanguage("en");
        RecyclerView list = results(main, "Rīga", "Jelgava");
        // The clock can't be moved, so the trips are: the first left an hour ago, the second leaves in 10.5 min.
        List<TripItem> trips = ((ResultListAdapter) list.getAdapter()).getActiveData();
        // The clock can't be moved, so departures, in seconds, are written into the adapter's
        // trips before the detail screen reads them.
        long now = System.currentTimeMillis() / 1000;
        trips.get(0).setDeparture(now - 3600);
        // 630 s is 10.5 min, shown as "10 min", so the half minute is dropped.
        trips.get(1).setDeparture(now + 630);
        Activity detail = detail(main, list, 1);
        assertEquals(View.VISIBLE, vis(detail, R.id.rlYellowNotif));
        assertEquals("The train departs in 10 min", text(detail, R.id.tvTimeLeft));
        detail.findViewById(R.id.ivCloseNotif).performClick();
        idleFor(400);
        assertEquals(View.GONE, vis(detail, R.id.rlYellowNotif));

        // The previous trip left an hour ago: no departs-soon bar, and neither a buy button nor
        // the other buying text.
        detail.findViewById(R.id.rlPrevResult).performClick();
        assertEquals(View.GONE, vis(detail, R.id.rlYellowNotif));
        assertEquals(View.GONE, vis(detail, R.id.bBuy));
        assertEquals(View.GONE, vis(detail, R.id.tvBuyElse));
    }

    @Test
    public void subscribingToAJoinedTrainKeepsBothHereAndOnTheServer() throws Exception {
        // Fixes the device id the app reports, so the backend's subscriptions can be looked up
        // under "device-1".
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        MainActivity main = startInLanguage("en");
        Activity detail = detail(main, results(main, "Tukums II", "Rīga"), 0);
        assertEquals("Train 6202", text(detail, R.id.tvTrain));
        Realm realm = app().getDatabase();
        detail.findViewById(R.id.rlChangesButton).performClick();
        // The label flips at once, while the Realm rows and the server list change later and are
        // polled.
        assertEquals("Stop notifications about this train", text(detail, R.id.tvChangesText));
        // Subscribing to this joined train stores two SubscribedTrain rows, not one.
        idleUntil(() -> realm.where(SubscribedTrain.class).findAll().size() == 2);
        assertTrue(backend.subscribedTrains("device-1").contains("6202"));

        detail.findViewById(R.id.rlChangesButton).performClick();
        assertEquals("Notify me about changes to this train", text(detail, R.id.tvChangesText));
        idleUntil(() -> realm.where(SubscribedTrain.class).findAll().isEmpty());
        assertFalse(backend.subscribedTrains("device-1").contains("6202"));
    }

    @Test
    public void subscriptionKeptLocallyIsSentAgainWhenTheServerLacksIt() throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Realm realm = app().getDatabase();
        // Train 6101 is stored in Realm by hand before the app starts, so the device holds a
        // subscription the server lacks.
        realm.beginTransaction();
        SubscribedTrain train = new SubscribedTrain();
        train.setTrainId("6101");
        realm.copyToRealmOrUpdate(train);
        realm.commitTransaction();

        MainActivity main = startInLanguage("en");
        Activity detail = detail(main, results(main, "Rīga", "Jelgava"), 0);
        // The first Rīga to Jelgava trip already shows as subscribed from the row stored above.
        assertEquals("Stop notifications about this train", text(detail, R.id.tvChangesText));
        // Waits until a 6202 row also appears in Realm beside the 6101 stored by hand.
        idleUntil(() -> realm.where(SubscribedTrain.class).equalTo("trainId", "6202").findFirst() != null);
    }
}
