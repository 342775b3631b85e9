package com.jalriro.juicer.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import binding.ViewBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The rows of JListView and JGridView: each item is its own row layout, bound by ViewBinder to
 * the item's data every time the row is drawn, so changed data shows after a notify.
 */
class ItemAdapter<T extends ItemAdapter.Row> extends BaseAdapter {

    /**
     * An item: its data and its row layout.
     */
    static class Row {
        public JSONObject data;
        int layout;
    }

    interface ChildClickHandler {
        void onChildClick(View view, JSONObject data, int position);
    }

    private final List<T> items = new ArrayList<>();
    private final Supplier<T> factory;
    /**
     * When set, every child view of a row that has an id and is clickable reports its clicks here.
     */
    ChildClickHandler childClickHandler;

    ItemAdapter(Supplier<T> factory) {
        this.factory = factory;
    }

    /**
     * The list the adapter shows; changes show after notifyDataSetChanged.
     */
    public List<T> getItems() {
        return items;
    }

    void add(JSONObject data, int layout, boolean notify) {
        T item = factory.get();
        item.data = data;
        item.layout = layout;
        items.add(item);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    void addAll(JSONArray array, int layout, boolean notify) {
        for (int i = 0; i < array.size(); i++) {
            add(array.getJSONObject(i), layout, false);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void clear(boolean notify) {
        items.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void remove(T item, boolean notify) {
        items.remove(item);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = items.get(position);
        View row = LayoutInflater.from(parent.getContext()).inflate(item.layout, parent, false);
        new ViewBinder(row, item.data);
        if (childClickHandler != null) {
            bindChildClicks(row, item.data, position);
        }
        return row;
    }

    private void bindChildClicks(View view, JSONObject data, int position) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getId() != View.NO_ID && child.isClickable()) {
                    // Not focusable, so the row itself still takes taps.
                    child.setFocusable(false);
                    child.setOnClickListener(v -> childClickHandler.onChildClick(v, data, position));
                }
                bindChildClicks(child, data, position);
            }
        }
    }
}
