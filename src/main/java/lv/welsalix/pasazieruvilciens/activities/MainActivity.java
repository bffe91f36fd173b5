/*
 * Runs the app's main screen: a four-page ViewPager driven by a row of tab buttons, plus start-up
 * work for notices, push subscription and location. onCreate builds the pager, asks for location
 * and storage permissions, builds a Google Play services location client, fetches emergency
 * notices and asks OneSignal for push ids, whose callback sends a subscription request. The client
 * connects in onStart and disconnects in onStop, and Volley requests tagged with TAG are cancelled
 * in onPause. A known last location is written to settings and announced by a local broadcast.
 * Fragments register back-press and visibility listeners, and currentPage decides whether back
 * presses reach them.
 */
package lv.welsalix.pasazieruvilciens.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.onesignal.OneSignal;
import com.onesignal.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.base.BaseActivity;
import lv.welsalix.pasazieruvilciens.constants.RLinks;
import lv.welsalix.pasazieruvilciens.custom.Message;
import lv.welsalix.pasazieruvilciens.dialogs.AttentionDialog;
import lv.welsalix.pasazieruvilciens.dialogs.PermissionsExplanationDialog;
import lv.welsalix.pasazieruvilciens.fragment.FavsFragment;
import lv.welsalix.pasazieruvilciens.fragment.KontaktiFragment;
import lv.welsalix.pasazieruvilciens.fragment.SarakstsFragment;
import lv.welsalix.pasazieruvilciens.fragment.TicketListFragment;
import lv.welsalix.pasazieruvilciens.util.DataParser;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

/**
 * Ties together tab navigation, Google API client callbacks and the OneSignal ids callback, so all
 * of them run against the same settings, queue and pager.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OneSignal.IdsAvailableHandler {

    /**
     * The runtime class name, used as the Volley tag so onPause can cancel every request this
     * activity queued.
     */
    private final String TAG = getClass().getName();
    /**
     * Request code for IntroActivity; onActivityResult applies a language only when the result
     * carries this code.
     */
    private final int REQUEST_CHANGE_LANG = 11;
    /**
     * Set together with shouldCheckFavsId by openList just before switching to page 0; nothing in
     * this class reads or clears either field.
     */
    public String favIdToView = "";
    public boolean shouldCheckFavsId;
    /**
     * Written only by onPageSelected and starts at 0; onBackPressed uses it to decide who handles
     * back.
     */
    public int currentPage;

    private App app;

    private ViewPager tabsPager;
    private TabsAdapter tabsAdapter;

    /**
     * Stays null until the first registration, so every reader checks for null.
     */
    private List<BackPressedInterface> backPressedInterfaces;
    private List<FragmentVisibility> visibilityListeners;

    /**
     * The combined permission request also uses this code, so its results can hold the location
     * grant.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 55;
    static final int PERMISSION_FINE_LOCATION = 33;

    /**
     * Represents a geographical location.
     */
    private Location mCurrentLocation;

    /**
     * Provides the entry point to Google Play services.
     */
    protected GoogleApiClient mGoogleApiClient = null;

    /**
     * Index order must match pager positions: selectTab highlights tabArray[position], and onClick
     * maps each id to the same index.
     */
    private int[] tabArray = {
            R.id.tabSaraksts,
            R.id.tabFavs,
            R.id.tabTickets,
            R.id.tabKontakti
    };

