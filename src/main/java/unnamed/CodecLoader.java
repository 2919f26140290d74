/*
 * Thread that loads the codec1 native library and then checks the codec's a1 result, turning a
 * load failure or a nonzero result into an AssertionError.
 */
package unnamed;

import ru.zalvolia.voice.codec.codec1.A;

public class CodecLoader extends Thread {
    final A codec;

    public CodecLoader(A codec) {
        this.codec = codec;
    }

    @Override
    public void run() {
        try {
            System.loadLibrary("codec1");
        } catch (Throwable th) {
            throw new AssertionError(th);
        }
        if (this.codec.a1() != 0) {
            throw new AssertionError("Codec initialization failed");
        }
    }
}
