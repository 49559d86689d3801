/*
 * Holds only the shared DzAssets logger; the private constructor blocks instances.
 */
package bluetooth.core;

/** Asset font copies are made under this class's lock. */
public final class AssetUtils {
    public static final Logger log = Logger.of("DzAssets");

    private AssetUtils() {
    }
}
