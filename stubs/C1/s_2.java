// Stand-in for a kotlinx-coroutines channel piece (a library fragment no job reaches): called members only.
package C1;

public class s_2 {
}
