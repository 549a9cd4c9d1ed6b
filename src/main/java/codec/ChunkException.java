package codec;

import java.io.IOException;

/** The input has nothing left to decode. */
public class ChunkException extends IOException {
    public ChunkException() {
        super("no input left");
    }
}
