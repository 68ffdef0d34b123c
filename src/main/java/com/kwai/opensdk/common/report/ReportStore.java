/*
 * Static holder of one ReportDatabase; every call needs init to have run, and each init call
 * replaces the database with a new one.
 */
package com.kwai.opensdk.common.report;

import android.content.Context;

import com.kwai.opensdk.common.report.data.ReportData;

import java.util.List;

final class ReportStore {
    private static ReportDatabase database;

    static void init(Context context) {
        database = new ReportDatabase(context);
    }

    static void add(ReportData reportData) {
        database.insert(reportData);
    }

    static void clear() {
        database.clear();
    }

    static List<ReportData> load() {
        return database.loadAll();
    }
}
