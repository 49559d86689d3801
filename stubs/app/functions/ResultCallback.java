// Stand-in for a DataStore update callback (a library fragment no job reaches): called members only.
package app.functions;

public interface ResultCallback {
    void deliver();
}
