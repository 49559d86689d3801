// Stand-in for AndroidX FontResourcesParserCompat.FamilyResourceEntry (a library fragment no job reaches): called members only.
package fontfamily;

public interface FontFamilyResult {
}
