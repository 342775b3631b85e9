/*
 * A grid that shows each JSON item with its own layout through the shared ItemAdapter and passes
 * taps and long presses, with the item's data and position, to a single OnGridClickListener. Items
 * enter through add and addAll, which pass the notify flag on to the adapter, so a batch can be
 * added with one redraw.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/**
 * A GridView whose cells are layouts bound to JSON data. A tap calls onItemClick, a long press
 * onItemLongClick.
 */
public class JGridView extends GridView {
    private final Adapter adapter = new Adapter();
    private OnGridClickListener listener;

    public JGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onItemClick(view, adapter.getItem(position).data, position);
            }
        });
        setOnItemLongClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onItemLongClick(view, adapter.getItem(position).data, position);
            }
            // Returning true consumes the long press even with no listener set, so a tap is not
            // also reported.
            return true;
        });
    }

    /**
     * The return type narrows to the typed Adapter, so callers can reach its items without a cast.
     */
    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    public void setOnGridClickListener(OnGridClickListener listener) {
        this.listener = listener;
    }

    public void add(JSONObject data, int layoutRes, boolean notify) {
        adapter.add(data, layoutRes, notify);
    }

    public void addAll(JSONArray array, int layoutRes, boolean notify) {
        adapter.addAll(array, layoutRes, notify);
    }

    public static class Item extends ItemAdapter.Row {
    }

    /**
     * Creates each new row as an Item.
     */
    public static class Adapter extends ItemAdapter<Item> {
        Adapter() {
            super(Item::new);
        }
    }

    public interface OnGridClickListener {
        void onItemClick(View view, JSONObject data, int position);

        /**
         * The default does nothing, so a listener may handle taps only.
         */
        default void onItemLongClick(View view, JSONObject data, int position) {
        }
    }
}
