package stream;

import java.io.Closeable;
import java.io.IOException;

import okio.Buffer;
import okio.Timeout;

public interface Source extends Closeable {
    /**
     * Returns the Timeout that applies to reads from this source.
     */
    Timeout timeout();

    /**
     * Reads up to byteCount bytes into sink and returns the count read.
     */
    long read(Buffer sink, long byteCount);

    @Override
    void close() throws IOException;
}
