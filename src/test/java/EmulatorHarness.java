import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/** Runs the real MIDlet headless in MicroEmulator 2.0.4, booted as its Headless main does. Its classes
 *  (target/classes) load through MIDletClassLoader: reach them by name (get, set, call). */
public class EmulatorHarness {
    /**
     * Negative codes are the device's d-pad and soft keys. STAR, POUND and KEY_0 are the MIDP
     * codes of '*', '#' and '0'. WIDTH x HEIGHT sizes the resizable device and every screen()
     * copy.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, POUND = 35, KEY_0 = 48, WIDTH = 352, HEIGHT = 416;
    /**
     * The test thread reads this while the event thread increments it. The ++ is correct only
     * because there is a single writer.
     */
    private volatile int frames; // written by the event thread only
    private final String midletClass;
    private final Map<String, String> props;
    private NoUiDisplayComponent screen;
    private InputMethod input;
    private Common common;
    private MIDlet midlet;

    public EmulatorHarness(Map<String, String> jadProperties) { this("GloftAMAR", jadProperties); }

    public EmulatorHarness(String midletClass, Map<String, String> jadProperties) {
        this.midletClass = midletClass;
        props = jadProperties == null ? Collections.emptyMap() : jadProperties;
    }

    /** Boots the emulator and starts the MIDlet (startApp runs on the calling thread). */
    public EmulatorHarness start() throws Exception {
        screen = new NoUiDisplayComponent() {
            // Every repaint request counts as one frame, whatever area it covers.
            public void repaintRequest(int x, int y, int w, int h) { super.repaintRequest(x, y, w, h); frames++; }
        };
        input = new J2SEInputMethod();
        common = new Common(new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String n) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n); }
            public boolean platformRequest(String url) { return false; }
        });
        // The JAD properties go into Common's own manifest before initParams and launch, so they
        // are in place when the MIDlet starts.
        props.forEach(((java.util.jar.Manifest) getField(common, "jad")).getMainAttributes()::putValue);
        // With --rms memory the record stores live in this process, so restart() finds them again.
        // basedir is the Maven project directory; "." is used otherwise.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "" + WIDTH, "" + HEIGHT,
                "--appclasspath", System.getProperty("basedir", ".") + "/target/classes", midletClass)),
                null, J2SEDevice.class); // null: no default device needed with --resizableDevice
        launch();
        return this;
    }

    private void launch() {
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The MIDlet is compared by class name because its class comes from MIDletClassLoader, not
        // from this test's loader.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass))
            throw new IllegalStateException(midletClass + " did not start; see the log");
    }

    /** destroy(), then a new MIDlet in a new class loader (fresh statics); the RMS is kept. */
    public void restart() throws Exception { destroy(); launch(); }

    /** destroyApp(true) through the host, unless the MIDlet has already ended. */
    public void destroy() throws Exception { if (!isDestroyed()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true); }

    public void stop() {
        // Each teardown step is tried on its own, so one failure does not skip the rest.
        // Cancelling the key-release timer ends its thread, and clearing the bridge leaves nothing
        // current for the next harness.
        try { destroy(); } catch (Throwable ignored) { }
        try { Common.dispose(); } catch (Throwable ignored) { }
        try { ((Timer) getField(input, "keyReleasedDelayTimer")).cancel(); } catch (Throwable ignored) { }
        MIDletBridge.clear();
    }

    /** True once the MIDlet called notifyDestroyed or was destroyed. */
    public boolean isDestroyed() {
        try {
            // The MIDlet counts as ended when it was never launched, when the bridge has no
            // context for it, or when MIDlet's private destroyed flag is set.
            return midlet == null || MIDletBridge.getMIDletContext(midlet) == null || field(MIDlet.class, "destroyed").getBoolean(midlet);
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    private MIDletAccess access() { return MIDletBridge.getMIDletAccess(midlet); }
    private DisplayAccess live() { // null once destroyed or before Display.getDisplay
        // isDestroyed is checked first, so an ended MIDlet gives null rather than a stale context.
        MIDletContext c = isDestroyed() ? null : MIDletBridge.getMIDletContext(midlet);
        return c == null ? null : c.getMIDletAccess().getDisplayAccess();
    }
    private DisplayAccess da() { return Objects.requireNonNull(live(), "MIDlet destroyed or without a Display"); }

    /** As the Swing host on minimize / restore; it never calls hideNotify / showNotify. */
    public void pauseApp() { access().pauseApp(); }
    public void startApp() throws Exception { access().startApp(); }

    /** Displayable.hide/showNotify(Display) on the event thread, as Display.setCurrent does. */
    public void hideNotify() throws Exception { visibility("hideNotify"); }
    /**
     * Repaints so the screen shows the Displayable again after showNotify.
     */
    public void showNotify() throws Exception { visibility("showNotify"); da().repaint(); }

    private void visibility(String which) throws Exception {
        Display d = da().getDisplay();
        Method m = Displayable.class.getDeclaredMethod(which, Display.class);
        m.setAccessible(true);
        // getCurrent is read inside the task, on the event thread, not when the task is queued.
        onEventThread(() -> m.invoke(d.getCurrent(), d));
    }

    /** Runs code on the event thread (between paint, run and key events) and waits for it. */
    public <T> T onEventThread(Callable<T> code) throws Exception {
        // A destroyed MIDlet has no Display to queue on, so the code runs directly on the calling
        // thread.
        if (isDestroyed()) return code.call();
        FutureTask<T> task = new FutureTask<>(code);
        da().getDisplay().callSerially(task);
        // Waits at most 10 s, so a blocked event thread fails with a TimeoutException. An
        // exception thrown by code comes out wrapped in an ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }

    /** MIDP key codes, queued to the event thread as the host does; ignored once destroyed. */
    public void press(int code) { DisplayAccess d = live(); if (d != null) d.keyPressed(code); }
    public void release(int code) { DisplayAccess d = live(); if (d != null) d.keyReleased(code); }

    /** Each key: press, 2 frames, release, 2 frames, so a once-per-tick key poll sees it once. */
    public void tap(int... codes) { for (int c : codes) hold(c, 2); }
    /**
     * The 2 frames after the release let a once-per-tick poll see the key up before the next
     * press.
     */
    public void hold(int code, int ticks) { press(code); waitTicks(ticks); release(code); waitTicks(2); }

    /** Frames painted: one per game tick (run, repaint, paint, callSerially(run)). */
    public int frames() { return frames; }

    /** Waits for n more frames or the MIDlet's end; fails if the loop stalls. */
    public void waitTicks(int n) {
        // The target is fixed before waiting. At frame 10, n = 3 waits for frame 13 with a limit
        // of 2000 + 600 = 2600 ms.
        int target = frames + n;
        if (!waitFor(() -> frames >= target || isDestroyed(), 2000L + 200L * n))
            throw new AssertionError("game loop stalled at frame " + frames);
    }

    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The condition is tested before the deadline, so it is checked at least once even with a
        // zero timeout. It is polled every 5 ms.
        for (long end = System.currentTimeMillis() + timeoutMs; !condition.getAsBoolean(); sleep(5))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    public static void sleep(long ms) {
        // Keeps the interrupt flag set rather than dropping it.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** A copy of the device screen, taken on the event thread between frames. */
    public BufferedImage screen() throws Exception {
        return onEventThread(() -> {
            // The copy is always WIDTH x HEIGHT, and stays black while the display has no image
            // yet.
            BufferedImage copy = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            MutableImage img = screen.getDisplayImage();
            if (img != null) copy.getGraphics().drawImage(((J2SEMutableImage) img).getImage(), 0, 0, null);
            return copy;
        });
    }

    // Reflection on the MIDlet's classes; call/callOn run on the calling thread.
    public Class<?> cls(String name) throws Exception { return Class.forName(name, true, midlet.getClass().getClassLoader()); }
    /**
     * Static fields only: the field is read with no instance.
     */
    public Object get(String cls, String field) throws Exception { return field(cls(cls), field).get(null); }
    public int getInt(String cls, String field) throws Exception { return ((Number) get(cls, field)).intValue(); }
    public void set(String cls, String field, Object v) throws Exception { field(cls(cls), field).set(null, v); }
    public Object call(String cls, String method, Object... args) throws Exception { return invoke(cls(cls), null, method, args); }
    public static Object getField(Object o, String field) throws Exception { return field(o.getClass(), field).get(o); }
    public static Object callOn(Object o, String method, Object... args) throws Exception { return invoke(o.getClass(), o, method, args); }

    /**
     * Searches the class, then its superclasses. The first field with that name wins, so a
     * subclass field hides one of the same name above it.
     */
    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f; }
        throw new IllegalArgumentException("no field " + c.getName() + "." + name);
    }

    /**
     * Takes the first declared method, subclass before superclass, whose name and arity match and
     * whose every argument fits. Among overloads of equal arity, the choice follows
     * getDeclaredMethods order, which Java leaves unspecified.
     */
    private static Object invoke(Class<?> c, Object obj, String name, Object... args) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            next:
            for (Method m : k.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (!m.getName().equals(name) || p.length != args.length) continue;
                for (int i = 0; i < p.length; i++)
                    if (args[i] == null ? p[i].isPrimitive() : !MethodType.methodType(p[i]).wrap().returnType().isInstance(args[i])) continue next;
                m.setAccessible(true);
                return m.invoke(obj, args);
            }
        throw new IllegalArgumentException("no method " + c.getName() + "." + name);
    }
}
