/*
 * Background loop for a DelayTimer. While the owner is active, it waits until the owner is not
 * idle, records the start time and waits out the delay. It then runs the owner's task only if that
 * start time is unchanged. Every access to the owner's state goes through DelayTimer's static
 * accessors, and on exit the owner's worker, task and thread references are cleared.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;

final class DelayTimerWorker implements Runnable {

    private final DelayTimer owner;

    private DelayTimerWorker(DelayTimer owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            do {
                if (!DelayTimer.readActive(owner)) {
                    break;
                }
                synchronized (this) {
                    do {
                        if (!DelayTimer.readIdle(owner) || !DelayTimer.readActive(owner)) {
                            break;
                        }
                        // This wait has no timeout and is on this worker's monitor, so only a
                        // notify on this object or an interrupt wakes it.
                        wait();
                    } while (true);
                    if (!DelayTimer.readActive(owner)) {
                        break;
                    }
                    // The start time seen before the delay is saved so that a restart during the
                    // wait can be detected afterwards.
                    DelayTimer.writeLastRun(owner, DelayTimer.readStartTime(owner));
                    // A notify can end the delay early; the start-time check below then skips the
                    // task if the timer was restarted.
                    wait(DelayTimer.readDelay(owner));
                }
                // Run the task only if the timer was not restarted while waiting
                if (!DelayTimer.readIdle(owner) && DelayTimer.readLastRun(owner) == DelayTimer.readStartTime(owner)) {
                    try {
                        // A task failure is only logged, so the loop keeps serving the timer.
                        DelayTimer.readTask(owner).run();
                    } catch (Throwable throwable) {
                        Logger.getInstance().info((new StringBuffer()).append("DelayTimer: Exception within task: ").append(throwable.toString()).toString());
                    }
                }
            } while (true);
        } catch (Exception exception) {
            Logger.getInstance().info((new StringBuffer()).append("DelayTimer: ").append(exception.toString()).toString());
        } finally {
            // This runs on any exit, including an interrupted wait, so the owner no longer refers
            // to this finished worker or its thread.
            DelayTimer.clearWorker(owner, (DelayTimerWorker) null);
            DelayTimer.clearTask(owner, (Runnable) null);
            DelayTimer.clearThread(owner, (Thread) null);
        }
    }

    DelayTimerWorker(DelayTimer timer, TimerToken token) {
        this(timer);
    }
}
