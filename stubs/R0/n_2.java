// Stand-in for androidx.window's Consumer (a library fragment no job reaches): called members only.
package R0;

public interface n_2 {
    void accept(Object value);
}
