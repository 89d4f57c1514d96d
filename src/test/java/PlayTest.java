import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.*;

/** Playing levels in the real MIDlet (EmulatorHarness), by keys: hero, objects, craft, pause, failure,
 *  level complete, final stage, cheats. */
public class PlayTest {
    static final int U = EmulatorHarness.UP, D = EmulatorHarness.DOWN, LT = EmulatorHarness.LEFT, RT = EmulatorHarness.RIGHT,
            F = EmulatorHarness.FIRE, L = EmulatorHarness.SOFT_LEFT, R = EmulatorHarness.SOFT_RIGHT, STAR = EmulatorHarness.STAR,
            K0 = EmulatorHarness.KEY_0, K1 = K0 + 1, K3 = K0 + 3, K7 = K0 + 7, K9 = K0 + 9;
    static final int GREEN = 0x00FF00, RED = 0xFF0000, WHITE = 0xFFFFFF, ENEMY = 0xCC0000, STARS = 0xFFEE00;
    EmulatorHarness h;

    /**
     * Stops the emulator even after a failure, so no MIDlet, timer or bridge state reaches the
     * next test.
     */
    @After public void stop() { if (h != null) h.stop(); }

    Object get(String f) { return st("GameCanvas", f); }
    int g(String f) { return ((Number) get(f)).intValue(); }
    Object st(String c, String f) { try { return h.get(c, f); } catch (Exception e) { throw new RuntimeException(e); } }
    int si(String c, String f) { return ((Number) st(c, f)).intValue(); }
    static Object fld(Object o, String f) { try { return EmulatorHarness.getField(o, f); } catch (Exception e) { throw new RuntimeException(e); } }
    static int fi(Object o, String f) { return ((Number) fld(o, f)).intValue(); }
    /** Sets a precondition on the event thread, between ticks. */
    void put(Object o, String f, int v) throws Exception {
        // Runs on the event thread, so the write lands between ticks rather than in the middle of
        // one. The field is looked up in the class, then in its superclasses.
        h.onEventThread(() -> {
            for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
                try { Field x = c.getDeclaredField(f); x.setAccessible(true); x.setInt(o, v); return null; } catch (NoSuchFieldException e) { }
        });
    }
    void await(int s) { assertTrue("state " + s + ", at " + g("gameState"), h.waitFor(() -> g("gameState") == s, 15000)); }
    void until(String what, BooleanSupplier c) { assertTrue(what, h.waitFor(c, 8000)); }
    /** Holds key until c holds (or fails), then lets go. */
    void holdUntil(int key, String what, BooleanSupplier c) { h.press(key); try { until(what, c); } finally { h.release(key); } h.waitTicks(2); }
    Object hero() { return get("hero"); }
    Object craft() { return get("craft"); }
    Object effect(int kind) { for (Object e : (Object[]) get("levelObjects")) if (e != null && fi(e, "kind") == kind) return e; return null; }
    /** A live pooled spawn of kind whose velocity signs are sx, sy (2 = any). */
    boolean spawn(int kind, int sx, int sy) {
        // signum compares direction only, so any speed along an axis matches.
        for (Object e : (Object[]) st("Entity", "spawned"))
            if ((fi(e, "flags") & 8) != 0 && fi(e, "kind") == kind && (sx == 2 || Integer.signum(fi(e, "velocityX")) == sx)
                    && (sy == 2 || Integer.signum(fi(e, "velocityY")) == sy)) return true;
        return false;
    }

    /** The hero's states, each change in turn, until c holds. */
    List<Integer> states(Object p, String what, BooleanSupplier c) {
        List<Integer> s = new ArrayList<>();
        // Only changes are recorded, so a state held for many ticks appears once in the list.
        until(what, () -> { int x = fi(p, "state"); if (s.isEmpty() || s.get(s.size() - 1) != x) s.add(x); return c.getAsBoolean(); });
        return s;
    }

