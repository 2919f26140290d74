package unnamed;

import ru.zalvolia.voice.signaling.Session;

/**
 * A ServerResponse that also carries the signaling session.
 */
public class SessionMessage extends ServerResponse {

	public Session session;

}
