package server;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the tests whose server calls go to the stand-in on this machine, started for each test class. */
public abstract class LocalServer {
	protected static VoiceServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = VoiceServer.start(0);
		System.setProperty("voice.server", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("voice.server");
	}
}
