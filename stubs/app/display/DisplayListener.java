// Stand-in for Flutter's display-metrics listener (a library fragment no job reaches): called members only.
package app.display;

public interface DisplayListener {
}
