/*
 * Opens the update address carried in the error's detail through a platform request when its
 * screen is created; a null or empty detail ends in an exception thrown unchanged.
 */
package unnamed;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;

public final class UpdateUrlCommand extends Page {
    private String updateUrl = null;

    public UpdateUrlCommand(CodedException errorData, String button) {
        super(button, MenuItem.FLAG_DISABLED);

        this.updateUrl = errorData.getDetail();

        setObject("updateUrl", updateUrl);
    }

    public final ContainerPanel createScreen() {
        try {
            if (updateUrl == null || updateUrl.equals("")) {
                throw new Exception("no updateUrl");
            }
    
            Platform.platformRequest(this.updateUrl);
            titled = true;
        } catch (Throwable e) {
            // The caught throwable, including the plain Exception above, leaves createScreen as is
            // rather than wrapped.
            throw sneakyThrow(e);
        }
        return null;
    }

    /**
     * Rethrows the given throwable unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any throwable passes through, and the declared
        // return type lets callers write throw.
        throw (T) thrown;
    }
}
