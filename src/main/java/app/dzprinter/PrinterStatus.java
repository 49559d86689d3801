/*
 * Printer status outcomes: OK, busy states, voltage, Tph, cover, paper and ribbon faults, then
 * cancellation, disconnect, timeout and other.
 */
package app.dzprinter;

public enum PrinterStatus{
    OK,
    IsPrinting,
    IsRotating,
    VolTooLow,
    VolTooHigh,
    TphNotFound,
    TphTooHot,
    TphTooCold,
    TphOpened,
    CoverOpened,
    No_Paper,
    No_Ribbon,
    Unmatched_Ribbon,
    Usedup_Ribbon,
    Usedup_Ribbon2,
    Cancelled,
    Disconnected,
    Timeout,
    Other,

}
