package stone.ui;

import javax.microedition.lcdui.Image;

import stone.util.Creature;
import stone.util.GameUtil;

/**
 * Loads the images of one battle action on a low-priority thread started from the constructor;
 * imagesLoaded tells the scene when it is done.
 */
public final class ImageLoader implements Runnable {
    private Thread thread;
    private final BattleScene target;

    public ImageLoader(BattleScene target) {
        this.target = target;
        this.thread = new Thread(this);
        this.thread.setPriority(1);
        this.thread.start();
    }

    @Override
    public final void run() {
        BattleScene bs = this.target;
        // Images are only loaded for attacks and heals; any other action just reports loaded.
        if (bs.actionType == bs.ACTION_ATTACK || bs.actionType == bs.ACTION_HEAL) {
            if (bs.actor.itemInfo.spriteName.length() > 0) {
                bs.hitSprite = GameUtil.loadImage(bs.actor.itemInfo.spriteName);
            }
            if (bs.actor.level == 2 && bs.side == bs.SIDE_HERO) {
                bs.attackSprite = GameUtil.loadImage(bs.actor.hurtImage);
            } else {
                bs.attackSprite = GameUtil.loadImage(bs.actor.idleImage);
            }
            bs.effectSprite = GameUtil.loadImage(bs.actor.itemInfo.imageName);
            bs.hitFrames = new Image[bs.selectedCount];
            bs.attackFrames = new Image[bs.selectedCount];
            int i = 0;
            while (i < bs.selectedCount) {
                // targets[3][i] selects which member of targetList fills slot i.
                bs.currentTarget = (Creature)bs.targetList.elementAt(bs.targets[3][i]);
                // An attack shows each target's damaged image, a heal its healed strip.
                if (bs.actionType == bs.ACTION_ATTACK) {
                    bs.hitFrames[i] = GameUtil.loadImage(bs.currentTarget.damagedImage);
                } else {
                    bs.hitFrames[i] = GameUtil.loadImage(bs.currentTarget.healedImage);
                }
                if (bs.side == bs.SIDE_ENEMY && bs.currentTarget.level == 2) {
                    bs.attackFrames[i] = GameUtil.loadImage(bs.currentTarget.hurtImage);
                } else {
                    bs.attackFrames[i] = GameUtil.loadImage(bs.currentTarget.idleImage);
                }
                ++i;
            }
        }
        // Set only after every image field has been assigned, including when nothing was loaded.
        this.target.imagesLoaded = true;
        this.thread = null;
    }
}
