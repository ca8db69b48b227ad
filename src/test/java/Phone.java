import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GloftRR08 in MicroEmulator's headless host, which loads the game's classes through its own
 * class loader (so the packs are read as on the phone) and keeps record stores in memory. The
 * canvas thread draws about ten frames a second; a test presses keys through keyPressed and reads
 * or sets the game's static fields by name.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Class<?> canvasClass;
    final Class<?> midletClass;
    final Object canvas;

    private Phone(ClassLoader loader) throws Exception {
        canvasClass = loader.loadClass("GameCanvas");
        midletClass = loader.loadClass("GloftRR08");
        Object c = null;
        for (int i = 0; i < 100 && (c = field(midletClass, "gameCanvas").get(null)) == null; i++)
            Thread.sleep(50);
        canvas = c;
    }

    /** Starts the MIDlet; each test class runs in its own JVM, so each gets a fresh game. */
    static Phone start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"GloftRR08"});
        Object midlet = null;
        for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++)
            Thread.sleep(50);
        return new Phone(midlet.getClass().getClassLoader());
    }

    /** Starts the game and answers the sound prompt and the title screen, up to the main menu. */
    static Phone atMainMenu() throws Exception {
        Phone phone = start();
        phone.waitFor("sound prompt", () -> phone.i("appState") == 5 && phone.i("menuId") == 0);
        phone.key(LEFT_SOFT);
        phone.key(FIRE);
        phone.waitFor("main menu", () -> phone.i("menuId") == 2);
        return phone;
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) {
        try {
            return field(canvasClass, name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    void set(String name, Object value) {
        try {
            field(canvasClass, name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Object midlet(String name) {
        try {
            return field(midletClass, name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a GameCanvas method by name and argument count, on the canvas. */
    Object call(String name, Object... args) {
        try {
            for (Class<?> c = canvasClass; c != null; c = c.getSuperclass())
                for (Method m : c.getDeclaredMethods())
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(canvas, args);
                    }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    /** Presses a key as the phone does, then waits until a frame has handled it. */
    void key(int keyCode) {
        call("keyPressed", keyCode);
        waitFor("key " + keyCode + " taken", () -> i("pendingKey") == -1);
        frames(2);
    }

    /** Presses a digit key. */
    void digit(int d) {
        key('0' + d);
    }

    void frames(int n) {
        long end = ((Number) get("blinkClock")).longValue() + n;
        waitFor(n + " frames", () -> ((Number) get("blinkClock")).longValue() >= end);
    }

    void waitFor(String what, BooleanSupplier done) {
        long until = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until)
                throw new AssertionError("timed out waiting for " + what + " (state " + i("appState")
                        + ", menu " + i("menuId") + ", gameState " + i("gameState") + ")");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
