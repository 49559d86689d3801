// Stand-in for Flutter's SystemUiOverlay (a library fragment no job reaches): called members only.
package a1;

public enum c_2 {
    TOP_OVERLAYS,
    BOTTOM_OVERLAYS
}
