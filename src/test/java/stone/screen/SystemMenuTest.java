/*
 * Tests page 5 of the in-game menu, which Menus.open(5) reaches from the map. The first row closes
 * the menu. The second row leads to the achievement upload, which refuses a zero score and accepts
 * a score only once. The fifth row holds the music and volume settings. The row two ups away from
 * the first asks before returning to the title.
 */
package stone.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.main.Game;
import stone.main.MainCanvas;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.MusicPlayer;

/** The 系统 page of the in-game menu (its save and load pages belong to the save tests). */
public class SystemMenuTest {
    @Test
    public void continueClosesTheMenu() {
        Menus.open(5);
        Game.press(Game.FIRE);
        assertFalse(GameUtil.isVisible);
        assertEquals(ImageAssets.code12, MainCanvas.peekHistory());
    }

    @Test
    public void achievementsUploadOnceThroughThePlatform() {
        // Both scores are zeroed so the first upload attempt finds nothing to upload; fire on the
        // second row puts the menu into state 3.
        final InGameMenuScreen menu = Menus.open(5);
        MainCanvas.world.achScore1 = 0;
        MainCanvas.world.uploadedScore = 0;
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(3, Game.intField(menu, "state"));
        Game.press(Game.FIRE);
        assertTrue(Game.messageShows("您还没有成就,无法上传!"));
        // The right soft key closes the refusal. With achScore1 at 100, two fire presses reach the
        // upload, which is awaited until uploadedScore is 100; a further fire reports the upload
        // as already done.
        Game.press(Game.SOFT_RIGHT);
        MainCanvas.world.achScore1 = 100;
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor("the uploaded score", new Game.Condition() {
            public boolean holds() {
                return MainCanvas.world.uploadedScore == 100;
            }
        });
        Game.press(Game.FIRE);
        assertTrue(Game.messageShows("您已经上传过成就了!"));
    }

    @Test
    public void settingsTurnMusicAndVolumeByKeyAndTap() {
        InGameMenuScreen menu = Menus.open(5);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        // Four downs and fire set systemIndex to 4. On the music row, RIGHT flips musicState
        // between 0 and 1, hence 1 - music.
        assertEquals(4, Game.intField(menu, "systemIndex"));
        int music = MusicPlayer.musicState;
        Game.press(Game.RIGHT);
        assertEquals(1 - music, MusicPlayer.musicState);
        Game.press(Game.DOWN);
        // Music is forced off before the volume is raised, so the check after the press shows that
        // raising the volume turns music back on.
        MusicPlayer.musicState = 0;
        int volume = MusicPlayer.volumeLevel;
        Game.press(Game.RIGHT);
        assertEquals(volume + 1, MusicPlayer.volumeLevel);
        assertEquals(1, MusicPlayer.musicState);
        // the << of the volume row ("音量:<< 06 >>" is 78 px wide, centred in the panel)
        Game.tap(34 + 47 + 30 + 8, 38 + 52 + 8);
        assertEquals(volume, MusicPlayer.volumeLevel);
    }

    @Test
    public void returnToTitleAsksFirst() {
        Menus.open(5);
        // Two ups from the first row, then fire, open the yes/no dialog (code6); the tap on its 是
        // button ends on MainMenuScreen with code10 on top.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(ImageAssets.code6, MainCanvas.peekHistory());
        // the dialog's 是 button
        Game.tap(35 + 35 + 20, 35 + 55 + 9);
        assertTrue(Game.scene() instanceof MainMenuScreen);
        assertEquals(ImageAssets.code10, MainCanvas.peekHistory());
    }
}
