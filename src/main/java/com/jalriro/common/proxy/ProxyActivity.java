package com.jalriro.common.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import base.BaseActivity;
import binding.ViewBinder;

/**
 * A screen hosted by {@link ProxyHostActivity}. It is not an Activity: the host creates it from
 * the class name in its Intent and forwards onCreate, onResume, onActivityResult and back. The
 * layout's {@code click:method} tags call the screen's public {@code method(View)}.
 */
public class ProxyActivity {
    static final String EXTRA_CLASS = "proxyClass";

    private BaseActivity activity;
    private ViewBinder binder;

    /**
     * An Intent for the host activity that shows the given screen.
     */
    public static Intent createIntent(Context context, Class<? extends ProxyActivity> screen) {
        Intent intent = new Intent(context, ProxyHostActivity.class);
        intent.putExtra(EXTRA_CLASS, screen.getName());
        return intent;
    }

    void attach(BaseActivity activity) {
        this.activity = activity;
    }

    protected void onCreate(Bundle savedInstanceState) {
    }

    protected void onResume() {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Back closes the screen unless a screen overrides this.
     */
    protected void onBackPressed() {
        finish();
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Intent getIntent() {
        return activity.getIntent();
    }

    public void finish() {
        activity.finish();
    }

    public String getString(int resId) {
        return activity.getString(resId);
    }

    /**
     * Inflates the layout with the host, binds its click tags to this screen and shows it.
     */
    public void setContentView(int layoutRes) {
        binder = new ViewBinder(activity, layoutRes);
        binder.bind(this);
        activity.setContentView(binder.getRootView());
    }

    protected ViewBinder getViewBinder() {
        return binder;
    }

    public View getView(int id) {
        return binder.findView(id);
    }

    public <T> T getView(int id, Class<T> type) {
        return binder.findView(id, type);
    }
}
