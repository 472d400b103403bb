package factory;

/**
 * Holds the object (the application Context) that ComponentFactory builds from.
 */
public final class ContextHolder {

    public Object instance;
}
