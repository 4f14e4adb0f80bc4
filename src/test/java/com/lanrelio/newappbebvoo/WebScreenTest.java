/*
 * Builds the web screen activity fresh before each test and keeps its WebView, the Robolectric
 * shadow and the installed WebViewClient. Each test calls the client's shouldOverrideUrlLoading
 * directly, where true means handled and false means the WebView loads the link. Results are then
 * read from the shadow, the next started intent and the latest toast. Scheme links start an app
 * only when installAppFor has registered a matching entry and checkActivities(true) is on. Without
 * such an entry, a toast named by a string resource is expected instead.
 */
package com.lanrelio.newappbebvoo;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web-page screen Facebook67614, started as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    private Facebook67614 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void start() {
        // setup() runs create, start, post-create and resume and makes the activity visible, so
        // the WebView already has its client and first load when the fields are read.
        activity = Robolectric.buildActivity(Facebook67614.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    /** Lets one app take the intent of the action and link, as an installed app would. */
    private static void installAppFor(String action, String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, android.net.Uri.parse(link));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // Any package and class name serve; the shadow package manager returns this entry for an
        // intent equal to the one built here.
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent nextStarted() {
        // Removes and returns the oldest unread started intent, or null when none remain, so each
        // call consumes one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensThePageWithItsTitle() {
        assertEquals(activity.getString(R.string.Facebook67614_webview_content), shadowWebView.getLastLoadedUrl());
        assertEquals("Facebook", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void refreshReloadsAndBackGoesBackInThePage() {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowWebView.getReloadInvocations());

        shadowWebView.pushEntryToHistory("file:///android_asset/Facebook67614/a.html");
        shadowWebView.pushEntryToHistory("file:///android_asset/Facebook67614/b.html");
        // Two history entries let the shadow report that it can go back, so the back key is
        // consumed by going back in the page instead of finishing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void schemeLinksStartTheMatchingApp() {
        // With checking on, starting an intent that nothing resolves fails, so the registrations
        // below are what let each link start an app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] links = {
                {"tel:5551234", Intent.ACTION_DIAL}, {"mailto:a@example.com", Intent.ACTION_VIEW},
                {"geo:0,0?q=Berlin", Intent.ACTION_VIEW}, {"market://details?id=x", Intent.ACTION_VIEW},
                {"vnd.youtube:abc", Intent.ACTION_VIEW}, {"sms:5551234", Intent.ACTION_SENDTO}};
        for (String[] link : links) {
            installAppFor(link[1], link[0]);
        }
        for (String[] link : links) {
            // Each pair is a link and its expected action; for example tel:5551234 must be claimed
            // and start ACTION_DIAL with data scheme tel.
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = nextStarted();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], android.net.Uri.parse(link[0]).getScheme(), started.getData().getScheme());
        }
        // No toast shows that no link fell through to a not-found message.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aLinkNoAppTakesShowsTheNamedMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] links = {
                {"tel:5551234", "dialer_not_available"}, {"mailto:a@example.com", "no_email_clients_configured"},
                {"geo:0,0", "no_app_found_to_open_map_location"}, {"market://details?id=x", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc", "no_app_found_to_open_url"}, {"smsto:5551234", "no_app_found_to_open_url"}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            // The second column is a resource name looked up at run time, and a missing name gives
            // id 0, which getString rejects.
            int id = activity.getResources().getIdentifier(link[1], "string", activity.getPackageName());
            assertEquals(link[0], activity.getString(id), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void anAppLinkOpensThatScreenOfThisApp() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Gallery194256"));
        assertEquals("com.lanrelio.newappbebvoo.Gallery194256", nextStarted().getComponent().getClassName());

        // An unknown screen name starts nothing and shows failed_to_open_url formatted with the
        // link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen"));
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutBlankReHandlesOrReloadsTheLastUrl() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        nextStarted();
        // about:blank repeats the handling of the previous link, so after tel: it dials again.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/page.html"));
        // After a link the WebView was left to load, about:blank is claimed and that URL is loaded
        // again.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("http://localhost/page.html", shadowWebView.getLastLoadedUrl());
        assertNull(nextStarted());
    }

    @Test
    public void otherLinksLoadInTheViewAndEmptyOnesAreBlocked() {
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/other"));
        // An empty link is claimed, so nothing loads and nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, ""));
        assertNull(nextStarted());
    }

    @Test
    public void aDownloadIsHandedToAnotherApp() {
        // The arguments are URL, user agent, empty content disposition, MIME type and length 10;
        // the intent must carry the URL as data and the MIME type as type.
        shadowWebView.getDownloadListener().onDownloadStart("http://localhost/file.pdf", "agent", "", "application/pdf", 10);
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        assertEquals("http://localhost/file.pdf", started.getDataString());
    }

    @Test
    public void aPageAskingForTheLocationIsRefused() {
        // Both flags start true, so the asserts pass only if the callback ran with false for allow
        // and retain.
        final boolean[] answer = {true, true};
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = allow;
                answer[1] = retain;
            }
        });
        assertFalse(answer[0]);
        assertFalse(answer[1]);
        // Refusing the page must not lead to a runtime permission request either.
        assertTrue(shadowOf(activity).getLastRequestedPermission() == null);
    }
}
