/*
 * Lists eleven formats; BarcodeWriter encodes every one but PDF_417 as 1-D bars.
 */
package barcode;

/** The printer SDK's barcode kinds. */
public enum BarcodeFormat {
    UPC_A,
    UPC_E,
    EAN_13,
    EAN_8,
    CODE_39,
    ITF,
    CODABAR,
    CODE_93,
    CODE_128,
    ISBN,
    PDF_417
}
