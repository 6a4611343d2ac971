/*
 * Runs the score upload over HTTP against a ScoreServer started on a free port for each test. The
 * JVM proxy properties send the game's connection to that server. Each test starts a SaveLoadTask
 * and then polls the shared world for the rank or message the upload leaves behind. The game
 * itself is started once for the class, with a map scene that holds an in-game menu.
 */
package stone.main;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import scores.ScoreServer;
import stone.screen.InGameMenuScreen;
import stone.ui.MapScene;
import stone.util.SaveLoadTask;
import stone.util.SaveManager;

/**
 * The score upload against the score server stand-in, reached through the JVM's
 * http.proxyHost/http.proxyPort as in the README.
 */
public class UploadTest {
    /**
     * A new server for each test, so every test's first upload is given rank 1.
     */
    private ScoreServer server;

    @BeforeClass
    public static void startGame() {
        Game.start();
        // The in-game menu the upload redraws when it ends, as the map holds it.
        MainCanvas.gameState = new MapScene();
        MainCanvas.gameState.menu = new InGameMenuScreen();
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick any free port, which is then read back for the proxy
        // setting.
        server = new ScoreServer(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadGetsRankAndName() {
        // The rank is reset so waitForRank sees the upload's change, and so a failed upload
        // visibly leaves it at -1.
        MainCanvas.world.rank = -1;
        upload("uploaddata");
        waitForRank(1);
        waitForMessage("更新成功!");
        assertEquals("玩家1", userName());
    }

    @Test
    public void secondUserGetsTheNextRank() {
        MainCanvas.world.rank = -1;
        upload("uploaddata");
        waitForRank(1);
        // A different userId makes the server count a second user, who gets the next rank and
        // name.
        MainCanvas.world.userId = "1700000000000" + "222222222222222222222222222";
        upload("uploaddata");
        waitForRank(2);
        assertEquals("玩家2", userName());
    }

    @Test
    public void serverDownShowsTheFailure() {
        // Stopping the server before the upload makes the connection fail.
        server.stop();
        MainCanvas.world.rank = -1;
        upload("uploaddata");
        waitForMessage("更新失败,请重试!");
        assertEquals(-1, MainCanvas.world.rank);
    }

    @Test
    public void secondUploadGivesTheCanvasBack() {
        // A platform screen (the network prompt) has taken the display.
        final Form prompt = new Form("upload");
        // setCurrent may take effect later, so the test waits for the prompt to be on display
        // before uploading.
        MainCanvas.midlet.display.setCurrent(prompt);
        Game.waitFor("the prompt on the display", new Game.Condition() {
            public boolean holds() {
                return MainCanvas.midlet.display.getCurrent() == prompt;
            }
        });
        upload("uploaddata2");
        Game.waitFor("the canvas back on the display", new Game.Condition() {
            public boolean holds() {
                return MainCanvas.midlet.display.getCurrent() == MainCanvas.midlet.canvas;
            }
        });
    }

    /**
     * Constructing the task is enough to start the upload; nothing else is called on it.
     */
    private static void upload(String action) {
        new SaveLoadTask(action, "");
    }

    private static void waitForMessage(final String text) {
        Game.waitFor("the message " + text, new Game.Condition() {
            public boolean holds() {
                return Game.messageShows(text);
            }
        });
    }

    private static void waitForRank(final int rank) {
        Game.waitFor("rank " + rank, new Game.Condition() {
            public boolean holds() {
                return MainCanvas.world.rank == rank;
            }
        });
    }

    private static String userName() {
        try {
            // userName is private in SaveManager, so it is read by reflection; any failure becomes
            // an AssertionError and fails the test.
            Field field = SaveManager.class.getDeclaredField("userName");
            field.setAccessible(true);
            return (String) field.get(MainCanvas.world);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
