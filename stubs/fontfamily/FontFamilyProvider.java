// Stand-in for AndroidX FontResourcesParserCompat.ProviderResourceEntry (a library fragment no job reaches): called members only.
package fontfamily;

import java.util.List;

public final class FontFamilyProvider implements FontFamilyResult {
    public final List fallbacks;
    public final int fetchStrategy;
    public final int timeout;
    public final String systemFontFamilyName;

    public FontFamilyProvider(List fallbacks, int fetchStrategy, int timeout, String systemFontFamilyName) {
        this.fallbacks = fallbacks;
        this.fetchStrategy = fetchStrategy;
        this.timeout = timeout;
        this.systemFontFamilyName = systemFontFamilyName;
    }
}
