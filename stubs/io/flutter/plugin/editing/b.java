// Stand-in for a Flutter platform channel handler interface (a library fragment no job reaches): called members only.
package io.flutter.plugin.editing;

public interface b {
}
