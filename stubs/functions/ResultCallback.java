// Stand-in for a sqflite operation callback (a library fragment no job reaches): called members only.
package functions;

public interface ResultCallback {
}
