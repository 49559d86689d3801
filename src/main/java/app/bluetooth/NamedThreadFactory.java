/*
 * Creates threads in one of two modes fixed by the constructor: a single shared name plus a
 * ThreadExceptionHandler, or unique names numbered from a counter.
 */
package app.bluetooth;

import java.io.Serializable;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    // 0: payload is the thread name; 1: payload is a counter for numbered disk io threads
    public final int kind;
    public final Serializable payload;

    public NamedThreadFactory(String name) {
        this.kind = 0;
        this.payload = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {

    switch (kind) {
        case 0: {
            // Every thread from one factory in this mode gets the same name.
            Thread thread = new Thread(runnable, (String) payload);
            thread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
            return thread;
        }
        default: {
            Thread thread = new Thread(runnable);
            // getAndIncrement is atomic, so concurrent calls get distinct numbers: arch_disk_io_0,
            // then arch_disk_io_1, and so on.
            thread.setName("arch_disk_io_" + ((AtomicInteger) payload).getAndIncrement());
            return thread;
        }
    }
}

    public NamedThreadFactory() {
        this.kind = 1;
        this.payload = new AtomicInteger(0);
    }
}