    /** Each d-pad and diagonal digit key, held for ticks, moves o that way. */
    void movesEightWays(Object o, int ticks) {
        // Each row holds the key, then the sign of the x change, then the sign of the y change. y
        // grows downward, so D and 9 give +1.
        int[][] keys = {{RT, 1, 0}, {D, 0, 1}, {LT, -1, 0}, {U, 0, -1}, {K9, 1, 1}, {K1, -1, -1}, {K3, 1, -1}, {K7, -1, 1}};
        for (int[] k : keys) {
            int x = fi(o, "posX"), y = fi(o, "posY");
            h.hold(k[0], ticks);
            assertEquals("key " + k[0], k[1], Integer.signum(fi(o, "posX") - x));
            assertEquals("key " + k[0], k[2], Integer.signum(fi(o, "posY") - y));
        }
    }
    /** Boot (logo wait cut short after its loads), no sound, new game, medium, then the level. */
    void play(int level) throws Exception {
        h = new EmulatorHarness(new HashMap<>()).start();
        // Letting animTick pass 5 gives the logo's loads time to run. The new value is then set on
        // the event thread, between ticks.
        assertTrue(h.waitFor(() -> g("animTick") > 5, 5000));
        h.onEventThread(() -> { h.set("GameCanvas", "animTick", 44); return null; });
        await(2); h.tap(F); await(3); h.tap(R); await(4); h.tap(F); await(5);
        h.tap(F); await(24); h.tap(F); await(12); h.tap(F); await(21);
        enter(level);
    }
    /** From the level intro (21): the chosen level loads (19) and plays (14). */
    void enter(int level) throws Exception {
        // Set before the tap, so confirming the intro loads this level.
        h.set("GameCanvas", "currentLevel", level);
        h.tap(F); await(19); await(14);
        // Two ticks, so the first frames of play are painted before the test looks.
        h.waitTicks(2);
    }
    /** From the menu with a game started: Continue (13), the level's intro, play. */
    void resume(int level) throws Exception {
        // Continue is item 0, so the cursor must already be there.
        assertEquals(0, g("menuCursor"));
        h.tap(F); await(13); h.tap(F); await(21);
        enter(level);
    }
    /** Pause menu, "quit" (item 2), yes: back to the main menu. */
    void quit() throws Exception {
        // The pause menu only opens once letterboxStep is back to 0.
        until("pause allowed", () -> g("letterboxStep") == 0);
        // The pause menu has six items (0 to 5) and wraps. From 0, four ups reach item 2 and one
        // up reaches item 5.
        h.tap(L); await(18); h.tap(U, U, U, U); assertEquals(2, g("menuCursor"));
        // 38 is the pending confirmation; the left soft key answers yes.
        h.tap(F); assertEquals(38, g("pendingAction")); h.tap(L); await(5);
        assertNull(hero());
    }

    // The doubled screen: HUD strip at y 356; bar (33,3,w,3) -> row 364; pips / digits at y 12 -> row 386.
    static boolean near(int rgb, int c) { for (int s = 0; s < 24; s += 8) if (Math.abs((rgb >> s & 255) - (c >> s & 255)) > 12) return false; return true; }
    static int count(BufferedImage img, int c, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (near(img.getRGB(x, y), c)) n++;
        return n;
    }
    /** Health bar width in logical px: its green or red run from x 33 (the mode icon may cover part). */
    int bar() throws Exception {
        BufferedImage s = shot();
        int end = 0;
        // Logical x 33 is screen x 66, and end is one past the last bar pixel. A full bar ending
        // at screen x 218 gives 109 - 33 = 76.
        for (int x = 66; x < 352; x++) if (near(s.getRGB(x, 364), GREEN) || near(s.getRGB(x, 364), RED)) end = x + 1;
        return end / 2 - 33;
    }
    /** Width of the white pips / digits in logical px, HUD x in [x0, x1). */
    int white(int x0, int x1) throws Exception { return count(shot(), WHITE, 2 * x0, 386, 2 * x1, 387) / 2; }
    /** The screen once the last tick's changes are painted. */
    BufferedImage shot() throws Exception { h.waitTicks(1); return h.screen(); }
    /** Glyph runs of colour c in screen row y between x0 and x1 (one run per drawn character). */
    static int runs(BufferedImage img, int c, int y, int x0, int x1) {
        int n = 0; boolean in = false;
        // A run starts where a matching pixel follows a non-matching one, so touching glyphs count
        // as one.
        for (int x = x0; x < x1; x++) { boolean p = near(img.getRGB(x, y), c); if (p && !in) n++; in = p; }
        return n;
    }

