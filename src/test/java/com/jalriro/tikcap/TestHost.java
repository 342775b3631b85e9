package com.jalriro.tikcap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.component.DownloadService;
import com.jalriro.tikcap.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.AppServer;
import standin.FolderDocumentsProvider;
import standin.LiveSiteServer;

/**
 * Does the host's part for tests and the start: stand-in servers on loopback, the app's API host
 * pointed at them, the device's document storage, and delivery of the services the app starts
 * (Robolectric only records them).
 */
public final class TestHost {
    private static AppServer appServer;
    private static LiveSiteServer liveSite;
    private static ServiceController<DownloadService> service;
    private static Application serviceApp;
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    public static synchronized AppServer appServer() {
        if (appServer == null) {
            appServer = AppServer.start();
        }
        return appServer;
    }

    public static synchronized LiveSiteServer liveSite() {
        if (liveSite == null) {
            liveSite = LiveSiteServer.start();
        }
        return liveSite;
    }

    /** Points the app's requests at the stand-in app server. */
    public static void pointAtServers() {
        KeyValueUtil.put("Api_Host", appServer().host());
    }

    /** Registers a document folder and stores it as the download directory; gives the folder. */
    public static File storage() {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage");
        KeyValueUtil.put("DownloadLocation", FolderDocumentsProvider.register(folder).toString());
        return folder;
    }

    /** Starts the app through its launcher activity. */
    public static MainActivity launch() {
        pointAtServers();
        return track(Robolectric.buildActivity(MainActivity.class)).setup().get();
    }

    /** Keeps a launcher activity to be ended after the test. */
    public static ActivityController<MainActivity> track(ActivityController<MainActivity> controller) {
        launched.add(controller);
        return controller;
    }

    /**
     * Ends the tracked launcher activities after each test, as the system ends an app: their task
     * list monitors stop, so none posts into the next test's start.
     */
    public static TestRule endActivities() {
        return new ExternalResource() {
            @Override
            protected void after() {
                for (ActivityController<MainActivity> controller : launched) {
                    controller.pause().stop().destroy();
                }
                launched.clear();
            }
        };
    }

    /** Hands every service start the app made to one DownloadService, as the system would. */
    public static DownloadService deliverServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (service == null || serviceApp != app) {
            service = Robolectric.buildService(DownloadService.class).create();
            serviceApp = app;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        return service.get();
    }

    /** Runs the main looper and service deliveries until cond holds; fails after timeoutMillis. */
    public static void waitUntil(BooleanSupplier cond, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServices();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
