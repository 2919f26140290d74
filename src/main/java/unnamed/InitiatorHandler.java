/*
 * Runs the key agreement as the calling phone; passing true makes MediaHandler derive its keys and
 * confirmation in the initiator role.
 */
package unnamed;

import android.content.Context;

import ru.zalvolia.voice.signaling.Session;

/**
 * the key agreement on the calling phone
 */
public class InitiatorHandler extends MediaHandler {

    public InitiatorHandler(Context context, CipherSession channel, byte[] zid, String callId, Session session,
                            String deviceId) {
        super(context, channel, zid, callId, session, deviceId, true);
    }
}
