// Stand-in for kotlinx-coroutines FlowCollector (a library fragment no job reaches): called members only.
package D1;

public interface e_2 {
}
