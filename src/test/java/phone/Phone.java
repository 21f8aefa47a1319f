package phone;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * One phone in MicroEmulator's headless mode, running one MIDlet of the suite as the platform
 * starts it, and the keys its player presses, sent to the MIDlet's canvas.
 */
public final class Phone {

    /** Key codes of the emulator's default device: the arrows and select, the soft keys, C. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    /** How long a wait may take before the test fails. */
    static final long DEADLINE_MS = 15000;

    private static final Vector phones = new Vector();

    private static Common emulator;

    public final MIDlet midlet;

    public final Canvas canvas;

    /** The key tracker's state field: 0 no key, 2 press handled and key held. */
    private final String trackerState;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private Phone(MIDlet midlet, Canvas canvas, String trackerState) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.trackerState = trackerState;
    }

    /** The German program, on its 128 x 128 screen; saved: record store names and their record 1. */
    public static Phone german(Object... saved) throws Exception {
        return start("CwS40MIDlet", 128, 128, "keyState", saved);
    }

    /** The English program, on its 96 x 65 screen. */
    public static Phone english(Object... saved) throws Exception {
        return start("com.melrotia.catwoman.CwS40MIDlet", 96, 65, "state", saved);
    }

    /**
     * Starts the emulator as org.microemu.app.Headless does, with the record stores in memory;
     * what the phone had saved before is put into them before the MIDlet starts.
     */
    private static Phone start(final String midletClass, int width, int height, String trackerState, Object[] saved)
            throws Exception {
        String[] line = { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "" + width, "" + height,
                "--propertiesjad", System.getProperty("suite.properties"), midletClass };
        Vector args = new Vector();
        for (int i = 0; i < line.length; i++) {
            args.addElement(line[i]);
        }
        emulator = (Common) get(new Headless(), "emulator");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        for (int i = 0; i < saved.length; i += 2) {
            byte[] record = (byte[]) saved[i + 1];
            emulator.getRecordStoreManager().openRecordStore((String) saved[i], true).addRecord(record, 0, record.length);
        }
        emulator.initMIDlet(true);
        final Object[] found = new Object[2];
        await("the MIDlet shows its canvas", new Condition() {
            public boolean holds() throws Exception {
                found[0] = MIDletBridge.getCurrentMIDlet();
                if (found[0] == null || !found[0].getClass().getName().equals(midletClass)) {
                    return false;
                }
                found[1] = get(found[0], "canvas");
                return found[1] != null;
            }
        });
        Phone phone = new Phone((MIDlet) found[0], (Canvas) found[1], trackerState);
        phones.addElement(phone);
        return phone;
    }

    /** Record 1 of a record store, as the game saved it. */
    public static byte[] stored(String name) throws Exception {
        return emulator.getRecordStoreManager().openRecordStore(name, false).getRecord(1);
    }

    /** Calls a method of the canvas that the platform calls, such as hideNotify. */
    public void notifyCanvas(String event) throws Exception {
        java.lang.reflect.Method method = canvas.getClass().getDeclaredMethod(event, new Class[0]);
        method.setAccessible(true);
        method.invoke(canvas, new Object[0]);
    }

    /** True once the MIDlet has told the platform that it is destroyed. */
    public boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Stops the game timers of every phone this test started. */
    public static void closeAll() {
        for (int i = 0; i < phones.size(); i++) {
            Phone phone = (Phone) phones.elementAt(i);
            try {
                phone.midlet.getClass().getMethod("destroyApp", new Class[] { boolean.class })
                        .invoke(phone.midlet, new Object[] { Boolean.TRUE });
            } catch (Exception e) {
                // The MIDlet may have been destroyed by the test already.
            }
        }
        phones.removeAllElements();
    }

    /** Presses a key and holds it until the game has handled the press. */
    public void hold(int keyCode) throws Exception {
        send("keyPressed", keyCode, 2);
    }

    /** Releases a held key and waits until the game has handled the release. */
    public void release(int keyCode) throws Exception {
        send("keyReleased", keyCode, 0);
    }

    /** A short press, as a player taps a key. */
    public void tap(int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    /**
     * Sends a key event until the key tracker reaches the state that shows it handled. The
     * platform's event thread and the game's tick share the tracker without a lock, so an event
     * that lands while a tick writes the tracker back is lost; a player would press again.
     */
    private void send(String event, int keyCode, int handled) throws Exception {
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        while (System.currentTimeMillis() < deadline) {
            key(event, keyCode);
            long again = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < again) {
                if (getInt(canvas, trackerState) == handled) {
                    return;
                }
                Thread.sleep(5);
            }
        }
        Assert.fail("key " + keyCode + ": " + event + " is never handled");
    }

    /** Sends a key event to the canvas as the phone's platform does. */
    public void key(String event, int keyCode) throws Exception {
        canvas.getClass().getMethod(event, new Class[] { int.class }).invoke(canvas, new Object[] { new Integer(keyCode) });
    }

    /** Paints the canvas as the phone's display does, and returns what it shows. */
    public Image paint() throws Exception {
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.getClass().getMethod("paint", new Class[] { javax.microedition.lcdui.Graphics.class })
                .invoke(canvas, new Object[] { screen.getGraphics() });
        return screen;
    }

    /** Polls the condition until it holds; fails the test when the deadline passes. */
    public static void await(String what, Condition condition) {
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        Throwable last = null;
        while (System.currentTimeMillis() < deadline) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.yield();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        Assert.fail("timed out waiting until " + what + (last == null ? "" : " (" + last + ")"));
    }

    /** Reads a field of an object, or of a class when the object is a Class, whatever its access. */
    public static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    public static int getInt(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
