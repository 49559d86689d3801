// Stand-in for kotlin.jvm.internal.ClassReference (a library fragment no job reaches): called members only.
package internal;

import reflect.KClass;

public final class ClassReference implements KClass {
    final Class<?> javaClass;

    public ClassReference(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }
}
