/*
 * Hosts one web page in a WebView under the app toolbar, starting from a bundled asset page, a
 * saved state or a URL from a string resource. onCreate sets up the WebView and attaches
 * ChromeClient for storage quota and location prompts and UrlOverrideClient, which decides for
 * each URL whether the WebView loads it or another app opens it. pageLoading and refreshMenuItem
 * tie page callbacks to a spinner on the refresh menu item. geoCallback and geoOrigin carry a
 * pending location request from the prompt to onRequestPermissionsResult. The lifecycle methods
 * pause and resume the WebView and cookie syncing.
 */
package com.lanrelio.newappbebvoo;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook67614 extends AndromoActivity {
    
    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Facebook67614_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    WebView webView;
    MenuItem refreshMenuItem;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field starts at -1, so a new session id is created only when none is set yet.
        if (this.sessionId == -1) {
            this.sessionId = AppSession.createSessionId(this);
        }

        // Set activity title in Toolbar
        this.setToolbarTitle(R.string.Facebook67614_activity_title);

        // Must run before any CookieSyncManager.getInstance call, and onResume, onPause and
        // onPageFinished all make that call.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // Turns on the WebView geolocation setting only when the flag is set; the prompt handler
        // in ChromeClient checks the same flag.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Catch links to other web addresses
        webView.setWebViewClient(new UrlOverrideClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving
        // "/data/data/com.lanrelio.newappbebvoo/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow viewing of mixed HTTP/HTTPS content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These methods first appeared in API 21, hence the version guard; mixed content gets
            // the compatibility mode rather than being blocked, and third-party cookies are
            // accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The plugin setting is applied only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable or disable pinch zoom support
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons are always hidden, while pinch zoom and wide viewport follow
        // zoomEnabled; field initializers run before onCreate, so zoomEnabled is already true
        // here.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Intercept download requests
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Asks another app to view the download with its MIME type; if no app matches, the
                // URL is passed to FeatureCheck.openUrl instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    FeatureCheck.openUrl(webView.getContext(), url);
                }

            }
        });

        String pageName = "";

        Intent intent = getIntent();

        if (intent != null) {
            pageName = intent.getStringExtra("com.lanrelio.newappbebvoo.NAVIGATION_PAGE");
        }

        if (pageName != null && !pageName.equals("")) {
            String startUrl = "file:///android_asset/Facebook67614" + pageName;
            webView.loadUrl(startUrl);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Facebook67614_webview_content));
        }

        // Show content ad
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so page callbacks can later swap the item's action view.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // The page may have started loading before the menu existed, when startRefreshAnimation
        // had no item to change; this restarts the spinner.
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);

    }

    protected final void startRefreshAnimation() {

        // Does nothing until onCreateOptionsMenu has stored the item. onPageFinished undoes the
        // change by setting the action view back to null.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(Facebook67614.this));
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show content ad
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean openExternally = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check if we should go back in browser history rather than close the page
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // Reloads the current page; the resulting onPageStarted call shows the spinner again.
        if (itemId == R.id.refresh) {

            if (webView != null) {
                webView.reload();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup, access and
     * invocation exceptions are swallowed, so a missing method just does nothing.
     */
    private void invokeWebViewMethod(String name) {

        if (webView != null) {

            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {
                // Couldn't find requested method in the WebView class
            }
            catch (IllegalAccessException e) {
                // Couldn't access requested method in the WebView class
            }
            catch (InvocationTargetException e) {
                // Exception thrown by invoked method in the WebView class
            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        this.invokeWebViewMethod("onPause");
        // Stops cookie syncing while the activity is in the background; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();

    }

    /**
     * Initialized to -1 and not read or written anywhere else in this class.
     */
    private int lastErrorCode = -1;

    private boolean pageLoading = false;

    private boolean geolocationEnabled = false;

    private GeolocationPermissions.Callback geoCallback = null;

    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Matches only the location request started by ChromeClient, and only while its callback
        // and origin are still pending; any other result goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {

            boolean permissionGranted = false;

            // Grants only if every result is PERMISSION_GRANTED. An empty array, as from an
            // interrupted request, counts as denied.
            if (grantResults.length > 0) {
                permissionGranted = true;

                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                    }
                }
            }

            // The last argument false means the WebView does not keep the decision. Clearing the
            // fields afterwards stops a later result from reusing a stale callback.
            geoCallback.invoke(geoOrigin, permissionGranted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    private boolean zoomEnabled = true;

    @Override
    protected void onResume() {
        super.onResume();

        // Run after super.onResume so the WebView resumes its timers and media; on onPause the
        // matching call runs after super.onPause.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The history saved here is what onCreate restores when no navigation page extra is given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Package-private and read in onCreate, where -1 marks that no session id exists yet.
     */
    int sessionId = -1;

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Storage quota has been exhausted: grant twice the estimated size
            long newSize = estimatedSize * 2;
            // Grants double the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(newSize);

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {

                // Grants at once only when both fine and coarse location are already held;
                // otherwise the request is saved and permission is requested.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook67614.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Facebook67614.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {

                    // Save details of new request in case we have to defer it for rationale
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Asks the system directly unless either permission needs a rationale; in that
                    // case a dialog explains first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook67614.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook67614.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Facebook67614.this, locationPermissions, 1);
                    }
                    else {

                        // Ask for permission
                        String permissionRequest = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked.
                                        ActivityCompat.requestPermissions(Facebook67614.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }

                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog counts as a refusal, the same as the No
                                // button.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };


                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook67614.this);
                        builder.setMessage(permissionRequest).setPositiveButton(android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, dialogClickListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            }
            else {
                // With geolocation turned off, every origin is refused without prompting.
                callback.invoke(origin, false, false);
            }

        }

    }

    /**
     * Its methods return true when the URL is handled outside the WebView or blocked, and false
     * when the WebView should load it. lastUrl records the last URL seen, so a later about:blank
     * can be redirected.
     */
    private final class UrlOverrideClient extends WebViewClient {

        /**
         * Starts empty; an empty or null URL passed to the string overload of
         * shouldOverrideUrlLoading is stored here too.
         */
        String lastUrl = "";

        /**
         * Returns true once an activity starts; any exception shows a toast and returns false.
         * handleUrl returns true whatever this returns.
         */
        private boolean openUriWithIntent(Uri uri, String intentAction) {

            lastUrl = uri.toString();

            try {
                Intent intent = FeatureCheck.createIntent(uri, intentAction);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {

                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

            }

            return false;

        }

        /**
         * A messageId of 0 means a failure shows no toast.
         */
        private boolean startIntentSafely(String action, Uri uri, int messageId) {

            lastUrl = uri.toString();

            try {

                Intent intent = new Intent(action, uri);

                startActivity(intent);

                return true;
            }
            catch (Exception e) {

                // Show the given message, if any
                if (messageId != 0) {
                    Toast.makeText(Facebook67614.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }

            }

            return false;

        }

        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links never reach the WebView: a failure to open one shows a toast, and both
            // outcomes return true.
            if (UriUtils.isAppLink(uri)) {

                if (!FeatureCheck.openAppLink(Facebook67614.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                return true;

            }
            else {

                // Each scheme branch returns true even when no app could take the intent, so the
                // WebView never tries to load these schemes.
                if ("tel".equals(scheme)) {

                    // Open phone dialer with provided number
                    startIntentSafely(Intent.ACTION_DIAL, IntentFactory.withFlags(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
                    return true;

                }

                else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {

                    // Open SMS app
                    openUriWithIntent(IntentFactory.withFlags(uri, 5432), scheme);
                    return true;

                }

                else if ("mailto".equals(scheme)) {

                    // Open email app
                    startIntentSafely(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_email_clients_configured);
                    return true;

                }

                else if ("geo".equals(scheme)) {

                    // Open map app with the provided location
                    startIntentSafely(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;

                }

                else if ("market".equals(scheme)) {

                    // Open Google Play app to show store link/item
                    startIntentSafely(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;

                }

                else if ("vnd.youtube".equals(scheme)) {

                    // Open YouTube app to show requested playlist/video
                    startIntentSafely(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;

                }

                else if (openExternally) {

                    // User tapped link while in external browsing mode so don't open link in the WebView
                    String intentUrl = null;
                    Uri webUri = null;

                    try {

                        // Let the WebView load this URL itself
                        if (UriUtils.hasIntentPrefix(uri)) {
                            lastUrl = url;
                            return false;
                        }

                        // Convert to a web URI
                        webUri = IntentFactory.toWebUri(uri);
                        intentUrl = webUri.toString();

                        try {

                            // Open the new web URL in a suitable app if one is installed
                            FeatureCheck.openUrl(view.getContext(), intentUrl);
                        }
                        catch (ActivityNotFoundException ex) {

                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = intentUrl;
                        return true;

                    }
                    catch (Exception ex) {
                        // Ignore this exception.
                    }

                    // Chooses the URL to show in the failure toast: the intent-prefixed link
                    // without its prefix, the converted web URI if conversion worked, or the
                    // original URI.
                    if (UriUtils.hasIntentPrefix(uri)) {
                        String invalidLink = UriUtils.stripIntentPrefix(UriUtils.getDisplayUrl(uri));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, invalidLink), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    else if (webUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(webUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }

                    return true;

                }
                else if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(url)) {

                    // Check whether the last URL used one of the schemes handled above
                    String lastUrl = this.lastUrl;
                    Uri lastUri = Uri.parse(this.lastUrl);
                    boolean validUrl = false;

                    if (lastUri != null) {

                        String lastScheme = lastUri.getScheme();

                        if (UriUtils.APP_LINK_SCHEME.equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            validUrl = true;
                        }
                    }

                    if (validUrl) {

                        // Handle the last URL again
                        handleUrl(view, lastUri);

                        return true;
                    }
                    else {

                        // Load the last URL instead of the blank page
                        view.loadUrl(lastUrl);

                        return true;
                    }
                }
                else {
                    // Ordinary URLs are recorded and loaded by the WebView.
                    lastUrl = url;
                    return false;
                }

            }
            
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Block loading of empty URLs
            if (url == null || url.equals("")) {
                // Null and empty URLs are blocked, and lastUrl takes that value.
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));

        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // The request-based overload from API 24 goes straight to handleUrl, without the
            // empty-URL check in the string overload.
            return handleUrl(webView, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets the flag before starting the spinner, so a menu created during the load can
            // still show it.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
            }

            // Flushes cookies from the finished page to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

    }

}
