package unnamed;

import android.content.ContentValues;

/**
 * one call-log row whose duration is set when the call ends
 */
public class CallSession {
    private final CallLogStore store;
    private final long id;
    private final long start;

    CallSession(CallLogStore store, long id, long start) {
        this.store = store;
        this.id = id;
        this.start = start;
    }

    /**
     * stores the whole seconds since the row was written
     */
    public void endCall() {
        ContentValues values = new ContentValues();
        values.put("duration", (System.currentTimeMillis() - this.start) / 1000);
        this.store.updateById(values, this.id);
    }
}
