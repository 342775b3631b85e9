/*
 * Builds the screen named in its Intent by reflection, attaches itself, then forwards lifecycle
 * calls, so every ProxyActivity runs inside this activity type.
 */
package com.jalriro.common.proxy;

import android.content.Intent;
import android.os.Bundle;

import base.BaseActivity;

/**
 * The one activity behind every {@link ProxyActivity} screen.
 */
public class ProxyHostActivity extends BaseActivity {
    private ProxyActivity screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The screen class needs a no-argument constructor; an unknown class ends creation
            // with a RuntimeException.
            screen = (ProxyActivity) Class.forName(getIntent().getStringExtra(ProxyActivity.EXTRA_CLASS))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        screen.attach(this);
        screen.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screen.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        screen.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back closes the host only when the screen finishes it.
        screen.onBackPressed();
    }
}
