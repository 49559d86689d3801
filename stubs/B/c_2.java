// Stand-in for Flutter's PlatformViewBufferResized callback (a library fragment no job reaches): called members only.
package B;

public interface c_2 {
}
