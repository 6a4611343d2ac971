package stone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stone.main.Game;
import stone.main.MainCanvas;

/**
 * A game saved on a second map, the MIDlet ended and its JVM gone, then a new start that finds the
 * slot's label on the title and loads it. MicroEmulator's file record store keeps the save under
 * the home the two runs share.
 */
public class RestartTest {
    /** The first run, in a JVM of its own: a new game, the village, coins, a save, the end. */
    public static class FirstRun {
        public static void main(String[] args) {
            Game.startStoringIn(args[0]);
            Game.newGame();
            SaveSteps.switchMap("mapcun1");
            MainCanvas.world.coins = 4321;
            new SaveLoadTask("save", "0");
            SaveSteps.waitForLabel(0, "");
            MainCanvas.midlet.quit();
            System.exit(0);
        }
    }

    @Test
    public void aSaveOutlivesTheMidlet() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "rms").toFile();
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", classPath, FirstRun.class.getName(), home.getPath()).inheritIO().start();
        assertTrue("the first run ends", first.waitFor(90, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());

        Game.startStoringIn(home.getPath());
        Game.title();
        String label = MainCanvas.world.slots[0];
        assertTrue(label, label.startsWith("1.村庄 ") && label.endsWith("金币:4321"));
        MainCanvas.loadingScene.nextLine();
        MainCanvas.setScene(MainCanvas.loadingScene);
        new SaveLoadTask("loadrecordfrommenu", "0");
        SaveSteps.waitForMap(null);
        assertEquals("mapcun1", MainCanvas.gameState.currentMap.key);
        assertEquals(4321, MainCanvas.world.coins);
    }
}
