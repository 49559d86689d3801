// Stand-in for an AndroidX WindowInsetsCompat builder (a library fragment no job reaches): called members only.
package app.compat;

public class InsetsBuilder34 extends InsetsBuilderBase {
}
