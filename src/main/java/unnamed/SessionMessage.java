package unnamed;

import ru.zalvolia.voice.signaling.Session;

/**
 * A Message2 that also carries the signaling session.
 */
public class SessionMessage extends Message2 {

	public Session session;

}
