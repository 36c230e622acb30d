/*
 * Reports whether the system call log holds at least one rejected call from a given number on or
 * after a given time. It builds a selection for rejected type, exact number and date not before
 * `time`, queries the call log provider, and counts the rows.
 */
package com.melvelin.uniplugin_nlservice;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;

public class CallLogHelper {

    public static boolean isCallReject(Context context, String number, long time) {
        // The rejected-call type exists only from API 24, so older devices always get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        // number is passed as a bound argument rather than concatenated into the query
        String selection = CallLog.Calls.TYPE + " = "
                + CallLog.Calls.REJECTED_TYPE + " AND "
                + CallLog.Calls.NUMBER + " = ? AND "
                + CallLog.Calls.DATE + " >= " + time;
        String[] selectionArgs = new String[]{String.valueOf(number)};

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        int count = 0;
        try {
            // A failing query, such as one denied without call-log read permission, is logged and
            // yields false, and the cursor is still closed in finally.
            cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, selection, selectionArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // One or more matching rows means true, so three rejections from the number since `time`
        // give the same answer as one.
        return count > 0;
    }
}
