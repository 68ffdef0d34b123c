/*
 * A login report with no extra fields: it stores null ext data and accepts any ext string when
 * rebuilt, so its stored rows are never dropped for bad ext data.
 */
package com.kwai.opensdk.common.report.data;

public final class LoginReportData extends ReportData {
    @Override
    public String getAction() {
        return "login";
    }

    @Override
    public String getExtData() {
        return null;
    }

    @Override
    public boolean parseExtData(String ext) {
        return true;
    }

    public static boolean isLoginAction(String action) {
        return "login".equals(action);
    }
}
