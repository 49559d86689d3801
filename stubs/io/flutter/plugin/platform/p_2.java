// Stand-in for Flutter's PlatformViewWrapper (a library fragment no job reaches): called members only.
package io.flutter.plugin.platform;

public class p_2 {
}
