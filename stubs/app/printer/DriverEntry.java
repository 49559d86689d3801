// Stand-in for AndroidX ProfileInstaller's DexProfileData (a library fragment no job reaches): called members only.
package app.printer;

public final class DriverEntry {
}
