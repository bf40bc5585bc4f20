package valrara.exception;

/**
 * Thrown by an upsert when the record has no unique key to match on.
 */
public class NoUniqueKeyException extends Exception {

    public NoUniqueKeyException(String message) {
        super(message);
    }
}
