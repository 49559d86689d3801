// Stand-in for DataStore's Preferences.Key (a library fragment no job reaches): called members only.
package L;

public final class d_2 {
    public final String name;

    public d_2(String name) {
        this.name = name;
    }
}
