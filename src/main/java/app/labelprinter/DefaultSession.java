package app.labelprinter;

// Session type that adds a shared instance slot
public final class DefaultSession extends FixedRateSession {
    /**
     * Static slot shared by all instances; nothing in this class assigns it.
     */
    public static DefaultSession instance;
}