    @Test public void heroWalksTurnsJumpsCrouchesRollsShootsAndTheCameraAndHudFollow() throws Exception {
        play(0);
        Object p = hero();
        assertEquals(112, fi(p, "posX")); assertEquals(159, fi(p, "posY"));
        assertEquals(76, bar());
        assertEquals(15, si("PlayerEntity", "actionsLeft"));
        assertEquals(3 * 14 + 6, white(40, 100)); // 15 pips, 3 px apart
        int cam = g("cameraX");
        holdUntil(RT, "walks right", () -> fi(p, "posX") >= 180);
        assertEquals(1, fi(p, "facing"));
        until("camera follows", () -> g("cameraX") > cam + 40);
        int x = fi(p, "posX");
        holdUntil(LT, "turns, then walks left", () -> fi(p, "facing") == -1 && fi(p, "posX") < x);
        h.tap(RT);
        until("turns back", () -> fi(p, "facing") == 1 && fi(p, "state") == 1);
        int x2 = fi(p, "posX");
        h.tap(U);
        until("in the air", () -> fi(p, "posY") < 150);
        until("lands", () -> fi(p, "state") == 1 && fi(p, "posY") == 159);
        assertTrue("jumped forward", fi(p, "posX") > x2 + 30);
        h.tap(D);
        until("crouches", () -> fi(p, "state") == 6);
        h.tap(U);
        until("stands", () -> fi(p, "state") == 1);
        int x3 = fi(p, "posX");
        h.tap(K9);
        until("rolls right", () -> fi(p, "state") == 4 && fi(p, "posX") > x3);
        until("ends crouched", () -> fi(p, "state") == 6);
        assertTrue(fi(p, "posX") >= x3 + 30);
        h.tap(U);
        until("stands", () -> fi(p, "state") == 1);
        int x4 = fi(p, "posX");
        h.tap(K7);
        until("turns and rolls left", () -> fi(p, "state") == 4 && fi(p, "facing") == -1 && fi(p, "posX") < x4);
        until("ends crouched", () -> fi(p, "state") == 6);
        h.tap(U);
        until("stands", () -> fi(p, "state") == 1);
        // The logical screen is 176 px wide, half of 352.
        assertTrue("on screen", fi(p, "posX") - g("cameraX") > 0 && fi(p, "posX") - g("cameraX") < 176);
        h.tap(F);
        until("forward shot to the left", () -> spawn(15, -1, 0));
        h.tap(K3);
        until("aimed up right", () -> fi(p, "facing") == 1 && spawn(15, 1, -1));
        h.tap(K1);
        until("aimed up left", () -> fi(p, "facing") == -1 && spawn(15, -1, -1));
        until("idle", () -> fi(p, "state") == 1);
        // Three shots at one action each: 15 drops to 12.
        assertEquals(12, si("PlayerEntity", "actionsLeft"));
        assertEquals(3 * 11 + 6, white(40, 100));
        assertEquals(100, fi(p, "health"));
    }

    @Test public void heroClimbsTheLadderOfLevel2() throws Exception {
        play(2); // needs ladder tiles (collision 2) in the hero's start column 3 of level 2's map, rows 4-9
        Object p = hero();
        h.press(U);
        until("grabs the ladder (level data)", () -> fi(p, "state") == 21 || fi(p, "state") == 22);
        int y = fi(p, "posY");
        until("climbs up", () -> fi(p, "posY") < y - 10);
        h.release(U);
        h.waitTicks(3);
        assertTrue((Boolean) EmulatorHarness.callOn(p, "isClimbing"));
        holdUntil(D, "climbs down off the ladder", () -> fi(p, "state") == 1);
        assertEquals("stands on the floor", 159, fi(p, "posY"));
    }

    @Test public void companionCursorMovesByKeysAndStrikes() throws Exception {
        play(0);
        Object c = get("companionCursor"), p = hero();
        assertNotNull("level data without the companion (kind 68 HUD object with flag 0x2000 in /b)", c);
        h.onEventThread(() -> h.call("PlayerEntity", "startCompanionMode")); // nothing in the game starts it yet
        h.waitTicks(2);
        movesEightWays(c, 2);
        assertTrue("aiming pose", fi(p, "state") >= 32 && fi(p, "state") <= 36);
        int cam = g("cameraX");
        holdUntil(RT, "the camera follows the cursor", () -> g("cameraX") > cam + 20);
        holdUntil(F, "strike uses a charge", () -> si("PlayerEntity", "actionsLeft") < 5);
        assertEquals("companion pips, 5 px apart", 5 * (si("PlayerEntity", "actionsLeft") - 1) + 6, white(40, 100));
    }

    @Test public void enemyAnimatesDrawsAndHurtsTheHeroWithShortImmunity() throws Exception {
        play(0);
        Object e = effect(3), p = hero();
        Set<Integer> frames = new HashSet<>();
        // Five samples a tick apart; more than one distinct frame means the enemy animates.
        for (int i = 0; i < 5; i++) { frames.add(fi(e, "frame")); h.waitTicks(1); }
        assertTrue("animates " + frames, frames.size() > 1);
        h.press(LT);
        until("enemy in view", () -> fi(e, "posX") - g("cameraX") > 10);
        assertTrue("drawn", count(shot(), ENEMY, 0, 0, 352, 356) > 1000); // 20 x 50, doubled
        until("hurt", () -> fi(p, "health") < 100);
        int hit = h.frames();
        // One contact costs 25 health.
        assertEquals(75, fi(p, "health"));
        until("hurt again", () -> fi(p, "health") < 75);
        h.release(LT);
        // The second hit must come at least 8 frames after the first.
        assertTrue("immune for a while: " + (h.frames() - hit), h.frames() - hit >= 8);
        assertEquals(50, fi(p, "health"));
        h.waitTicks(2);
        // 76 * 50 / 100 = 38.
        assertEquals(38, bar());
    }

