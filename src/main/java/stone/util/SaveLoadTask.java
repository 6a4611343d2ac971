/*
 * Runs a save, load, new game, upload, battle entry or map change on its own thread, chosen by the
 * action string given to the constructor, which starts the thread at once. Most scene changes
 * release resources, show a holding stage screen, do the work, wait until two seconds have passed
 * since run began, then show the new scene and call its initHelper. State is shared through
 * MainCanvas static fields such as world, gameState and inputHandler. An unknown action only
 * reaches the final gc.
 */
package stone.util;

import stone.data.ItemSelector;
import stone.data.ShopItemLoader;
import stone.main.MainCanvas;
import stone.ui.BattleScene;
import stone.ui.Overlay;

/**
 * Background task for save/load operations.
 * Runs operations on a separate thread to avoid blocking the UI.
 */
public final class SaveLoadTask implements Runnable {
	private String action = "";
	private String argument;

	/**
	 * Read once from MainCanvas.overlay when the task is built.
	 */
	private Overlay owner = MainCanvas.overlay;

	private long startTime;
	private long now;
	private long elapsed;

	/** Create and start a background task */
    public SaveLoadTask(String action, String argument) {
       	this.action = action;
        this.argument = argument;
        // Both fields are assigned before the thread starts, so run sees them.
        new Thread(this).start();
    }

