package unnamed;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.zalvolia.voice.signaling.Session;

/**
 * Agrees the call's keys with the other phone through the relay. Each side sends, and repeats every
 * 200 ms until the agreement is done, its messages so far:
 * "HELLO zid cipherId keyLengthId publicKey" (an ECDH P-256 key), then, once the peer's hello came,
 * "SECRETS id1 id2" (HMAC ids of the two secrets retained from earlier calls with that peer, "-"
 * for none), then, once the peer's ids came, "CONFIRM mac" proving the derived keys. Keys, salts,
 * the SAS and the next retained secret come from s0 = HMAC-SHA256 over the ECDH secret, both ZIDs,
 * both hellos and the retained secret both sides hold.
 */
public abstract class MediaHandler {

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final String SAS_LETTERS = "ybndrfg8ejkmcpqxot1uwisza345h769";
    private static final long TIMEOUT = 20000L;
    private static final long RETAIN = 30L * 24 * 3600 * 1000;

    protected final Context context;
    protected final CipherSession channel;
    protected final byte[] zid;
    protected final String callId;
    protected final Session session;
    protected final String deviceId;
    private final boolean initiator;
    private KeyPair keyPair;
    private String hello;
    private byte[] peerZid;
    private KeyAgreementState transport;
    private volatile boolean closed;

    protected MediaHandler(Context context, CipherSession channel, byte[] zid, String callId, Session session,
                           String deviceId, boolean initiator) {
        this.context = context;
        this.channel = channel;
        this.zid = zid;
        this.callId = callId;
        this.session = session;
        this.deviceId = deviceId;
        this.initiator = initiator;
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] kdf(byte[] s0, String label, int length) {
        return Arrays.copyOf(hmac(s0, label.getBytes(ASCII)), length);
    }

    private static String encode(byte[] bytes) {
        return bytes == null ? "-" : Base64Codec.encode(bytes);
    }

    private static byte[] decode(String text) throws IOException {
        return "-".equals(text) ? null : Base64Codec.decode(text);
    }

