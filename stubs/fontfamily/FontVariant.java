// Stand-in for AndroidX FontsContractCompat.FontInfo (a library fragment no job reaches): called members only.
package fontfamily;

/**
 * Only weight and italic are kept; AndroidX FontInfo also holds the font's URI, TTC index and
 * result code.
 */
public final class FontVariant {
    public final int weight;
    public final boolean italic;

    public FontVariant(int weight, boolean italic) {
        this.weight = weight;
        this.italic = italic;
    }
}