    /**
     * Sleeps out the rest of 2000 ms since run began, e.g. a load taking 600 ms sleeps 1400 ms,
     * and one taking 2500 ms does not sleep. An interrupt prints the trace and returns early.
     */
    private void ensureMinDelay() {
		now = System.currentTimeMillis();
		elapsed = now - startTime;
		if (elapsed < 2000) {
			try {
				Thread.sleep(2000 - elapsed);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
    }

    public final void run() {
        startTime = System.currentTimeMillis();

		try {
			// This 150 ms pause counts toward the 2000 ms minimum.
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        if (this.action.equals("load")) {
			MainCanvas.releaseResources();
			MainCanvas.setScene(Stage.mapScreen);
			// gameState is cleared here and used again after loadSlot, so these steps rely on
			// loadSlot to put a new state there.
			MainCanvas.gameState = null;
			// A non-numeric argument throws NumberFormatException on this thread.
			MainCanvas.world.loadSlot(Integer.parseInt(argument), false);

			this.ensureMinDelay();
			MainCanvas.setScene(MainCanvas.gameState);
			MainCanvas.gameState.initHelper();
        } else if (this.action.equals("save")) {
			SaveManager world = MainCanvas.world;
			int slotIndex = Integer.parseInt(argument);
			String summary = MainCanvas.gameState.saveSummary();

			StringBuffer localStringBuffer = new StringBuffer();

			// Each entry is written as name=value followed by "@@", e.g. coins 350 under keyQ
			// gives "q=350@@". ShopItemLoader.current is dereferenced, so it must be set before
			// saving. ItemSelector.current may be null and then gives an empty value.
			localStringBuffer.append(world.keys.keyA).append("=").append(
					ShopItemLoader.current.key).
					append("@@");

			localStringBuffer.append(world.keys.keyB).append("=").append(
					ItemSelector.current != null ? ItemSelector.current.
					key : "").
					append("@@");

			localStringBuffer.append(world.keys.keyC).append("=").append(
					ItemSelector.pendingCode).
					append("@@");

			localStringBuffer.append(world.keys.keyD).append("=").append(
					world.startLevel).
					append("@@");

      localStringBuffer.append(world.keys.keyE).append("=").append(
          world.playTime).
          append("@@");

			localStringBuffer.append(world.keys.keyF).append("=").append(
					world.difficulty).
					append("@@");

			localStringBuffer.append(world.keys.keyDd).append("=").append(
					world.mapIndex).
					append("@@");

			localStringBuffer.append(world.keys.keyG).append("=").append(
					world.level).
					append("@@");

			localStringBuffer.append(world.keys.keyH).append("=").append(
					world.equippedSlot).
					append("@@");

			localStringBuffer.append(world.keys.keyI).append("=").append(
					world.tutorialStep).
					append("@@");

			localStringBuffer.append(world.keys.keyKk).append("=").append(
					world.eventFlags).
					append("@@");

      localStringBuffer.append(world.keys.keyJ).append("=").append(
          MainCanvas.gameState.currentMap.key).
          append("@@");

			localStringBuffer.append(world.keys.keyK).append("=").append(
					MainCanvas.gameState.offsetX).
					append("@@");

			localStringBuffer.append(world.keys.keyL).append("=").append(
					MainCanvas.gameState.offsetY).
					append("@@");

      localStringBuffer.append(world.keys.keyM).append("=").append(
          MainCanvas.gameState.hero.key).
          append("@@");

			localStringBuffer.append(world.keys.keyN).append("=").append(
					MainCanvas.gameState.facing).
					append("@@");

      localStringBuffer.append(world.keys.keyO).append("=").append(
          MainCanvas.gameState.viewX).
          append("@@");

      localStringBuffer.append(world.keys.keyP).append("=").append(
          MainCanvas.gameState.viewY).
          append("@@");

			localStringBuffer.append(world.keys.keyQ).append("=").append(
					world.coins).
					append("@@");

      localStringBuffer.append(world.keys.keyR).append("=").append(
          world.winCount).
          append("@@");

			// buildItemData's text is inserted as-is between the fixed entries and the score
			// entries.
			localStringBuffer.append(world.buildItemData());

			// These entries use literal names, not ResourceKeys fields.
			localStringBuffer.append("achscore1").append("=").append(
				world.achScore1).
				append("@@");

			localStringBuffer.append("achscore2").append("=").append(
				world.achScore2).
				append("@@");

			localStringBuffer.append("achscore3").append("=").append(
				world.achScore3).
				append("@@");

			localStringBuffer.append("achscore4").append("=").append(
				world.achScore4).
				append("@@");

			localStringBuffer.append("achscore5").append("=").append(
				world.achScore5).
				append("@@");

			localStringBuffer.append("achscore6").append("=").append(
				world.achScore6).
				append("@@");

			localStringBuffer.append("achscore7").append("=").append(
				world.achScore7).
				append("@@");

			localStringBuffer.append("achscore8").append("=").append(
				world.achScore8).
				append("@@");

			localStringBuffer.append("achscore9").append("=").append(
				world.achScore9).
				append("@@");

			localStringBuffer.append("lakooscore").append("=").append(
				world.platformScore).
				append("@@");

			localStringBuffer.append("killenemy").append("=").append(
				world.killEnemy).
				append("@@");

			localStringBuffer.append("uploadedscore").append("=").append(
				world.uploadedScore).
				append("@@");

			localStringBuffer.append("sayguide").append("=").append(
				world.sayGuideShown).
				append("@@");
				
			// The whole string is stored in the slot along with the summary, and a dialog then
			// reports success.
			world.saveSlot(slotIndex, summary, localStringBuffer.toString());
			MainCanvas.graphicsManager.show("保存成功!", "", true, true);
			MainCanvas.dialogOpen = true;
        } else if (this.action.equals("loadrecordfrommenu")) {
			MainCanvas.releaseResources();
			MainCanvas.setScene(Stage.mapScreen);
			MainCanvas.gameState = null;
			MainCanvas.world.loadSlot(Integer.parseInt(argument), false);
			this.ensureMinDelay();
			MainCanvas.setScene(MainCanvas.gameState);
			MainCanvas.gameState.initHelper();
        } else if (this.action.equals("newgame")) {
			// Unlike "load", gameState is not cleared before loadSlot.
			MainCanvas.releaseResources();
			MainCanvas.setScene(Stage.mapScreen);
			// Slot -1 with true is used for a new game.
			MainCanvas.world.loadSlot(-1, true);
			this.ensureMinDelay();
			MainCanvas.setScene(MainCanvas.gameState);
			MainCanvas.gameState.initHelper();
        } else if (this.action.equals("uploaddata")) {
			// equals is called on msg, so uploadData must return non-null. Any reply other than
			// "ok" shows the failure message.
			String msg = MainCanvas.world.uploadData();
			String dialogMsg=null;
			if(msg.equals("ok")){
			  dialogMsg = "更新成功!";
			}else{
			  dialogMsg = "更新失败,请重试!";
			}
			MainCanvas.graphicsManager.show(dialogMsg, "", true, true);
			MainCanvas.gameState.menu.repaint(true);
        } else if (this.action.equals("uploaddata2")) {
			String msg = MainCanvas.world.uploadData();
			if(msg.equals("ok")){
        // On success the party is serialized before the game continues. No scene change happens
        // here.
        MainCanvas.world.serializeParty();
				MainCanvas.midlet.continueGame();
			}else{
				MainCanvas.graphicsManager.show("更新失败,请重试!", "", true, true);
			}
        } else if (this.action.equals("battle_npc")) {
			// The map is suspended and dropped before the battle scene is built with mode 2 and no
			// boss. inputHandler then holds the battle and becomes the shown scene.
			MainCanvas.gameState.suspend();
			MainCanvas.gameState.currentMap = null;
			MainCanvas.inputHandler = null;
			MainCanvas.releaseResources();
			MainCanvas.setScene(Stage.battleScreen);
			MainCanvas.inputHandler = new BattleScene(2,null,"");
			this.ensureMinDelay();
			MainCanvas.setScene(MainCanvas.inputHandler);
			MainCanvas.inputHandler.initHelper();
        } else if (this.action.equals("battle_boss")) {
			// engaged is set before suspending. The boss and the map data's bossDrops go to a mode
			// 1 battle.
			MainCanvas.gameState.boss.engaged=true;
			MainCanvas.gameState.suspend();
			MainCanvas.gameState.currentMap = null;
			MainCanvas.inputHandler = null;
			MainCanvas.releaseResources();
			MainCanvas.setScene(Stage.battleScreen);
			MainCanvas.inputHandler = new BattleScene(1,MainCanvas.gameState.boss,MainCanvas.gameState.mapData.bossDrops);
			this.ensureMinDelay();
			MainCanvas.setScene(MainCanvas.inputHandler);
			MainCanvas.inputHandler.initHelper();
			
        } else if (this.action.equals("returnmap")) {
			// Reenters lastMapKey and calls resumeMap instead of initHelper.
			MainCanvas.inputHandler = null;
			MainCanvas.gameState.currentMap = null;
			MainCanvas.releaseResources();
			MainCanvas.setScene(Stage.mapScreen);
			MainCanvas.gameState.enterMap(MainCanvas.gameState.lastMapKey, false, true);
			this.ensureMinDelay();
			MainCanvas.setScene(MainCanvas.gameState);
			MainCanvas.gameState.resumeMap();
        } else if (this.action.equals("switchmap")) {
			// No resource release or holding screen here. argument is the map key, and the
			// two-second minimum still applies.
			MainCanvas.gameState.enterMap(argument, true, false);
			this.ensureMinDelay();
			MainCanvas.setScene(MainCanvas.gameState);
			MainCanvas.gameState.initHelper();
        }
        
        // Reached after every action, known or not.
        System.gc();
    }
}
