/*
 * Single-method interface that takes a long fd; Libcore has a native-backed implementation.
 */
package libcore;

public interface OlcRtcSocketProtector {
    boolean protect(long fd);
}
