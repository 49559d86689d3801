// Stand-in for AndroidX ActivityResultContracts.PickVisualMedia.VisualMediaType (a library fragment no job reaches): called members only.
package media;

public interface MediaTypeRequest {
}
