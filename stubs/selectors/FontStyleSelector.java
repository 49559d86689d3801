// Stand-in for AndroidX TypefaceCompatBaseImpl's style extractor (a library fragment no job reaches): called members only.
package selectors;

public final class FontStyleSelector {
    public final int kind;

    public FontStyleSelector(int kind) {
        this.kind = kind;
    }
}
