/*
 * Runs two call threads inside one Robolectric app, an InitiatingCallManager and a
 * ResponderCallManager. They meet through the local server's relay, agree keys, exchange one
 * encrypted packet and end on hang-up, and a second call between the same ZIDs must come out
 * verified. Each Phone's proxy listener records callback names and blocks in onSessionReady until
 * the test releases it, so the test can inspect both key agreement states while the calls wait. A
 * second test answers a session open on a bare UDP socket with the hang-up notice and expects a
 * graceful CallStateException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zalvolia.voice._Application;
import ru.wmcall.plugin.VoiceCallData;
import ru.zalvolia.voice.signaling.Session;
import server.LocalServer;

/** Two phones in one app calling through the stand-in's relay on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MediaPathTest extends LocalServer {
    private static final String WMID = "444455556666";
    /**
     * Twelve bytes each, filled with 1 and 2 in fillZids, so both sides keep distinct and fixed
     * ZIDs across calls.
     */
    private static final byte[] ZID_A = new byte[12];
    private static final byte[] ZID_B = new byte[12];

    @BeforeClass
    public static void fillZids() {
        Arrays.fill(ZID_A, (byte) 1);
        Arrays.fill(ZID_B, (byte) 2);
    }

    /** Records the events of one phone; onSessionReady holds the call until released, as the screen does. */
    static class Phone {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final CountDownLatch ready = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Written on a call thread inside the proxy and read by the test thread after ready, hence
         * volatile.
         */
        volatile KeyAgreementState state;
        CallThread call;

        CallEventListener listener() {
            return (CallEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{CallEventListener.class}, (proxy, method, args) -> {
                        this.events.add(method.getName());
                        if (method.getName().equals("onSessionReady")) {
                            this.state = (KeyAgreementState) args[0];
                            this.ready.countDown();
                            // Blocks the calling call thread until the test counts release down.
                            this.release.await();
                        }
                        Class<?> type = method.getReturnType();
                        // A proxy may not return null for a primitive return type, so boolean
                        // methods get false and int methods get 0.
                        return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : null;
                    });
        }

        void awaitReady() throws InterruptedException {
            assertTrue("key agreement " + this.events, this.ready.await(30, TimeUnit.SECONDS));
        }
    }

    /** withSession false: the host's data gave no session, its call data names the session id. */
    private Phone[] call(_Application app, String device, boolean withSession) throws Exception {
        Phone a = new Phone();
        Phone b = new Phone();
        a.call = new InitiatingCallManager(app, a.listener(), WMID, WMID, ZID_A, device, null);
        a.call.start();
        // Waits up to 10 s for the caller to obtain a session; if none arrives, reading its id
        // below throws NullPointerException.
        long deadline = System.currentTimeMillis() + 10000;
        while (a.call.session == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        VoiceCallData data = new VoiceCallData();
        // The responder always gets the session id in the call data; withSession adds a Session
        // that carries only that id and the WMID.
        data.sessionId = a.call.session.id;
        ResponderCallManager responder = new ResponderCallManager(app, b.listener(), WMID, WMID,
                withSession ? new Session(null, 0, a.call.session.id, WMID, 0) : null, ZID_B, device, data);
        b.call = responder;
        responder.start();
        // Accepts at once, as if the user had answered.
        responder.setDecision(true);
        a.awaitReady();
        b.awaitReady();
        // Both sides must derive the same four-character SAS.
        assertEquals(a.state.sas, b.state.sas);
        assertEquals(4, a.state.sas.length());
        return new Phone[]{a, b};
    }

    @Test
    public void callAgreesKeysCarriesPacketsAndEndsOnHangup() throws Exception {
        _Application app = (_Application) RuntimeEnvironment.getApplication();
        assertEquals(0, app.callManager.requestAccess(app, WMID, "RND1", "uid", "code"));
        String device = app.getZcx();

        CallThread.speedThreshold = Float.MAX_VALUE; // as if slow: the speed is reported
        Phone[] first = call(app, device, true);
        // The threshold is restored once the first call has reached key agreement.
        CallThread.speedThreshold = 150F;
        // A first call between these ZIDs has no retained secret, so it is not verified.
        assertFalse(first[0].state.verified);
        // a packet the caller sends is verified and decrypted by the callee
        byte[] payload = "twenty bytes of voice...".getBytes();
        SecurePacket sent = new SecurePacket(payload.length);
        sent.setPayload(payload);
        first[0].call.audioPipeline.encodeAndSend(sent);
        // Sending changes the packet's payload in place, so afterwards it no longer equals the
        // plaintext.
        assertFalse(Arrays.equals(payload, sent.getPayload()));
        // Copies the bytes exactly as sent, so the altered copy below is tested independently of
        // the packet.
        byte[] wire = Arrays.copyOf(sent.getBuffer(), sent.getLength());
        SecurePacket received = null;
        // Tries up to 100 receives, each given 20, until one returns a packet.
        for (int i = 0; i < 100 && received == null; i++) {
            received = first[1].call.audioPipeline.receiveData(20);
        }
        assertArrayEquals(payload, received.getPayload());
        // one flipped bit fails verification
        wire[14] ^= 1;
        // Verification runs on a new SecurePacket built from the altered copy, not on the packet
        // already received.
        assertFalse(first[1].call.audioPipeline.getEncoder().verifyPacket(new SecurePacket(new Frame(wire, wire.length))));

        // both users confirm the SAS, then the caller hangs up: the callee ends gracefully
        first[0].call.resetMedia();
        first[1].call.resetMedia();
        // Releasing both listeners lets the call threads return from onSessionReady and carry on
        // with the call.
        first[0].release.countDown();
        first[1].release.countDown();
        // The call runs for 1.5 s before the caller stops it.
        Thread.sleep(1500);
        first[0].call.stopCall();
        String event;
        // Reads the callee's events until onEnded, waiting up to 15 s for each; a timeout,
        // onFailure or onError fails the test.
        do {
            event = first[1].events.poll(15, TimeUnit.SECONDS);
            assertTrue(event != null && !event.equals("onFailure") && !event.equals("onError"));
        } while (!event.equals("onEnded"));
        first[1].call.join(5000);
        assertFalse(first[1].call.isAlive());
        // the speed, the cipher timings at the start, the stats and the call report at the end reached the server
        String[] expected = {"issue " + device, "\"sessionend\":\"false\"", "\"sessionend\":\"true\"",
                "cancel " + device + " " + first[0].call.session.id};
        // Reports reach the server asynchronously, so each expected string is polled for up to 100
        // times 100 ms, 10 s.
        for (String report : expected) {
            for (int i = 0; i < 100 && !server.reports.toString().contains(report); i++) {
                Thread.sleep(100);
            }
            assertTrue(report + " in " + server.reports, server.reports.toString().contains(report));
        }

        // the next call between the same ZIDs finds the retained secret, so the peers stay verified
        Phone[] second = call(app, device, false);
        assertTrue(second[0].state.verified);
        assertTrue(second[1].state.verified);
        second[0].release.countDown();
        second[1].release.countDown();
        second[0].call.stopCall();
        second[1].call.stopCall();
    }

    @Test(timeout = 20000)
    public void relayStateNoticeEndsTheOpen() throws Exception {
        // A plain UDP socket on a free port plays the relay.
        try (DatagramSocket relay = new DatagramSocket(0)) {
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket open = new DatagramPacket(new byte[2048], 2048);
                    relay.receive(open);
                    // Answers the first datagram with the bytes of CallStateException.HANGUP, sent
                    // back to where it came from.
                    byte[] notice = CallStateException.HANGUP.getBytes();
                    relay.send(new DatagramPacket(notice, notice.length, open.getSocketAddress()));
                } catch (IOException ignored) {
                }
            });
            answer.start();
            try {
                // openSession must end in a CallStateException that reports itself graceful; the
                // 20 s timeout fails the test if it hangs instead.
                new UdpSessionOpener(null, "S1", "D1", "127.0.0.1", relay.getLocalPort()).openSession();
                fail("no CallStateException");
            } catch (CallStateException e) {
                assertTrue(e.isGraceful());
            }
        }
    }
}
