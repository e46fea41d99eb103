/*
 * Runs tasks for a ThreadPool on its own thread. The worker sleeps on its own monitor until
 * setTask stores a task or shutdown clears running. It takes the task, runs it outside the lock,
 * and then asks ThreadPool.nextTaskFor for a follow-up. It holds the pool lock and then its own
 * while asking, so other code that takes both locks must take them in that order.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;

final class PoolWorker extends Thread {
   /**
    * Pending task slot; null means idle, and run clears it before executing so that a new task can
    * be assigned during the run.
    */
   private Runnable task;
   private boolean running;
   private final ThreadPool pool;

   private PoolWorker(ThreadPool pool) {
      super("ThreadPool.WorkerThread");
      this.pool = pool;
      this.running = true;
   }

   private synchronized void shutdown() {
      this.running = false;
      this.notify();
   }

   private synchronized void setTask(Runnable newTask) {
      // A pending WaitingRunner may be replaced; any other pending task makes a second assignment
      // throw.
      if(this.task != null && !(this.task instanceof WaitingRunner)) {
         throw new IllegalStateException("Already have a task!: " + this.task + " (" + newTask + ")");
      } else {
         this.task = newTask;
         this.notify();
      }
   }

   public final void run() {
      while(this.running) {
         Runnable current;
         synchronized(this) {
            while(true) {
               // The pending task is taken before running is checked, so a task set just before
               // shutdown still runs once before the outer loop exits.
               if(this.task != null) {
                  current = this.task;
                  this.task = null;
                  break;
               }

               if(!this.running) {
                  return;
               }

               try {
                  this.wait();
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         try {
            if(current instanceof PoolTask) {
               ((PoolTask)current).runPooled();
            } else {
               current.run();
            }
         } catch (Throwable e) {
            Logger.getInstance().info("ThreadPool: " + current + ": " + e);
            e.printStackTrace();
         }

         ThreadPool lock = this.pool;
         synchronized(lock) {
            synchronized(this) {
               // The pool is asked only if nothing was assigned during the run; a null reply
               // leaves the slot empty, so the worker goes back to waiting.
               if(this.task == null) {
                  this.task = ThreadPool.nextTaskFor(this.pool, this, current);
               }
            }

         }
      }

   }

   /**
    * The marker argument is ignored; construction is the same as the private constructor.
    */
   PoolWorker(ThreadPool pool, Object marker) {
      this(pool);
   }

   static void assignTask(PoolWorker worker, Runnable task) {
      worker.setTask(task);
   }

   static void stopWorker(PoolWorker worker) {
      worker.shutdown();
   }
}
