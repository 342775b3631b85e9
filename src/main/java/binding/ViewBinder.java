/*
 * Walks a view tree on each call, splitting each view's string tag into kind:key entries and
 * acting on them. bind wires click entries to public methods of a target found by reflection,
 * while setData writes values from a JSONObject into text, visibility, checked state or image.
 * Both share forEachTag, which visits a view before its children and does not enter an
 * AdapterView. A binder built with data shows it before bind is called.
 */
package binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;

/**
 * Binds a view tree to JSON data and click handlers declared in each view's android:tag, entries
 * separated by ";": text:key, visible:key, src:key, checked:key and click:method.
 * The rows of an AdapterView are left to its adapter.
 */
public class ViewBinder {
    private final View rootView;

    /**
     * Inflates the layout with the given context.
     */
    public ViewBinder(Context context, int layoutRes) {
        // Inflated with a null parent, so the root's layout attributes that depend on a parent are
        // not applied.
        this(LayoutInflater.from(context).inflate(layoutRes, null), null);
    }

    public ViewBinder(View rootView, JSONObject data) {
        this.rootView = rootView;
        setData(data);
    }

    public View getRootView() {
        return rootView;
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    public <T> T findView(int id, Class<T> type) {
        return type.cast(rootView.findViewById(id));
    }

    /**
     * Makes every click:method tag call the target's public method(View).
     */
    public void bind(Object target) {
        forEachTag(rootView, (view, entry) -> {
            if (entry[0].equals("click")) {
                Method method;
                try {
                    // The method is looked up once at bind time, so a missing one fails here
                    // rather than on the first click.
                    method = target.getClass().getMethod(entry[1], View.class);
                } catch (NoSuchMethodException e) {
                    throw new IllegalArgumentException("no public " + entry[1] + "(View) on " + target.getClass().getName());
                }
                view.setOnClickListener(v -> invoke(method, target, v));
            }
        });
    }

    private static void invoke(Method method, Object target, View view) {
        try {
            method.invoke(target, view);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unwraps the reflective wrapper so an unchecked exception from the handler surfaces
            // as itself; a checked one is wrapped in RuntimeException.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies the data to every data tag; null data changes nothing.
     */
    public void setData(JSONObject data) {
        if (data == null) {
            return;
        }
        // A key absent from data gives null: text becomes empty, visible hides the view, checked
        // clears and src keeps the image.
        forEachTag(rootView, (view, entry) -> apply(view, entry[0], data.get(entry[1])));
    }

    /**
     * Kinds other than the four data kinds, click included, reach default and change nothing.
     */
    private static void apply(View view, String kind, Object value) {
        switch (kind) {
            case "text":
                ((TextView) view).setText(value == null ? "" : String.valueOf(value));
                break;
            case "visible":
                view.setVisibility(isTrue(value) ? View.VISIBLE : View.GONE);
                break;
            case "checked":
                ((CompoundButton) view).setChecked(isTrue(value));
                break;
            case "src":
                // A number is a drawable id, a string a URL; null keeps the layout's image.
                if (value instanceof Number) {
                    ((ImageView) view).setImageResource(((Number) value).intValue());
                } else if (value != null) {
                    Glide.with(view.getContext().getApplicationContext()).load(String.valueOf(value)).into((ImageView) view);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Other values count as true unless null or empty as text, so the number 0 and the string
     * "false" both count as true.
     */
    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && !String.valueOf(value).isEmpty();
    }

    private static void forEachTag(View view, BiConsumer<View, String[]> action) {
        if (view.getTag() instanceof String) {
            for (String entry : ((String) view.getTag()).split(";")) {
                // Splits at the first colon only, so a key may contain colons; entries without a
                // colon are skipped, and " text : name " gives text and name.
                String[] pair = entry.trim().split(":", 2);
                if (pair.length == 2) {
                    action.accept(view, new String[]{pair[0].trim(), pair[1].trim()});
                }
            }
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                forEachTag(group.getChildAt(i), action);
            }
        }
    }
}
