// Stand-in for Flutter's TextInputPlugin.InputTarget (a library fragment no job reaches): called members only.
package input;

public final class InputTarget {
    public final int type;
    public final int id;

    public InputTarget(int type, int id, int unused) {
        this.type = type;
        this.id = id;
    }
}
