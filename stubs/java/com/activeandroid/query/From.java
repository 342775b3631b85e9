package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for ActiveAndroid's From (library not served): the table and where clause of a Select
 * or Delete; execute() runs it with the arguments bound as parameters.
 */
public final class From {
    private final Class<? extends Model> table;
    private final boolean delete;
    private String where;
    private String[] args;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = Objects.toString(args[i], null);
        }
        return this;
    }

    /**
     * Returns the rows of a Select in Id order; a Delete removes its rows and returns null.
     */
    public <T extends Model> List<T> execute() {
        String name = ActiveAndroid.ensureTable(table);
        if (delete) {
            ActiveAndroid.getDatabase().delete(name, where, args);
            return null;
        }
        List<T> list = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.getDatabase().query(name, null, where, args, null, null, "Id")) {
            while (cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                T model = (T) table.getDeclaredConstructor().newInstance();
                model.loadFromCursor(cursor);
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    public <T extends Model> T executeSingle() {
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
