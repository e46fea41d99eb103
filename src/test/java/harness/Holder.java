package harness;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.concurrent.CountDownLatch;

/** A thread that holds an object's monitor until released, so a test can hold a window open. */
public final class Holder extends Thread {
    private final Object lock;
    private final CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);

    public Holder(Object lock) throws InterruptedException {
        this.lock = lock;
        setDaemon(true);
        start();
        held.await();
    }

    public void run() {
        synchronized (lock) {
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                // released
            }
        }
    }

    public void release() throws InterruptedException {
        done.countDown();
        join();
    }

    /**
     * Waits until a thread of this name, or in a method of this name (or Class.method), is blocked
     * on the object's monitor.
     */
    public static void awaitBlocked(final String who, final Object lock) throws Exception {
        Phone.waitFor(who + " to wait for " + lock, 20000, new Phone.Condition() {
            public boolean holds() {
                for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
                    boolean named = who.equals(info.getThreadName());
                    for (StackTraceElement frame : info.getStackTrace()) {
                        named |= who.equals(frame.getMethodName())
                            || (frame.getClassName() + "." + frame.getMethodName()).endsWith("." + who);
                    }
                    if (named && info.getThreadState() == Thread.State.BLOCKED
                        && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
