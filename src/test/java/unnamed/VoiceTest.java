/*
 * Tests the voice path piece by piece under Robolectric. It covers the SPEEX codec round trip on a
 * 500 Hz tone, JitterBuffer ordering and gap concealment with a codec whose output marks each
 * packet, and two VoiceEngines talking over loopback UDP with fixed keys. It also checks the
 * latency estimator's level after a late arrival, restarting a tone, and capture failing when the
 * microphone never gets ready. tone and rms make the test signal and measure its level; talk runs
 * both engines for two seconds and returns the samples written to the far AudioTrack.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;

import ru.zalvolia.voice.codec.Codec;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** 500 Hz: a 160-sample frame holds whole periods, so frames join without a phase jump. */
    private static short[] tone(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            // Amplitude 8000 at 8000 samples a second: a 500 Hz period is 16 samples, so a
            // 160-sample frame holds exactly 10 periods.
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * i / 8000.0));
        }
        return s;
    }

    private static double rms(short[] s, int from, int n) {
        double sum = 0;
        for (int i = from; i < from + n; i++) {
            sum += (double) s[i] * s[i];
        }
        // Root mean square of n samples starting at from; for the full tone it is about 8000
        // divided by the square root of 2, roughly 5657.
        return Math.sqrt(sum / n);
    }

    @Test
    public void speexCarriesToneTwoFramesAPacket() {
        Codec codec = Codec.forName("SPEEX");
        codec.init();
        short[] in = tone(8000);
        short[] out = new short[8000];
        short[] pcm = new short[1024];
        byte[] scratch = new byte[512];
        // Steps two frames at a time, so with 160-sample frames the 8000 samples make 25 packets.
        for (int at = 0; at < in.length; at += 2 * Codec.FRAME_SIZE) {
            byte[] packet = new byte[0];
            for (int f = 0; f < 2; f++) {
                // Each frame is encoded into scratch and its n bytes are appended to packet, so
                // one packet holds two encoded frames back to back.
                int n = codec.a4(Arrays.copyOfRange(in, at + f * Codec.FRAME_SIZE, at + (f + 1) * Codec.FRAME_SIZE), scratch, Codec.FRAME_SIZE);
                assertTrue(n > 0 && n < 100);
                packet = Arrays.copyOf(packet, packet.length + n);
                System.arraycopy(scratch, 0, packet, packet.length - n, n);
            }
            // Decoding the joined packet must give both frames, 320 samples.
            assertEquals(2 * Codec.FRAME_SIZE, codec.a3(packet, pcm, packet.length));
            System.arraycopy(pcm, 0, out, at, 2 * Codec.FRAME_SIZE);
        }
        // A null payload of length 0 must still decode to one frame of samples.
        assertEquals(Codec.FRAME_SIZE, codec.a3(null, pcm, 0));
        // the decoder lags the encoder by a few ms: take the best lag
        double best = 0;
        // Normalised cross-correlation of samples 1000 to 6999 for lags 0 to 199: above 0.95 the
        // decoded wave matches the input in shape, and the rms ratio within 1 plus or minus 0.2
        // shows it matches in level.
        for (int lag = 0; lag < 200; lag++) {
            double xy = 0;
            for (int i = 1000; i < 7000; i++) {
                xy += (double) in[i] * out[i + lag];
            }
            best = Math.max(best, xy / 6000 / rms(in, 1000, 6000) / rms(out, 1000 + lag, 6000));
        }
        assertTrue("correlation " + best, best > 0.95);
        assertEquals(1.0, rms(out, 1000, 6000) / rms(in, 1000, 6000), 0.2);
    }

    @Test
    public void jitterBufferPlaysInTimestampOrderAndConcealsAGap() {
        // stand-in codec: a packet decodes to two frames of its first byte, a lost frame to -1
        Codec marks = new Codec() {
            public void init() {
            }

            public int a3(byte[] payload, short[] pcm, int length) {
                // A packet decodes to two frames of its first byte, a null payload to one frame of
                // -1, so each played sample shows which packet or gap produced it.
                int n = payload == null ? Codec.FRAME_SIZE : 2 * Codec.FRAME_SIZE;
                Arrays.fill(pcm, 0, n, payload == null ? -1 : payload[0]);
                return n;
            }

            public int a4(short[] samples, byte[] out, int frameSize) {
                return 0;
            }
        };
        JitterBuffer jitter = new JitterBuffer(marks, this.context);
        // Timestamps arrive as 2, 0, 1, 5, 4 with 3 missing, and byte 10 plus ts labels each
        // packet.
        for (int ts : new int[]{2, 0, 1, 5, 4}) {
            jitter.addPacket(new AudioPacket(new byte[]{(byte) (10 + ts)}, ts, ts));
        }
        short[] played = new short[7];
        for (int i = 0; i < played.length; i++) {
            short[] frame = jitter.nextFrame();
            assertTrue(jitter.getFrameSize() > 0);
            // The last sample of each frame is enough to identify it.
            played[i] = frame[jitter.getFrameSize() - 1];
        }
        // Expected: packets 0, 1 and 2 in order, two concealed frames where ts 3 is missing, then
        // 4 and 5.
        assertArrayEquals(new short[]{10, 11, 12, -1, -1, 14, 15}, played);
    }

    /** What the far AudioTrack got while the near VoiceEngine captured a tone, muted or not. */
    private short[] talk(boolean muted) throws Exception {
        // Finds two free ports by binding and closing probe sockets; the UdpChannels then bind
        // them.
        int[] ports = new int[2];
        for (int i = 0; i < 2; i++) {
            try (DatagramSocket probe = new DatagramSocket(0)) {
                ports[i] = probe.getLocalPort();
            }
        }
        // Each channel binds its own port and addresses the other's, so near and far form a
        // loopback pair.
        CipherSession near = new CipherSession(new UdpChannel(ports[0], new InetSocketAddress("127.0.0.1", ports[1])));
        CipherSession far = new CipherSession(new UdpChannel(ports[1], new InetSocketAddress("127.0.0.1", ports[0])));
        CipherSpec spec = CipherSpec.fromNegotiation(this.context, "", null);
        byte[][] k = new byte[6][];
        for (int i = 0; i < k.length; i++) {
            k[i] = new byte[16];
            Arrays.fill(k[i], (byte) i);
        }
        // Six 16-byte keys filled with 0 to 5; far gets the two triples in swapped order, so each
        // side's first triple is the other's second.
        near.initKeys(spec, k[0], k[1], k[2], spec, k[3], k[4], k[5]);
        far.initKeys(spec, k[3], k[4], k[5], spec, k[0], k[1], k[2]);
        VoiceEngine[] engines = {new VoiceEngine(near, "SPEEX", this.context, true), new VoiceEngine(far, "SPEEX", this.context, true)};
        engines[0].setMuted(muted);
        Object farTrack = engines[1];
        // Follows feeder, sender, sink and track by reflection to reach the far engine's
        // AudioTrack.
        for (String field : new String[]{"feeder", "sender", "sink", "track"}) {
            farTrack = ReflectionHelpers.getField(farTrack, field);
        }
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        Object track = farTrack;
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (written, data, format) -> {
            // The listener is registered through a static method, so it keeps only what is written
            // to the far track.
            if (written == track) {
                heard.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            VoiceEngine engine = engines[i];
            // run returns only after stop, so each engine gets its own thread.
            threads[i] = new Thread(() -> {
                try {
                    engine.run();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            threads[i].start();
        }
        // Two seconds of talk, then both engines stop and their threads get up to 5 s each to end.
        Thread.sleep(2000);
        for (int i = 0; i < 2; i++) {
            engines[i].stop();
            threads[i].join(5000);
        }
        near.close();
        far.close();
        ShadowAudioTrack.removeAudioDataListener(listener);
        short[] samples = new short[heard.size() / 2];
        // The track data arrives as 16-bit little-endian samples, the order ShadowVoiceTrack
        // writes them in.
        ByteBuffer.wrap(heard.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void voiceEngineCarriesTheMicrophoneToTheFarTrackAndSilenceWhenMuted() throws Exception {
        short[] tone = tone(Codec.FRAME_SIZE);
        // Every read returns the same 160-sample tone frame after a 20 ms sleep, which is 160
        // samples at 8 kHz, so capture runs at real-time pace.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                System.arraycopy(tone, 0, samples, offset, size);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        // frames of the tone: loud, and 500 Hz (about 20 zero crossings in 160 samples)
        short[] heard = talk(false);
        int toneFrames = 0;
        for (int at = 0; at + Codec.FRAME_SIZE <= heard.length; at += Codec.FRAME_SIZE) {
            int crossings = 0;
            for (int i = at + 1; i < at + Codec.FRAME_SIZE; i++) {
                crossings += (heard[i - 1] < 0) != (heard[i] < 0) ? 1 : 0;
            }
            // A frame counts as tone when its rms exceeds 3000 and it has 18 to 22 sign changes;
            // 10 periods of 500 Hz in 160 samples give 20 crossings.
            toneFrames += rms(heard, at, Codec.FRAME_SIZE) > 3000 && Math.abs(crossings - 20) <= 2 ? 1 : 0;
        }
        assertTrue("frames of tone " + toneFrames, toneFrames > 20);
        short[] silence = talk(true);
        // Muted, the far track still receives over 8000 samples, more than a second, but their rms
        // stays within 50 of zero.
        assertTrue(silence.length > 8000);
        assertEquals(0, rms(silence, 0, silence.length), 50);
    }

    /** Arrivals on time, then one 100 ms late: the lag lands in bucket 5 and counts as recent. */
    @Test
    public void latencyEstimateCountsARecentLateArrival() {
        LatencyEstimator estimator = new LatencyEstimator();
        long[] waits = {0, 40, 40, 140, 40, 40};
        for (int j = 0; j < waits.length; j++) {
            // The emulated clock advances before each arrive(j), giving arrival times 0, 40, 80,
            // 220, 260 and 300 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(waits[j]));
            estimator.arrive(j);
        }
        // The level estimated with argument 0 must be exactly 2.5.
        assertEquals(2.5f, estimator.estimateLevel(0), 0f);
    }

    @Test
    public void restartToneTwiceStillPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        SoundPlayer tones = new SoundPlayer(this.context);
        for (int i = 0; i < 2; i++) {
            // Idles the main looper after each restart; the player must be playing after the
            // second restart as well as the first.
            tones.restartTone();
            ShadowLooper.idleMainLooper();
            assertTrue(tones.player.isPlaying());
        }
        tones.stopPlayback();
    }

    @Test(timeout = 20000)
    public void microphoneThatNeverGetsReadyFails() throws Exception {
        // Reports never ready, although read would return full buffers.
        AudioSource deaf = new AudioSource() {
            public boolean isReady() {
                return false;
            }

            public int read(short[] samples, int length) {
                return length;
            }

            public void stop() {
            }
        };
        AudioCapture capture = new AudioCapture(new ArrayDeque(), Codec.forName("SPEEX"), deaf, this.context);
        // The first call starts the reader thread, which join allows 10 s to give up on the
        // source; the second call must then throw VoiceException.
        capture.encodePending();
        capture.reader.join(10000);
        try {
            capture.encodePending();
            fail("no error");
        } catch (VoiceException expected) {
        }
    }
}
