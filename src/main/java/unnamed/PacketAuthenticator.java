package unnamed;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * the 20-byte HMAC-SHA1 tag at the end of a SecurePacket, over every byte before it
 */
public class PacketAuthenticator {

    private final Mac mac;

    public PacketAuthenticator(byte[] key) {
        try {
            this.mac = Mac.getInstance("HmacSHA1");
            this.mac.init(new SecretKeySpec(key, "HmacSHA1"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private synchronized byte[] tag(SecurePacket packet) {
        this.mac.update(packet.getBuffer(), 0, packet.getLength() - 20);
        return this.mac.doFinal();
    }

    public void sign(SecurePacket packet) {
        packet.setTag(tag(packet));
    }

    public boolean verify(SecurePacket packet) {
        // too short to hold a header and a tag
        if (packet.getLength() < 32) {
            return false;
        }
        return MessageDigest.isEqual(tag(packet), packet.getTag());
    }
}
