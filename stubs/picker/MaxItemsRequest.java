// Stand-in for AndroidX PickMultipleVisualMedia's limit (a library fragment no job reaches): called members only.
package picker;

public final class MaxItemsRequest {
    public final Long max;

    public MaxItemsRequest(Long max) {
        this.max = max;
    }
}
