import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.microemu.MIDletBridge;

/**
 * Shared steps of the cup tests. Keys and calls go through method handles: Phone.key and
 * Phone.call use Method.invoke, whose generated accessor the MIDlet class loader cannot load
 * after about fifteen calls of one method.
 */
abstract class CupBase {
    static Phone phone;
    static final Map<String, MethodHandle> handles = new HashMap<>();

    static Object call(String name, Object... args) {
        try {
            MethodHandle h = handles.get(name + args.length);
            if (h == null) {
                for (Method m : phone.canvasClass.getDeclaredMethods())
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        h = MethodHandles.lookup().unreflect(m);
                    }
                if (h.type().parameterCount() > args.length)
                    h = h.bindTo(phone.canvas);
                handles.put(name + args.length, h);
            }
            return h.invokeWithArguments(args);
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }

    static void key(int code) {
        call("keyPressed", code);
        phone.waitFor("key " + code + " taken", () -> phone.i("mode") == -1);
        phone.frames(2);
    }

    static void keys(int... digits) {
        for (int d : digits)
            key('0' + d);
    }

    static int menu() {
        return phone.i("levelId");
    }

    /** Selects the current item and expects the given menu. */
    static void select(int nextMenu) {
        key(Phone.FIRE);
        assertEquals(nextMenu, menu());
    }

    /** Moves the cursor down to the item (an itemTable row). */
    static void to(int item) {
        while (phone.i("currentItem") != item)
            key(Phone.DOWN);
    }

    /** From the main menu: competitions (item 1 cups, 2 leagues), the down-th one, NEW, team, settings. */
    static void startCup(int mainItem, int down, int hub, int grid, int team) {
        to(2 + mainItem);
        select(mainItem == 1 ? 7 : 23);
        to((mainItem == 1 ? 48 : 97) + down);
        select(hub);
        select(grid);
        for (int i = 0; i < team; i++)
            key(Phone.RIGHT);
        select(6);
        select(10);
    }

    /** Plays the next cup match as a player: 5 kicks off, '0' (cheat mode) runs the clock on. */
    static void playMatch() {
        select(10);
        phone.waitFor("match", () -> phone.i("cellPixels") == 3);
        while (phone.i("cellPixels") == 3)
            key(phone.i("gameState") == 0 ? '5' : '0');
        phone.waitFor("menus", () -> phone.i("cellPixels") == 5);
    }

    static int me() {
        return ((int[]) phone.get("bounds"))[0];
    }

    static int[] stats(int team) {
        return ((int[][]) phone.get("itemStats"))[team];
    }

    static byte[] record(int cup) throws Exception {
        return MIDletBridge.getRecordStoreManager().openRecordStore("s" + cup, false).getRecord(1);
    }
}
