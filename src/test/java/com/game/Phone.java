package com.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet com.game.NCM in MicroEmulator, headless, on a 240x320 phone. The game's
 * classes live in the emulator's MIDlet class loader, so their state is read by reflection; keys
 * go to the game's own canvas.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Common emulator;
    private static Object midlet;

    /** Starts the game with empty record stores. */
    static void start() throws Exception {
        if (emulator == null) {
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            emulator = (Common) f.get(new Headless());
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "com.game.NCM")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        stop();
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        restart();
    }

    /** Ends the running game, if any, and starts it again; the record stores stay, as on a phone. */
    static void restart() throws Exception {
        stop();
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        await("the splash screen", () -> screen() == 21);
    }

    /** Ends the game, or waits until a game that ended itself has handed over to the launcher. */
    static void stop() throws Exception {
        if (running()) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        until("the game to end", () -> midlet == null || MIDletBridge.getMIDletContext((MIDlet) midlet) == null);
    }

    static boolean running() {
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet && get("GameController", "router") != null;
    }

    static Class<?> type(String name) {
        try {
            return Class.forName("com.game." + name, false, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) {
        return read(type(cls), null, name);
    }

    static Object get(Object o, String name) {
        return read(o.getClass(), o, name);
    }

    private static Object read(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(String cls, String name, Object value) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Calls a static method of a game class. */
    static Object call(String cls, String name, Object... args) throws Exception {
        return invoke(type(cls), null, name, args);
    }

    /** Calls a method of a game object. */
    static Object call(Object o, String name, Object... args) throws Exception {
        return invoke(o.getClass(), o, name, args);
    }

    private static Object invoke(Class<?> c, Object o, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The screen the router shows. */
    static Object current() {
        Object router = get("GameController", "router");
        return router == null ? null : get(router, "current");
    }

    /** The menu screen's id, or -1 while the game screen or nothing is shown. */
    static int screen() {
        Object s = current();
        return s != null && s.getClass().getSimpleName().equals("UpgradeScreen") ? (Integer) get(s, "screenId") : -1;
    }

    /** The music player, or null. */
    static Object player() {
        return ((Object[]) get("SoundManager", "players"))[0];
    }

    /** The glyph indices as text, through the screen's font. */
    static String text(Object screen, char[] chars) throws Exception {
        Object font = get(screen, "font");
        return (String) font.getClass().getMethod("decode", char[].class).invoke(font, chars);
    }

    /** Calls the canvas event (keyPressed, hideNotify...) and waits until the game has taken it. */
    static void canvas(String event, Object... args) throws Exception {
        Object canvas = get("ScreenManager", "canvas");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, int.class);
        Method m = canvas.getClass().getDeclaredMethod(event, types);
        m.setAccessible(true);
        try {
            // Not m.invoke: after 15 calls it makes an accessor class that the MIDlet class loader cannot load.
            java.lang.invoke.MethodHandles.lookup().unreflect(m).bindTo(canvas).invokeWithArguments(args);
        } catch (Throwable t) {
            throw new Exception(t);
        }
        taken(event);
    }

    /** The phone pauses the game or starts it again, as MicroEmulator does when its window is minimised and restored. */
    static void app(boolean start) throws Exception {
        if (start) {
            MIDletBridge.getMIDletAccess().startApp();
        } else {
            MIDletBridge.getMIDletAccess().pauseApp();
        }
        taken(start ? "startApp" : "pauseApp");
    }

    /** Waits until the game has taken the events it was sent, then for 3 more ticks. */
    private static void taken(String event) throws Exception {
        Object events = get(get("GameController", "controller"), "events");
        until("the game to take " + event, () -> ((java.util.Vector) events).isEmpty() || !running());
        ticks(3);
    }

    /** Reads the game between two router steps, so that nothing is read half rebuilt. */
    static <T> T between(Supplier<T> read) {
        synchronized (get("GameController", "controller")) {
            return read.get();
        }
    }

    /** Presses and releases each key in turn, each in its own tick. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            canvas("keyPressed", code);
            canvas("keyReleased", code);
        }
    }

    static void tap(int x, int y) throws Exception {
        canvas("pointerPressed", x, y);
        canvas("pointerReleased", x, y);
    }

    /** Waits until the condition holds, then until the router step under way has ended. */
    static void await(String what, BooleanSupplier condition) throws Exception {
        until(what, condition);
        ticks(1);
    }

    /** Waits until n more ticks have begun: the step under way and n - 1 steps after it have ended. */
    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Object last = get("GameCanvas", "lastTick");
            until("a tick", () -> !running() || !last.equals(get("GameCanvas", "lastTick")));
        }
    }

    /** The limit is for a slow, busy machine: a wait ends as soon as its condition holds. */
    private static void until(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
