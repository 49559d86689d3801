/*
 * Lists the statuses an operation can report, from start to outcome.
 */
package app.dzprinter;

public enum OperationStatus{

    Start,
    Success,
    Success2,
    Failed,
    Cancelled,
    Timeout,
    Info

}
