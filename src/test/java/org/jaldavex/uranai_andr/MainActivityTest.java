package org.jaldavex.uranai_andr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TOP = "https://www.fortune-site.example/";
    private static final String ENTRY = TOP + "app_ep.php?andr_app=1&gfcm=1";

    private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static MyWebViewFragment fragment(Activity activity) {
        return (MyWebViewFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static WebView webView(Activity activity) {
        return fragment(activity).getWebView();
    }

    private static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void startLoadsEntryUrlWithTheAppsIdentity() {
        pref.edit().putString("registration_id", "tok").putString("adid", "ad1").putString("limitAdTracking", "1").commit();
        MainActivity activity = start();
        String uuid = pref.getString("UUID", "");
        assertFalse(uuid.isEmpty());
        assertEquals(ENTRY + "&UUID=" + uuid + "&appName=Uranai&appVersion=1&regId=tok&adid=ad1&LAT=1&go="
                + Uri.encode(TOP), loaded(activity));
        start();
        assertEquals(uuid, pref.getString("UUID", ""));
    }

    @Test
    public void initUrlFollowsTheTokenRules() {
        MyWebViewFragment fragment = fragment(start());
        String page = TOP + "page.php";
        assertEquals("1", pref.getString("registration_id_error", ""));
        assertTrue(fragment.getInitUrl(page, 0).startsWith(ENTRY));

        pref.edit().putString("registration_id", "tok").commit();
        assertTrue(fragment.getInitUrl(page, 0).startsWith(ENTRY));
        assertFalse(pref.contains("registration_id_error"));
        assertEquals(page, fragment.getInitUrl(page, 0));
    }

    @Test
    public void finishedSitePageIsPassedAsGoOnTheNextStart() {
        WebView webView = webView(start());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String page = TOP + "fortune.php?id=3";
        client.onPageFinished(webView, page);
        client.onPageFinished(webView, "https://other.example/");
        client.onPageFinished(webView, "about:blank");
        assertEquals(page, pref.getString("lasturl", ""));
        assertTrue(loaded(start()).endsWith("&go=" + Uri.encode(page)));
    }

    @Test
    public void savedCookiesAreSetOnTheSiteDomain() {
        RuntimeEnvironment.getApplication().getSharedPreferences("cookie", Context.MODE_PRIVATE)
                .edit().putString("sid", "abc").putString("lang", "ja").commit();
        start();
        String cookies = CookieManager.getInstance().getCookie(".fortune-site.example");
        assertTrue(cookies, cookies.contains("sid=abc") && cookies.contains("lang=ja"));
    }

    @Test
    public void linksAreRoutedInsideOrOutside() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String[] outside = {"newtab:https://news.example/a", "https://ad.i-mobile.co.jp/c", "line://msg/text/hi"};
        for (String link : outside) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(link.replace("newtab:", ""), intent.getDataString());
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, TOP + "a.php"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https:/a.php"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getApplication()).checkActivities(true);
        for (String link : outside) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
        }
    }

    @Test
    public void progressBarFollowsThePageLoad() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        ProgressBar bar = activity.findViewById(R.id.progressbar);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, TOP, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, TOP);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pageTitlesShowOnTheToolbar() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        String[][] titles = {{"Page - Site", "Page"}, {"占いツクール - Today", "Today"}, {"Whole", "Whole"}};
        for (String[] title : titles) {
            chrome.onReceivedTitle(webView, title[0]);
            assertEquals(title[1], toolbar.getTitle().toString());
        }
    }

    @Test
    public void chosenFileReachesThePageAndCancelGivesNull() throws Exception {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        List<Uri> received = new ArrayList<>();
        ValueCallback<Uri> callback = received::add;
        Uri picked = Uri.parse("content://media/1");
        Object[][] calls = {{"image/*", picked, callback}, {"*/*", null, callback, ""}, {"image/*", picked, callback, "", ""}};
        for (Object[] call : calls) {
            Object[] args = Arrays.copyOfRange(call, 2, call.length);
            Class<?>[] types = {ValueCallback.class, String.class, String.class};
            chrome.getClass().getMethod("openFileChooser", Arrays.copyOf(types, args.length)).invoke(chrome, args);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(1, started.requestCode);
            assertEquals(call[0], ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
            shadowOf(activity).receiveResult(started.intent, call[1] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    call[1] == null ? null : new Intent().setData((Uri) call[1]));
        }
        assertEquals(Arrays.asList(picked, null, picked), received);
    }

    @Test
    public void failedPageShowsTheErrorToast() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", TOP);
        assertEquals(activity.getString(R.string.message_webviewerror), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fragmentWithoutItsWebViewShowsTheErrorAndSurvivesItsLifecycle() {
        MainActivity activity = start();
        activity.getLayoutInflater().setFilter(type -> type != WebView.class);
        activity.getFragmentManager().beginTransaction().replace(R.id.container, new MyWebViewFragment()).commitNow();
        assertEquals(activity.getString(R.string.message_webviewerror), ShadowToast.getTextOfLatestToast());
        controller.pause().saveInstanceState(new Bundle()).resume();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "love"));
    }

    @Test
    public void recreatedActivityRestoresTheWebViewState() {
        String page = TOP + "fortune.php?id=5";
        shadowOf(webView(start())).pushEntryToHistory(page);
        controller.recreate();
        assertEquals(page, loaded(controller.get()));
        MyWebViewFragment fragment = fragment(controller.get());
        controller.pause().resume().pause().stop().destroy();
        assertNull(fragment.getWebView());
    }

    @Test
    public void newPushTokenIsSentOnTheNextStart() {
        start();
        assertEquals("1", pref.getString("registration_id_error", ""));
        Robolectric.buildService(MyFirebaseMsgService.class).create().get().onNewToken("push-1");
        assertTrue(loaded(start()).contains("&regId=push-1&"));
        assertFalse(pref.contains("registration_id_error"));
    }

    @Test
    public void searchesAreSuggestedAndOpenTheSearchPage() throws Exception {
        pref.edit().putString("registration_id", "tok").commit();
        MainActivity activity = start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_search));
        for (String query : new String[] {"love", "today luck"}) {
            controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        }
        assertEquals(TOP + "search.php?q=today%20luck", loaded(activity));
        List<String> suggested = new ArrayList<>();
        for (int tries = 0; suggested.size() < 2 && tries < 50; tries++) {
            Thread.sleep(100);
            suggested.clear();
            try (Cursor cursor = activity.getContentResolver().query(
                    Uri.parse("content://org.jaldavex.uranai_andr/search_suggest_query"), null, " ?", new String[] {""}, null)) {
                while (cursor.moveToNext()) {
                    suggested.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
                }
            }
        }
        assertTrue(suggested.toString(), suggested.contains("love") && suggested.contains("today luck"));
    }
}
