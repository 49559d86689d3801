/*
 * Pairs each constant with a charset name; AUTO carries null, so code reading charsetName has to
 * handle that case.
 */
package bluetooth.core;

/** Charsets the SDK decodes printer text with; AUTO picks from the bytes. */
public enum TextEncoding {
    AUTO(null),
    SIMPLIFIED_CHINESE("GBK");

    public final String charsetName;

    TextEncoding(String charsetName) {
        this.charsetName = charsetName;
    }
}
