package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

/**
 * Stand-in for ActiveAndroid's Model (library not served): a row of the table named by @Table.
 * Fields with @Column are read and written by reflection; save() inserts or updates by Id.
 */
public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        String table = ActiveAndroid.ensureTable(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : getClass().getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) continue;
                field.setAccessible(true);
                Object value = field.get(this);
                if (value == null) values.putNull(column.name());
                else if (value instanceof Boolean) values.put(column.name(), (Boolean) value ? 1 : 0);
                else if (value instanceof Number && !(value instanceof Double || value instanceof Float)) values.put(column.name(), ((Number) value).longValue());
                else if (value instanceof Number) values.put(column.name(), ((Number) value).doubleValue());
                else values.put(column.name(), value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(table, null, values);
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id=?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void loadFromCursor(Cursor cursor) throws IllegalAccessException {
        mId = cursor.getLong(cursor.getColumnIndex("Id"));
        for (Field field : getClass().getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) continue;
            int i = cursor.getColumnIndex(column.name());
            if (i < 0) continue;
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (cursor.isNull(i) && !type.isPrimitive()) field.set(this, null);
            else if (type == String.class) field.set(this, cursor.getString(i));
            else if (type == int.class || type == Integer.class) field.set(this, cursor.getInt(i));
            else if (type == long.class || type == Long.class) field.set(this, cursor.getLong(i));
            else if (type == boolean.class || type == Boolean.class) field.set(this, cursor.getInt(i) != 0);
            else if (type == double.class || type == Double.class) field.set(this, cursor.getDouble(i));
            else if (type == float.class || type == Float.class) field.set(this, cursor.getFloat(i));
        }
    }
}
