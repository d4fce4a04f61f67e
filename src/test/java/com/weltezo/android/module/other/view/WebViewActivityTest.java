/*
 * Checks that the in-app web page screen loads each legal page from the address set by the test
 * run, and that it moves its multi-state view from loading to content, or to error. Robolectric's
 * WebView loads nothing, so each test plays the page client's callbacks by hand in the order a
 * real WebView would call them. The test then reads the state view after each step.
 */
package com.weltezo.android.module.other.view;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melbelio.easylib.widget.MultiStateView;
import com.weltezo.android.R;
import com.weltezo.android.module.other.constant.LegalUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's WebView loads nothing: these tests check the address the page is told to load, fetch that
 * address from the server stand-in as the WebView would, and play the WebView's callbacks to the page's client.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void bothLegalPagesLoadFromTheLegalAddressAndShowWhenFinished() throws Exception {
        for (String[] page : new String[][]{{"用户协议", LegalUrls.USER_SLA_URL}, {"隐私政策", LegalUrls.PRIVACY_URL}}) {
            WebViewActivity activity = open(page[0], page[1]);
            WebView web = activity.findViewById(R.id.web_view);
            ShadowWebView shadow = shadowOf(web);
            // The expected address is the legal base property plus the constant's last path
            // segment, slash included: a constant ending in "/userSLA" must load base +
            // "/userSLA".
            assertEquals(System.getProperty("weltezo.legal.url") + page[1].substring(page[1].lastIndexOf('/')),
                    shadow.getLastLoadedUrl());
            // Before any callback the page must still show its loading state.
            assertEquals(MultiStateView.VIEW_STATE_LOADING, state(activity));
            // Fetching the same address proves the server serves a page whose title matches the
            // screen's title.
            assertTrue(fetch(shadow.getLastLoadedUrl()).contains("<title>" + page[0] + "</title>"));

            // Started must come before finished, as in a real WebView; only finished should switch
            // the view to content.
            shadow.getWebViewClient().onPageStarted(web, page[1], null);
            shadow.getWebViewClient().onPageFinished(web, page[1]);
            assertEquals(MultiStateView.VIEW_STATE_CONTENT, state(activity));
            // Once the page has finished, network images must no longer be blocked.
            assertEquals(false, web.getSettings().getBlockNetworkImage());
        }
    }

    @Test
    public void aLoadErrorShowsTheErrorViewEvenAfterThePageFinishes() {
        // Nothing is fetched here, so the address only has to match what the error callback
        // reports.
        WebViewActivity activity = open("用户协议", "http://127.0.0.1:1/userSLA");
        WebView web = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The error arrives before finished, so finished must not replace the error state with
        // content.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:1/userSLA");
        client.onPageFinished(web, "http://127.0.0.1:1/userSLA");
        assertEquals(MultiStateView.VIEW_STATE_ERROR, state(activity));
    }

    private static WebViewActivity open(String title, String url) {
        // setup() runs create, start and resume, so the first load has already been requested when
        // this returns.
        return Robolectric.buildActivity(WebViewActivity.class, new Intent()
                .putExtra("key_title", title).putExtra("key_url", url)).setup().get();
    }

    private static int state(WebViewActivity activity) {
        return ((MultiStateView) activity.findViewById(R.id.view_multi_state)).getViewState();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Asserting 200 first makes an error page fail here instead of reaching the title check.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
