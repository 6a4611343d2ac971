/*
 * Drives every entry of the title carousel by keys and taps, all tests sharing one MainMenuScreen
 * captured in the @BeforeClass method. screenState is 2 on the carousel and 3 inside an entry's
 * page. Each test must end back on the carousel, which the @After check enforces, because the next
 * test's select() rotates from wherever the carousel was left. Private fields (selectedItem,
 * selectedIndex, infoLines, scrollMenu) are read by reflection through Game.field and
 * Game.intField.
 */
package stone.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import portal.CommunityPortal;
import stone.main.Game;
import stone.main.MainCanvas;
import stone.util.ImageAssets;
import stone.util.MusicPlayer;
import stone.util.TextRenderer;

/**
 * The title menu's entries, driven with keys and taps as a player drives them. The music question
 * is answered once, by a tap on its "no" icon; every test starts and ends on the carousel.
 */
public class TitleMenuTest {
    /**
     * Set once before any test and read by every helper; all tests assume they run on this same
     * screen.
     */
    private static MainMenuScreen menu;

    /**
     * A tap on the "no" icon answers the music question, leaving music off (musicState 0) and the
     * carousel showing (screenState 2), the state every test starts from.
     */
    @BeforeClass
    public static void answerTheMusicQuestionByTap() {
        Game.title();
        menu = (MainMenuScreen) Game.scene();
        // the 18x18 "no" icon at (221,301)
        Game.tap(229, 309);
        assertEquals(2, Game.intField(menu, "screenState"));
        assertEquals(0, MusicPlayer.musicState);
    }

    /**
     * Fails a test that leaves its page or a dialog open, which would otherwise break the next
     * test's select().
     */
    @After
    public void backOnTheCarousel() {
        assertEquals(ImageAssets.code10, MainCanvas.peekHistory());
        assertEquals(2, Game.intField(menu, "screenState"));
    }

    private static int item() {
        return Game.intField(menu, "selectedItem");
    }

