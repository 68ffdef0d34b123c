/*
 * Keeps unsent reports in one SQLite table at schema version 1. insert writes a ReportData's
 * action, common fields and ext string as a row, loadAll turns each row back into a ReportData
 * through ReportData.create, and clear deletes every row. ReportStore calls it from the report
 * queue's worker thread.
 */
package com.kwai.opensdk.common.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.kwai.opensdk.common.report.data.ReportData;

import java.util.ArrayList;
import java.util.List;

final class ReportDatabase extends SQLiteOpenHelper {
    private final static String NAME = "kwai_report.db";

    ReportDatabase(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Subclass-specific fields have no columns of their own: each subclass packs them into the
        // one ext_data string, and has_logged holds 1 or 0 because SQLite has no boolean type.
        db.execSQL("CREATE TABLE IF NOT EXISTS kwai_report (_id INTEGER PRIMARY KEY, action VARCHAR, timestamp INTEGER DEFAULT 0, apn VARCHAR, isp VARCHAR, has_logged INTEGER DEFAULT 0, ext_data VARCHAR)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void insert(ReportData report) {
        ContentValues values = new ContentValues();
        values.put("action", report.getAction());
        values.put("timestamp", report.getClientTime());
        values.put("apn", report.getNetworkType());
        values.put("isp", report.getNetworkIsp());
        values.put("has_logged", report.hasLogged() ? 1 : 0);
        values.put("ext_data", report.getExtData());

        getWritableDatabase().insert("kwai_report", null, values);
    }

    void clear() {
        getWritableDatabase().delete("kwai_report", null, null);
    }

    List<ReportData> loadAll() {
        List<ReportData> list = new ArrayList<>();

        String[] columns = new String[]{"action", "timestamp", "apn", "isp", "has_logged", "ext_data"};
        // No ORDER BY is given, so rows come back in whatever order SQLite returns them.
        Cursor cursor = getReadableDatabase().query("kwai_report", columns, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String action = cursor.getString(cursor.getColumnIndex("action"));
                long clientTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
                String networkType = cursor.getString(cursor.getColumnIndex("apn"));
                String networkIsp = cursor.getString(cursor.getColumnIndex("isp"));
                boolean hasLogged = cursor.getInt(cursor.getColumnIndex("has_logged")) == 1;
                String extData = cursor.getString(cursor.getColumnIndex("ext_data"));
                // A row whose action create does not recognise, or whose ext_data fails to parse,
                // yields null and is skipped here, yet it is still deleted by the next clear.
                ReportData report = ReportData.create(action, clientTime, networkType, networkIsp,hasLogged, extData);
                if (report != null) {
                    list.add(report);
                }
            }
        }
        cursor.close();
        return list;
    }
}
