package jp.lanlanex.graphics.transform;

/**
 * Thrown when a transform cannot be computed, e.g. a degenerate grid or a non-invertible matrix.
 */
public class TransformException extends Exception {

    public TransformException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as a non-invertible matrix, as the cause.
     */
    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
