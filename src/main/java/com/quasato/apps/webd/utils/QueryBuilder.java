package com.quasato.apps.webd.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a selection for one table from several where calls, which are ANDed; an empty selection
 * adds nothing.
 */
public class QueryBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>();

    public QueryBuilder table(String table) {
        this.table = table;
        return this;
    }

    public QueryBuilder where(String selection, String... selectionArgs) {
        if (!TextUtils.isEmpty(selection)) {
            if (this.selection.length() > 0) {
                this.selection.append(" AND ");
            }
            this.selection.append('(').append(selection).append(')');
            if (selectionArgs != null) {
                this.selectionArgs.addAll(Arrays.asList(selectionArgs));
            }
        }
        return this;
    }

    private String getSelection() {
        return selection.length() > 0 ? selection.toString() : null;
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String sortOrder) {
        return db.query(table, projection, getSelection(), getSelectionArgs(), null, null, sortOrder);
    }

    /**
     * Without a table there is nothing to update, and 0 rows change.
     */
    public int update(SQLiteDatabase db, ContentValues values) {
        if (table == null) {
            return 0;
        }
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
