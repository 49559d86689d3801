// Stand-in for sqflite's operation result sink (a library fragment no job reaches): called members only.
package events;

import java.io.Serializable;
import java.util.HashMap;

public interface EventSink {
    void logEvent(String name, HashMap values);

    void emitValue(Serializable value);
}
