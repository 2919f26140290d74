/*
 * On API 16 to 18 only, two steps run in order. First, reflection feeds a process-specific seed
 * and then 1024 bytes of /dev/urandom into the platform's native OpenSSL generator. Second, a
 * provider whose SHA1PRNG reads /dev/urandom directly is put at top priority. Any failure in the
 * OpenSSL step throws SecurityException before the provider is touched. Every UrandomSecureRandom
 * shares one lazily opened input stream, read under a static lock.
 */
package unnamed;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * The PRNG fix for API 16 to 18, whose OpenSSL and default SecureRandom were poorly seeded:
 * OpenSSL is seeded from /dev/urandom and a provider serving /dev/urandom becomes the first
 * SecureRandom source. Later API levels need nothing.
 */
public final class SecurityFixes {
	private static final String URANDOM = "/dev/urandom";

	private SecurityFixes() {
	}

	public static void apply() {
		// Outside 16..18 apply returns at once, so callers need no version check of their own.
		if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18) {
			return;
		}
		try {
			Class crypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
			crypto.getMethod("RAND_seed", byte[].class).invoke(null, seed());
			int read = (Integer) crypto.getMethod("RAND_load_file", String.class, long.class)
					.invoke(null, URANDOM, 1024L);
			// RAND_load_file returns the number of bytes it mixed in, so anything other than the
			// requested 1024 counts as failure.
			if (read != 1024) {
				throw new IOException("Unexpected number of bytes read from " + URANDOM + ": " + read);
			}
		} catch (Exception e) {
			throw new SecurityException("Failed to seed OpenSSL PRNG", e);
		}
		java.security.Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
		// A null result means no provider serves SHA1PRNG. Checking the first provider makes a
		// repeated apply insert UrandomProvider only once.
		if (providers == null || providers.length < 1 || !(providers[0] instanceof UrandomProvider)) {
			Security.insertProviderAt(new UrandomProvider(), 1);
		}
	}

	/**
	 * Packs 24 fixed bytes (wall time, monotonic time, pid, uid), then the build fingerprint and
	 * serial as modified UTF-8 with a 2-byte length prefix.
	 */
	static byte[] seed() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(System.currentTimeMillis());
		out.writeLong(System.nanoTime());
		out.writeInt(Process.myPid());
		out.writeInt(Process.myUid());
		out.writeUTF(Build.FINGERPRINT + Build.SERIAL);
		out.close();
		return bytes.toByteArray();
	}

	static final class UrandomProvider extends Provider {
		UrandomProvider() {
			super("LinuxPRNG", 1.0, "SHA1PRNG backed by /dev/urandom");
			put("SecureRandom.SHA1PRNG", UrandomSecureRandom.class.getName());
			put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
		}
	}

	/**
	 * Reads random bytes from /dev/urandom; seeds given to it are mixed into the kernel pool.
	 */
	public static final class UrandomSecureRandom extends SecureRandomSpi {
		private static final Object LOCK = new Object();
		/**
		 * Opened on the first read and kept for later calls; shared by all instances and only
		 * touched while holding LOCK.
		 */
		private static FileInputStream in;

		@Override
		protected void engineSetSeed(byte[] bytes) {
			try {
				FileOutputStream out = new FileOutputStream(URANDOM);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} catch (IOException ignored) {
				// the pool stays as it was
			}
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try {
				synchronized (LOCK) {
					if (in == null) {
						in = new FileInputStream(new File(URANDOM));
					}
					int off = 0;
					// read may return fewer bytes than asked, so the loop runs until the whole
					// array is filled. A negative count means the stream ended.
					while (off < bytes.length) {
						int n = in.read(bytes, off, bytes.length - off);
						if (n < 0) {
							throw new IOException("End of " + URANDOM);
						}
						off += n;
					}
				}
			} catch (IOException e) {
				throw new SecurityException("Failed to read from " + URANDOM, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int size) {
			byte[] seed = new byte[size];
			engineNextBytes(seed);
			return seed;
		}
	}
}
