package com.game;

import static com.game.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Playing a night, as a user plays it: keys and taps on the phone, checked in the game's state. */
public class GameTest {
    @Before
    public void startGame() throws Exception {
        start();
    }

    private static int phase() {
        Object s = current();
        return s != null && s.getClass().getSimpleName().equals("GameScreen") ? (Integer) get(s, "phase") : -1;
    }

    /** Splash, Play, the first slot, Start, the club: its briefing. */
    private static void toBriefing() throws Exception {
        keys(FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals(24, screen());
    }

    /** Fires the briefing: the night runs. */
    private static Object night() throws Exception {
        keys(FIRE);
        await("the night", () -> phase() == 1);
        return current();
    }

    private static Vector list(Object g, String name) {
        return (Vector) get(g, name);
    }

    /** The staff members, guests or tiles whose field has that value. */
    private static Vector all(Object g, String list, String field, Object value) {
        return between(() -> {
            Vector found = new Vector();
            for (Object o : list(g, list).toArray()) {
                if (("" + get(o, field)).equals("" + value)) {
                    found.addElement(o);
                }
            }
            return found;
        });
    }

    private static Object find(Object g, String list, String field, Object value) {
        Vector found = all(g, list, field, value);
        return found.isEmpty() ? null : found.firstElement();
    }

    /** Each staff member's kind and cell. */
    private static String staff(Object g) {
        String s = "";
        for (Object c : list(g, "staff")) {
            s += " " + get(c, "kind") + "@" + get(c, "col") + "," + get(c, "row");
        }
        return s;
    }

    private static int[] accounts() {
        return (int[]) get("GameState", "moneyReport");
    }

    /** The HUD's money: the night's money as the game writes it. */
    private static void moneyShown(Object g) throws Exception {
        Object money = call("LevelLoader", "numberText", get(g, "money"));
        assertEquals(text(g, (char[]) money), text(g, (char[]) get(g, "moneyText")));
    }

    /** Right until the cursor is on the button of that id, then fire. */
    private static void choose(Object g, int id) throws Exception {
        for (int i = 0; i < 10 && between(() -> ((int[][]) get(g, "buttons"))[(Integer) get(g, "selectedIndex")][0]) != id; i++) {
            keys(RIGHT);
        }
        keys(FIRE);
    }

    /** Taps the middle of the button of that id. */
    private static void tapOn(Object g, int id) throws Exception {
        await("button " + id, () -> button(g, id) != null);
        int[] b = button(g, id);
        tap(b[1] + b[3] / 2, b[2] + b[4] / 2);
    }

    private static int[] button(Object g, int id) {
        return between(() -> {
            for (int[] b : (int[][]) get(g, "buttons")) {
                if (b[0] == id) {
                    return b.clone();
                }
            }
            return null;
        });
    }

    @Test
    public void aNightLoadsInItsStepsThenOpensWithTheClubsMapStaffAndClock() throws Exception {
        toBriefing();
        keys(FIRE);
        Object g = current();
        assertEquals(0, phase());
        assertNotNull(get(g, "loadingFrameImage")); // the loading frame and its bar
        assertNotNull(get(g, "loadingBarImage"));
        await("the night", () -> phase() == 1);
        assertEquals(19, get(g, "loadStep"));
        assertEquals(1, ((byte[][]) get("GameScreen", "zoneBounds")).length);
        assertEquals(4, list(g, "staff").size()); // DJ, barman, waitress, bouncer
        String clock = (String) call("GameUtil", "formatTime", get(g, "clock"));
        assertTrue(clock, clock.startsWith("22:0"));
        moneyShown(g);
    }

    @Test
    public void guestsComeAsTheWavesSayWalkTheirRowsAndPayAndTheBarRunsDry() throws Exception {
        toBriefing();
        Object g = night();
        set(find(g, "staff", "kind", 11), "stock", (byte) 1); // one drink left behind the bar
        set(g, "spawnClock", 12); // guests 0 to 2 are due
        Vector units = list(g, "units");
        await("three guests, three entry fees", () -> units.size() == 3 && accounts()[3] == 15);
        set(g, "spawnDone", true); // no more
        byte[] waves = (byte[]) get("LevelLoader", "waveData"), rows = (byte[]) get("GameScreen", "sequenceData");
        for (int i = 0; i < 3; i++) {
            assertEquals(waves[i * 5 + 4], get(units.get(i), "guestKind"));
        }
        boolean waited = false;
        for (long end = System.currentTimeMillis() + 8000; (units.size() == 3 || !waited) && System.currentTimeMillis() < end; Thread.sleep(30)) {
            for (Object u : units.toArray()) {
                set(u, "turnTimer", get(u, "turnLength")); // the next step at once
                int action = (Byte) get(u, "currentStep");
                String row = new String(rows, (Integer) get(u, "tableOffset") + 1, 12, "ISO-8859-1");
                int at = row.indexOf(action);
                assertTrue(action + " in row", action < 1 || action == 3 || at >= 0 && at < row.indexOf(7));
                waited |= (Integer) get(u, "morale") < 100;
            }
        }
        assertTrue("a guest left", units.size() < 3);
        assertTrue("a guest waited", waited);
        assertTrue("a drink was sold", accounts()[2] > 0);
        assertNotNull("the bar ran dry", find(g, "tiles", "typeId", 14));
        keys(LEFT_SOFT); // the night stands still: the money shown is the night's accounts
        int[] a = accounts();
        assertEquals(a[2] + a[3] + a[5] + a[6] + a[7] + a[8] + a[9] + a[10], get(g, "money"));
    }

    @Test
    public void staffAreSentByKeysAndPointerAndTheArrowsChangeTheRoom() throws Exception {
        toBriefing();
        call("GameState", "setupLevel", 0, 1, true); // the club's second level: two rooms
        Object g = night();
        Object barman = find(g, "staff", "kind", 11);
        set(barman, "stock", (byte) 0);
        await("the bar to run dry", () -> find(g, "tiles", "typeId", 14) != null);
        choose(g, 1); // the bar
        choose(g, 14); // restock
        assertEquals(14, get(barman, "task"));
        set(barman, "progress", 0);
        await("the restock", () -> find(g, "tiles", "typeId", 14) == null);
        assertEquals((byte) 5, get(barman, "stock"));
        tapOn(g, 22); // a tap selects the arrow, a tap on the selected button fires it
        assertEquals(0, get(g, "currentZone"));
        tapOn(g, 22);
        assertEquals(1, get(g, "currentZone"));
        choose(g, 21);
        assertEquals(0, get(g, "currentZone"));
        int columns = (Integer) get("GameScreen", "columns");
        byte[] cells = (byte[]) get("GameScreen", "cellCodes");
        call(g, "placeTile", (cells[2 * columns] & 0xff) / 12, 1, 0, 2); // a broken bottle on the dance floor
        tapOn(g, 3); // the first button after a change of room is selected
        tapOn(g, 1);
        Object waitress = find(g, "staff", "kind", 10);
        assertEquals(1, get(waitress, "task"));
        int col = (Byte) get(waitress, "col"), row = (Byte) get(waitress, "row");
        assertEquals(1, Math.abs(col) + Math.abs(row - 2));
        assertEquals(6, (cells[col + row * columns] & 0xff) % 12); // a spot for staff beside it
    }

    private static void closing(Object g) throws Exception {
        set(g, "elapsedTime", get(g, "stepBudget"));
        await("the night's report", () -> screen() == 25 && !(Boolean) get("GameState", "nightPending")); // booked
        assertEquals(29, get(get("GameController", "router"), "stateId"));
    }

    /** The reports, then the shop: the item at that row is bought and paid, and the briefing follows. */
    private static void shop(int row, int price) throws Exception {
        set("GameState", "money", 2900); // enough for the shop, not for the next club
        closing(current());
        int score = (Integer) get("GameState", "money");
        keys(FIRE);
        assertEquals(26, screen());
        keys(FIRE);
        assertEquals(34, screen());
        for (int i = 0; i < row; i++) {
            keys(DOWN);
        }
        keys(FIRE, FIRE);
        assertEquals(24, screen());
        assertEquals(score - price, get("GameState", "money"));
    }

    @Test
    public void aNightEndsInItsReportsAndTheShopsHireTrainingAndWorkArePaidSavedAndHold() throws Exception {
        toBriefing();
        night();
        shop(0, 400); // +1 Waitress
        restart();
        toBriefing(); // Play, Start, Continue: no night is open, so the clubs
        Object g = night();
        assertEquals(2, all(g, "staff", "kind", 10).size());
        shop(2, 600); // Expert waitress
        g = night();
        assertEquals(2, all(g, "staff", "upgraded", true).size());
        shop(3, 1500); // Renovation: the club's next level
        g = night();
        assertEquals(2, ((byte[][]) get("GameScreen", "zoneBounds")).length);
        assertNotNull(find(g, "staff", "kind", 8));
    }

    @Test
    public void theReportOffersTheNextClubWhenTheMoneyCoversItAndBankruptsBelowTheFloor() throws Exception {
        toBriefing();
        night();
        set("GameState", "money", 5000);
        closing(current());
        keys(FIRE, FIRE);
        assertEquals(28, screen());
        keys(LEFT_SOFT, LEFT_SOFT); // not now: the shop, then the briefing
        assertEquals(24, screen());
        night();
        set("GameState", "money", -20000);
        closing(current());
        keys(FIRE, FIRE);
        assertEquals(27, screen());
        assertEquals(700, get("GameState", "money"));
        keys(FIRE);
        assertEquals(0, screen());
    }

    @Test
    public void theLeftSoftKeyOrHidingPausesAndThePauseMenuResumesRestartsAndQuits() throws Exception {
        toBriefing();
        Object g = night();
        keys(LEFT_SOFT);
        assertEquals(11, screen());
        keys(FIRE); // Resume
        assertEquals(g, current());
        canvas("hideNotify");
        assertEquals(11, screen());
        canvas("showNotify");
        keys(DOWN, DOWN, DOWN, FIRE); // Options
        assertEquals(13, screen());
        keys(LEFT_SOFT, DOWN, FIRE); // Help
        assertEquals(12, screen());
        int[] opened = accounts().clone();
        set(g, "elapsedTime", 200000);
        keys(LEFT_SOFT, UP, UP, UP, FIRE, FIRE); // Restart night, confirmed
        assertSame(g, current());
        await("the night again", () -> phase() == 1);
        assertTrue((Integer) get(g, "elapsedTime") < 200000);
        assertEquals(opened[5] + opened[7], accounts()[5] + accounts()[7]); // wages and rent once
        keys(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE); // Main menu, confirmed
        assertEquals(0, screen());
        assertNotNull(call("Actor", "readRecord", "ncm4")); // the night, saved for slot 0
    }

    @Test
    public void aNightLeftIsContinuedAfterARestartWithItsClockMoneyAndPeople() throws Exception {
        toBriefing();
        Object g = night();
        await("a guest", () -> !list(g, "units").isEmpty());
        keys(LEFT_SOFT);
        int clock = (Integer) get(g, "clock");
        String staff = staff(g);
        restart();
        keys(FIRE, FIRE, FIRE); // Play, Start: the game in progress
        assertEquals(47, screen());
        Object c = night(); // Continue
        int late = (Integer) get(c, "clock") - clock;
        assertTrue(late + " later", late >= 0 && late < 14 * 192); // at most a second more
        moneyShown(c);
        assertEquals(staff, staff(c));
        assertFalse(list(c, "units").isEmpty());
    }

    @Test
    public void playLoopsTrackZeroTheDjBoostPlaysTrackOneThenZeroAndSoundOffSilencesBoth() throws Exception {
        toBriefing();
        Object g = night();
        assertEquals(0, get("SoundManager", "track"));
        assertEquals(-1, get("SoundManager", "loopCount")); // looped
        Object dj = find(g, "staff", "kind", 7);
        choose(g, 19); // the DJ's booth
        choose(g, 18); // boost
        assertEquals(18, get(dj, "task"));
        assertEquals(1, get("SoundManager", "track"));
        set(g, "jingleTimer", 1); // the boost's tune ends
        await("track 0", () -> Integer.valueOf(0).equals(get("SoundManager", "track")));
        keys(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE, FIRE, LEFT_SOFT, LEFT_SOFT); // Options, sound off, back, resume
        assertEquals(false, call("GameUtil", "isSoundOn"));
        assertEquals(0, get("SoundManager", "track"));
        set(dj, "cooldown", 0);
        set(dj, "progress", 0); // the boost and the DJ's rest are over
        await("the boost again", () -> find(g, "tiles", "typeId", 18) != null);
        choose(g, 19);
        choose(g, 18);
        assertEquals(1, get("SoundManager", "track"));
        await("no player", () -> ((Object[]) get("SoundManager", "players"))[0] == null);
    }

    @Test
    public void aNightPausedWhileLoadingGoesOnWithOneDoorAndItsStaffOnce() throws Exception {
        toBriefing();
        keys(FIRE, LEFT_SOFT);
        assertEquals(11, screen());
        assertEquals(0, get(get(get("GameController", "router"), "previous"), "phase"));
        keys(FIRE);
        await("the night", () -> phase() == 1);
        assertEquals(1, all(current(), "tiles", "typeId", 19).size());
        assertEquals(4, list(current(), "staff").size());
    }
}
