/*
 * Data access over the DEVICE table of the database that DBHelper opens, holding each recorder's
 * name, address, port, login, channel count, MAC and push flag. The constructor opens one writable
 * connection that every method here uses, so close must be called when the handler is done.
 * Updates, deletes and most lookups match rows by device_name, and deviceInsert refuses a name
 * that already exists; the MAC and address lookups are the exceptions. Select methods return open
 * cursors that the caller must close.
 */
package com.hd.mdvr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBHandler {    
    private DBHelper helper;
    private SQLiteDatabase db;
    
    /**
     * getWritableDatabase creates the file and runs DBHelper.onCreate on first use, so the DEVICE
     * table exists before any query here runs.
     */
    public DBHandler(Context context) {
        helper = new DBHelper(context);
        db = helper.getWritableDatabase();
    }
    
    public static DBHandler open(Context context) throws SQLException {
        return new DBHandler(context);
    }
    
    /**
     * Closes both the helper and the connection it handed out; the handler cannot be used
     * afterwards.
     */
    public void close(){
        if (helper != null){
            helper.close();
        }

        if (db != null){
            db.close();
        }
    }
    
    /**
     * Returns -1 when a row with this device_name already exists; otherwise it returns the result
     * of insert, which is the new row id or -1 if the insert fails. New rows get name "admin" and
     * push 0, and mac stays null until updateMac sets it.
     */
    public long deviceInsert(String device_name, String addr, int port, String site_id, String site_pw, int ch){
        Cursor cursor;
        long res = -1;
        // This distinct query only checks whether the name exists; its row count decides whether
        // to insert.
        cursor = db.query(true, "DEVICE", new String[]{"device_name"}, "device_name=?", new String[]{String.valueOf(device_name)}, null, null, null, null);
        int cnt = cursor.getCount();
        boolean bres = cursor.moveToFirst();
        Log.i("cs","=====movefirst : " + bres);
        Log.i("cs","======cnt : " + cnt);
        if(cnt==0){
            ContentValues values = new ContentValues();        
            values.put("device_name", device_name);
            values.put("name", "admin");
            values.put("addr", addr);
            values.put("port", port);
            values.put("site_id", site_id);
            values.put("site_pw", site_pw);
            values.put("ch", ch);
    		values.put("push", 0);
            cursor.close();
            res = db.insert("DEVICE", null, values);	        
        }else{	        
            cursor.close();
        }
	
        return res;
    }

    public int updateMac(String device_name, String macAddr)
    {
        int result = -1;

        try {
            // Both values are bound as parameters. A result of 0 only means the statement ran,
            // even if no row had that device name.
            String queryUpdate = "UPDATE DEVICE" + " SET " + "mac=?" + " WHERE " + "device_name =?";
            db.execSQL(queryUpdate, new Object[]{String.valueOf(macAddr), String.valueOf(device_name)});
            result = 0;
        }
        catch (SQLException e) {
        }

        return result;
    }

    public int updatePush(String device_name, int pushFlag)
    {
        int result = -1;

        try {
            // pushFlag is written into the SQL text itself; only device_name is bound.
            String queryUpdate = "UPDATE DEVICE" + " SET " + "push='" + pushFlag + "'" + " WHERE " + "device_name =?";
            db.execSQL(queryUpdate, new Object[]{String.valueOf(device_name)});
            result = 0;
        }
        catch (SQLException e) {
        }

        return result;
    }

    /**
     * The cursor is not moved, so callers must call moveToFirst before reading push and must close
     * the cursor.
     */
    public Cursor selectPushFlag(String deviceName)
    {
        String sql;

        Cursor cursor;

        sql = "SELECT " + "push" + " FROM " + "DEVICE" + " where " + "device_name" + " = ?";

        cursor = db.rawQuery(sql, new String[]{String.valueOf(deviceName)});

        return cursor;
    }



    /**
     * Finds the device whose stored MAC equals mac and leaves the cursor on the first match, if
     * there is one; getDB_DeviceName builds on this.
     */
    public Cursor selectDevice(String mac) throws SQLException {
        String sql;

        Cursor mCursor;

        sql = "SELECT " + "device_name" + " FROM " + "DEVICE" + " where " + "mac" + " = ?";

        mCursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * True only if at least one row was deleted; every row that has this name is removed.
     */
    public boolean deviceDeleteLow(String device_name){
        return db.delete("DEVICE", "device_name=?", new String[]{String.valueOf(device_name)}) > 0;
    }

    /**
     * Drops DEVICE with all its rows and rebuilds it empty, with the same columns that
     * DBHelper.onCreate defines.
     */
    public void deleteTable()
    {
        db.execSQL("DROP TABLE IF EXISTS DEVICE");
        db.execSQL("CREATE TABLE DEVICE("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "device_name TEXT , "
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

    /**
     * Has no IF NOT EXISTS, so it throws an SQLException when DEVICE is already present.
     */
    public void createTable()
    {
        db.execSQL("CREATE TABLE DEVICE("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "device_name TEXT , "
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

    /**
     * True when the table holds any row at all.
     */
    public boolean deviceFind(){
        boolean res = false;
        Cursor cursor = db.query("DEVICE", new String[]{"device_name"}, null, null, null, null, null);
        int cnt = cursor.getCount();        
        if(cnt!=0){
            cursor.close();
            res = true;            
        }else{
            cursor.close();
        }
        return res;
    }

    /**
     * Matches on addr, so it reports whether a device with this address is already saved; the
     * count is read before the cursor is closed.
     */
    public boolean isExistDevice(String ip){
        boolean res = false;
        Cursor cursor = db.query("DEVICE", new String[]{"device_name"}, "addr=?", new String[]{String.valueOf(ip)}, null, null, null);
        int cnt = cursor.getCount();
        if (cursor != null) {
        	cursor.close();
        }
        if(cnt!=0){
            res = true;            
        }
        return res;
    }

    public Cursor selectDevice() throws SQLException {
        String sql;
        
        Cursor mCursor;            
        
        sql = "SELECT _id,device_name FROM DEVICE";
        
        mCursor = db.rawQuery(sql, null);
        if (mCursor != null) {
            mCursor.moveToFirst();        
        }
        return mCursor;
    }
    
    /**
     * Same as selectDevice() but also returns addr, again with the cursor placed on the first row.
     */
    public Cursor selectDeviceNameIP() throws SQLException {
        String sql;
        
        Cursor mCursor;            
        
        sql = "SELECT _id,device_name, addr FROM DEVICE";
        
        mCursor = db.rawQuery(sql, null);
        if (mCursor != null) {
            mCursor.moveToFirst();        
        }
        return mCursor;
    }

    public Cursor selectAllDeviceName() throws SQLException {
        String sql;

        Cursor mCursor;

        sql = "SELECT device_name FROM DEVICE";

        mCursor = db.rawQuery(sql, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor selectDevicePwd(String device_name) {
        String sql;
        
        Cursor mCursor;                    
    
        sql = "SELECT site_pw FROM DEVICE WHERE device_name = ?";
    
        mCursor = db.rawQuery(sql, new String[]{String.valueOf(device_name)});    
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor selectDevice_ID_Value(String device_name) throws SQLException {
        String sql;
        
        Cursor mCursor;        
        
        sql = "SELECT _id FROM DEVICE WHERE device_name = ?";
    
        mCursor = db.rawQuery(sql, new String[]{String.valueOf(device_name)});
        if (mCursor != null) {
            mCursor.moveToFirst();            
        }
        return mCursor;
    }
    
    /**
     * The column list is a single comma-joined string that SQLite expands. The cursor's positions
     * are therefore 0 addr, 1 port, 2 site_id, 3 site_pw and 4 ch, and GCMIntentService reads them
     * by position.
     */
    public Cursor getDeviceInfo(String device_name) throws SQLException {
        Cursor mCursor;

        mCursor = db.query("DEVICE", new String[]{"addr,port,site_id,site_pw,ch"}, "device_name=?", new String[]{String.valueOf(device_name)}, null, null, null);            
        if (mCursor != null) {
            mCursor.moveToFirst();            
        }
        return mCursor;
    }

    /**
     * Changes every column except device_name, name, mac and push; returns false when no row has
     * this name.
     */
    public Boolean deviceUpdate(String device_name, String addr, int port, String site_id, String site_pw, int ch){
        ContentValues values = new ContentValues();        
        values.put("port", port);
        values.put("addr", addr);
        values.put("site_id", site_id);
        values.put("site_pw", site_pw);
        values.put("ch", ch);
        return db.update("DEVICE", values, "device_name=?", new String[]{String.valueOf(device_name)}) > 0;
    }

    /**
     * Unlike the other selects here, this cursor is not moved to the first row.
     */
    public Cursor getAllDeviceInfo() throws SQLException {
        Cursor mCursor;
        mCursor = db.query("DEVICE", new String[]{"device_name, addr,port,site_id,site_pw,ch"}, null, null, null, null, null);            
        return mCursor;
    }

    /**
     * Maps a MAC taken from a push message to a saved device_name. It gives an empty string for
     * null or empty input, or when no device has that MAC, and closes the cursor on both paths. If
     * two devices share a MAC, the first row returned wins.
     */
    public String getDB_DeviceName(String macAddr)
    {
        int idx;
        String dbDeviceName = "";

        if("".equals(macAddr)||macAddr==null){
            return "";
        }else{
            String recvMac = macAddr;

            Log.i("push", "[DBHandler] recvMac : " + recvMac);

            Cursor cursor = selectDevice(recvMac);

            if(!cursor.moveToFirst()){
                Log.i("push","[PushMessageParser] : DB ERROR");

                if(cursor!=null)
                    cursor.close();

                return "";
            }else{

                idx = cursor.getColumnIndexOrThrow("device_name");
                dbDeviceName = cursor.getString(idx);

                Log.i("push","[PushMessageParser] DeviceName : " + dbDeviceName);

                if(cursor!=null)
                    cursor.close();

                return dbDeviceName;
            }
        }
    }
}