    @Test public void craftFliesEightWaysLosesLevelAndShieldOnAHitFiresAndBombs() throws Exception {
        play(1);
        Object c = craft();
        assertNull(hero());
        until("takes off and hovers", () -> fi(c, "state") != 0 && fi(c, "velocityY") == 0);
        assertEquals(76, bar());
        movesEightWays(c, 4);
        // Set on the event thread, so both values hold from the next tick on.
        h.onEventThread(() -> { h.set("Player", "level", 3); h.set("Player", "shields", 1); return null; });
        holdUntil(RT, "over the enemy", () -> fi(c, "posX") >= 112);
        holdUntil(D, "hit by the enemy", () -> fi(c, "health") < 40);
        h.press(U);
        // A hit costs 25 health (40 to 15), one level and the shield.
        assertEquals(15, fi(c, "health"));
        assertEquals(2, si("Player", "level"));
        assertEquals(0, si("Player", "shields"));
        assertTrue("a wing breaks off", spawn(1, 2, 2));
        until("away", () -> fi(c, "posY") < 95);
        h.release(U);
        assertEquals(15, fi(c, "health"));
        // 76 * 15 / 40 = 28 with integer division.
        assertEquals(76 * 15 / 40, bar());
        holdUntil(K1, "top left", () -> fi(c, "posX") == 20 && fi(c, "posY") == 16);
        assertEquals(12, white(88, 110)); // charges 12: two digits
        // Each fire tap uses one charge, taking 12 down to 11, 10 and 9, with 12 ticks between
        // bursts.
        for (int n = 11; n >= 9; n--) {
            h.tap(F);
            final int want = n;
            until("burst " + n, () -> si("Player", "charges") == want);
            until("shot", () -> spawn(5, 1, 1));
            h.waitTicks(12);
        }
        assertEquals(6, white(88, 110)); // 9: one digit
        h.tap(K0);
        assertEquals(1, si("Player", "ammo"));
        assertTrue("bomb", spawn(11, 2, 2));
        assertTrue("safe while the bomb falls", fi(c, "hurtTimer") > 80);
        assertEquals(14, g("gameState"));
    }

    @Test public void pauseMenuResumesRetriesHelpsTogglesSoundQuitsAndExits() throws Exception {
        play(0);
        Object p = hero();
        holdUntil(RT, "walks", () -> fi(p, "posX") >= 150);
        int x = fi(p, "posX");
        h.tap(L); await(18);
        h.hold(RT, 4);
        // While paused, the hero does not move even with right held.
        assertEquals("frozen", x, fi(p, "posX"));
        h.tap(F); await(14);
        h.tap(L); await(18); h.tap(R); await(14);
        h.tap(L); await(18); h.tap(D); h.tap(F);
        assertEquals(38, g("pendingAction"));
        h.tap(R);
        // The right soft key declines: the confirmation clears and the pause menu stays open.
        assertEquals(-1, g("pendingAction")); assertEquals(18, g("gameState"));
        h.tap(F); h.tap(L);
        await(14);
        // Retry puts the hero back at its start x of 112.
        assertEquals("back at the checkpoint", 112, fi(hero(), "posX"));
        until("pause allowed", () -> g("letterboxStep") == 0);
        h.tap(L); await(18); h.tap(D, D, D); h.tap(F); await(9);
        h.tap(R); await(18);
        h.tap(D); h.tap(F);
        assertTrue((Boolean) get("isSoundOn"));
        h.tap(F);
        assertFalse((Boolean) get("isSoundOn"));
        h.tap(D); h.tap(F);
        assertEquals(38, g("pendingAction"));
        h.tap(R);
        assertEquals(18, g("gameState"));
        h.tap(R); await(14);
        quit();
        resume(0);
        h.tap(L); await(18); h.tap(U); assertEquals(5, g("menuCursor"));
        h.tap(F); h.tap(L);
        // Exiting ends the MIDlet, which isDestroyed then reports.
        assertTrue("exited", h.waitFor(h::isDestroyed, 5000));
    }

    @Test public void deathOfTheHeroOrTheCraftRestoresTheLastCheckpoint() throws Exception {
        play(4); // checkpoint trigger at x 176, enemy at 300
        Object p = hero(), cp = effect(21);
        holdUntil(RT, "checkpoint", () -> fi(cp, "actionState") == 1);
        int x = fi(p, "posX");
        put(p, "health", 1);
        holdUntil(RT, "dies", () -> fi(p, "health") == 0);
        until("fails", () -> g("fadeLevel") == 5);
        assertEquals(2, ((int[]) get("hudState"))[3]); // band text 35
        until("16 restores the checkpoint", () -> g("gameState") == 16 || g("fadeLevel") == 0); await(14); // 16 lasts one tick
        h.waitTicks(1);
        // Allows up to 14 px between where the checkpoint fired and where the hero reappears.
        assertTrue("at the checkpoint: " + fi(hero(), "posX") + " vs " + x, Math.abs(fi(hero(), "posX") - x) <= 14);
        assertEquals(100, fi(hero(), "health"));
        assertEquals(1, fi(cp, "actionState"));
        quit();
        resume(1);
        Object c = craft();
        holdUntil(RT, "over the enemy", () -> fi(c, "posX") >= 112);
        put(c, "health", 1);
        holdUntil(D, "craft dies", () -> g("fadeLevel") == 5);
        assertEquals(0, fi(c, "health"));
        until("16 restores the checkpoint", () -> g("gameState") == 16 || g("fadeLevel") == 0); await(14); // 16 lasts one tick
        assertEquals(40, fi(craft(), "health"));
        assertTrue("back at the start", fi(craft(), "posX") < 40 && fi(craft(), "posY") < 90);
    }

