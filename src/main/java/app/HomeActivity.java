package app;

import base.BaseActivity;

/**
 * The app's launch activity type; its layout click handlers are methods of the activity itself.
 */
public class HomeActivity extends BaseActivity {
}
