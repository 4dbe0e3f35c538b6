import org.microemu.app.Headless;

/** MicroEmulator without a window, in the test's own JVM (each test class gets a JVM of its own). */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  interface Condition {
    boolean holds();
  }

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

  /** Starts RALMid as the host does and returns its canvas. */
  static GameCanvas startGame() {
    start("RALMid");
    waitFor(() -> GameCanvas.instance != null, 10000);
    return GameCanvas.instance;
  }

  /** Presses and releases a key on the canvas, as the phone's keypad does. */
  static void press(int keyCode) {
    GameCanvas.instance.keyPressed(keyCode);
    sleep(150);
    GameCanvas.instance.keyReleased(keyCode);
    sleep(150);
  }

  static boolean waitFor(Condition condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      sleep(50);
    }
    return true;
  }

  /** Presses the key until the condition holds (e.g. to skip animations); false on time-out. */
  static boolean pressUntil(int keyCode, Condition condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      press(keyCode);
    }
    return true;
  }

  /** Reads a field of the game's own classes that the tests have no other way to see. */
  static Object get(Object owner, String name) {
    try {
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      while (true) {
        try {
          java.lang.reflect.Field field = type.getDeclaredField(name);
          field.setAccessible(true);
          return field.get(owner instanceof Class ? null : owner);
        } catch (NoSuchFieldException e) {
          type = type.getSuperclass();
          if (type == null) {
            throw new IllegalArgumentException(name);
          }
        }
      }
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  static int getInt(Object owner, String name) {
    return ((Number) get(owner, name)).intValue();
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
