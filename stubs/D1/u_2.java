// Stand-in for a kotlinx-coroutines flow state (a library fragment no job reaches): called members only.
package D1;

public class u_2 {
}
