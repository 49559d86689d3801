// Stand-in for Flutter's TextInputPlugin bounds accumulator (a library fragment no job reaches): called members only.
package io.flutter.plugin.editing;

public final class k_2 {
    final boolean affine;
    final double[] matrix;
    final double[] bounds;

    public k_2(boolean affine, double[] matrix, double[] bounds) {
        this.affine = affine;
        this.matrix = matrix;
        this.bounds = bounds;
    }

    /** Widens the bounds by the transformed point. */
    public void a(double x, double y) {
        double w = affine ? 1.0 : 1.0 / (matrix[3] * x + matrix[7] * y + matrix[15]);
        double tx = (matrix[0] * x + matrix[4] * y + matrix[12]) * w;
        double ty = (matrix[1] * x + matrix[5] * y + matrix[13]) * w;
        bounds[0] = Math.min(bounds[0], tx);
        bounds[1] = Math.max(bounds[1], tx);
        bounds[2] = Math.min(bounds[2], ty);
        bounds[3] = Math.max(bounds[3], ty);
    }
}
