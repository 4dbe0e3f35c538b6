import org.microemu.app.Headless;

/** Starts MicroEmulator without a window in the test's own JVM, as the README's start command does with a window. */
final class Phone {
  private static boolean started;

  static synchronized void start(String midlet) {
    if (started) {
      return;
    }
    System.setProperty("java.awt.headless", "true");
    String[] args = midlet == null
        ? new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system"}
        : new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", midlet};
    Headless.main(args);
    started = true;
  }
}
