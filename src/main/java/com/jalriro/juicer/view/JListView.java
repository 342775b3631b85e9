package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/**
 * A ListView whose rows are layouts bound to JSON data. A row tap calls onItemClick; a tap on a
 * clickable child view with an id calls onItemChildClick with that view.
 */
public class JListView extends ListView {
    private final Adapter adapter = new Adapter();
    private OnListClickListener listener;

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onItemClick(view, adapter.getItem(position).data, position);
            }
        });
        adapter.childClickHandler = (view, data, position) -> {
            if (listener != null) {
                listener.onItemChildClick(view, data, position);
            }
        };
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    public void setOnListClickListener(OnListClickListener listener) {
        this.listener = listener;
    }

    public void addItem(JSONObject data, int layoutRes, boolean notify) {
        adapter.add(data, layoutRes, notify);
    }

    public void addItems(JSONArray array, int layoutRes, boolean notify) {
        adapter.addAll(array, layoutRes, notify);
    }

    public static class Item extends ItemAdapter.Row {
    }

    public static class Adapter extends ItemAdapter<Item> {
        Adapter() {
            super(Item::new);
        }
    }

    /**
     * Row and child-view taps; the data is the row's live Item.data.
     */
    public static class OnListClickListener {
        public void onItemClick(View view, JSONObject data, int position) {
        }

        public void onItemChildClick(View view, JSONObject data, int position) {
        }
    }
}
