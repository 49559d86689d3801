// Stand-in for AndroidX FontRequest (a library fragment no job reaches): called members only.
package fontfamily;

import java.util.List;

public final class FontFallback {
    public final String authority;
    public final String providerPackage;
    public final String query;
    public final List certificates;
    public final String first;
    public final String second;

    public FontFallback(String authority, String providerPackage, String query, List certificates, String first, String second) {
        this.authority = authority;
        this.providerPackage = providerPackage;
        this.query = query;
        this.certificates = certificates;
        this.first = first;
        this.second = second;
    }
}
