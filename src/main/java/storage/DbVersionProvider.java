package storage;

/**
 * Gives the schema version of the event database.
 */
public final class DbVersionProvider {

    public static final DbVersionProvider INSTANCE = new DbVersionProvider();

    private DbVersionProvider() {}

    public int get() {
        return 4;
    }
}
