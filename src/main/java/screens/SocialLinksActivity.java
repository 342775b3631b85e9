/*
 * Lists the app's social links from the server and opens a chosen one through LinkHandler or an
 * external browser. The list loads once, in onCreate after the click listener is set, with
 * response caching turned on. Each load clears the adapter before adding the socialArray entries.
 */
package screens;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JListView;

import app.ApiClient;
import app.SplashActivity;

import resources.LayoutIds;
import resources.ViewIds;

import http.JsonCallback;
import http.RequestOptions;

import util.ExternalIntents;

public final class SocialLinksActivity extends SplashActivity {
    private JListView socialListView;

    public static void launch(Context context) {
        context.startActivity(ProxyActivity.createIntent(context, SocialLinksActivity.class));
    }

    private void loadSocialLinks() {
        RequestOptions ro = new RequestOptions();
        ro.useCache = true;

        ApiClient.get(getActivity(), "https://www.appserver.example/tincat/v1/app/socialInfo", null, ro, new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject response, int statusCode) {
                        // Clearing first means a reload replaces the rows rather than appending to
                        // them.
                        socialListView.getAdapter().clear(false);

                        JSONArray array = response.getJSONArray("socialArray");
                        socialListView.addItems(array, LayoutIds.socialItem, true);
                    }
                }
        );
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.joinUs);
        this.socialListView = getView(ViewIds.list, JListView.class);
        this.socialListView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
            }

            @Override
            public void onItemChildClick(View v, JSONObject item, int pos) {
                // Taps on the row itself are ignored; only the link and browser child views act,
                // both on the row's url field.
                int id = v.getId();
                if (id == ViewIds.link){
                    LinkHandler.handle(getActivity(), item.getString("url"));
                } else if (id == ViewIds.browser){
                    ExternalIntents.openUrl(getActivity(), item.getString("url"));
                }
            }
        });

        loadSocialLinks();
    }
}