    /**
     * Presses RIGHT at most eight times, one full turn of the eight labels, so a missing item
     * fails the assertion instead of looping forever.
     */
    private static void select(int wanted) {
        for (int i = 0; i < 8 && item() != wanted; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(wanted, item());
    }

    private static int state() {
        return Game.intField(menu, "screenState");
    }

    private static int row() {
        return Game.intField(menu, "selectedIndex");
    }

    @Test
    public void carouselCyclesTheEightLabelsWithKeysAndArrowTaps() {
        // LEFT from item 0 wraps to 7. Later the two right-arrow taps move 0 to 2, and the three
        // left-arrow taps move 2 to 1, 0, then wrap to 7.
        select(0);
        Game.press(Game.LEFT);
        assertEquals(7, item());
        Game.press(Game.RIGHT);
        assertEquals(0, item());
        // the right arrow beside the logo twice, then the left one three times
        Game.tap(184, 278);
        Game.tap(184, 278);
        assertEquals(2, item());
        Game.tap(62, 278);
        Game.tap(62, 278);
        Game.tap(62, 278);
        assertEquals(7, item());
        assertEquals(8, ((String[]) Game.field(menu, "menuLabels")).length);
    }

    @Test
    public void settingsSwitchMusicAndSetTheVolume() {
        // Item 2 is the settings page. Music is off from the setup, so LEFT turns it on, and the
        // << tap turns it off again.
        select(2);
        // a tap on the logo opens the entry shown
        Game.tap(120, 278);
        assertEquals(3, state());
        Game.press(Game.LEFT);
        assertEquals(1, MusicPlayer.musicState);
        Game.tap(119, 80); // << on the music row
        assertEquals(0, MusicPlayer.musicState);
        // DOWN moves to the volume row, where LEFT lowers the volume by one and the >> tap raises
        // it back.
        int volume = MusicPlayer.volumeLevel;
        Game.press(Game.DOWN);
        Game.press(Game.LEFT);
        assertEquals(volume - 1, MusicPlayer.volumeLevel);
        Game.tap(155, 98); // >> on the volume row
        assertEquals(volume, MusicPlayer.volumeLevel);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void volumeStaysWithin00And10AndRaisingItTurnsMusicOn() {
        select(2);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        // Twelve presses exceed the range of 00..10, so the volume must be clamped at 0; twelve >>
        // taps then clamp it at 10 and turn music back on.
        for (int i = 0; i < 12; i++) {
            Game.press(Game.LEFT);
        }
        assertEquals(0, MusicPlayer.volumeLevel);
        MusicPlayer.setMusicState(0);
        for (int i = 0; i < 12; i++) {
            Game.tap(155, 98);
        }
        assertEquals(10, MusicPlayer.volumeLevel);
        assertEquals(1, MusicPlayer.musicState);
        // The back icon returns to the carousel, as the @After check requires.
        Game.tap(231, 311); // the back icon
    }

    @Test
    public void introAndHelpScrollAndAboutFitsItsPage() throws Exception {
        // Items 3, 4 and 5 show the text files 001, 002 and 003. Each file splits on backslashes
        // into exactly infoLines, and its first line is the text before the first backslash.
        String[] names = { "001", "002", "003" };
        for (int page = 0; page < 3; page++) {
            select(3 + page);
            Game.press(Game.FIRE);
            String[] lines = (String[]) Game.field(menu, "infoLines");
            // The path is relative to the working directory, so the test must run from the project
            // root; the file is read as UTF-8.
            String text = new String(Files.readAllBytes(new File("src/main/res/text/" + names[page]).toPath()), "UTF-8");
            assertEquals(text.split("\\\\").length, lines.length);
            assertEquals(text.substring(0, text.indexOf('\\')), lines[0]);
            for (int i = 0; i < lines.length; i++) {
                // Every line must fit 150 px and every character must have a glyph, i.e.
                // indexOfGlyph is at least 0.
                assertTrue(lines[i], TextRenderer.measureText(lines[i]) <= 150);
                for (int c = 0; c < lines[i].length(); c++) {
                    assertTrue(lines[i], TextRenderer.indexOfGlyph(lines[i].substring(c, c + 1)) >= 0);
                }
            }
            if (page < 2) {
                // Nine rows are visible: nine downs move the row from 0 to 9 and scroll firstIndex
                // from 0 to 1, and the scrollbar's up arrow then moves the row back to 8.
                assertTrue(names[page] + " fills more than the nine visible lines", lines.length > 9);
                for (int i = 0; i < 9; i++) {
                    Game.press(Game.DOWN);
                }
                assertEquals(9, row());
                assertEquals(1, ((stone.util.ScrollMenu) Game.field(menu, "scrollMenu")).firstIndex);
                Game.tap(198, 72); // the scrollbar's up arrow
                assertEquals(8, row());
            } else {
                // the ending's second page has room for seven parts, 36 px apart from y 60
                assertTrue("003 fits the ending's page", lines.length <= 7);
                assertEquals(3, state());
            }
            // The right soft key leaves the page for the carousel and keyRepeatEnabled is off
            // again, so key repeat does not last beyond the page.
            Game.press(Game.SOFT_RIGHT);
            assertEquals(2, state());
            assertFalse(MainCanvas.keyRepeatEnabled);
        }
    }

    @Test
    public void loadPanelAsksBeforeLoadingASavedSlot() {
        // Slot 0 is written so the load panel has a saved slot. One tap on it opens the yes/no
        // dialog named loadrecordfrommenu, with the slot index "0" as its caption.
        MainCanvas.world.saveSlot(0, "\u6d4b\u8bd5", "x=1");
        select(1);
        Game.press(Game.FIRE);
        assertEquals(3, state());
        Game.tap(120, 95); // slot 0: one tap selects and confirms it
        assertEquals(ImageAssets.code6, MainCanvas.peekHistory());
        assertEquals("loadrecordfrommenu", MainCanvas.yesNoDialog.name);
        assertEquals("0", MainCanvas.yesNoDialog.caption);
        assertEquals("\u662f\u5426\u786e\u5b9a\u8bfb\u53d6\u5b58\u6863?", Game.field(MainCanvas.yesNoDialog, "title"));
        // Answering no sets result to -1 and keeps the panel at state 3; the second right soft key
        // closes the panel for the @After check.
        Game.press(Game.SOFT_RIGHT); // no: the panel stays
        assertEquals(3, state());
        assertEquals(-1, MainCanvas.yesNoDialog.result);
        Game.press(Game.SOFT_RIGHT);
    }

    @Test
    public void emptyAndLockedSlotsAreRefused() {
        // An empty slot 0 and chapter 1 leave no slot to load. Each refusal shows a message
        // (graphicsManager.visible) but pushes no dialog, so code10 stays on top.
        MainCanvas.world.slots[0] = "";
        select(1);
        Game.press(Game.FIRE);
        assertEquals(1, MainCanvas.world.chapter);
        Game.press(Game.FIRE); // slot 0: empty
        assertTrue(MainCanvas.graphicsManager.visible);
        assertEquals(ImageAssets.code10, MainCanvas.peekHistory());
        Game.press(Game.DOWN); // closes the message; slot 1 is not yet active
        assertFalse(MainCanvas.graphicsManager.visible);
        Game.press(Game.FIRE);
        assertEquals(1, row());
        assertTrue(MainCanvas.graphicsManager.visible);
        assertEquals(ImageAssets.code10, MainCanvas.peekHistory());
        Game.press(Game.SOFT_RIGHT);
    }

    @Test
    public void communityOpensThePortalAndComesBackOnTheFirstEntry() {
        select(6);
        // The count is taken before fire because the portal may already have opened in other
        // tests; the wait looks only for this one open.
        final int opened = CommunityPortal.opened;
        Game.press(Game.FIRE);
        Game.waitFor("the portal", new Game.Condition() {
            public boolean holds() {
                return CommunityPortal.opened == opened + 1;
            }
        });
        Game.frames(2);
        // Mode 0 is the ordinary open, unlike the exit mode 1; on return the carousel shows item
        // 0.
        assertEquals(0, CommunityPortal.mode);
        assertEquals(0, item());
    }

    @Test
    public void exitAnsweredNoReturnsToTheCarousel() {
        select(7);
        Game.press(Game.FIRE);
        // The exitgame dialog's 否 tap leaves the carousel at item 7 and the MIDlet alive; two
        // frames let the dialog close first.
        assertEquals("exitgame", MainCanvas.yesNoDialog.name);
        assertEquals("\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f?", Game.field(MainCanvas.yesNoDialog, "title"));
        Game.tap(145, 98); // 否
        Game.frames(2);
        assertEquals(7, item());
        assertFalse(MainCanvas.midlet.destroyed);
    }
}
