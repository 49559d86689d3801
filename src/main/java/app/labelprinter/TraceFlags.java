package app.labelprinter;

/**
 * DEBUG_TAG_LEVEL is fixed at 0 when the class loads. The ThreadLocal is created and dropped.
 */
public abstract class TraceFlags {
    public static final int DEBUG_TAG_LEVEL;

    static {
        DEBUG_TAG_LEVEL = 0;
        new ThreadLocal<>();
    }
}
