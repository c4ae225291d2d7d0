/*
 * Keeps one row per configured Vantage system in a SQLite table, through a singleton helper that
 * also creates a systems subdirectory in internal app storage. Rows hold connection settings, a
 * variable id and value, last-use and last-sync times, and last-page state. They are turned back
 * into VantageSystem objects by column name, or by column position in getSystem. setSystemCount
 * grows or shrinks the table to a requested size, treating ids as a run starting at 0, and records
 * the count through SecureStore, so SecureStore must be initialised first. Schema version 4; an
 * upgrade drops every row and recreates the table holding only system 0.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.vantage.model.VantageSystem;
import app.exception.NullContextException;
import app.services.SystemsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SystemsDatabase extends SQLiteOpenHelper {
    /**
     * Public and static; set in the constructor only after the database has been opened.
     */
    public static Context appContext;
    private static SystemsDatabase instance;
    /**
     * Assigned by onCreate during the first open, then again by the constructor once
     * getWritableDatabase returns.
     */
    private SQLiteDatabase db;
    private File systemsDir;

    private SystemsDatabase(Context context) {
        super(context, "Systems", null, 4);
        // On first use this creates or upgrades the file, running onCreate or onUpgrade before the
        // assignment completes.
        db = getWritableDatabase();
        appContext = context;
        // Lives in internal app storage. A mkdirs failure below is only logged and does not stop
        // construction.
        systemsDir = new File(context.getFilesDir() + "/sweethome", "systems");
        String message;
        if (!systemsDir.exists()) {
            if (systemsDir.mkdirs()) {
                message = "Directory " + systemsDir.getPath() + " created";
            } else {
                message = "Directory not created " + systemsDir.getPath();
            }
        } else {
            message = "Directory already exist";
        }

        Log.d("SystemsSettings", message);
    }

    public static void init(Context context) throws NullContextException {
        if (context == null) {
            throw new NullContextException();
        }
        if (instance == null) {
            instance = new SystemsDatabase(context);
        }
    }

    private boolean insertSystem(VantageSystem system) {
        // Only ids 0 to 127 that are not already in the table are written. A null system, a null
        // id or a duplicate returns false without writing. getSystem reads through db, so db must
        // already be set.
        if (system != null && system.getId() != null && system.getId() >= 0 && system.getId() < 128 && getSystem(system.getId()) == null) {
            ContentValues values = new ContentValues();
            values.put("ID", system.getId());
            values.put("SYSTEM_NAME", system.getSystemName());
            values.put("LOCAL_IP", system.getLocalIP());
            values.put("LOCAL_PORT", system.getLocalPort());
            values.put("REMOTE_URL", system.getRemoteURL());
            values.put("REMOTE_PORT", system.getRemotePort());
            values.put("SECURITY_CHECK", system.getSecurityCheck());
            values.put("VID", system.getVariableId());
            values.put("VVA", system.getVariableValue());
            values.put("LAST_USE", system.getLastUse());
            values.put("REMEMBER_LAST_PAGE", system.getRememberLastPage());
            values.put("LAST_PAGE_ID", system.getLastPageId());
            values.put("LAST_UPDATE", system.getLastSync());
            values.put("AUTO_UPDATE", system.getAutoUpdate());
            return db.insert("SYSTEMS", null, values) > 0;
        }
        return false;
    }

    private int countSystems() {
        int count;
        // COUNT(*) always yields exactly one row, so moveToNext and getInt(0) need no emptiness
        // check.
        Cursor mCursor = this.db.rawQuery("SELECT COUNT(*) FROM SYSTEMS", null);
        mCursor.moveToNext();
        count = mCursor.getInt(0);
        mCursor.close();
        return count;
    }

    private boolean deleteSystem(int id) {
        // Puts the int id straight into the WHERE clause and returns true only when a row matched.
        return db.delete("SYSTEMS", "ID = " + id, null) > 0;
    }

    public static SystemsDatabase getInstance() {
        return instance;
    }

    public List<VantageSystem> getAllSystems() {
        List<VantageSystem> allSystems = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM SYSTEMS", null);
        // An empty table skips the loop and returns an empty list. Unlike getSystems, this method
        // drops no rows.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Integer flag columns become booleans through > 0. Looking columns up by name
                // keeps this read independent of column order.
                VantageSystem system = new VantageSystem(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("ID"))), cursor.getString(cursor.getColumnIndex("SYSTEM_NAME")), cursor.getString(cursor.getColumnIndex("LOCAL_IP")), Integer.valueOf(cursor.getInt(cursor.getColumnIndex("LOCAL_PORT"))), cursor.getString(cursor.getColumnIndex("REMOTE_URL")), Integer.valueOf(cursor.getInt(cursor.getColumnIndex("REMOTE_PORT"))), Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("SECURITY_CHECK")) > 0), Integer.valueOf(cursor.getInt(cursor.getColumnIndex("VID"))), cursor.getString(cursor.getColumnIndex("VVA")), cursor.getLong(cursor.getColumnIndex("LAST_USE")), Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("REMEMBER_LAST_PAGE")) > 0), Integer.valueOf(cursor.getInt(cursor.getColumnIndex("LAST_PAGE_ID"))), cursor.getLong(cursor.getColumnIndex("LAST_UPDATE")), Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("AUTO_UPDATE")) > 0));
                allSystems.add(system);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return allSystems;
    }

    public List<VantageSystem> getSystems(boolean recent) {
        List<VantageSystem> systems = new ArrayList<>();
        // With recent set, rows come ordered by LAST_USE descending, so the most recently used
        // system is first.
        Cursor cursor = db.rawQuery(recent ? "SELECT * FROM SYSTEMS ORDER BY LAST_USE DESC" : "SELECT * FROM SYSTEMS", null);
        // An empty result returns an empty list early; rows are also filtered by
        // SystemsManager.validateSystem, so the list can be shorter than the table.
        if (cursor.getCount() <= 0) {
            cursor.close();
            return systems;
        }
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                VantageSystem system = new VantageSystem(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("ID"))), cursor.getString(cursor.getColumnIndex("SYSTEM_NAME")), cursor.getString(cursor.getColumnIndex("LOCAL_IP")), Integer.valueOf(cursor.getInt(cursor.getColumnIndex("LOCAL_PORT"))), cursor.getString(cursor.getColumnIndex("REMOTE_URL")), Integer.valueOf(cursor.getInt(cursor.getColumnIndex("REMOTE_PORT"))), Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("SECURITY_CHECK")) > 0), Integer.valueOf(cursor.getInt(cursor.getColumnIndex("VID"))), cursor.getString(cursor.getColumnIndex("VVA")), cursor.getLong(cursor.getColumnIndex("LAST_USE")), Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("REMEMBER_LAST_PAGE")) > 0), Integer.valueOf(cursor.getInt(cursor.getColumnIndex("LAST_PAGE_ID"))), cursor.getLong(cursor.getColumnIndex("LAST_UPDATE")), Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("AUTO_UPDATE")) > 0));
                if (SystemsManager.validateSystem(system.getId(), null)) {
                    systems.add(system);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return systems;
    }

    public VantageSystem getSystem(int id) {
        // The id is passed as a bound argument. The method returns null when no row has this id.
        Cursor cursor = db.rawQuery("SELECT * FROM SYSTEMS WHERE ID = ?", new String[]{String.valueOf(id)});
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        // Indexes 0 to 13 follow the column order of the CREATE TABLE in onCreate. Reordering the
        // schema would shift every value read here.
        int systemId = cursor.getInt(0);
        String systemName = cursor.getString(1);
        String localIp = cursor.getString(2);
        int localPort = cursor.getInt(3);
        String remoteUrl = cursor.getString(4);
        int remotePort = cursor.getInt(5);
        // Here a flag is true only when it equals 1, while the list readers accept any value above
        // 0.
        boolean securityCheck = cursor.getInt(6) == 1;
        int variableId = cursor.getInt(7);
        String variableValue = cursor.getString(8);
        long lastUse = cursor.getLong(9);
        boolean rememberLastPage = cursor.getInt(10) == 1;
        // A NULL LAST_PAGE_ID stays null instead of being read as a number.
        Integer lastPageId = cursor.isNull(11) ? null : cursor.getInt(11);
        long lastSync = cursor.getLong(12);
        boolean autoUpdate = cursor.getInt(13) == 1;
        cursor.close();
        return new VantageSystem(systemId, systemName, localIp, localPort, remoteUrl, remotePort, securityCheck, variableId, variableValue, lastUse, rememberLastPage, lastPageId, lastSync, autoUpdate);
    }

    public File getSystemsDir() {
        return systemsDir;
    }

    // Returns 0 when systems were added, 1 when systems were deleted, 2 when the count was unchanged.
    public int setSystemCount(int sc) {
        // Assumes ids run contiguously from 0, so the current count is also the next id to insert.
        int systemCount = countSystems();
        // The requested count is stored through SecureStore before any row changes.
        // SecureStore.getInstance must be non-null by this point.
        SecureStore.getInstance().setRetryCount(sc);
        if (systemCount < sc) {
            // For example, 2 rows and sc 5 insert ids 2, 3 and 4, then return 0.
            while (systemCount < sc) {
                insertSystem(new VantageSystem(systemCount));
                systemCount++;
            }
            Log.d("SystemsSettings", "Added systems to SweetHome");
            return 0;
        } else if (systemCount <= sc) {
            return 2;
        } else {
            // For example, 5 rows (ids 0 to 4) and sc 3 call deleteSystem for 5, 4 and 3. Id 5
            // matches no row, so ids 0 to 2 remain. With sc 0, every row goes, including id 0.
            while (systemCount >= sc) {
                deleteSystem(systemCount);
                systemCount--;
            }
            Log.d("SystemsSettings", "Deleted systems from SweetHome");
            return 1;
        }
    }

    public boolean updateSystem(VantageSystem system) {
        // Overwrites every column of the row whose ID matches and returns false when no row has
        // that id. A null id makes the toString call below throw a NullPointerException.
        ContentValues values = new ContentValues();
        values.put("ID", system.getId());
        values.put("SYSTEM_NAME", system.getSystemName());
        values.put("LOCAL_IP", system.getLocalIP());
        values.put("LOCAL_PORT", system.getLocalPort());
        values.put("REMOTE_URL", system.getRemoteURL());
        values.put("REMOTE_PORT", system.getRemotePort());
        values.put("SECURITY_CHECK", system.getSecurityCheck());
        values.put("VID", system.getVariableId());
        values.put("VVA", system.getVariableValue());
        values.put("LAST_USE", system.getLastUse());
        values.put("REMEMBER_LAST_PAGE", system.getRememberLastPage());
        values.put("LAST_PAGE_ID", system.getLastPageId());
        values.put("LAST_UPDATE", system.getLastSync());
        values.put("AUTO_UPDATE", system.getAutoUpdate());
        return db.update("SYSTEMS", values, "ID = " + system.getId().toString(), null) > 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Needed because this runs inside the constructor's getWritableDatabase call, before the
        // field is assigned. insertSystem and its getSystem check read the field.
        this.db = db;
        db.execSQL("create table SYSTEMS(ID INTEGER PRIMARY KEY, SYSTEM_NAME VARCHAR,LOCAL_IP VARCHAR,LOCAL_PORT SMALLINT,REMOTE_URL VARCHAR,REMOTE_PORT SMALLINT,SECURITY_CHECK BOOLEAN,VID INTEGER,VVA VARCHAR,LAST_USE INTEGER,REMEMBER_LAST_PAGE BOOLEAN,LAST_PAGE_ID INTEGER,LAST_UPDATE INTEGER,AUTO_UPDATE BOOLEAN);");
        // A fresh table starts with one system built from id 0.
        insertSystem(new VantageSystem(0));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored system. onCreate then recreates the table holding
        // system 0 only.
        db.execSQL("DROP TABLE IF EXISTS SYSTEMS");
        onCreate(db);
    }
}
