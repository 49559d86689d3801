/*
 * Exposes one shared logger tagged "DzCommon" as a static constant.
 */
package bluetooth.core;

public abstract class LogConstants {
    public static final Logger log = Logger.of("DzCommon");
}
