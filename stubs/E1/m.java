// Stand-in for a kotlinx-coroutines channel iterator (a library fragment no job reaches): called members only.
package E1;

public class m {
}
