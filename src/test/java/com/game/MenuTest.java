package com.game;

import static com.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The menus, as a user runs them: keys on the phone, checked in the game's state. */
public class MenuTest {
    @Before
    public void startGame() throws Exception {
        start();
    }

    /** Splash, Play, the first slot, Start: the club select (23). */
    private static void toClubs() throws Exception {
        keys(FIRE, FIRE, FIRE, FIRE);
        assertEquals(23, screen());
    }

    /** From the club select: the current club, its briefing, start; waits for the night to run. */
    private static void startNight() throws Exception {
        keys(FIRE, FIRE);
        await("the night", () -> current() != null && Integer.valueOf(1).equals(get(current(), "phase")));
    }

    private static Object score() {
        return get("GameState", "money");
    }

    private static String name(int slot) {
        return ((String[]) get("GameState", "saveNames"))[slot];
    }

    /** The text the screen's text box shows. */
    private static String shown() throws Exception {
        return text(current(), (char[]) get(get(current(), "textBox"), "text"));
    }

    private static Object stateId() {
        return get(get("GameController", "router"), "stateId");
    }

    @Test
    public void startShowsTheSplashThenTheMainMenuWhoseMusicHaltsWhileThePhonePauses() throws Exception {
        keys(FIRE);
        assertEquals(0, screen());
        assertEquals(6, get(get(current(), "menu"), "count"));
        assertEquals(0, get("SoundManager", "track"));
        await("the music", () -> player() != null && !(Boolean) get("SoundManager", "running"));
        Object music = player();
        app(false);
        await("the music to halt", () -> !(Boolean) get("SoundManager", "running") && !Integer.valueOf(2).equals(get(music, "status")));
        assertSame(music, player());
        app(true);
        await("the music again", () -> player() != music);
        assertEquals(0, screen());
    }

    @Test
    public void optionsTurnTheSoundOffAndOnAndKeepTheLanguage() throws Exception {
        keys(FIRE, DOWN, FIRE, FIRE); // Options, sound off
        assertEquals(false, call("GameUtil", "isSoundOn"));
        await("the music to stop", () -> player() == null);
        keys(FIRE);
        await("the music to start", () -> player() != null);
        assertEquals(0, get("SoundManager", "track"));
        keys(DOWN, FIRE, DOWN, DOWN, FIRE); // Language, the third
        assertEquals(2, call("GameUtil", "getLanguage"));
        keys(LEFT_SOFT, FIRE); // back to Options, Language again: the third is marked
        assertEquals(6, screen());
        assertNotNull(((Object[]) get(get(current(), "menu"), "icons"))[2]);
    }

    @Test
    public void helpShowsItsFivePagesAndAboutItsText() throws Exception {
        keys(FIRE, DOWN, DOWN, FIRE);
        for (int page : new int[] {20, 43, 44, 45, 46}) {
            keys(FIRE);
            assertEquals(page, screen());
            keys(FIRE, DOWN);
        }
        keys(LEFT_SOFT, DOWN, DOWN, FIRE); // the main menu is still on Help: About
        assertEquals(4, screen());
        assertTrue(shown(), shown().startsWith("v1.0\n\nA nightclub management game."));
    }

    @Test
    public void aNightsResultIsInTheHighScoresAfterARestart() throws Exception {
        toClubs();
        startNight();
        set(current(), "phase", 3); // the night ends
        await("the night's report", () -> screen() == 25);
        Object score = score();
        restart();
        keys(FIRE, DOWN, DOWN, DOWN, FIRE); // High scores
        assertEquals(42, screen());
        assertTrue(shown(), shown().startsWith("Player 1 - 1 nights - " + score + " $"));
    }

    @Test
    public void theTopTenKeepsTheBestScoresInOrderWithTiesBelow() throws Exception {
        int[] scores = {500, 900, 700, 700, 100, 100, 100, 100, 100, 100, 100};
        for (int i = 0; i < scores.length; i++) {
            set("GameState", "money", scores[i]);
            set("GameState", "currentSlot", i % 3);
            call("GameState", "recordScore");
        }
        assertArrayEquals(new int[] {900, 700, 700, 500, 100, 100, 100, 100, 100, 100}, (int[]) get("GameState", "scores"));
        assertArrayEquals(new byte[] {1, 2, 0, 0, 1, 2, 0, 1, 2, 0}, (byte[]) get("GameState", "slotIds"));
    }

