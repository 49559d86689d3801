// Stand-in for kotlinx-coroutines DisposableHandle (a library fragment no job reaches): called members only.
package A1;

public interface V {
}
