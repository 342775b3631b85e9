/*
 * Registers the download folder, launches MainActivity and clicks each child of the tab bar in
 * turn. After each click it waits, runs the main looper, draws the whole window into a PNG and
 * prints describe's summary of the fragment the pager now shows.
 */
package com.jalriro.tikcap;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tikcap.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app in Robolectric (its host here) against the stand-in servers, shows
 * each tab, writes target/screens/tab-N.png and prints what each tab shows. Run with
 * mvn test -Dtest=StartApp (left out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.storage();
        MainActivity activity = TestHost.launch();
        LinearLayout tabs = activity.findViewById(R.id.tab);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).performClick();
            // The sleep gives work on other threads real time to finish; idle() then runs what it
            // posted to the main looper, so the drawing shows the loaded page.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // The @Config qualifiers give a 360x640 dp screen at hdpi, 1.5 px per dp, so 540x960
            // px.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, "tab-" + (i + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder shown = new StringBuilder();
            JViewPager pager = activity.findViewById(R.id.pager);
            describe(pager.getAdapter().getItem(pager.getCurrentItem()).getView(), shown);
            System.out.println("Tab " + (i + 1) + " (" + png + "):" + shown);
        }
    }

    /** Collects the texts and list sizes of the views that are on screen. */
    private static void describe(View view, StringBuilder out) {
        // getGlobalVisibleRect is false when no part of the view is on screen; returning here also
        // skips every child of a hidden group.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof AdapterView) {
            out.append("\n  [list: ").append(((AdapterView<?>) view).getCount()).append(" rows]");
        }
        // EditText is a TextView, so it is tested first; its hint is printed rather than its text,
        // and a missing hint prints null.
        if (view instanceof EditText) {
            out.append("\n  [field: ").append(((EditText) view).getHint()).append("]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
