// Stand-in for an AndroidX PickVisualMedia media type (a library fragment no job reaches): called members only.
package media;

public final class VideoOnlyRequest implements MediaTypeRequest {
}
