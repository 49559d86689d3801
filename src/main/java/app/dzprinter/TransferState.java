/*
 * Lists the stages of a data transfer, from connection to outcome.
 */
package app.dzprinter;

public enum TransferState{
    Connected,
    StartCopy,
    DataEnded,
    Success,
    Failed
}
