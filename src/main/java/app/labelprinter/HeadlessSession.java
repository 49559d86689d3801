package app.labelprinter;

import java.util.ArrayList;

/**
 * Session with a fixed density of 8 that ignores status codes.
 */
public class HeadlessSession extends PrinterSession {

    public static volatile HeadlessSession instance;

    public HeadlessSession() {
        // the list is created but not kept
        new ArrayList<>();
    }

    /**
     * Double-checked creation keeps one shared instance when several threads ask at once.
     */
    public static HeadlessSession getInstance() {
        if (instance == null) {
            synchronized (HeadlessSession.class) {
                if (instance == null) {
                    instance = new HeadlessSession();
                }
            }
        }
        return instance;
    }

    /**
     * Status codes change nothing in this session.
     */
    @Override
    public void onStatus(int statusCode) {
    }

    @Override
    public float getDensity() {
        return 8f;
    }
}
