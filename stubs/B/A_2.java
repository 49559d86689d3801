// Stand-in for AndroidX ViewCompat's reflected field holder (a library fragment no job reaches): called members only.
package B;

import java.lang.reflect.Field;

public final class A_2 {
    public static Field a;
}
