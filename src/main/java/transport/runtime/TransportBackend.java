package transport.runtime;

/**
 * A backend that BackendRegistry builds once per name and hands out.
 */
public interface TransportBackend {
}
