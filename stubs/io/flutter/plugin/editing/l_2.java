// Stand-in for Flutter's TextInputPlugin (a library fragment no job reaches): called members only.
package io.flutter.plugin.editing;

public class l_2 {
    public static final class InputTarget {
        public int b;
    }

    public InputTarget e = new InputTarget();
    public boolean p;
}
