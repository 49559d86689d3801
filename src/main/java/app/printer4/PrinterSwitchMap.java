package app.printer4;

import state.PrintMode;
import state.PrinterStatus;

/**
 * Ordinal lookup tables for switches over the printer state enums.
 */
public abstract class PrinterSwitchMap {
    /**
     * Entries left at 0 match no case. Slots are fixed indices, not ordinal lookups.
     */
    public static final int[] $SwitchMap$state$PrinterStatus = new int[PrinterStatus.values().length];
    public static final int[] $SwitchMap$state$PrintMode;

    static {
        try {
            // Only NoSuchFieldError is caught. An index beyond the enum size fails class
            // initialization.
            $SwitchMap$state$PrinterStatus[3] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$state$PrinterStatus[4] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$state$PrintMode = new int[PrintMode.values().length];
        try {
            $SwitchMap$state$PrintMode[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$state$PrintMode[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$state$PrintMode[5] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