    // creates this call's ECDH key pair and hello
    public void open() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            this.keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        this.hello = "HELLO " + encode(this.zid) + " " + this.session.cipherId + " " + this.session.keyLengthId + " "
                + encode(this.keyPair.getPublic().getEncoded());
    }

    /**
     * Runs the exchange and returns its keys; throws CallTimeoutException when the peer does not
     * finish in 20 s or the handler is closed meanwhile, and CallStateException when the relay
     * reports the call ended.
     */
    public CallResult begin() throws IOException, CallStateException {
        List<HandshakePacket> mine = new ArrayList<HandshakePacket>();
        mine.add(new HandshakePacket(this.hello));
        long deadline = System.currentTimeMillis() + TIMEOUT;
        long nextSend = 0;
        String peerHello = null;
        RetainedSecrets secrets = null;
        byte[] s0 = null;
        CallResult result = null;
        String peerConfirm = null;
        while (true) {
            long now = System.currentTimeMillis();
            if (this.closed || Thread.currentThread().isInterrupted() || now > deadline) {
                throw new CallTimeoutException("key agreement not finished");
            }
            if (now >= nextSend) {
                for (HandshakePacket packet : mine) {
                    this.channel.send(packet);
                }
                nextSend = now + 200;
            }
            HandshakePacket packet = this.channel.receive();
            if (packet == null) {
                continue;
            }
            String[] fields = packet.getText().split(" ");
            if ("HELLO".equals(fields[0]) && fields.length == 5 && peerHello == null) {
                peerHello = packet.getText();
                this.peerZid = decode(fields[1]);
                CallLogStore store = StoreProvider.getStore(this.context);
                secrets = new RetainedSecrets(this.session.id, store.loadSession(this.callId, this.peerZid));
                HashPair ids = secrets.getHashes();
                mine.add(new HandshakePacket("SECRETS " + encode(ids.getFirst()) + " " + encode(ids.getSecond())));
                nextSend = 0;
            } else if ("SECRETS".equals(fields[0]) && fields.length == 3 && peerHello != null && s0 == null) {
                byte[] retained = secrets.compute(decode(fields[1]), decode(fields[2]));
                s0 = agree(peerHello, retained);
                CipherSpec spec = CipherSpec.fromNegotiation(this.context, peerHello, this.session);
                result = new CallResult(spec, keys(s0, "Initiator", spec), keys(s0, "Responder", spec));
                String own = this.initiator ? "Initiator" : "Responder";
                peerConfirm = encode(kdf(s0, (this.initiator ? "Responder" : "Initiator") + " confirm", 8));
                mine.add(new HandshakePacket("CONFIRM " + encode(kdf(s0, own + " confirm", 8))));
                store(s0, retained != null, spec);
                nextSend = 0;
            } else if ("CONFIRM".equals(fields[0]) && fields.length == 2 && fields[1].equals(peerConfirm)) {
                // once more, in case the peer missed this side's confirmation
                for (HandshakePacket own : mine) {
                    this.channel.send(own);
                }
                return result;
            }
        }
    }

    private byte[] agree(String peerHello, byte[] retained) throws IOException {
        try {
            byte[] peerKey = decode(peerHello.split(" ")[4]);
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(this.keyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(peerKey)), true);
            byte[] zidI = this.initiator ? this.zid : this.peerZid;
            byte[] zidR = this.initiator ? this.peerZid : this.zid;
            String helloI = this.initiator ? this.hello : peerHello;
            String helloR = this.initiator ? peerHello : this.hello;
            return hmac(agreement.generateSecret(), "s0".getBytes(ASCII), zidI, zidR, helloI.getBytes(ASCII),
                    helloR.getBytes(ASCII), retained != null ? retained : new byte[0]);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[][] keys(byte[] s0, String role, CipherSpec spec) {
        return new byte[][]{kdf(s0, role + " cipher key", spec.keySize), kdf(s0, role + " MAC key", 32),
                kdf(s0, role + " salt", spec.ivSize)};
    }

    // keeps the next retained secret; the peer stays verified only when the old secret matched
    private void store(byte[] s0, boolean matched, CipherSpec spec) {
        CallLogStore store = StoreProvider.getStore(this.context);
        store.saveSession(this.callId, this.peerZid, kdf(s0, "retained secret", 32),
                System.currentTimeMillis() + RETAIN, matched);
        byte[] bits = kdf(s0, "SAS", 4);
        int value = ((bits[0] & 0xff) << 12) | ((bits[1] & 0xff) << 4) | ((bits[2] & 0xff) >> 4);
        StringBuilder sas = new StringBuilder();
        for (int shift = 15; shift >= 0; shift -= 5) {
            sas.append(SAS_LETTERS.charAt((value >> shift) & 31));
        }
        this.transport = new KeyAgreementState(sas.toString(), matched && store.isVerified(this.callId, this.peerZid),
                spec.algorithm + "-" + spec.keySize * 8);
    }

    public KeyAgreementState getTransport() {
        return this.transport;
    }

    public void close() {
        this.closed = true;
        this.channel.close();
    }

    // the user confirmed the SAS: the peer is stored as verified
    public void reset() {
        if (this.peerZid != null) {
            StoreProvider.getStore(this.context).markVerified(this.callId, this.peerZid);
        }
    }

    private static class RetainedSecrets extends HashedKeyPair {

        RetainedSecrets(String baseString, SecretPair keys) {
            super(baseString, keys);
        }

        // the retained secret whose id the peer also sent, or null
        @Override
        public byte[] compute(byte[] peerFirst, byte[] peerSecond) {
            byte[][] ids = {this.hashes.getFirst(), this.hashes.getSecond()};
            byte[][] values = {this.keys.getFirst(), this.keys.getSecond()};
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] != null && (Arrays.equals(ids[i], peerFirst) || Arrays.equals(ids[i], peerSecond))) {
                    return values[i];
                }
            }
            return null;
        }
    }
}
