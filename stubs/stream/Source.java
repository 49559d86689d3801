// Stand-in for a byte source (a library fragment no job reaches): called members only.
package stream;

import java.io.IOException;

public interface Source {
    int read(byte[] buffer, int offset, int count) throws IOException;
}