    @Test public void finishingTheObjectivesWinsScoresSavesAndGoesOnOrBackToTheMenu() throws Exception {
        play(4); // chain: reach the trigger at 176, then defeat the enemy at 300
        Object p = hero(), cp = effect(21), e = effect(3);
        holdUntil(RT, "first step", () -> fi(cp, "actionState") == 1);
        assertEquals(14, g("gameState"));
        until("idle", () -> fi(p, "state") == 1);
        h.tap(F);
        until("enemy defeated", () -> fi(e, "health") == 0);
        until("won", () -> g("fadeLevel") == 5);
        assertEquals(1, ((int[]) get("hudState"))[3]); // band text 36
        h.tap(F, F); // select cuts the band short
        await(20);
        int score = g("totalScore"), stars = g("starRating");
        assertEquals(1000, score); // full health, no kills scored
        byte[] s = (byte[]) get("saveData"), r = rms();
        // The save starts with 7 bytes, then 22 bytes per difficulty and 2 per level. Medium (1)
        // at level 4 gives 7 + 22 + 8 = 37.
        int at = 7 + 22 * 1 + 2 * 4; // medium, level 4
        // The score is stored as 16-bit little-endian: 1000 is 0xE8 at byte 37 and 0x03 at byte
        // 38.
        assertEquals(score, (s[at] & 255) | (s[at + 1] & 255) << 8);
        // 73 + 11 + 4 = byte 88.
        assertEquals(stars, s[73 + 11 + 4]);
        assertEquals(5, s[4]); // level 5 unlocked
        // The first 106 bytes of the in-memory save equal record 1 of the store, so the save
        // reached RMS.
        assertArrayEquals(Arrays.copyOf(s, 106), Arrays.copyOf(r, 106));
        h.tap(F); // skips the reveal
        assertTrue(g("frameTick") > 30);
        BufferedImage img = shot();
        // One white run per digit, so a score of 1000 gives four runs.
        assertEquals(String.valueOf(score).length(), runs(img, WHITE, 264, 150, 280));
        // (stars + 1) blocks of 22 x 22 pixels. For example, starRating 2 gives 3 * 484 = 1452.
        assertEquals((stars + 1) * 22 * 22, count(img, STARS, 0, 286, 352, 308));
        h.tap(F); await(21);
        assertEquals(5, g("currentLevel"));
        h.tap(R); h.waitTicks(2);
        // The right soft key on the next level's intro leaves the state at 21.
        assertEquals("no way back", 21, g("gameState"));
        h.tap(F); await(19); await(14);
        holdUntil(RT, "level 5 won", () -> g("fadeLevel") == 5);
        h.tap(F, F); await(20);
        assertEquals(6, ((byte[]) get("saveData"))[4]);
        h.tap(F, R);
        assertEquals(38, g("pendingAction"));
        h.tap(L); await(5);
    }

    /**
     * With false, the store must already exist; openRecordStore throws
     * RecordStoreNotFoundException otherwise. The store is closed even when getRecord fails.
     */
    static byte[] rms() throws Exception {
        RecordStore r = RecordStore.openRecordStore("AA_SAVE", false);
        try { return r.getRecord(1); } finally { r.closeRecordStore(); }
    }

    @Test public void lastLevelLeadsToTheFinalStageAndItsEndingToTheClosingText() throws Exception {
        play(10);
        holdUntil(RT, "last level won", () -> g("fadeLevel") == 5);
        h.tap(F, F); await(20);
        byte[] s = (byte[]) get("saveData");
        assertEquals("game finished", 2, s[2]);
        h.tap(F, R);
        // pendingAction stays -1 because no menu confirmation is offered.
        assertEquals("no menu from the last level", -1, g("pendingAction"));
        h.tap(F); await(22); await(14);
        assertNotNull("final stage plays", hero());
        assertEquals(11, g("stageCount"));
        h.press(RT);
        // && binds tighter than ||, so the wait ends at a type 5 target or as soon as the state
        // leaves 14.
        until("the end of the final stage", () -> get("targetSprite") != null && ((short[]) fld(get("targetSprite"), "attrs"))[9] == 5 || g("gameState") != 14);
        h.release(RT);
        assertEquals("the final stage ended without its ending scene (a type 5 script target)", 14, g("gameState"));
        h.tap(F); await(11);
        h.tap(L); await(23);
        h.tap(F); await(8); // no JAD: the "more games" entry is on
    }

