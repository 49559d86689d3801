/*
 * Looks up Throwable's public addSuppressed(Throwable) once, when the class initializes, and keeps
 * it in a static field. The field stays null when the running platform has no such method.
 */
package util.reflect;

import java.lang.reflect.Method;

import checks.Checks;

public abstract class ThrowableCompat {

    /**
     * Null when no matching method was found; check before invoking.
     */
    public static final Method addSuppressedMethod;

    static{
        final Method[] methods=Throwable.class.getMethods();
        Checks.checkNotNull(methods);
        // find the public addSuppressed(Throwable) method, or leave it null
        Method found=null;
        for(final Method method:methods){
            if(Checks.areEqual(method.getName(),"addSuppressed")){
                final Class<?>[] parameterTypes=method.getParameterTypes();
                Checks.checkNotNullExpressionValue("getParameterTypes(...)",parameterTypes);
                Object firstType=null;
                // Only a one-parameter overload can match; any other leaves firstType null, which
                // fails the Throwable.class comparison.
                if(parameterTypes.length==1)
                    firstType=parameterTypes[0];
                if(Checks.areEqual(firstType,Throwable.class)){
                    found=method;
                    break;
                }
            }
        }
        addSuppressedMethod=found;
        // getSuppressed is looked up but not kept
        for(final Method method:methods){
            if(Checks.areEqual(method.getName(),"getSuppressed"))
                break;
        }
    }

}
