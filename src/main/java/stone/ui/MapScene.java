package stone.ui;

import javax.microedition.lcdui.Graphics;

import stone.data.BattleInfo;
import stone.data.SkillEntry;
import stone.screen.MainMenuScreen2;

/**
 * The overworld.
 */
public final class MapScene implements Scene {
    public int offsetX = 0;
    public int offsetY = 0;
    public int facing = 0;
    public int viewX = 0;
    public int viewY = 0;
    public SkillEntry hero = null;
    public Buff currentMap = null;
    public Buff mapData = null;
    public Buff layer = null;
    public MainMenuScreen2 menu = null;
    public BattleInfo boss = null;
    public boolean bossPending = false;
    public String lastMapKey = "";

    public MapScene() {
    }

    public final void enterMap(String key, boolean fresh, boolean fromBattle) {
    }

    public final void initHelper() {
    }

    public final void suspend() {
    }

    public final void resumeMap() {
    }

    public final void resume() {
    }

    public final String saveSummary() {
        return "";
    }

    public final Labeled lookup(String key) {
        return null;
    }

    public final void endTalk() {
    }

    public final void handleTrigger() {
    }

    public final void update() {
    }

    public final boolean render(Graphics g) {
        return true;
    }

    public final void show() {
    }

    public final void hide() {
    }

    public final void dispose() {
    }
}
