/*
 * IOException subtype with no message or fields, told apart from others only by its type.
 */
package unnamed;

import java.io.IOException;

public final class RouteIoException extends IOException {
   public RouteIoException() {
   }
}