    @Test
    public void exitAsksFirstThenEndsTheGame() throws Exception {
        keys(FIRE, UP, FIRE);
        assertEquals(5, screen());
        keys(LEFT_SOFT, FIRE); // No, then Exit again
        assertEquals(5, screen());
        keys(FIRE);
        assertFalse(running());
    }

    @Test
    public void saveSlotsKeepTheirProgressAndNamesAfterARestart() throws Exception {
        keys(FIRE, FIRE);
        assertEquals(10, screen());
        keys(DOWN, FIRE); // slot 1, which gains money
        set("GameState", "money", 5000);
        keys(DOWN, FIRE, FIRE); // Change player: slot 0, never saved, fails to load and is reset
        assertEquals(0, get("GameState", "currentSlot"));
        assertEquals(700, score());
        keys(DOWN, FIRE, FIRE, DOWN, RIGHT, UP, FIRE); // Profile, Rename: P to Q, l to k, keep
        assertEquals("Qkayer 1", name(0));
        restart();
        keys(FIRE, FIRE, DOWN, FIRE, DOWN, FIRE); // Play, Change player: slot 1
        assertEquals(1, get("GameState", "currentSlot"));
        assertEquals(5000, score());
        assertEquals("Qkayer 1", name(0));
    }

    @Test
    public void profileBackDropsARenameAndAResetIsSaved() throws Exception {
        keys(FIRE, FIRE, FIRE); // slot 0, which gains money, saved by changing to it again
        set("GameState", "money", 5000);
        keys(DOWN, FIRE, FIRE, DOWN, FIRE, FIRE, DOWN, LEFT_SOFT); // Profile, Rename, a change, back
        assertEquals("Player 1", name(0));
        keys(DOWN, FIRE, FIRE); // Reset player, confirm
        assertEquals(9, screen());
        restart();
        assertEquals(700, score());
    }

    @Test
    public void clubSelectByKeysAndPointerThenTheBriefingStartsTheNight() throws Exception {
        toClubs();
        keys(RIGHT);
        assertEquals((byte) 1, get("GameState", "selectedClub"));
        Object clubs = current();
        short[] item = ((short[][]) get(get(clubs, "clubSprite"), "frameData"))[0];
        tap((Integer) get(clubs, "centerX") + item[4] + item[2] / 2, (Integer) get(clubs, "centerY") + item[5] + item[3] / 2);
        assertEquals((byte) 0, get("GameState", "selectedClub"));
        keys(FIRE);
        assertEquals(24, screen());
        keys(FIRE);
        assertEquals(12, stateId());
    }

    @Test
    public void anotherClubIsBoughtOnlyWithTheMoneyAndAnOwnedOneIsBriefedAgain() throws Exception {
        toClubs();
        keys(RIGHT, FIRE); // club 1 costs 3000
        assertEquals(33, screen());
        set("GameState", "money", 5000);
        keys(FIRE, RIGHT, FIRE, FIRE, FIRE, FIRE); // offer, details, purchase: pays, then the credit for club 0
        assertEquals(31, screen());
        assertEquals(2000, score());
        keys(FIRE, LEFT, FIRE); // club 0, owned
        assertEquals(32, screen());
        keys(FIRE);
        assertEquals(24, screen());
        restart();
        assertEquals(2500, score());
        assertTrue(((boolean[]) get("GameState", "ownedClubs"))[1]);
        assertEquals((byte) 1, get("GameState", "currentClub"));
    }

    @Test
    public void continueWithoutASavedNightGoesToTheClubsAndNewGameResets() throws Exception {
        toClubs();
        keys(FIRE); // a game is begun
        set("GameState", "money", 5000);
        keys(LEFT_SOFT, LEFT_SOFT, FIRE, FIRE); // back to the play menu, Start, Continue
        assertEquals(23, screen());
        assertEquals(5000, score());
        keys(LEFT_SOFT, FIRE, DOWN, FIRE); // Start, New game
        assertEquals(23, screen());
        assertEquals(700, score());
    }

    @Test
    public void withAnotherLanguageTheNextMainMenuOffersQuitNow() throws Exception {
        keys(FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, LEFT_SOFT, LEFT_SOFT); // the second language
        assertEquals(6, ((int[]) get(get(current(), "menu"), "textIds")).length); // this menu was built before
        keys(UP, FIRE, FIRE, FIRE); // Play, the first slot, Start: the clubs
        startNight();
        keys(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE); // pause menu, Main menu, confirmed
        int[] items = (int[]) get(get(current(), "menu"), "textIds");
        assertEquals(7, items.length);
        assertEquals(6, items[1]);
        keys(DOWN, FIRE);
        assertFalse(running());
    }
}
