/*
 * Runs posted Function0 tasks one at a time, in FIFO order, on a single background thread that has
 * its own Looper and Handler. post and quitAndJoin share a lock and a running flag, so any task
 * posted after shutdown is silently dropped.
 */
package com.brilabex.driving.jni;

import android.os.Handler;
import android.os.HandlerThread;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class NativeHandlerThread extends HandlerThread {
   private final Handler handler;
   private boolean isRunning;

   public NativeHandlerThread() {
      super("DrivingNative");
      // start must come before getLooper, which blocks until the looper is ready.
      this.start();
      this.handler = new Handler(this.getLooper());
      this.isRunning = true;
   }

   private static final void runPosted(Function0 task) {
      task.invoke();
   }

   public final Handler getHandler() {
      return this.handler;
   }

   public final boolean isRunning() {
      return this.isRunning;
   }

   public final void post(Function0<Unit> r) {
      Intrinsics.checkNotNullParameter(r, "r");
      synchronized(this) {
         if (this.isRunning) {
            // Queued only while running; otherwise the task is dropped, not queued.
            this.handler.post( () -> runPosted(r));
         }
      }
   }

   public final void quitAndJoin() {
      try {
         synchronized(this) {
            if (!this.isRunning) {
               return;
            }

            this.isRunning = false;
            if (this.isAlive()) {
               // quitSafely still runs the tasks already queued; join then waits at most 2000 ms
               // while holding the lock.
               this.quitSafely();
               this.join(2000L);
            }
         }
      } catch (Throwable throwable) {
         throw sneakyThrow(throwable);
      }
   }

   // Rethrows any throwable (such as the InterruptedException from join) without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
