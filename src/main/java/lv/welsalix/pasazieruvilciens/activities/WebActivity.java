/*
 * Hosts a WebView that loads a ticket-purchase page, watches each navigation for a payment-success
 * address and, from its query parameters, starts fetching the purchased single-use and
 * subscription tickets through TicketUtil. Files the page offers for download are handed to the
 * system DownloadManager. The id and destination path of the latest one are kept in fields so that
 * the completion broadcast can open that file in a viewer. A local broadcast raised when a ticket
 * can't be saved shows a retry dialog. Receivers are registered in lifecycle pairs: the completion
 * receiver in onCreate/onDestroy and the save-error receiver in onResume/onPause.
 */
package lv.welsalix.pasazieruvilciens.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.base.BaseActivity;
import lv.welsalix.pasazieruvilciens.custom.CookieHandler;
import lv.welsalix.pasazieruvilciens.util.GeneralUtils;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

/**
 * Also serves as the click listener for the back icon in its own layout.
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys read in onCreate: URL carries the page address, and TICKET_TYPE holds one
     * of the two TICKET_ constants, with TICKET_NORMAL used when the extra is absent.
     */
    public static final String URL = "url";
    public static final String TICKET_TYPE = "ticket_type";
    public static final int TICKET_NORMAL = 0;
    public static final int TICKET_MONTHLY = 1;
    final int storagePermissionRequestCode = 101;
    String pendingDownloadUrl;
    DownloadManager dm;
    /**
     * Id returned by the latest enqueue. The completion receiver queries only this id, so starting
     * another download replaces the one being tracked.
     */
    long downloadId;

    private static final String TAG = "Vilciens | " + WebActivity.class.getSimpleName();

    //region Vari
    private App app;

    private int type;

    private WebView wv;
    private ProgressBar progressBar;
    private CookieHandler cookieHandler;

    /**
     * Local action that downloadErrorReciever listens for; its intents carry the ticket id under
     * the extra ticket_uuid.
     */
    private IntentFilter failedToSaveFilter = new IntentFilter("failed_save_ticket");
    /**
     * Path inside the public Downloads folder, built by the download listener and read back by the
     * completion receiver to open the file.
     */
    private String fileLocation;
    /**
     * Handed to every TicketUtil call made here. onDestroy clears whatever is still queued on it
     * and then sets it to null.
     */
    private Handler requestCallbackHandler = new Handler();

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is the custom App, which supplies the settings, the request queue
        // and the transition timer used below.
        app = (App) getApplicationContext();

        setContentView(R.layout.activity_web);

        cookieHandler = new CookieHandler(this);

        initWv();

        progressBar = findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.pv_brown), PorterDuff.Mode.SRC_IN);

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.web_ticket_normal);
        findViewById(R.id.ivBack).setOnClickListener(this);

        // Registered here and unregistered in onDestroy, so a download that completes while the
        // activity is paused is still noticed.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        type = getIntent().getIntExtra(TICKET_TYPE, TICKET_NORMAL);
        String url = getIntent().getStringExtra(URL);
        // The id is appended with a leading &, so the incoming URL must already carry a query
        // string; for example, a URL ending in ?lang=lv becomes ?lang=lv&client_app_id=ID.
        url += "&client_app_id=" + app.getSettings().getClientAppId();
        GeneralUtils.log(TAG, "Loading url: " + url);
        loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GeneralUtils.log(TAG, "onResume");
        // Paired with the unregister in onPause, so the retry dialog can only appear while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(downloadErrorReciever, failedToSaveFilter);
        // Stopping the timer here and starting it in onPause brackets the time this activity is
        // visible.
        app.stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(downloadErrorReciever);
        app.startActivityTransitionTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(downloadCompleteReceiver);
        // Cancels the requests in the app queue that are tagged with this class's name.
        app.getQueue().cancelAll(getClass().getName());
        requestCallbackHandler.removeCallbacksAndMessages(null);
        requestCallbackHandler = null;
    }

    //region Loading
    private void loadUrl(String url) {
        wv.loadUrl(url);
    }
    //endregion

    //region Initialization
    private WebChromeClient chromeClient = new WebChromeClient() {
        // Shows the bar again when a new load starts reporting progress, and hides it once the
        // WebView reports 100.
        public void onProgressChanged(WebView view, int progress) {
            setProgressBar(progress);
            if (progress == 100) {
                hideBar();
            }

            super.onProgressChanged(view, progress);
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every path ends in loadUrl followed by return true, so each navigation stays inside
            // this WebView. The payment-success branch only adds ticket fetching before that same
            // load.
            GeneralUtils.log(TAG, "shouldOverrideUrlLoading: " + url.toLowerCase());

            String purchaseGuid;

            // After a successful payment, fetch the purchased tickets before continuing
            if (url.toLowerCase().contains("/ajax/ticket/payment_succesfull/")) {
                // The merchant reference serves as the purchase guid. The character class stops at
                // the first non-alphanumeric character, so _merchantRef=AB12&x=1 yields AB12.
                // Without a match nothing can be fetched and the page simply loads.
                Pattern pattern = Pattern.compile("_merchantRef=([a-zA-Z0-9]+)");
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    purchaseGuid = matcher.group(1);
                    GeneralUtils.log(TAG, "purchaseGuid: " + purchaseGuid);
                } else {
                    loadUrl(url);
                    return true;
                }

                // Only the presence of this parameter matters. Its value, for example 1, is logged
                // but never compared, and a single loadPurchase plus downloadTicket pair covers
                // the whole purchase.
                pattern = Pattern.compile("contains_single_use_tickets=([a-zA-Z0-9]+)");
                matcher = pattern.matcher(url);
                if (matcher.find()) {
                    String containsSingleUseTickets = matcher.group(1);

                    // The group is not optional, so after a successful find it always holds at
                    // least one character.
                    if (containsSingleUseTickets != null) {
                        GeneralUtils.log(TAG, "containsSingleUseTickets: " + containsSingleUseTickets);
                        Toast.makeText(getApplicationContext(), getString(R.string.downloading_ticket_data), Toast.LENGTH_SHORT).show();

                        Runnable successRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.ticket_download_successful), Toast.LENGTH_LONG).show();
                            }
                        };

                        Runnable failureRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.ticket_download_failed_etc), Toast.LENGTH_LONG).show();
                            }
                        };
                        TicketUtil.loadPurchase(app, purchaseGuid, requestCallbackHandler, successRunnable, failureRunnable);
                        TicketUtil.downloadTicket(app, purchaseGuid);
                    }
                }

                // Subscription ids are joined by semicolons: contains_subscription_tickets=7;9
                // yields ids 7 and 9. Each id gets its own getTicketData call and its own pair of
                // toasts, and split drops a trailing empty piece.
                pattern = Pattern.compile("contains_subscription_tickets=([a-zA-Z0-9;]+)");
                matcher = pattern.matcher(url);
                if (matcher.find()) {
                    String containsSubscriptionTickets = matcher.group(1);

                    if (containsSubscriptionTickets != null) {
                        GeneralUtils.log(TAG, "containsSubscriptionTickets: " + containsSubscriptionTickets);

                        for (String subscriptionTicketId : containsSubscriptionTickets.split(";")) {
                            GeneralUtils.log(TAG, "subscriptionTicketId: " + subscriptionTicketId);
                            Toast.makeText(getApplicationContext(), getString(R.string.downloading_ticket_data), Toast.LENGTH_SHORT).show();

                            GeneralUtils.RunnableWithData successRunnable = new GeneralUtils.RunnableWithData() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.ticket_download_successful), Toast.LENGTH_LONG).show();
                                }
                            };

                            Runnable failureRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.ticket_download_failed_etc), Toast.LENGTH_LONG).show();
                                }
                            };
                            TicketUtil.getTicketData(app, purchaseGuid, subscriptionTicketId, false, requestCallbackHandler, successRunnable, failureRunnable);
                        }
                    }
                }
            }

            loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Flushes cookies through CookieHandler after each finished page.
            cookieHandler.flush();
        }
    };

    private String getUserAgent() {
        String defaultUA = wv.getSettings().getUserAgentString();
        // Reads wv's current settings, so it can only be called after initWv has assigned wv. The
        // default string is kept and the marker is appended to it.
        return defaultUA + " PV/2.1.7";
    }

    private void initWv() {
        wv = findViewById(R.id.wv);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.getSettings().setAppCacheEnabled(true);
        wv.getSettings().setAllowFileAccess(false);
        wv.setWebChromeClient(chromeClient);
        wv.setWebViewClient(webViewClient);
        wv.getSettings().setUserAgentString(getUserAgent());
        wv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // DownloadManager runs outside the WebView, so the session cookie and user agent
                // are copied onto the request as headers. Without them the server would see a
                // request with no session.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                pendingDownloadUrl = url;
                request.setMimeType(mimetype);
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading file...");
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Built from the same guessFileName arguments as the destination below, so this
                // path names the file that DownloadManager writes. The completion receiver relies
                // on the two matching.
                fileLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                fileLocation = fileLocation.concat("/").concat(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                downloadId = dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion

    //region ProgressBar
    private void hideBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void setProgressBar(int progress) {
        // Makes the bar visible again when a new page starts loading after hideBar.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
    }
    //endregion

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Walks back through the WebView history first and only leaves the activity when there is
        // none. The back icon, by contrast, always finishes the activity.
        if (wv.canGoBack()) {
            wv.goBack();
        } else {
            super.onBackPressed();
        }
    }


    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // Queries only the tracked downloadId. Completion broadcasts for other downloads
            // either fail this check or find a different status.
            Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId));
            // A download that failed, or that the query no longer finds, has no file to open.
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                try {
                    // Opens the path stored when the download was enqueued. Any exception is
                    // turned into a toast, so a missing file never crashes the receiver.
                    File file = new File(Uri.parse(fileLocation).getPath());
                    String path = file.getAbsolutePath();
                    openFile(path);
                } catch (Exception e) {
                    Log.e("error", "Could not open the downloaded file");
                    Toast.makeText(getApplicationContext(), "Could not open the downloaded file", Toast.LENGTH_LONG).show();
                }
            }
            // The cursor is closed on every path, including when moveToFirst fails or the status
            // is not successful.
            if (cursor != null) cursor.close();
        }
    };

    private BroadcastReceiver downloadErrorReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id of the ticket that failed to save. The retry reuses it, so it is captured
            // before the dialog is built.
            String guid = intent.getStringExtra("ticket_uuid");
            AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
            // The negative button has no listener, so pressing it only dismisses the dialog and
            // leaves the page as it was.
            builder.setMessage(R.string.cant_save_ticket)
                    .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Toast.makeText(getApplicationContext(), getString(R.string.downloading_ticket_data), Toast.LENGTH_SHORT).show();

                                Runnable successRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), getString(R.string.ticket_download_successful), Toast.LENGTH_LONG).show();
                                    }
                                };

                                Runnable failureRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), getString(R.string.ticket_download_failed_etc), Toast.LENGTH_LONG).show();
                                    }
                                };

                                // Retries with the same loadPurchase and downloadTicket pair used
                                // after a single-use purchase.
                                TicketUtil.loadPurchase(app, guid, requestCallbackHandler, successRunnable, failureRunnable);
                                TicketUtil.downloadTicket(app, guid);
                            }
                        }
                    })
                    .setNegativeButton(R.string.continue_purchase, null);
            builder.show();

        }
    };

    private void openFile(String outputPath) {
        try {
            Intent target = new Intent(Intent.ACTION_VIEW);
            File file = new File(outputPath);
            // Any failure to start a viewer, including having no app for the type, falls into the
            // catch. It only shows a toast, and the file remains in Downloads.
            target.setDataAndType(Uri.fromFile(file), getMimeType(outputPath));
            startActivity(target);
        } catch (Exception e) {
            Toast.makeText(this, "No viewing application detected. File saved in download folder", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the type from the extension of the path. For example, a path ending in ticket.pdf
     * gives application/pdf, while a name without a known extension gives null and leaves the
     * intent with no type.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
