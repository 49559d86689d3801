// Stand-in for DataStore's DataStoreImpl (a library fragment no job reaches): called members only.
package H;

public class M_2 {
    public interface State {
        Object v();
    }

    public State l;

    public static Object e(M_2 owner, boolean flag, n1.d_2 continuation) {
        return kotlin.Unit.INSTANCE;
    }
}
