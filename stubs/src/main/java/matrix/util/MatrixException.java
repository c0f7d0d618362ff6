// Stand-in for the platform: the error of a platform call.
package matrix.util;

public class MatrixException extends Exception {
    public MatrixException(String message) {
        super(message);
    }
}
