package app;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.KeyValueUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import app.model.FeatureBundle;

import core.GlobalConfig;

import http.JsonCallback;
import http.RequestOptions;

import org.apache.commons.lang3.StringUtils;

/**
 * Premium state and the app info of the config. Premium is the "isPremium" flag that only
 * checkPremium writes, from the signed-in account's expiry date on the server.
 */
public final class PremiumHelper {
    private static final DateTimeFormatter EXPIRE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static RequestOptions quiet() {
        RequestOptions ro = new RequestOptions();
        ro.showLoading = false;
        return ro;
    }

    /**
     * Gets the whole config from the server; a failed request shows its error and skips callback.
     */
    public static void fetchAppConfig(Activity activity, Consumer<JSONObject> callback) {
        ApiClient.get(activity, "https://www.appserver.example/tincat/v1/app/config", null, quiet(), new JsonCallback() {
            @Override
            public void onResponse(JSONObject response, int statusCode) {
                callback.accept(response);
            }
        });
    }

    /**
     * Premium while the account's "<heading>ExpireDate" lies ahead; signed out is never premium.
     */
    public static void checkPremium(Activity activity, Consumer<Boolean> callback) {
        if (UserStore.getUserInfo() == null) {
            KeyValueUtil.put("isPremium", false);
            callback.accept(false);
            return;
        }
        ApiClient.get(activity, "https://www.appserver.example/tincat/v1/account/info", null, quiet(), new JsonCallback() {
            @Override
            public void onResponse(JSONObject response, int statusCode) {
                String expire = response.getString(getAppInfo(activity).heading.toLowerCase() + "ExpireDate");
                boolean premium = StringUtils.isNotEmpty(expire)
                        && LocalDateTime.parse(expire, EXPIRE_FORMAT).isAfter(LocalDateTime.now());
                KeyValueUtil.put("isPremium", premium);
                callback.accept(premium);
            }
        });
    }

    public static boolean isPremium() {
        return UserStore.getUserInfo() != null && KeyValueUtil.getBoolean("isPremium", false);
    }

    public static String getSupportEmail(Context context) {
        return GlobalConfig.getConfigSection(context, "appInfo").getString("email");
    }

    public static FeatureBundle getAppInfo(Context context) {
        return GlobalConfig.getConfigSection(context, "appInfo").to(FeatureBundle.class);
    }
}