    @Test public void cheatsWinRefillHealthAndMaxTheCraft() throws Exception {
        play(0);
        Object p = hero();
        put(p, "health", 30);
        h.tap(STAR, K3, K7, K1);
        assertEquals(100, fi(p, "health"));
        // 50 is the code of key 2.
        h.tap(STAR, K3, K7, 50);
        // On a level without a craft, Player level stays at 1.
        assertEquals("no craft here", 1, si("Player", "level"));
        h.tap(STAR, K3, K7, K9);
        until("won", () -> g("fadeLevel") == 5 && ((int[]) get("hudState"))[3] == 1);
        h.tap(F, F); await(20);
        h.tap(F, F); await(21);
        enter(1);
        Object c = craft();
        put(c, "health", 5);
        h.onEventThread(() -> { h.set("Player", "charges", 3); h.set("Player", "ammo", 0); return null; });
        h.tap(STAR, K3, K7, K1);
        assertEquals(40, fi(c, "health"));
        h.tap(STAR, K3, K7, 50);
        assertEquals(3, si("Player", "level"));
        assertEquals(2, si("Player", "shields"));
        assertEquals(12, si("Player", "charges"));
        assertEquals(2, si("Player", "ammo"));
        assertEquals(12, white(88, 110)); // HUD redrawn: charges 12
        until("the shields launch a homing drone", () -> spawn(39, 2, 2));
        h.waitTicks(2);
        assertEquals("the drone spares the craft", 40, fi(c, "health"));
        assertEquals(2, si("Player", "shields"));
    }

    /** Every level's files (the final stage's: lastLevelLeads...) load through the game's readers. */
    @Test public void everyLevelLoadsThroughTheGameReaders() throws Exception {
        play(0);
        // Covers levels 1 to 10; the final stage loads in its own test.
        for (int level = 1; level < 11; level++) {
            int stage = level;
            // Both steps run in one event-thread task, so state 19 loads the new currentLevel.
            h.onEventThread(() -> { h.set("GameCanvas", "currentLevel", stage); h.call("GameCanvas", "setGameState", 19); return null; });
            await(14);
            // Object 0 is the craft on craft levels and the hero on the others.
            assertSame("stage " + stage + " starts with its hero or craft", ((Object[]) get("levelObjects"))[0], (Boolean) get("craftLevel") ? craft() : hero());
            assertTrue("stage " + stage + " has its objectives", get("rootSprite") != null && g("mapWidth") > 0);
        }
    }

    @Test public void zoneOfLevel9StartsItsSceneWhoseTracksActFireSkipsOnceHintedAndPlayGoesOn() throws Exception {
        play(9); // zone at x 160 starts scene 6 (script 0, timed by the root step to 120); actor 7 at 200; goal at 328
        Object p = hero(), zone = effect(2), scene = effect(11), actor = effect(0);
        Object[] fx = (Object[]) get("levelObjects");
        assertSame(fx[2], get("currentSprite"));
        holdUntil(RT, "walks into the zone", () -> g("fadeLevel") == 4);
        assertEquals("met", 1, fi(zone, "actionState"));
        assertSame("its target starts", scene, get("targetSprite"));
        // The actor is between its start at 200 and its keyframe at 232, so it is moving and has
        // not arrived.
        assertTrue("the actor walks: " + fi(actor, "posX"), fi(actor, "posX") > 200 && fi(actor, "posX") < 232);
        assertEquals(1, fi(actor, "animation"));
        assertEquals("no hint yet", 0, count(shot(), 0x999999, 0, 20, 352, 50));
        h.tap(F); // before the hint: no skip
        until("keyframe 1", () -> g("scriptTick") > 10);
        assertEquals(4, g("fadeLevel"));
        assertEquals(232, fi(actor, "posX"));
        assertEquals("faces left", 1, fi(actor, "flags") & 1);
        assertEquals(2, fi(actor, "animation"));
        assertEquals("caption", 0x8405, ((int[]) get("hudState"))[4]);
        assertTrue("hint", count(shot(), 0x999999, 0, 20, 352, 50) > 0);
        int x = fi(p, "posX"), t = h.frames();
        h.tap(F);
        until("skipped", () -> g("fadeLevel") == 0 && get("targetSprite") == null);
        // The skip must take effect within 10 frames of the tap.
        assertTrue("at once", h.frames() - t < 10);
        assertEquals("hidden", 0, fi(actor, "flags") & 0x200);
        assertEquals("removed", -1, fi(actor, "cellRow"));
        until("the zone's step passed", () -> get("currentSprite") == fx[3]);
        assertEquals(14, g("gameState"));
        holdUntil(RT, "walks on to the goal and wins", () -> fi(p, "posX") > x + 20 && g("fadeLevel") == 5);
    }

    @Test public void level9SnowsAndLightningFlashesNowAndThen() throws Exception {
        play(9); // root attrs[5] = 2
        assertEquals(2, ((int[]) get("hudState"))[2]);
        assertTrue("snow", count(shot(), 0xA7A7A7, 0, 0, 352, 356) > 20);
        assertTrue("lightning", h.waitFor(() -> { try { return count(h.screen(), 0xD5D8D5, 0, 0, 352, 356) > 40; } catch (Exception e) { throw new RuntimeException(e); } }, 60000));
    }

