/*
 * Hosts a four-page ViewPager whose custom tab views switch pages, and on creation sets up the
 * tabs, asks for location and storage permissions, builds a Play services location client, fetches
 * emergency messages, clears the launcher badge and registers for OneSignal push ids. Fragments
 * can register FragmentVisibility listeners, which are told the index of each selected page, and
 * BackPressedInterface listeners, which take over the back key on pages 0 and 2. On other pages
 * the back key must be pressed twice within two seconds to exit. The last known location is saved
 * to the app settings and announced by a local broadcast. Volley requests carry the class name as
 * tag so onPause can cancel them all, and a preference listener set in onResume recreates the
 * activity when the language key changes.
 */
package lv.welsalix.pasazieruvilciens;

import android.Manifest;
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

public class MainActivity extends BaseActivity
    implements View.OnClickListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, OneSignal.IdsAvailableHandler {


  /**
   * Used both as a log tag and as the Volley request tag that onPause passes to cancelAll, so
   * pending emergency and subscribe requests are dropped once the activity pauses.
   */
  private final String TAG = this.getClass().getName();
  private TabsAdapter tabsAdapter;
  private App app;
  private ViewPager tabsPager;
  /**
   * Index of the last selected page, written by pageChangeListener and read by onBackPressed; it
   * stays 0 until a page is selected, matching the pager's starting item.
   */
  public int currentPage;
  /**
   * Both listener lists are created lazily on the first add, so every reader checks for null
   * first.
   */
  private List<FragmentVisibility> visibilityListeners;
  private List<BackPressedInterface> backPressedInterfaces;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    app = (App) getApplicationContext();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setUpTabs();

    checkPermission();
    // The client is only built here; onStart, which runs after onCreate, connects it, so
    // mGoogleApiClient is already set by then.
    buildGoogleApiClient();

    fetchEmergencyInfo();

    // A count of 0 clears any number shown on the launcher icon.
    ShortcutBadger.applyCount(this, 0);
    // Registers this activity as the handler; idsAvailable then stores the ids and sends the
    // subscribe request.
    OneSignal.idsAvailable(this);
  }


  /**
   * Returns true only when Play services report SUCCESS. A resolvable error shows the library's
   * dialog with request code 3000; any other error logs and finishes the activity. Both failure
   * paths return false.
   */
  private boolean checkPlayServices() {
    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

    if (resultCode != ConnectionResult.SUCCESS) {
      if (googleApiAvailability.isUserResolvableError(resultCode)) {
        googleApiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
      } else {
        Log.i("PlayServices", "This device is not supported.");
        finish();
      }
      return false;
    }
    return true;
  }

  /**
   * Sends a GET to the emergency URL and parses the body with DataParser; the dialog appears only
   * for a non-null, non-empty message list. Network errors are ignored, so nothing is shown on
   * failure.
   */
  private void fetchEmergencyInfo() {
    StringRequest stringRequest = new StringRequest(RLinks.getEmergency(),
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            Log.d("EmergencyInfo", response);
            List<Message> messages = DataParser.parseEmergency(response);
            if (messages != null && messages.size() > 0) {
              new AttentionDialog(MainActivity.this, messages).show();
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

      }
    });

    stringRequest.setTag(TAG);
    app.getQueue().add(stringRequest);
  }

  /**
   * Appends without checking for duplicates, so a listener added twice is called twice per back
   * press.
   */
  public void setBackPressedInterface(BackPressedInterface bpi) {
    if (backPressedInterfaces == null) {
      backPressedInterfaces = new ArrayList<>();
    }
    backPressedInterfaces.add(bpi);
  }

  /**
   * Matches by reference rather than equals and removes only the first match, so one copy of a
   * listener added twice stays registered.
   */
  public void removeBackPressedInterface(BackPressedInterface bpi) {
    if (backPressedInterfaces != null) {
      int toRemove = -1;
      for (int i = 0; i < backPressedInterfaces.size(); i++) {
        if (backPressedInterfaces.get(i) == bpi) {
          toRemove = i;
          break;
        }
      }
      if (toRemove != -1) {
        backPressedInterfaces.remove(toRemove);
      }
    }
  }

  @Override
  public void idsAvailable(String userId, String registrationId) {
    app.getSettings().setUserId(userId);
    app.getSettings().setPushToken(registrationId);
    sendToken();
  }

  public interface FragmentVisibility {
    void onFragmentVisible(int fragment);
  }

  /**
   * Request code for the location-only permission request.
   */
  static final int PERMISSION_FINE_LOCATION = 33;
  /**
   * Shared by the storage-only request and the combined storage-and-location request in
   * checkPermission.
   */
  public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 55;
  private final int REQUEST_CHANGE_LANG = 11;
  /**
   * Set together with shouldCheckFavsId by openList; this class only writes them.
   */
  public String favIdToView = "";
  public boolean shouldCheckFavsId;
  /**
   * Keeps the last fused location between calls, so onConnected can resend an earlier fix when no
   * new one is read.
   */
  private Location mCurrentLocation;


  public interface BackPressedInterface {
    void onUserBackPressed();
  }

  /**
   * Positions 0 to 3 map to SarakstsFragment, FavsFragment, TicketListFragment and
   * KontaktiFragment, the same order as tabArray and onClick. Any other position returns null, but
   * getCount limits the pager to those four.
   */
  public class TabsAdapter extends FragmentStatePagerAdapter {

    public TabsAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case 0:
          return new SarakstsFragment();
        case 1:
          return new FavsFragment();

        case 2:
          return new TicketListFragment();

        case 3:
          return new KontaktiFragment();
        default:
          return null;
      }
    }

    @Override
    public int getCount() {
      return 4;
    }

    public void openFirstPos() {
    }
  }

  @Override
  public void onBackPressed() {
    // On pages 0 and 2 with at least one listener, the key goes only to the listeners and the
    // activity does not exit; imitateBackpress is public, so a listener can call it to get the
    // usual exit behaviour.
    if ((currentPage == 0 || currentPage == 2) && backPressedInterfaces != null
        && backPressedInterfaces.size() > 0) {
      notifyBackPressedListeners();
    } else {
      imitateBackpress();
    }
  }

  private void notifyBackPressedListeners() {
    // Calls every registered listener in registration order, skipping null entries.
    for (BackPressedInterface bpi : backPressedInterfaces) {
      if (bpi != null) {
        bpi.onUserBackPressed();
      }
    }
  }

  /**
   * True only during the two-second window after the first back press.
   */
  private boolean doubleBackToExitPressedOnce = false;

  /**
   * The first press sets the flag, shows the hint and schedules a reset after 2000 ms; a second
   * press inside that window calls the real back handling. Example: presses at 0 ms and 1500 ms
   * exit, while presses at 0 ms and 2500 ms show the hint twice.
   */
  public void imitateBackpress() {
    if (doubleBackToExitPressedOnce) {
      super.onBackPressed();
      return;
    }

    this.doubleBackToExitPressedOnce = true;
    Toast.makeText(this, getString(R.string.back_hint), Toast.LENGTH_SHORT).show();

    // A Handler built with no arguments posts to the calling thread's looper, here the main
    // thread, so the reset runs on the UI thread.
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
    // pageChangeListener and tabArray are field initializers, which run when the object is
    // constructed and before onCreate, so both are set here even though they are declared further
    // down.
    tabsPager.addOnPageChangeListener(pageChangeListener);
    tabsPager.setCurrentItem(0);
    // With four pages, a limit of 3 keeps every page alive from any position, so the state adapter
    // does not destroy fragments while the user swipes.
    tabsPager.setOffscreenPageLimit(3);
    // Colours the first tab directly, because the tab highlight otherwise changes only in
    // onPageSelected.
    selectTab(0);

    for (int i : tabArray) {
      findViewById(i).setOnClickListener(this);
    }
  }

  /**
   * The ANDROID_ID, push token, language and OneSignal user id are built into the subscribe URL;
   * the response is only logged and errors are ignored.
   */
  private void sendToken() {
    final String token = app.getSettings().getPushToken();
    final String userId = app.getSettings().getUserId();
    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(userId)) {
      return;
    }

    StringRequest stringRequest = new StringRequest(RLinks.getSubscribe(androidId, token,
        app.getSettings().getLanguage(), userId), new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Log.d("Subscribe", response);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

      }
    });

    stringRequest.setTag(TAG);
    app.getQueue().add(stringRequest);
  }

  /**
   * A change to the "language" key recreates the activity so its views reload with the new
   * language; "updatetime" is accepted but does nothing.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
          switch (key) {
            case "language":
              recreate();
              break;
            case "updatetime":

              break;
          }
        }
      };


  @Override
  protected void onResume() {
    super.onResume();
    // Registered on each resume so language changes made while this activity is in front are
    // picked up.
    app.getSettings().setOnSharedPrefsChangeListener(prefsChangeListener);
    // Paired with startActivityTransitionTimer in onPause, so the app timer runs only while this
    // activity is paused.
    app.stopActivityTransitionTimer();

    TextView notification = findViewById(R.id.undread_count);
    // The badge count comes from the database on every resume, so it reflects tickets read on
    // other screens.
    int unreadCount = TicketUtil.countUnreadPurchases(app.getDatabase());
    if (unreadCount > 0) {
      notification.setText(String.valueOf(unreadCount));
      notification.setVisibility(View.VISIBLE);
    } else {
      notification.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    app.startActivityTransitionTimer();
    app.getQueue().cancelAll(TAG);
  }


  /***** Google Location *****/
  @Override
  protected void onStart() {
    super.onStart();
    // Connection follows the visible lifetime: connect in onStart, disconnect in onStop.
    if (mGoogleApiClient != null) {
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

  protected synchronized void buildGoogleApiClient() {
    mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
  }

  /**
   * Three cases are handled. If location is missing and storage granted, location is requested
   * unless a rationale should be shown, in which case nothing happens. If storage is missing and
   * location granted, the explanation dialog is shown when a rationale is due, otherwise storage
   * is requested. If both are missing, one combined request asks for write storage, location and
   * read storage. When both are granted nothing is done.
   */
  private void checkPermission() {
    if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED)
        && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED)) {
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.ACCESS_FINE_LOCATION)) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            PERMISSION_FINE_LOCATION);
      }
    } else if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
        && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED)) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        PermissionsExplanationDialog.newInstance(this).show();
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
      }

    } else if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
        && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED)) {
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.READ_EXTERNAL_STORAGE},
          MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      // The location-only request uses PERMISSION_FINE_LOCATION. The combined request in
      // checkPermission uses MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, so its location result
      // is found by name.
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
      case PERMISSION_FINE_LOCATION: {
        // If request is cancelled, the result arrays are empty.
        int locationIndex = Arrays.asList(permissions).indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
        // indexOf gives -1 for a cancelled request with empty arrays and for the storage-only
        // request, so the location is read only when location was requested and granted.
        if (locationIndex >= 0 && grantResults[locationIndex] == PackageManager.PERMISSION_GRANTED) {
          // getLastLocation can return null when no fix is cached, so nothing is saved or
          // broadcast in that case.
          mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
          if (mCurrentLocation != null) {
            app.getSettings().setLatitude(mCurrentLocation.getLatitude());
            app.getSettings().setLongitude(mCurrentLocation.getLongitude());
            app.getSettings().setLocationUpdateTime(System.currentTimeMillis());
            sendLocationRecievedBroadcast();
          }
        }

        return;
      }
    }
  }


  @Override
  public void onConnected(Bundle bundle) {
    // Without the permission the request flow starts again, and the null check below may still
    // resend a location kept from an earlier call.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    } else {
      checkPermission();
    }

    if (mCurrentLocation != null) {
      app.getSettings().setLatitude(mCurrentLocation.getLatitude());
      app.getSettings().setLongitude(mCurrentLocation.getLongitude());
      // The timestamp is stored with the coordinates so other code can tell how old the saved
      // position is.
      app.getSettings().setLocationUpdateTime(System.currentTimeMillis());
      sendLocationRecievedBroadcast();
    }
  }

  private void sendLocationRecievedBroadcast() {
    // Receivers must register for exactly this action string; the broadcast stays inside the app
    // through LocalBroadcastManager.
    Intent intent = new Intent("location_recieved_intent");
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    Log.d("Location", "got location, broadcast sent");
  }

  @Override
  public void onConnectionSuspended(int i) {
    Log.d("Location", "onConnectionSuspended");
    // Asks to reconnect right away after the connection is suspended.
    mGoogleApiClient.connect();
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.d("Location", "onConnectionFailed");

  }

  /**
   * Started for a result with REQUEST_CHANGE_LANG so that onActivityResult can save the language
   * the intro screen returns.
   */
  private void openIntro(boolean showLang) {
    Intent i = new Intent(this, IntroActivity.class);
    i.putExtra("lang_needed", showLang);
    startActivityForResult(i, REQUEST_CHANGE_LANG);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a RESULT_OK reply to the language request is handled; other codes and results are
    // ignored.
    if (requestCode == REQUEST_CHANGE_LANG && resultCode == RESULT_OK) {
      String lang = data.getStringExtra("language");
      app.getSettings().setLanguage(lang);
    }
  }


  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
      selectTab(position);
      currentPage = position;
      notifyListeners(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
  };

  private void notifyListeners(int position) {
    if (visibilityListeners != null) {
      for (FragmentVisibility listener : visibilityListeners) {
        if (listener != null) {
          listener.onFragmentVisible(position);
        }
      }
    }
  }

  /**
   * Array index equals page index, so this order must match TabsAdapter.getItem and onClick.
   */
  private int[] tabArray = new int[]{R.id.tabSaraksts, R.id.tabFavs, R.id.tabTickets, R.id.tabKontakti};

  /**
   * The selected tab gets a flat colour, and every other tab gets the drawable background back, so
   * only one tab is highlighted at a time.
   */
  private void selectTab(int position) {
    for (int i = 0; i < tabArray.length; i++) {
      if (i == position) {
        findViewById(tabArray[i]).setBackgroundColor(ContextCompat.getColor(this, R.color.tabs_red_selected));
      } else {
        findViewById(tabArray[i]).setBackgroundResource(R.drawable.button_tab_red);
      }
    }
  }


  /**
   * Tab views only move the pager; highlighting and listener calls follow from onPageSelected.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tabFavs:
        tabsPager.setCurrentItem(1);
        break;
      case R.id.tabKontakti:
        tabsPager.setCurrentItem(3);
        break;
      case R.id.tabSaraksts:
        tabsPager.setCurrentItem(0);
        break;
      case R.id.tabTickets:
        tabsPager.setCurrentItem(2);
        break;
    }
  }

  protected GoogleApiClient mGoogleApiClient = null;
  /**
   * Request code for the Play services error dialog in checkPlayServices.
   */
  private int PLAY_SERVICES_RESOLUTION_REQUEST = 3000;

  /**
   * Same lazy creation and duplicate rules as setBackPressedInterface.
   */
  public void setFragmentVisibilityListener(FragmentVisibility fragment) {
    if (visibilityListeners == null) {
      visibilityListeners = new ArrayList<>();
    }
    visibilityListeners.add(fragment);
  }

  /**
   * Removes only the first listener that is the same object.
   */
  public void removeFragmentVisibilityListener(FragmentVisibility fragment) {
    if (visibilityListeners != null) {
      int toRemove = -1;
      for (int i = 0; i < visibilityListeners.size(); i++) {
        if (visibilityListeners.get(i) == fragment) {
          toRemove = i;
          break;
        }
      }
      if (toRemove != -1) {
        visibilityListeners.remove(toRemove);
      }
    }
  }


  /**
   * The flag and id are set before the page switch, so listeners notified of page 0 can already
   * read them. If page 0 is already showing, ViewPager does not call onPageSelected, so no
   * listener is notified.
   */
  public void openList(String favId) {
    shouldCheckFavsId = true;
    favIdToView = favId;
    tabsPager.setCurrentItem(0);
  }
}
