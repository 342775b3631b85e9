/*
 * Sets up app-wide services and keeps the download engine in step with sign-in and premium state.
 * initApp installs an ApiClient hook that adds the Sid header and an error handler that forces a
 * fresh login, then builds the first engine. Fetching config, checking login, logging out,
 * skipping the prompt and finishing on the account page all end in initDownloadEngine. That method
 * reads PremiumHelper.isPremium() afresh and swaps the engine held by DownloadController, with the
 * user in UserStore and the premium flag in KeyValueUtil.
 */
package core;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.yt.YoutubeResolver;

import java.util.Map;

import app.ApiClient;
import app.PremiumHelper;
import app.UserStore;
import app.download.manager.DownloadController;

import base.AppHost;
import base.BaseActivity;

import engine.LocalDownloadEngine;
import engine.RemoteDownloadEngine;

import screens.LoginPrompt;
import screens.PremiumOrdersActivity;

import util.EventSender;

public class AppInitializer {

    /**
     * The Boolean from checkPremium is not read; the engine is rebuilt either way and takes
     * premium state from PremiumHelper.isPremium().
     */
    private static void onLoginDone(Activity activity, Boolean loggedIn) {
        initDownloadEngine(activity);
    }

    private static void storeConfigAndPrompt(Activity activity, JSONObject config) {
        // The config is stored before the premium check, so later GlobalConfig reads see the
        // fetched version rather than the bundled asset.
        GlobalConfig.saveGlobalConfig(config.toJSONString());
        PremiumHelper.checkPremium(
                activity,
                (result) -> onLoginDone(activity, result));
    }

    // attaches the session id of the signed-in user to outgoing requests
    private static void addSessionHeader(Map headers) {
        UserInfo user = UserStore.getUserInfo();
        if (user != null) {
            headers.put("Sid", user.sid);
        }
    }

    /**
     * The error handler's context is cast to BaseActivity, so it must be one; any other Context
     * throws ClassCastException here.
     */
    private static void startLoginFlow(Context ctx) {
        logoutAndLogin((BaseActivity) ctx);
    }

    private static void onLoginFinished(BaseActivity bactivity) {
        initDownloadEngine(bactivity);
    }

    private static void onLoginSkipped(BaseActivity bactivity) {
        initDownloadEngine(bactivity);
    }

    public static void fetchConfig(Activity activity) {
        PremiumHelper.fetchAppConfig(activity, (config) -> storeConfigAndPrompt(activity, config));
    }

    public static void initApp(AppHost context, boolean registerServices) {
        Context appContext = context.getApplicationContext();
        ApiClient.setHeaderHook((headers) -> addSessionHeader(headers));
        ApiClient.setErrorHandler((c) -> startLoginFlow(c));

        initDownloadEngine(appContext);
        DownloadController.youtubeResolver = new YoutubeResolver();
        if (registerServices) {
            EventSender.register(appContext, new String[]{"DownloadContent", "DownloadComplete"});
        }
    }

    public static void checkLogin(BaseActivity bactivity) {
        UserInfo user = UserStore.getUserInfo();
        if (user == null) {
            logoutAndLogin(bactivity);
        } else {
            // With a user present the account page opens; its result is OK after a sign-out there,
            // and only then is the engine rebuilt.
            PremiumOrdersActivity.loginThen(bactivity, () -> onLoginFinished(bactivity));
        }
    }

    public static void logoutAndLogin(BaseActivity bactivity) {
        // Clearing the user first means addSessionHeader stops adding the Sid header; premium
        // ends with the user, as on sign-out, and the engine is rebuilt for it.
        UserStore.setUserInfo(null);
        KeyValueUtil.remove("isPremium");
        initDownloadEngine(bactivity);
        LoginPrompt.show(bactivity, () -> onLoginSkipped(bactivity));
    }

    /**
     * The context argument plays no part in the choice: premium users get the local engine, others
     * the remote one, both built with null arguments.
     */
    public static void initDownloadEngine(Context context) {
        DownloadController.setService(PremiumHelper.isPremium()
                ? new LocalDownloadEngine(null, null)
                : new RemoteDownloadEngine(null, null)
        );
    }
}
