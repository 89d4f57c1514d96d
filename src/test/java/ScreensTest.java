/*
 * Drives the real MIDlet through the emulator harness with key taps and checks the screens outside
 * play by reading GameCanvas fields reflectively, the "AA_SAVE" record store and screen pixels.
 * Each test boots a fresh harness with boot or menu, where menu also uses toMenu to skip ahead to
 * the main menu, then steps through game states with taps and await; stop tears the harness down
 * after every test. The save array is written in place so progress can be set just before the game
 * acts on it, while rms and putRms work on the stored record. count and rate turn pixels and
 * scroll deltas into numbers the assertions compare.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.microemu.*;
import org.microemu.app.Common;

/** The screens outside play, driven through keys in the real MIDlet (EmulatorHarness). */
public class ScreensTest {
    /**
     * Short aliases for the harness key codes, so that taps like h.tap(D, F) stay readable.
     */
    static final int U = EmulatorHarness.UP, D = EmulatorHarness.DOWN, LT = EmulatorHarness.LEFT, RT = EmulatorHarness.RIGHT,
            F = EmulatorHarness.FIRE, L = EmulatorHarness.SOFT_LEFT, R = EmulatorHarness.SOFT_RIGHT;
    /**
     * Replaced by each boot and stopped in stop, so every test starts from a freshly started
     * MIDlet.
     */
    EmulatorHarness h;

