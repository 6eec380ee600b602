package com.valtevik.fluenta.translation.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs Fluenta operations away from the event dispatch thread, one at a time, in the order they
 * come.
 */
public class FluentaOperationScheduler {

  private static final FluentaOperationScheduler INSTANCE = new FluentaOperationScheduler();

  /**
   * A single thread, so operations never overlap and run in submission order.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "Fluenta operations");
    // A daemon thread, so a queued or running operation does not keep the JVM alive at exit.
    thread.setDaemon(true);
    return thread;
  });

  private FluentaOperationScheduler() {
  }

  public static FluentaOperationScheduler getInstance() {
    return INSTANCE;
  }

  public void execute(Runnable operation) {
    executor.execute(operation);
  }
}
