/*
 * Passes bytes through a Base64 encoder or decoder before they reach the wrapped stream, and flag
 * 0x1 in the constructor picks the direction. Each write collects bytes into a small group buffer
 * and hands a full group to Base64Codec for conversion. Call flushBase64 or close at the end so
 * that a partial final encode group gets written. In decode mode a leftover partial group is an
 * error.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream
extends FilterOutputStream
{
    private boolean encodeMode;
    private int lineLength;
    private boolean breakLines;
    private byte[] buffer;
    private int bufferSize;
    private int bufferPos;
    private byte[] outBuffer;
    private byte[] decodabet;
    private int options;
    private boolean suspended;

    public Base64OutputStream(OutputStream out, int flags)
    {
      super(out);

      this.breakLines = ((flags & 0x8) != 0);
      this.encodeMode = ((flags & 0x1) != 0);
      // Encoding takes 3 input bytes per group and decoding takes 4 characters, while outBuffer
      // holds at most 4 bytes either way.
      this.bufferSize = (this.encodeMode ? 3 : 4);
      this.buffer = new byte[this.bufferSize];
      this.bufferPos = 0;
      this.lineLength = 0;
      this.suspended = false;
      this.outBuffer = new byte[4];
      this.options = flags;
      this.decodabet = Base64Codec.getDecodabet(flags);
    }

    public void flushBase64()
    throws IOException
    {
      if (this.bufferPos > 0) {
        if (this.encodeMode) {
          // encode3to4 pads a partial group, so one leftover byte still produces four output
          // characters.
          this.out.write(Base64Codec.encode3to4(this.outBuffer, this.buffer, this.bufferPos, this.options));
          this.bufferPos = 0;
        } else {
          throw new IOException("Base64 input not properly padded.");
        }
      }
    }

    @Override
    public void close()
    throws IOException
    {
      try {
        flushBase64();
      } finally {
        // This runs in finally so the wrapped stream is closed even when flushing a partial decode
        // group throws.
        super.close();

        this.buffer = null;
        this.out = null;
      }
    }

    @Override
    public void write(int theByte)
    throws IOException
    {
      if (this.suspended) {
        this.out.write(theByte);
      } else {
        int encoded;
        if (this.encodeMode) {
          this.buffer[(this.bufferPos++)] = ((byte)theByte);
          if (this.bufferPos >= this.bufferSize) {
            this.out.write(Base64Codec.encode3to4(this.outBuffer, this.buffer, this.bufferSize, this.options));

            this.lineLength += 4;
            // Each group adds 4 characters, so with line breaking on, a newline follows every 19th
            // group (76 characters).
            if ((this.breakLines) && (this.lineLength >= 76)) {
              this.out.write(10);
              this.lineLength = 0;
            }

            this.bufferPos = 0;
          }
        }
        else if (this.decodabet[(theByte & 0x7F)] > -5) {
          this.buffer[(this.bufferPos++)] = ((byte)theByte);
          if (this.bufferPos >= this.bufferSize)
          {
            // decode4to3 returns how many bytes it produced, and only that many are forwarded.
            encoded = Base64Codec.decode4to3(this.buffer, 0, this.outBuffer, 0, this.options);

            this.out.write(this.outBuffer, 0, encoded);

            this.bufferPos = 0;
          }
        }
        else if (this.decodabet[(theByte & 0x7F)] != -5)
          throw new IOException("Invalid character in Base64 data.");
      }
    }

    @Override
    public void write(byte[] theBytes, int off, int len)
    throws IOException
    {
      if (this.suspended) {
        this.out.write(theBytes, off, len);
      } else
        for (int i = 0; i < len; i++)
          write(theBytes[(off + i)]);
    }
}