    /** The project's JAD, with the overrides given as name, value pairs (value null: removed). */
    static Map<String, String> jad(String... kv) throws Exception {
        // Keys are split at the first ": " on each line, so a value may itself contain ": ". Lines
        // without it are skipped, and a key seen twice keeps its last value.
        Map<String, String> m = new HashMap<>();
        // The basedir property falls back to the working directory when unset.
        for (String l : Files.readAllLines(Paths.get(System.getProperty("basedir", "."), "src/main/jad/GloftAMAR.jad")))
            if (l.contains(": ")) m.put(l.substring(0, l.indexOf(": ")), l.substring(l.indexOf(": ") + 2));
        // Overrides are read in pairs, so an odd count of arguments throws at the last key. A null
        // value removes the key, which is how props drops URL-ACTION.
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] == null) m.remove(kv[i]); else m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Pages 1 (DEL) and 5 (no URL) are off; slot 1 of page 3 is DEL. */
    static Map<String, String> props() throws Exception {
        // The version 2.7.5 is also what the about test looks for in the text data.
        return jad("MIDlet-Version", "2.7.5", "URL-MDPL", "DEL", "URL-WH-GANG", "DEL", "URL-ACTION", null);
    }

    void boot(Map<String, String> p) throws Exception { h = new EmulatorHarness(p).start(); }
    void menu() throws Exception { boot(props()); toMenu(); }
    /** Cuts the logo's wait short once its loads (ticks 2-5) are done; the start-up test runs it in full. */
    void toMenu() throws Exception {
        // Waits for the logo's loading ticks to pass; jumping animTick before they finish would
        // skip them.
        assertTrue(h.waitFor(() -> g("animTick") > 5, 15000));
        // The write runs on the event thread so that it cannot race the game's own tick.
        h.onEventThread(() -> { h.set("GameCanvas", "animTick", 44); return null; });
        // Right soft at state 3 leaves sound off, which the options test relies on. 57 is the MIDP
        // key code for the 9 key, used here to leave state 4.
        await(2); h.tap(F); await(3); h.tap(R); await(4); h.tap(57); await(5);
    }

    @After public void stop() { if (h != null) h.stop(); }

    /**
     * Reflection failures become unchecked, so these helpers can be called inside waitFor lambdas.
     */
    Object get(String f) { try { return h.get("GameCanvas", f); } catch (Exception e) { throw new RuntimeException(e); } }
    int g(String f) { return ((Number) get(f)).intValue(); }
    /**
     * Tests write into this array and expect the running game to see the change, e.g. setting byte
     * 2 adds a menu entry.
     */
    byte[] save() { return (byte[]) get("saveData"); }
    /**
     * The message gives the state the game was stuck in when the 15 s wait ran out.
     */
    void await(int s) { assertTrue("state " + s + ", at " + g("gameState"), h.waitFor(() -> g("gameState") == s, 15000)); }
    /**
     * Picks a direction from the forward distance modulo 8. From 0 to 6, (6+8)%8 = 6 > 4, so it
     * goes up and wraps; from 6 to 0, (0-6+8)%8 = 2, so it goes down. The n < 9 guard fails the
     * test instead of looping forever.
     */
    void cursor(int c) { for (int n = 0; g("menuCursor") != c; n++) { assertTrue(n < 9); h.tap((c - g("menuCursor") + 8) % 8 <= 4 ? D : U); } }

    static byte[] rms() throws Exception {
        // Opening with create set means a missing store is made rather than throwing; record 1 is
        // the first ID a store hands out.
        RecordStore r = RecordStore.openRecordStore("AA_SAVE", true);
        try { return r.getRecord(1); } finally { r.closeRecordStore(); }
    }
    static void putRms(byte[] b) throws Exception {
        RecordStore r = RecordStore.openRecordStore("AA_SAVE", true);
        // Adds the first record when the store is empty, otherwise overwrites record 1, so rms
        // reads back what was put here.
        if (r.getNumRecords() == 0) r.addRecord(b, 0, b.length); else r.setRecord(1, b, 0, b.length);
        r.closeRecordStore();
    }

    /** Pixels near colour c in the screen rectangle [x0,x1) x [y0,y1) (screen = 2x logical). */
    static int count(BufferedImage img, int c, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            next:
            for (int x = x0; x < x1; x++) {
                // Compares blue, green and red, the three low bytes, and ignores alpha. Any
                // channel more than 12 away skips the pixel; e.g. 0xF08020 matches 0xFA8A18 but
                // not 0xF08030.
                for (int s = 0; s < 24; s += 8) if (Math.abs((img.getRGB(x, y) >> s & 255) - (c >> s & 255)) > 12) continue next;
                n++;
            }
        return n;
    }

    /** Charge gained per tick over 8 ticks, read on the event thread. */
    double rate(boolean fire) throws Exception {
        // Holds fire and gives it two ticks to take effect before the first sample.
        if (fire) { h.press(F); h.waitTicks(2); }
        // Both values are read together on the event thread, so no tick lands between them.
        int[] a = h.onEventThread(() -> new int[]{g("textScroll"), h.frames()});
        h.waitTicks(8);
        int[] b = h.onEventThread(() -> new int[]{g("textScroll"), h.frames()});
        if (fire) h.release(F);
        // Lets the release settle so that the next measurement starts without fire held.
        h.waitTicks(2);
        // Divides by the frames actually drawn rather than by 8, since waitTicks need not match
        // the frame count exactly.
        return (b[0] - a[0]) / (double) (b[1] - a[1]);
    }

    @Test public void startUpGoesLogoIntroSoundQuestionTitleMenu() throws Exception {
        boot(props());
        h.waitTicks(8);
        // The loading bar row, scanned across the full 352-pixel screen width; it must grow
        // between the two samples.
        int bar1 = count(h.screen(), 0xF08020, 0, 360, 352, 366);
        h.waitTicks(8);
        assertEquals(0, g("gameState"));
        int bar2 = count(h.screen(), 0xF08020, 0, 360, 352, 366);
        assertTrue("loading bar " + bar1 + " -> " + bar2, bar1 > 0 && bar2 > bar1);
        await(2);
        h.tap(F);
        await(3);
        h.tap(F); // only the soft keys answer the question
        assertEquals(3, g("gameState"));
        h.tap(L);
        await(4);
        assertTrue((Boolean) get("isSoundOn"));
        assertEquals(0, g("currentMusic"));
        // The pound key leads from state 4 to state 5, the same screen toMenu reaches with the 9
        // key.
        h.tap(EmulatorHarness.POUND);
        await(5);
    }

    @Test public void mainMenuWrapsAndEachEntryOpensItsScreen() throws Exception {
        menu();
        // Up from entry 0 wraps to the last of seven entries.
        h.tap(U);
        assertEquals(6, g("menuCursor")); // 7 entries without a save
        h.tap(D);
        assertEquals(0, g("menuCursor"));
        h.tap(F);
        await(24); // entry 0 is "new game" without a save
        h.tap(R);
        await(5);
        save()[2] = 1; // a started game adds entry 1048 on top
        // Values above 24 are dialogs, checked as pendingAction while the state stays put; the
        // rest are states to await.
        int[] opens = {13, 1047, 8, 7, 9, 6, 11, 38};
        for (int i = 0; i < 8; i++) {
            cursor(i);
            h.tap(F);
            if (opens[i] > 24) assertEquals(opens[i], g("pendingAction")); else await(opens[i]);
            h.tap(R);
            await(5);
            // Right soft closes a dialog as well as a screen, leaving no action pending.
            assertEquals(-1, g("pendingAction"));
        }
        h.tap(D); // from the last of 8 entries
        assertEquals(0, g("menuCursor"));
    }

    @Test public void mainMenuSkipsMoreGamesWhenNoUrlIsSet() throws Exception {
        // Only these three keys are given, without the project JAD.
        Map<String, String> p = new HashMap<>();
        for (String k : new String[]{"URL-BRAR", "URL-MDPL", "URL-AS44"}) p.put(k, "DEL");
        boot(p);
        toMenu();
        assertFalse((Boolean) get("hasMissingUrl"));
        h.tap(D);
        // Down from entry 0 lands on 2, skipping entry 1.
        assertEquals(2, g("menuCursor"));
        h.tap(U);
        assertEquals(0, g("menuCursor"));
        // Entry 2 opens the options screen, state 7.
        h.tap(D, F);
        await(7);
    }

    @Test public void optionsToggleSoundAndResetSaveBehindDialog() throws Exception {
        menu();
        assertFalse((Boolean) get("isSoundOn")); // right soft at the question
        cursor(2);
        h.tap(F);
        await(7);
        // Fire on the first option switches sound on, starts music 0 and fills player slot 0; a
        // second fire frees that slot again.
        h.tap(F);
        assertTrue((Boolean) get("isSoundOn"));
        assertEquals(0, g("currentMusic"));
        assertNotNull(((Object[]) get("players"))[0]);
        h.tap(F);
        assertFalse((Boolean) get("isSoundOn"));
        assertNull(((Object[]) get("players"))[0]);
        byte[] s = save();
        s[2] = 1; s[4] = 3; s[5] = 1; s[30] = 7; // progress to reset
        // The second option asks before resetting; cancelling with right soft must leave byte 4
        // untouched.
        h.tap(D, F);
        assertEquals(38, g("pendingAction"));
        h.tap(R);
        assertEquals(-1, g("pendingAction"));
        assertEquals(3, s[4]);
        // Fire reopens the dialog and left soft confirms it.
        h.tap(F, L);
        assertEquals(-1, g("pendingAction"));
        assertArrayEquals(new byte[]{0, 0, 0, 1}, new byte[]{s[2], s[4], s[30], s[5]}); // byte 5 survives
        byte[] r = rms();
        // The reset is written to the record store too, not only to memory.
        assertTrue(r[2] == 0 && r[4] == 0 && r[5] == 1);
        h.tap(R);
        await(5);
    }

    @Test public void helpAndAboutScrollFasterWithFireAndGoBack() throws Exception {
        menu();
        cursor(3);
        h.tap(F);
        await(9);
        // Help scrolls about one unit per frame, five with fire held; about scrolls at two.
        assertEquals(1, rate(false), 0.3);
        assertEquals(5, rate(true), 0.3);
        // Captures a block of the text area to prove later that the drawn text moves, not only the
        // counter.
        int[] a = h.screen().getRGB(40, 110, 272, 276, null, 0, 272);
        h.waitTicks(3);
        assertFalse(Arrays.equals(a, h.screen().getRGB(40, 110, 272, 276, null, 0, 272))); // the text moved
        h.tap(R);
        await(5);
        cursor(5);
        h.tap(F);
        await(11);
        assertEquals(2, rate(false), 0.3);
        assertEquals(5, rate(true), 0.3);
        byte[] t = (byte[]) get("altLevelData");
        short[] o = (short[]) get("altLevelOffsets"); // text 1065 = entry 41; version 2.7.5 as glyphs 26+digit, '.' = 49
        assertTrue(new String(t, o[41], o[42] - o[41], "ISO-8859-1").contains(new String(new byte[]{28, 49, 33, 49, 31}, "ISO-8859-1")));
        h.tap(R);
        await(5);
    }

    @Test public void recordsPageThroughDifficultiesFromTheSave() throws Exception {
        boot(props());
        // The save is stored before restart, so the game reads it while booting.
        byte[] s = new byte[106];
        s[29] = (byte) 0xE1; s[30] = 0x10; s[84] = 3; // difficulty 1, level 1: best 4321, 3 stars
        putRms(s);
        h.restart();
        toMenu();
        cursor(4);
        h.tap(F);
        await(6);
        assertEquals(0, g("levelPage"));
        BufferedImage p0 = h.screen();
        h.tap(RT);
        assertEquals(1, g("levelPage"));
        BufferedImage p1 = h.screen();
        assertEquals(0, count(p0, 0xFFEE00, 224, 94, 246, 116)); // 4th star of row 1
        assertTrue(count(p1, 0xFFEE00, 224, 94, 246, 116) > 100);
        assertTrue(count(p1, 0xFFFFFF, 60, 92, 156, 112) > count(p0, 0xFFFFFF, 60, 92, 156, 112)); // 4 digits, not 1
        // Three pages in all: two more steps right wrap from 1 back to 0, and left from 0 wraps to
        // 2.
        h.tap(RT, RT);
        assertEquals(0, g("levelPage"));
        h.tap(LT);
        assertEquals(2, g("levelPage"));
        h.tap(R);
        await(5);
    }

    @Test public void moreGamesPagesListsAndLinkExit() throws Exception {
        menu();
        List<String> urls = new ArrayList<>(); // what the host's platformRequest got
        Common c = (Common) MIDletBridge.getMicroEmulator();
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        EmulatorContext ctx = (EmulatorContext) f.get(c);
        // Records each platformRequest argument, then forwards every call to the real context, so
        // the emulator keeps working.
        f.set(c, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EmulatorContext.class}, (p, m, a) -> {
            if (m.getName().equals("platformRequest")) urls.add((String) a[0]);
            return m.invoke(ctx, a);
        }));
        cursor(1);
        h.tap(F);
        await(8);
        // Opening this screen marks byte 5 in the save.
        assertEquals(1, save()[5]);
        assertEquals(0, g("urlPage"));
        h.tap(RT);
        assertEquals(2, g("urlPage")); // page 1 is DEL
        // Left from page 2 skips the off page 1 to reach 0, then wraps to 6.
        h.tap(LT, LT);
        assertEquals(6, g("urlPage"));
        h.tap(LT);
        assertEquals(4, g("urlPage")); // page 5 has no URL
        h.tap(LT, D, D, D, D);
        assertEquals(2, g("subIndex")); // 3 usable slots
        // Choosing a link opens a dialog; cancelling keeps the game in state 8.
        h.tap(U, F);
        assertEquals(38, g("pendingAction"));
        h.tap(R);
        assertEquals(-1, g("pendingAction"));
        assertEquals(8, g("gameState"));
        // Confirming the link destroys the MIDlet, and only one request may have reached the host.
        h.tap(F, L);
        assertTrue(h.waitFor(h::isDestroyed, 5000));
        assertEquals(Arrays.asList("http://example.invalid/wh-nbco"), urls);
    }

    @Test public void continueOffersOnlyUnlockedLevels() throws Exception {
        menu();
        byte[] s = save();
        s[2] = 1; s[4] = 3; // levels 0..3 open
        // With a save, entry 0 opens level choice in state 13, starting on the highest open level.
        h.tap(F);
        await(13);
        assertEquals(3, g("currentLevel"));
        // Down from level 3 wraps to 0; up from 0 wraps to 3.
        h.tap(D);
        assertEquals(0, g("currentLevel"));
        h.tap(U, U);
        assertEquals(2, g("currentLevel"));
        h.tap(F);
        await(21);
        assertEquals(2, g("currentLevel"));
        h.tap(R);
        await(13);
        s[2] = 2; // game finished: all 11 open
        // From level 2, three ups go 1, 0, then wrap to 10.
        h.tap(U, U, U);
        assertEquals(10, g("currentLevel"));
    }

    @Test public void newGameConfirmsThenIntroDifficultyLevelIntroLoadingPlay() throws Exception {
        menu();
        byte[] s = save();
        s[2] = 1; s[4] = 4;
        // With a save, entry 1 asks for confirmation first, and the state stays 5 until it is
        // answered.
        h.tap(D, F);
        assertEquals(1047, g("pendingAction"));
        assertEquals(5, g("gameState"));
        h.tap(L);
        await(24);
        // Confirming clears progress both in memory and in the record store.
        assertTrue(s[2] == 0 && s[4] == 0 && rms()[4] == 0);
        h.tap(F);
        await(12);
        assertEquals(1, g("menuCursor"));
        h.tap(D, F);
        await(21);
        assertEquals(0, g("currentLevel"));
        // The value chosen on screen 12 is stored in byte 3 as soon as play begins, with byte 2
        // marking a started game.
        assertEquals(2, rms()[3]);
        assertEquals(1, rms()[2]);
        h.tap(F);
        await(19);
        int bar = count(h.screen(), 0xB19004, 62, 330, 290, 332);
        h.waitTicks(10);
        // After ten ticks the game is still in the loading state 19, so the two bar samples
        // compare the same screen.
        assertEquals(19, g("gameState"));
        assertTrue(count(h.screen(), 0xB19004, 62, 330, 290, 332) > bar); // the loading bar grows
        await(14);
    }

    @Test public void saveIsThereAfterRestart() throws Exception {
        menu();
        // Before the first visit to more games, the arrow must show in at least one of ten frames.
        assertTrue(arrowShown());
        cursor(1);
        h.tap(F); // the first visit to "more games" is saved (byte 5)
        await(8);
        h.tap(R);
        await(5);
        h.restart();
        toMenu();
        assertEquals(1, save()[5]);
        // Byte 5 survived the restart, and the arrow is gone with it.
        assertFalse(arrowShown());
    }

    /** The blinking arrow beside entry 1050, over 10 frames. */
    boolean arrowShown() throws Exception {
        boolean seen = false;
        // Samples ten frames because the arrow blinks and one frame may catch it off.
        for (int i = 0; i < 10; i++, h.waitTicks(1)) seen |= count(h.screen(), 0xFFDC00, 300, 136, 316, 152) > 0;
        return seen;
    }

    @Test public void cheatStar360UnlocksAllLevels() throws Exception {
        menu();
        // Star followed by the 3, 6 and 0 keys (MIDP codes 51, 54, 48).
        h.tap(EmulatorHarness.STAR, 51, 54, 48);
        assertEquals(10, save()[4]);
        assertEquals(1, save()[2]);
        h.tap(F);
        await(13);
        assertEquals(10, g("currentLevel"));
    }

    @Test public void exitAfterYesFreesSoundsAndDestroys() throws Exception {
        menu();
        cursor(6);
        h.tap(F);
        assertEquals(38, g("pendingAction"));
        h.tap(L);
        assertTrue(h.waitFor(h::isDestroyed, 5000));
        // After exit the players array itself is gone, not just its entries.
        assertNull(get("players"));
    }

    @Test public void fireDoesNotAnswerTheExitDialog() throws Exception {
        menu();
        cursor(6);
        // None of the three fire taps answers the dialog: the first opens it and the rest are
        // ignored.
        h.tap(F, F, F);
        assertEquals(38, g("pendingAction"));
        assertFalse(h.isDestroyed());
        assertTrue(count(h.screen(), 0xB19004, 0, 128, 352, 130) > 300); // the dialog band
        h.tap(R);
        assertEquals(-1, g("pendingAction"));
        assertEquals(5, g("gameState"));
        assertFalse(h.isDestroyed());
    }

    @Test public void pauseAndResumeGoOnWhereTheGameWas() throws Exception {
        menu();
        cursor(3);
        h.tap(F);
        await(9);
        h.pauseApp();
        int f = h.frames(), c = g("textScroll");
        // While paused, at most two more frames may be drawn in 600 ms.
        assertFalse(h.waitFor(() -> h.frames() > f + 2, 600));
        h.startApp();
        h.waitTicks(10);
        assertEquals(9, g("gameState"));
        // Scrolling resumes from where it stopped; about ten ticks at one per frame keeps it above
        // c and below c + 30.
        assertTrue(g("textScroll") > c && g("textScroll") < c + 30);
        // A hide and show pair must not break the screen either; the menu is still reachable after
        // it.
        h.hideNotify();
        h.showNotify();
        h.waitTicks(8);
        h.tap(R);
        await(5);
    }
}
