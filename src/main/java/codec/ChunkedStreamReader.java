/*
 * Base64-decodes up to length bytes from the stream into the output, one call per chunk.
 */
package codec;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/** Decodes base64 text a chunk of characters at a time. */
public class ChunkedStreamReader {
    public void decodeChunk(PushbackInputStream in, OutputStream out, int length) throws IOException {
        byte[] chunk = new byte[length];
        int n = 0;
        int c;
        while (n < length && (c = in.read()) != -1) {
            chunk[n++] = (byte) c;
        }
        // Throws only when no byte was read, which includes length 0; a short final chunk still
        // decodes.
        if (n == 0) {
            throw new ChunkException();
        }
        out.write(Base64.decode(chunk, 0, n, Base64.DEFAULT));
    }
}
