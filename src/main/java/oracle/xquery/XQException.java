package oracle.xquery;

/**
 * The engine's error: an unchecked exception whose message is a text of
 * XQMessages (beginning with its error code), optionally with a detail text
 * or the cause that raised it.
 */
public class XQException extends RuntimeException {

    public XQException() {
        super();
    }

    public XQException(String message) {
        super(message);
    }

    public XQException(String message, String detail) {
        // With a null detail the message stands alone; otherwise the two are joined by one space.
        super(detail == null ? message : message + " " + detail);
    }

    public XQException(String message, Throwable cause) {
        super(message, cause);
    }

    public XQException(Throwable cause) {
        super(cause);
    }

    public XQException(Throwable cause, String where) {
        // With a null where the message is the cause's toString, or "null" for a null cause;
        // otherwise it reads "where: cause".
        super(where == null ? String.valueOf(cause) : where + ": " + cause, cause);
    }
}
