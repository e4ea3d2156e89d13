/*
 * Opens UserAccount.db at schema version 1 and, only when the file is first created, builds the
 * DEVICE table that DBHandler reads and writes. onUpgrade does nothing, so raising the version
 * number would leave an existing table as it is.
 */
package com.hd.mdvr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{
    
    public DBHelper(Context context) {
        super(context, "UserAccount.db", null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE DEVICE("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_name TEXT, "
                + "name TEXT,"
                + "addr TEXT, "
                + "port INTEGER, "
                + "site_id TEXT, "
                + "site_pw TEXT, "
                + "ch INTEGER, "
                + "mac TEXT, "
				+ "push INTEGER"
                +  ");");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    }
}
