/*
 * Calls ApiClient.get three times on one URL that no other test uses. The first call leaves
 * showLoading at its default and so shows a loading dialog, then answers later. The second call,
 * with useCache, answers at once with an equal response. The third call, with neither cache nor
 * loading, opens no new dialog and answers only later.
 */
package app;

import static org.junit.Assert.*;

import android.app.Dialog;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tikcap.TestHost;
import com.jalriro.tikcap.main.MainActivity;

import http.JsonCallback;
import http.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public final TestRule host = TestHost.endActivities();

    @Test
    public void loadingDialogUnlessQuietAndCachedAnswerAtOnce() {
        MainActivity main = TestHost.launch();
        // a URL of its own, so no other test has cached it
        String url = "https://www.appserver.example/tincat/v1/app/socialInfo?from=ApiClientTest";
        List<JSONObject> got = new ArrayList<>();
        JsonCallback callback = new JsonCallback() {
            @Override
            public void onResponse(JSONObject response, int statusCode) {
                got.add(response);
            }
        };
        RequestOptions options = new RequestOptions();
        options.useCache = true;
        ApiClient.get(main, url, null, options, callback);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        TestHost.waitUntil(() -> got.size() == 1, 5000);
        assertFalse(loading.isShowing());

        ApiClient.get(main, url, null, options, callback);
        // No wait comes before this check, so the cached answer must reach the callback before get
        // returns.
        assertEquals(2, got.size());
        assertEquals(got.get(0), got.get(1));

        options.useCache = false;
        options.showLoading = false;
        ApiClient.get(main, url, null, options, callback);
        // The latest dialog is still the first one, so no new loading dialog was created, and the
        // count stays at 2 until the network answers.
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertEquals(2, got.size());
        TestHost.waitUntil(() -> got.size() == 3, 5000);
    }
}
