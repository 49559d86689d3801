// Stand-in for androidx.window's reflection guard block (a library fragment no job reaches): called members only.
package app.functions;

public interface ReflectionAction {
    Object perform() throws ClassNotFoundException, NoSuchMethodException;
}
