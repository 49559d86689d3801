// Stand-in for DataStore's DataStoreImpl (a library fragment no job reaches): called members only.
package androidx.datastore.core;

public class DataStoreImpl {
    public interface State {
        Object v();
    }

    public State l;

    public static Object e(DataStoreImpl owner, boolean flag, n1.d_2 continuation) {
        return kotlin.Unit.INSTANCE;
    }
}
