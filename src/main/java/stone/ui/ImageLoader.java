package stone.ui;

import javax.microedition.lcdui.Image;

import stone.util.Creature;
import stone.util.GameUtil;

/**
 * Loads battle images on a low-priority thread started from the constructor; imagesLoaded tells
 * the scene when it is done.
 */
public final class ImageLoader implements Runnable {
    private Thread thread;
    private final BattleScene target;

    public ImageLoader(BattleScene target, BattleScene ptl) {
        this.target = target;
        this.thread = new Thread(this);
        this.thread.setPriority(1);
        this.thread.start();
    }

    @Override
    public final void run() {
        BattleScene bs = this.target;
        // Images are only loaded in the start and end states; any other state just reports loaded.
        if (bs.state == bs.stateStart || bs.state == bs.stateEnd) {
            if (bs.battleInfo.setup.overlayPath.length() > 0) {
                bs.overlayImage = GameUtil.loadImage(bs.battleInfo.setup.overlayPath);
            }
            if (bs.battleInfo.mode == 2 && bs.phase == bs.phaseAttack) {
                bs.bgImage = GameUtil.loadImage(bs.battleInfo.altBgPath);
            } else {
                bs.bgImage = GameUtil.loadImage(bs.battleInfo.bgPath);
            }
            bs.baseImage = GameUtil.loadImage(bs.battleInfo.setup.basePath);
            bs.enemyImages = new Image[bs.enemyCount];
            bs.enemyAltImages = new Image[bs.enemyCount];
            int i = 0;
            while (i < bs.enemyCount) {
                // enemyPositions[3][i] selects which enemy in enemyList fills slot i.
                bs.currentEnemy = (Creature)bs.enemyList.elementAt(bs.enemyPositions[3][i]);
                // The end state shows each enemy's damaged image.
                if (bs.state == bs.stateEnd) {
                    bs.enemyImages[i] = GameUtil.loadImage(bs.currentEnemy.damagedImageName);
                } else {
                    bs.enemyImages[i] = GameUtil.loadImage(bs.currentEnemy.normalImageName);
                }
                if (bs.phase == bs.phaseDefend && bs.currentEnemy.level == 2) {
                    bs.enemyAltImages[i] = GameUtil.loadImage(bs.currentEnemy.specialImageName);
                } else {
                    bs.enemyAltImages[i] = GameUtil.loadImage(bs.currentEnemy.imageName);
                }
                ++i;
            }
        }
        // Set only after every image field has been assigned, including when nothing was loaded.
        this.target.imagesLoaded = true;
        ImageLoader ptl = this;
        ptl.thread = null;
    }
}
