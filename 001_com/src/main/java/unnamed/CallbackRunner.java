/*
 * Runnable that hands one MapView to each non-null MpmPage through handleNavStateChange, then
 * dispatches the same view through the source that EventDispatcher.getSource returns for the
 * owner.
 */
package unnamed;

/**
 * Passes a map view to the pages, then dispatches it through the owner's source.
 */
final class CallbackRunner implements Runnable {

        private MpmPage[] callbacks;

        private MapView result;

        private final EventDispatcher owner;


        private CallbackRunner(EventDispatcher owner, MpmPage[] callbacks, MapView event) {
            this.owner = owner;
            this.callbacks = callbacks;
            this.result = event;
        }


        public final void run() {
            try {
                // With a null page array or a null view no page is called, but the dispatch below
                // still runs.
                if (this.callbacks != null && this.result != null) {
                    for (int i = 0, size = this.callbacks.length; i < size; ++i) {
                        try {
                            // A page that throws is skipped, so the remaining pages and the
                            // dispatch still run.
                            if (this.callbacks[i] != null) {
                                callbacks[i].handleNavStateChange(this.result);
                            }
                        } catch (Exception e) {
                            // ignore here.
                        }
                    }
                }

                // Any exception here, including one from getSource, is swallowed, so run never
                // throws.
                EventDispatcher.getSource(this.owner).dispatch(this.result);
            } catch (Exception anyException) {
            }
        }

    }
