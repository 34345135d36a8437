package jp.lanlanex.graphics.interpolate;

/**
 * Thrown when two values cannot be interpolated, e.g. grids of different sizes.
 */
public class InterpolateException extends Exception {

    /**
     * The message becomes cause.toString(), as with Exception(Throwable).
     */
    public InterpolateException(String message) {
        super(message);
    }

    public InterpolateException(Throwable cause) {
        super(cause);
    }
}