    @Test public void heroStompsAnEnemyFromADropGrabsALedgeAndIsHurtByALongFall() throws Exception {
        play(6); // shelf A (feet 95), enemy on B (feet 207), platform C (feet 143, 64 px above B), floor (287)
        Object p = hero(), e = effect(3);
        h.press(RT);
        until("walks off A", () -> fi(p, "state") == 5);
        h.release(RT);
        // The held states in order, from walking off A to standing on B.
        assertEquals("falls onto the enemy and stomps it", Arrays.asList(5, 14, 15, 16, 15, 11, 1), states(p, "lands on B", () -> fi(p, "state") == 1));
        assertEquals(0, fi(e, "health"));
        until("the enemy is gone", () -> !((Vector<?>) get("activeObjects")).contains(e));
        assertEquals(207, fi(p, "posY"));
        assertEquals("no contact hurt, only the 112 px fall", 98, fi(p, "health"));
        holdUntil(RT, "against C", () -> fi(p, "posX") == 183);
        until("idle", () -> fi(p, "state") == 1);
        h.press(U);
        until("jumps", () -> fi(p, "state") == 8);
        h.release(U);
        assertEquals(Arrays.asList(8, 9, 12, 13), states(p, "grabs the edge", () -> fi(p, "state") == 13));
        assertEquals("hangs at the edge", 184, fi(p, "posX")); assertEquals(143, fi(p, "posY"));
        until("pulls up", () -> fi(p, "state") == 1);
        assertEquals("stands on C", 200, fi(p, "posX")); assertEquals(143, fi(p, "posY"));
        h.waitTicks(3);
        assertEquals(143, fi(p, "posY"));
        h.press(RT);
        until("walks off C", () -> fi(p, "state") == 5);
        h.release(RT);
        assertEquals(Arrays.asList(5, 14, 15, 11, 1), states(p, "lands on the floor", () -> fi(p, "state") == 1));
        assertEquals(287, fi(p, "posY"));
        assertEquals("the 144 px fall hurts: (6144 - 4864) >> 8", 93, fi(p, "health"));
        holdUntil(RT, "walks into the one-tile step (x 304-319, top 272)", () -> fi(p, "posX") == 295);
        until("idle", () -> fi(p, "state") == 1);
        h.tap(D);
        until("crouches", () -> fi(p, "state") == 6);
        assertEquals("the step ahead picks animation 52", 52, fi(p, "animation"));
        h.tap(U);
        until("stands", () -> fi(p, "state") == 1);
        h.press(RT);
        until("climbs (20)", () -> fi(p, "state") == 20);
        h.release(RT);
        until("idle", () -> fi(p, "state") == 1);
        // 295 + 36 = 331.
        assertEquals("over the step: 36 px on, on the floor beyond it", 331, fi(p, "posX")); assertEquals(287, fi(p, "posY"));
        holdUntil(RT, "reaches the goal and wins", () -> g("fadeLevel") == 5);
    }

    @Test public void allyFollowsTheHeroFiresAKind11TriggerIsRefilledByTheCheatAndItsDeathFailsTheLevel() throws Exception {
        play(8); // the hero on a bridge (feet y 79), the ally below on the floor; kind-11 trigger at x 200 on the floor, enemy at 56
        Object p = hero(), a = effect(27), z = effect(11);
        assertSame(a, st("Entity", "ally"));
        assertEquals(110, fi(a, "posX"));
        holdUntil(RT, "the ally follows the hero", () -> fi(a, "posX") >= 180);
        assertEquals(1, fi(a, "facing"));
        assertEquals(0, fi(z, "actionState"));
        until("the ally walks on into the trigger (x 192-208) and fires it", () -> fi(z, "actionState") == 1);
        assertTrue("the hero stands far from it", fi(p, "posX") > 240 && fi(p, "posY") == 79);
        until("its step is met", () -> get("currentSprite") == ((Object[]) get("levelObjects"))[3]);
        until("the ally stops at most 40 px behind", () -> fi(a, "state") == 0);
        assertTrue(fi(p, "posX") - fi(a, "posX") <= 40);
        put(a, "health", 10);
        h.tap(STAR, K3, K7, K1);
        assertEquals(50, fi(a, "health"));
        until("the cheat's digits roll the hero: crouched", () -> fi(p, "state") == 6);
        h.tap(U);
        until("stands", () -> fi(p, "state") == 1);
        holdUntil(LT, "the ally follows the hero back to the enemy and dies", () -> fi(a, "health") == 0);
        until("fails", () -> g("fadeLevel") == 5);
        assertEquals(2, ((int[]) get("hudState"))[3]); // band text 35
        assertEquals(100, fi(p, "health"));
        until("16 restores the start", () -> g("gameState") == 16 || g("fadeLevel") == 0); await(14); // 16 lasts one tick
        assertSame(a, st("Entity", "ally"));
        // Restoring the start keeps the ally's refilled 50 health and puts it back at x 110.
        assertEquals(50, fi(a, "health"));
        assertEquals(110, fi(a, "posX"));
        assertEquals(0, fi(z, "actionState"));
    }

