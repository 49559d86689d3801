// Stand-in for androidx.window's Version (a library fragment no job reaches): called members only.
package app.version;

public final class SemanticVersion {
    public final int major;
    public final int minor;
    public final int patch;
    public final String tag;

    public SemanticVersion(int major, int minor, int patch, String tag) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.tag = tag;
    }
}
