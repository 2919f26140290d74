package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

/**
 * writes the app's own call log (the calls table) with the platform call-log type codes
 */
public class CallLogWriter {

    public static void addMissedCall(Context context, String number, long date, ContactInfo info) {
        addCall(context, number, date, info, CallLog.Calls.MISSED_TYPE);
    }

    public static CallSession addIncomingCall(Context context, String number, ContactInfo info) {
        return startCall(context, number, info, CallLog.Calls.INCOMING_TYPE);
    }

    public static CallSession addOutgoingCall(Context context, String number, ContactInfo info) {
        return startCall(context, number, info, CallLog.Calls.OUTGOING_TYPE);
    }

    private static CallSession startCall(Context context, String number, ContactInfo info, int type) {
        long now = System.currentTimeMillis();
        return new CallSession(StoreProvider.getStore(context), addCall(context, number, now, info, type), now);
    }

    /**
     * info may be null, leaving name and number type empty; returns the row id, -1 on failure
     */
    private static long addCall(Context context, String number, long date, ContactInfo info, int type) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date", date);
        values.put("duration", 0);
        values.put("type", type);
        if (info != null) {
            values.put("name", info.getName());
            values.put("numbertype", info.getType());
        }
        return StoreProvider.getStore(context).insertRow(values);
    }
}
