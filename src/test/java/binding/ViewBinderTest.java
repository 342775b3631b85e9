/*
 * Checks ViewBinder's tag syntax on a small view tree. Each tag holds semicolon-separated
 * bindings, each a kind and a data key. Binding to this test object wires click:press to its
 * public press method. The data is then replaced twice to see how missing and empty values clear
 * text, hide views and uncheck boxes.
 */
package binding;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tikcap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The android:tag bindings: text, visible, checked, src and click. */
@RunWith(RobolectricTestRunner.class)
public class ViewBinderTest {
    private View pressed;

    /**
     * Public so the binder can reach it by the name given in the click:press tag.
     */
    public void press(View view) {
        pressed = view;
    }

    @Test
    public void tagsFollowDataAndCallClickMethods() {
        Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LinearLayout root = new LinearLayout(c);
        TextView text = new TextView(c);
        // Whitespace after the semicolon must be accepted; the checkbox tag has none.
        text.setTag("text:name; visible:name");
        CheckBox check = new CheckBox(c);
        check.setTag("checked:on;visible:on");
        ImageView image = new ImageView(c);
        image.setTag("src:icon");
        Button button = new Button(c);
        button.setTag("click:press");
        for (View v : new View[]{text, check, image, button}) {
            root.addView(v);
        }

        // A number bound to text shows as its decimal string, so 5 shows as "5".
        ViewBinder binder = new ViewBinder(root, JSONObject.of("name", 5, "on", true, "icon", R.drawable.ic_video));
        binder.bind(this);
        assertEquals("5", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(check.isChecked() && check.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_video, shadowOf(image.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertSame(button, pressed);

        // Without name the text is cleared and hidden, and false on unchecks and hides the box.
        // The image keeps its drawable because the new data has no icon key.
        binder.setData(JSONObject.of("on", false));
        assertEquals("", text.getText().toString());
        assertEquals(View.GONE, text.getVisibility());
        assertFalse(check.isChecked());
        assertEquals(View.GONE, check.getVisibility());
        assertEquals(R.drawable.ic_video, shadowOf(image.getDrawable()).getCreatedFromResId());
        binder.setData(JSONObject.of("name", ""));
        // An empty string also counts as not visible.
        assertEquals(View.GONE, text.getVisibility());
    }
}
