/*
 * Stand-in for the M3G (JSR-184) renderer, written for this project. It draws nothing:
 * it only keeps the values the game sets, with the JSR-184 names and constant values.
 */
package javax.microedition.m3g;

/**
 * A 4x4 float matrix, stored row-major as in JSR-184: element (row, col) is m[row * 4 + col],
 * the translation is in m[3], m[7], m[11], and vectors are columns (v' = M v). Every post*
 * method multiplies on the right: M = M * X. The math here is real; the game reads results back.
 */
public class Transform {

    private final float[] m = new float[16];

    /** Creates an identity matrix. */
    public Transform() {
        setIdentity();
    }

    /** Creates a copy of transform. */
    public Transform(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = 0.0f;
        }
        m[0] = m[5] = m[10] = m[15] = 1.0f;
    }

    /** Sets this matrix from 16 row-major floats. */
    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix has fewer than 16 elements");
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /** Copies this matrix into matrix as 16 row-major floats. */
    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix has fewer than 16 elements");
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** Replaces this matrix with its inverse; throws ArithmeticException if it is singular. */
    public void invert() {
        double[] a = new double[16];
        double[] inv = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
        }
        inv[0] = inv[5] = inv[10] = inv[15] = 1.0;
        // Gauss-Jordan elimination with partial pivoting.
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            double best = Math.abs(a[col * 4 + col]);
            for (int r = col + 1; r < 4; r++) {
                double v = Math.abs(a[r * 4 + col]);
                if (v > best) {
                    best = v;
                    pivot = r;
                }
            }
            if (best == 0.0 || Double.isNaN(best) || Double.isInfinite(best)) {
                throw new ArithmeticException("matrix is not invertible");
            }
            if (pivot != col) {
                for (int k = 0; k < 4; k++) {
                    double t = a[col * 4 + k];
                    a[col * 4 + k] = a[pivot * 4 + k];
                    a[pivot * 4 + k] = t;
                    t = inv[col * 4 + k];
                    inv[col * 4 + k] = inv[pivot * 4 + k];
                    inv[pivot * 4 + k] = t;
                }
            }
            double d = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= d;
                inv[col * 4 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r == col) {
                    continue;
                }
                double f = a[r * 4 + col];
                if (f != 0.0) {
                    for (int k = 0; k < 4; k++) {
                        a[r * 4 + k] -= f * a[col * 4 + k];
                        inv[r * 4 + k] -= f * inv[col * 4 + k];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            float f = (float) inv[i];
            if (Float.isNaN(f) || Float.isInfinite(f)) {
                throw new ArithmeticException("matrix is not invertible");
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) inv[i];
        }
    }

    /** M = M * transform. */
    public void postMultiply(Transform transform) {
        mulRight(transform.m);
    }

    /** M = M * S, where S scales by sx, sy, sz. */
    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            m[r * 4] *= sx;
            m[r * 4 + 1] *= sy;
            m[r * 4 + 2] *= sz;
        }
    }

    /** M = M * T, where T translates by tx, ty, tz. */
    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 4; r++) {
            int i = r * 4;
            m[i + 3] = (float) ((double) m[i] * tx + (double) m[i + 1] * ty
                    + (double) m[i + 2] * tz + m[i + 3]);
        }
    }

    /**
     * M = M * R, where R rotates counter-clockwise by angle degrees about the axis (ax, ay, az),
     * which is normalised. A zero angle does nothing; a zero axis with a nonzero angle throws
     * IllegalArgumentException, as in JSR-184.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        double len = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        if (len == 0.0) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        double x = ax / len;
        double y = ay / len;
        double z = az / len;
        double rad = Math.toRadians(angle);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double t = 1.0 - c;
        mulRight(new double[] {
            c + x * x * t, x * y * t - z * s, x * z * t + y * s, 0.0,
            y * x * t + z * s, c + y * y * t, y * z * t - x * s, 0.0,
            z * x * t - y * s, z * y * t + x * s, c + z * z * t, 0.0,
            0.0, 0.0, 0.0, 1.0
        });
    }

    /**
     * M = M * R, where R is the rotation of the quaternion (qx, qy, qz, qw), normalised first.
     * An all-zero quaternion throws IllegalArgumentException, as in JSR-184.
     */
    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        double len = Math.sqrt((double) qx * qx + (double) qy * qy + (double) qz * qz
                + (double) qw * qw);
        if (len == 0.0) {
            throw new IllegalArgumentException("quaternion is zero");
        }
        double x = qx / len;
        double y = qy / len;
        double z = qz / len;
        double w = qw / len;
        mulRight(new double[] {
            1.0 - 2.0 * (y * y + z * z), 2.0 * (x * y - z * w), 2.0 * (x * z + y * w), 0.0,
            2.0 * (x * y + z * w), 1.0 - 2.0 * (x * x + z * z), 2.0 * (y * z - x * w), 0.0,
            2.0 * (x * z - y * w), 2.0 * (y * z + x * w), 1.0 - 2.0 * (x * x + y * y), 0.0,
            0.0, 0.0, 0.0, 1.0
        });
    }

    /**
     * Multiplies each 4-component vector (x, y, z, w) in vectors by this matrix, in place.
     * The length must be a multiple of 4.
     */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException("length is not a multiple of 4");
        }
        for (int v = 0; v < vectors.length; v += 4) {
            double x = vectors[v];
            double y = vectors[v + 1];
            double z = vectors[v + 2];
            double w = vectors[v + 3];
            for (int r = 0; r < 4; r++) {
                int i = r * 4;
                vectors[v + r] = (float) (m[i] * x + m[i + 1] * y + m[i + 2] * z + m[i + 3] * w);
            }
        }
    }

    private void mulRight(float[] b) {
        double[] d = new double[16];
        for (int i = 0; i < 16; i++) {
            d[i] = b[i];
        }
        mulRight(d);
    }

    /** M = M * b, with b row-major. b may be a copy of this matrix. */
    private void mulRight(double[] b) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                double sum = 0.0;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = (float) sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}
