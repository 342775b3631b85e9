/*
 * Application class that names MainActivity as the launch activity. On creation it works out
 * whether it runs in the main process and initialises the app with that flag.
 */
package com.jalriro.tikcap;

import android.app.Activity;
import android.content.Context;

import com.jalriro.tikcap.main.MainActivity;

import core.AppInitializer;

import org.apache.commons.lang3.StringUtils;

import base.AppHost;

import util.ExternalIntents;

public class TikcapApplication extends AppHost {
    protected boolean mainProcess;

    public static TikcapApplication getInstance(Context context){
        return (TikcapApplication) context.getApplicationContext();
    }

    @Override
    public Class<? extends Activity> getLaunchActivity() {
        return MainActivity.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String processName = ExternalIntents.getProcessName(getApplicationContext(), android.os.Process.myPid());
        if(StringUtils.isNotEmpty(processName)) {
            // A name containing "package:" marks a secondary process; if no name is found, the
            // flag keeps its default of false.
            mainProcess = !processName.contains(getPackageName() + ":");
        }

        AppInitializer.initApp(this, mainProcess);
    }
}
