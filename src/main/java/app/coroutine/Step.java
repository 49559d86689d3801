/*
 * Declares one step that takes a value and a continuation and returns an object.
 */
package app.coroutine;

public interface Step {
    Object step(Object obj, n1.d_2 continuation);
}