//  Error dialog int for google play services
    private int PLAY_SERVICES_RESOLUTION_REQUEST = 3000;

    /**
     * Assigned in onCreate, which runs before onResume first calls updateUnreadTag.
     */
    private TextView tvUnreadCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (App) getApplicationContext();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Must run before the pre-open check below, which uses tabsPager.
        setUpTabs();

        checkPermission();
        // The client is only built here; it connects in onStart, after onCreate returns.
        buildGoogleApiClient();

        fetchEmergencyInfo();

        // Clear the app icon badge
        ShortcutBadger.applyCount(this, 0);


        // Calls back into idsAvailable once OneSignal has ids, which stores them and subscribes.
        OneSignal.idsAvailable(this);

        tvUnreadCount = findViewById(R.id.undread_count);

        // A non-null pre-open value jumps straight to page 2, the ticket list; the value is not
        // cleared here.
        if (app.getSettings().getPreopenSubscriptionTicketTab() != null) {
            tabsPager.setCurrentItem(2);
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; a user-resolvable error shows the
     * library's dialog with code 3000, any other error finishes the activity, and both return
     * false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(this);

        if (code != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(code)) {
                Dialog errorDialog = api.getErrorDialog(this, code, PLAY_SERVICES_RESOLUTION_REQUEST);
                errorDialog.show();
            } else {
                Log.i("PlayServices", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Loads emergency notices with a GET request and shows them in one AttentionDialog; failures
     * are ignored, so nothing is shown when offline.
     */
    private void fetchEmergencyInfo() {

        StringRequest request = new StringRequest(StringRequest.Method.GET, RLinks.getEmergency(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("EmergencyInfo", response);
                List<Message> emergencies = DataParser.parseEmergency(response);
                // A null or empty parse result shows no dialog.
                if (emergencies != null && emergencies.size() > 0) {
                    new AttentionDialog(MainActivity.this, emergencies).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Tagged so a pause cancels it before a late response can open a dialog.
        request.setTag(TAG);
        app.getQueue().add(request);
    }

    /**
     * Duplicates are allowed, so a listener added twice is called twice per back press.
     */
    public void setBackPressedInterface(BackPressedInterface bpi) {
        if (backPressedInterfaces == null) {
            backPressedInterfaces = new ArrayList<>();
        }
        backPressedInterfaces.add(bpi);
    }


    /**
     * Compares by identity and removes only the first match, leaving any duplicate registered.
     */
    public void removeBackPressedInterface(BackPressedInterface bpi) {
        if (backPressedInterfaces != null) {
            int index = -1;
            for (int i = 0; i < backPressedInterfaces.size(); i++) {
                if (backPressedInterfaces.get(i) == bpi) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                backPressedInterfaces.remove(index);
            }
        }
    }

    /**
     * Saves both ids before sendToken, which reads them back from settings and subscribes only
     * when both are non-empty.
     */
    @Override
    public void idsAvailable(String playerId, String registrationId) {
        // Store user's one signal ids
        app.getSettings().setUserId(playerId);
        app.getSettings().setPushToken(registrationId);

        sendToken();
    }

    public interface BackPressedInterface {
        void onUserBackPressed();
    }

    @Override
    public void onBackPressed() {
        // On the schedule and ticket tabs, registered listeners handle back press first
        if ((currentPage == 0 || currentPage == 2) && backPressedInterfaces != null && backPressedInterfaces.size() > 0) {
            // Listeners take over completely here; the double-press exit runs only if a listener
            // calls imitateBackpress itself.
            notifyBackPressedListeners();
        } else {
            // Pages 1 and 3, or an empty listener list, go straight to the double-press exit.
            imitateBackpress();
        }
    }

    /**
     * Calls every registered listener in order and skips nulls; a listener must not remove itself
     * inside this loop, as changing an ArrayList during for-each throws
     * ConcurrentModificationException.
     */
    private void notifyBackPressedListeners() {
        for (BackPressedInterface backPressedInterface : backPressedInterfaces) {
            if (backPressedInterface != null) {
                backPressedInterface.onUserBackPressed();
            }
        }
    }

    private boolean doubleBackToExitPressedOnce = false;

    /**
     * The first press shows the hint and arms the flag for 2000 ms; a second press in that window
     * calls the real back handling. Example: presses at 0 s and 1.5 s exit, while presses at 0 s
     * and 2.5 s each show the hint.
     */
    public void imitateBackpress() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;

        Toast.makeText(this, getString(R.string.back_hint), Toast.LENGTH_SHORT).show();
        // The no-argument Handler binds to the current thread's looper, here the main thread, so
        // the reset runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    private void setUpTabs() {
        tabsAdapter = new TabsAdapter(getSupportFragmentManager());

        tabsPager = findViewById(R.id.pager);
        tabsPager.setAdapter(tabsAdapter);
        tabsPager.addOnPageChangeListener(pageChangeListener);
        tabsPager.setCurrentItem(0);
        // With four pages a limit of 3 keeps every page in range of any other, so all fragments
        // stay alive once created.
        tabsPager.setOffscreenPageLimit(3);

        // setCurrentItem(0) on a pager already at 0 does not fire onPageSelected, so the first tab
        // is highlighted directly.
        selectTab(0);

        for (int i : tabArray) {
            findViewById(i).setOnClickListener(this);
        }

    }

    /**
     * Sends the push token, OneSignal id, language and ANDROID_ID as a GET subscribe request; the
     * response is only logged and errors are ignored.
     */
    private void sendToken() {

        String regId = app.getSettings().getPushToken();
        String oneSignalId = app.getSettings().getUserId();
        // ANDROID_ID is the platform's per-device identifier from Settings.Secure.
        String deveiceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        if (!TextUtils.isEmpty(regId) && !TextUtils.isEmpty(oneSignalId)) { // Subscribe only once both push token and user id are known

            StringRequest request = new StringRequest(StringRequest.Method.GET,
                    RLinks.getSubscribe(deveiceId, regId, app.getSettings().getLanguage(), oneSignalId),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Subscribe", response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            request.setTag(TAG);
            app.getQueue().add(request);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so a language change made while paused still reaches
        // prefsChangeListener.
        app.getSettings().setOnSharedPrefsChangeListener(prefsChangeListener);
        // Paired with startActivityTransitionTimer in onPause; the app object handles the timer
        // itself.
        app.stopActivityTransitionTimer();
        // Refreshed on each resume because tickets may have been read on other screens.
        updateUnreadTag();
        
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.startActivityTransitionTimer();
        // Cancelled requests deliver no response, so neither the emergency dialog nor the
        // subscribe log runs after a pause.
        app.getQueue().cancelAll(TAG);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            switch (key) {
                case "language":
                    // Rebuilding the activity reloads every view and fragment with the new
                    // language.
                    MainActivity.this.recreate();
                    break;
                // Recognised but deliberately does nothing.
                case "updatetime":

                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            // Paired with disconnect in onStop, so the client is connected only while the activity
            // is visible.
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Counts unread purchases plus unread subscription tickets from the database and shows the
     * total on the badge. Example: 2 purchases and 1 subscription ticket show "3"; a total of 0
     * hides the badge entirely.
     */
    public void updateUnreadTag () {

        int unreadTickets = TicketUtil.countUnreadPurchases(app.getDatabase());
        unreadTickets += TicketUtil.countUnreadSubscriptionTickets(app.getDatabase());

        if (unreadTickets > 0) {
            tvUnreadCount.setText(String.valueOf(unreadTickets));
            tvUnreadCount.setVisibility(View.VISIBLE);
        } else {
            tvUnreadCount.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a GoogleApiClient
     */
    protected synchronized void buildGoogleApiClient() {
        // Registers this activity for both connection callbacks; onConnected then reads the last
        // known location.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Picks one of three cases: only location missing requests location, unless a rationale should
     * be shown, in which case nothing happens; only storage missing shows an explanation dialog or
     * requests storage; both missing sends one combined request that also asks for read access.
     * With both granted nothing runs.
     */
    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Nothing is shown and the permission is not requested again
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_FINE_LOCATION);
            }
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal an explanation dialog is shown instead of the system
            // prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionsExplanationDialog dialog = PermissionsExplanationDialog.newInstance(this);
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The combined request uses the storage code; onRequestPermissionsResult finds the
            // location result in it by name.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Acts only on the location grant, found by name because the combined request carries several
     * permissions; storage results are not handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only location results are acted on, from the location request or the combined one.
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            case PERMISSION_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                int locationIndex = Arrays.asList(permissions).indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
                if (locationIndex >= 0
                        && grantResults[locationIndex] == PackageManager.PERMISSION_GRANTED) {
                    // The fused provider returns null when it has no fix yet, which the null check
                    // below covers.
                    mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(
                            mGoogleApiClient);
                    if (mCurrentLocation != null) {

                        // Coordinates and their time are saved before the broadcast, so receivers
                        // find fresh values in settings.
                        app.getSettings().setLatitude(mCurrentLocation.getLatitude());
                        app.getSettings().setLongitude(mCurrentLocation.getLongitude());
                        app.getSettings().setLocationUpdateTime(System.currentTimeMillis());

                        sendLocationRecievedBroadcast();
                    }
                }
            }
        }
    }

    /**
     * Reads the last location only when location permission is held; otherwise it re-runs
     * checkPermission, and a later grant reads the location in onRequestPermissionsResult.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
        } else {
            // Permission is not granted
            checkPermission();
        }
        // Without permission the field keeps any earlier value, so a location from a previous
        // connection is saved again with a new time.
        if (mCurrentLocation != null) {

            app.getSettings().setLatitude(mCurrentLocation.getLatitude());
            app.getSettings().setLongitude(mCurrentLocation.getLongitude());
            app.getSettings().setLocationUpdateTime(System.currentTimeMillis());

            sendLocationRecievedBroadcast();
        }
    }

    private void sendLocationRecievedBroadcast() {
        // Carries no extras; receivers must use the action string exactly and read coordinates
        // from settings.
        Intent intent = new Intent("location_recieved_intent");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        Log.d("Location", "got location, broadcast sent");
    }


    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("Location", "onConnectionSuspended");
        // Reconnects immediately after a suspension so location reads can resume.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed connection is only logged, so no location is stored for this session.
        Log.d("Location", "onConnectionFailed");
    }

    /**
     * Opens the intro for a result; lang_needed tells it whether to ask for a language, and the
     * chosen one comes back in onActivityResult.
     */
    public void openIntro(boolean isLangNeeded) {
        Intent intro = new Intent(this, IntroActivity.class);
        intro.putExtra("lang_needed", isLangNeeded);
        startActivityForResult(intro, REQUEST_CHANGE_LANG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the intro request applies a language; other results leave
        // settings unchanged.
        if (requestCode == REQUEST_CHANGE_LANG && resultCode == Activity.RESULT_OK) {
            String lang = data.getStringExtra("language");
            app.getSettings().setLanguage(lang);
        }
    }

    /**
     * Tells every registered fragment which page became visible; nothing happens before the first
     * registration.
     */
    private void notifyListeners(int position) {
        if (visibilityListeners != null) {
            for (FragmentVisibility fragmentVisibility : visibilityListeners) {
                if (fragmentVisibility != null) {
                    fragmentVisibility.onFragmentVisible(position);
                }
            }
        }
    }

    /**
     * The selected tab gets a solid colour and every other tab gets the drawable background back,
     * so exactly one tab looks selected.
     */
    private void selectTab(int position) {

        for (int i = 0; i < tabArray.length; i++) {
            if (i == position) {
                findViewById(tabArray[i])
                        .setBackgroundColor(
                                ContextCompat.getColor(
                                        this, R.color.tabs_red_selected));
            } else {
                findViewById(tabArray[i])
                        .setBackgroundResource(R.drawable.button_tab_red);
            }
        }


    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Highlight, page index and listeners are updated in that order, so listeners already
            // see the new currentPage.
            selectTab(position);
            currentPage = position;
            notifyListeners(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Tab clicks only move the pager; highlighting and listeners follow through onPageSelected.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tabSaraksts: {
                tabsPager.setCurrentItem(0);

                break;
            }
            case R.id.tabFavs: {
                tabsPager.setCurrentItem(1);

                break;
            }
            case R.id.tabTickets: {
                tabsPager.setCurrentItem(2);

                break;
            }
            case R.id.tabKontakti: {
                tabsPager.setCurrentItem(3);

                break;
            }
        }
    }

    /**
     * Creates a new fragment for each position; FragmentStatePagerAdapter may destroy and recreate
     * them, but all four stay alive under the offscreen limit.
     */
    public class TabsAdapter extends FragmentStatePagerAdapter {

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    return new SarakstsFragment();
                }
                case 1: {
                    return new FavsFragment();
                }
                case 2: {
                    return new TicketListFragment();
                }
                case 3: {
                    return new KontaktiFragment();
                }
                default:
                    // Unreachable while getCount returns 4.
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must match the length of tabArray and the cases in getItem.
            return 4;
        }

        public void openFirstPos() {

        }
    }

    public interface FragmentVisibility {
        void onFragmentVisible(int position);
    }

    /**
     * Like back-press listeners, created lazily and allowing duplicates.
     */
    public void setFragmentVisibilityListener(FragmentVisibility fragmentVisibility) {
        if (visibilityListeners == null) {
            visibilityListeners = new ArrayList<>();
        }
        visibilityListeners.add(fragmentVisibility);
    }

    /**
     * Identity match, removing only the first occurrence.
     */
    public void removeFragmentVisibilityListener(FragmentVisibility fragmentVisibility) {
        if (visibilityListeners != null) {
            int index = -1;
            for (int i = 0; i < visibilityListeners.size(); i++) {
                if (visibilityListeners.get(i) == fragmentVisibility) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                visibilityListeners.remove(index);
            }
        }
    }

    /**
     * When the pager is already on page 0, onPageSelected does not fire, so visibility listeners
     * are not told; readers must check the two fields themselves.
     */
    public void openList(String id) {
        shouldCheckFavsId = true;
        favIdToView = id;
        tabsPager.setCurrentItem(0);
    }
}
