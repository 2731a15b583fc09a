/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/**
 * A camera node. Keeps the perspective set on it; until then it is GENERIC with an identity
 * projection matrix, as in JSR-184.
 */
public class Camera extends Node {

    /** The JSR-184 projection types getProjection returns. */
    private static final int GENERIC = 48;
    private static final int PERSPECTIVE = 50;

    private int projectionType = GENERIC;
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    /**
     * Sets a perspective projection: fovy is the vertical field of view in degrees (0 < fovy < 180),
     * aspectRatio is width / height, near and far are positive and not equal.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (!(fovy > 0.0f && fovy < 180.0f) || !(aspectRatio > 0.0f)
                || !(near > 0.0f) || !(far > 0.0f) || near == far) {
            throw new IllegalArgumentException("fovy " + fovy + ", aspectRatio " + aspectRatio
                    + ", near " + near + ", far " + far);
        }
        this.projectionType = PERSPECTIVE;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /**
     * Writes the projection matrix into transform (if not null) and returns the projection type.
     * For PERSPECTIVE it is the JSR-184 (OpenGL-style) matrix built from fovy, aspect, near, far.
     */
    public int getProjection(Transform transform) {
        if (transform != null) {
            if (projectionType == PERSPECTIVE) {
                double h = Math.tan(Math.toRadians(fovy) / 2.0);
                float[] p = new float[16];
                p[0] = (float) (1.0 / (aspectRatio * h));
                p[5] = (float) (1.0 / h);
                p[10] = (float) (((double) near + far) / ((double) near - far));
                p[11] = (float) (2.0 * near * far / ((double) near - far));
                p[14] = -1.0f;
                transform.set(p);
            } else {
                transform.setIdentity();
            }
        }
        return projectionType;
    }
}
