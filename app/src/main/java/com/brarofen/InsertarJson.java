/*
 * Callback contract for writing parsed JSON data into a given SQLite database.
 */
package com.brarofen;

import android.database.sqlite.SQLiteDatabase;

public interface InsertarJson {
    public void insertarJsonDB(SQLiteDatabase db);
}
