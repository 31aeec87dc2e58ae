/*
 * Closeable with nothing added, so a lambda can serve as one.
 */
package unnamed;

import java.io.Closeable;

public interface JsonParser extends Closeable {
}
