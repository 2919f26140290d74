/*
 * Selects the answering side of MediaHandler's key agreement, passing every argument straight
 * through and adding false as the last one.
 */
package unnamed;

import android.content.Context;

import ru.zalvolia.voice.signaling.Session;

/**
 * the key agreement on the answering phone
 */
public class ResponderHandler extends MediaHandler {

    public ResponderHandler(Context context, CipherSession channel, byte[] zid, String callId, Session session,
                            String deviceId) {
        super(context, channel, zid, callId, session, deviceId, false);
    }
}