    /** Boss bar: the coloured run over its grey track, HUD x 44..132 at y 4 (1 + 88 * hp / max px; none at 0). */
    int bossBar() throws Exception {
        BufferedImage s = shot();
        int n = 0;
        // Takes one sample per logical pixel (every other screen pixel) from HUD x 44 to 132, 89
        // samples in all. A full bar reads 89 = 1 + 88; 20 of 30 hp reads 1 + 88 * 20 / 30 = 59.
        for (int x = 88; x < 266; x += 2) if (!near(s.getRGB(x, 8), 0x848484)) n++;
        return n;
    }

    @Test public void shootingTheBossShrinksItsHudBarAndItsDefeatMeetsTheLastStep() throws Exception {
        play(8); // the boss (flag 2, 30 hp) at x 330 on the bridge; steps: the ally's trigger, then the boss
        Object p = hero(), b = st("Entity", "boss");
        assertSame(((Object[]) get("levelObjects"))[5], b);
        assertEquals(30, fi(b, "health"));
        assertEquals(89, bossBar());
        holdUntil(RT, "in range", () -> fi(p, "posX") >= 250);
        until("the ally's trigger meets step 2", () -> get("currentSprite") == ((Object[]) get("levelObjects"))[3]);
        for (int hp = 20; hp >= 0; hp -= 10) {
            until("idle", () -> fi(p, "state") == 1);
            h.tap(F);
            final int want = hp;
            until("hit: " + hp, () -> fi(b, "health") == want);
            // Uses integer division, as the drawn bar does: 10 hp gives 1 + 29 = 30.
            assertEquals(hp == 0 ? 0 : 1 + 88 * hp / 30, bossBar());
        }
        until("its defeat meets the last step: won", () -> g("fadeLevel") == 5);
        assertEquals(1, ((int[]) get("hudState"))[3]); // band text 36
    }

    @Test public void heroRidesTheLiftUpStepsOffAndPullsSwitchesStandingAndCrouched() throws Exception {
        play(7); // lift (effect 5) at x 136, its top flush with the floor; platform at row 4; switches 6 (x 200), 7 (x 248) on it
        Object p = hero(), lift = effect(20);
        Object[] fx = (Object[]) get("levelObjects");
        Object a = fx[6], b = fx[7];
        assertSame(fx[2], get("currentSprite"));
        h.tap(U); // lands 32 px left of the lift: walks over (rideState 1), boards (2)
        until("walks over to the lift", () -> si("PlayerEntity", "rideState") == 1 && fi(p, "posX") > 104);
        // Boarding puts the hero exactly at the lift's x of 136.
        until("boards", () -> si("PlayerEntity", "rideState") == 2 && fi(p, "posX") == 136);
        assertTrue("lift drawn", count(shot(), 0x00AAFF, 0, 0, 352, 356) > 1000); // 48 x 16, doubled
        // The rider's feet stay one pixel above the lift's top; at the far stop that is 63 against
        // 64.
        until("carried up", () -> fi(lift, "posY") < 150 && fi(p, "posY") == fi(lift, "posY") - 1);
        until("at the other stop", () -> fi(lift, "state") == 2 && si("PlayerEntity", "rideState") == 0);
        assertEquals(64, fi(lift, "posY")); assertEquals(63, fi(p, "posY"));
        until("the trip meets its step", () -> get("currentSprite") == fx[3]);
        until("idle", () -> fi(p, "state") == 1);
        holdUntil(RT, "steps off onto the platform", () -> fi(p, "posX") >= 165);
        until("stands on the platform", () -> fi(p, "state") == 1 && fi(p, "posY") == 63 && fi(p, "posX") < 200);
        h.tap(F);
        until("pulls the switch (27)", () -> fi(p, "state") == 27);
        until("pulled", () -> fi(a, "state") == 1 && fi(a, "actionState") == 1);
        until("its step is met", () -> get("currentSprite") == fx[4]);
        until("idle", () -> fi(p, "state") == 1);
        holdUntil(RT, "to the second switch", () -> fi(p, "posX") >= 218);
        until("idle", () -> fi(p, "state") == 1);
        h.tap(D);
        until("crouches", () -> fi(p, "state") == 6);
        h.tap(F);
        until("pulls it crouched (27)", () -> fi(p, "state") == 27);
        until("pulled", () -> fi(b, "state") == 1);
        until("back down (27, then 5)", () -> fi(p, "state") == 5);
        until("the last step is met: won", () -> g("fadeLevel") == 5 && ((int[]) get("hudState"))[3] == 1);
    }
}
