// Stand-in for AndroidX FontResourcesParserCompat.FontFamilyFilesResourceEntry (a library fragment no job reaches): called members only.
package fontfamily;

public final class FontEntries implements FontFamilyResult {
    public final FontEntry[] entries;

    public FontEntries(FontEntry[] entries) {
        this.entries = entries;
    }
}
