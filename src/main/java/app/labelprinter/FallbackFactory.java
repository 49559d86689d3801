/*
 * ModelP subclass whose only addition is a static shared-instance field.
 */
package app.labelprinter;

public final class FallbackFactory extends ModelP {
    public static FallbackFactory fallbackInstance;
}
