// Stand-in for Flutter's ClipboardContentFormat (a library fragment no job reaches): called members only.
package a1;

public enum b {
    PLAIN_TEXT
}
