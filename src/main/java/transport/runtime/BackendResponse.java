/*
 * Immutable value that pairs a status code with the wait before the next request. Equality and
 * hashing use both fields, and toString prints the status as a name.
 */
package transport.runtime;

public final class BackendResponse {

    // status: 1 = OK, 2 = TRANSIENT_ERROR, 3 = FATAL_ERROR; 0 stands for no status
    public final int status;

    public final long nextRequestWaitMillis;

    public BackendResponse(int status, long nextRequestWaitMillis) {
        // Zero is rejected with the same exception a null status would raise.
        if (status == 0) {
            throw new NullPointerException("Null status");
        }
        this.status = status;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
          return true;
        }
        if (o instanceof BackendResponse) {
          BackendResponse other = (BackendResponse) o;
          return (this.status == other.status)
              && (this.nextRequestWaitMillis == other.nextRequestWaitMillis);
        }
        return false;
      }

      @Override
      public final int hashCode() {
        int h = 1;
        h *= 1000003;
        // Subtracting one makes OK contribute nothing; the long is folded by XORing its high and
        // low halves, so 5000 stays 5000.
        h ^= (status - 1);
        h *= 1000003;
        h ^= (int) ((nextRequestWaitMillis >>> 32) ^ nextRequestWaitMillis);
        return h;
      }

      @Override
      public final String toString() {
        return "BackendResponse{"
            + "status=" + (status == 1 ? "OK" : status == 2 ? "TRANSIENT_ERROR" : status == 3 ? "FATAL_ERROR" : "null") + ", "
            + "nextRequestWaitMillis=" + nextRequestWaitMillis
            + "}";
      }
}
