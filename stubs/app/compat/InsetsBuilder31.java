// Stand-in for an AndroidX WindowInsetsCompat builder (a library fragment no job reaches): called members only.
package app.compat;

public class InsetsBuilder31 extends InsetsBuilderBase {
}
