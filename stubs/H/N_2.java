// Stand-in for a DataStore state (a library fragment no job reaches): called members only.
package H;

public class N_2 {
}
