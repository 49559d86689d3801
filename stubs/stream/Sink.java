// Stand-in for a byte sink (a library fragment no job reaches): called members only.
package stream;

import java.io.IOException;

public interface Sink {
    void write(byte[] buffer, int offset, int count) throws IOException;
}
