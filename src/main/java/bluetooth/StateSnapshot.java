/*
 * Holds four public numeric fields with fixed starting values; clone returns a field-by-field
 * copy, or null if cloning fails.
 */
package bluetooth;

public final class StateSnapshot implements Cloneable {

    public short marker = -26215;
    public short flags = 0;
    public int count = 0;
    public int limit = 203;

    @Override
    public final Object clone() {
        Object obj = null;
        try {
            obj = (StateSnapshot) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
