package app.link;

/** The device link of a print session factory. */
public final class DeviceLink {
}
