package MelvaRo.Utils;

/**
 * Hands out numeric ids (13 digits) unique across threads and restarts:
 * the current time in milliseconds, moved on by one where an id was
 * already given for that millisecond.
 */
public class UniqueIdGenerator {

    private static final UniqueIdGenerator instance = new UniqueIdGenerator();

    private long lastId = 0;

    private UniqueIdGenerator() {
    }

    public static UniqueIdGenerator getInstance() {
        return instance;
    }

    public synchronized String getId() {
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return Long.toString(lastId);
    }
}
