/*
 * Keeps a depth-ordered list of AnchoredSprite objects that updateAndPaint steps and paints
 * together once per frame. Each call first advances every sprite: on every animRepeat-th call it
 * moves the sprite toward its drawX/drawY target, bouncing between that target and homeX/homeY,
 * and steps its frame sequence. Vertical movement marks the list for re-sorting, and sort orders
 * it by sortKey so that lower keys paint first and end up behind. Sprites are painted at their
 * layer coordinates shifted by the caller's offset, and can be looked up or removed by label or by
 * animStep.
 */
package stone.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import stone.util.GameUtil;

public final class SpriteLayer {
    /**
     * Held in paint order, back to front; the field is public, so elements added directly skip the
     * sort that add performs.
     */
    public Vector sprites;
    /**
     * Set when a sprite moves vertically, so that updateAndPaint re-sorts after its update pass.
     */
    private boolean needsSort;
    /**
     * Scratch reference to the sprite handled in the current loop; it means nothing between calls.
     */
    private AnchoredSprite current;

    public SpriteLayer() {
        this.needsSort = false;
        this.sprites = new Vector(5);
    }

    /**
     * Sorting right after appending puts the new sprite at its depth; a sprite that is not visible
     * is never picked up by the sort and so stays at the end.
     */
    public final void add(AnchoredSprite e) {
        this.sprites.addElement(e);
        this.sort(false);
    }

    public final void updateAndPaint(Graphics graphics, int offsetX, int offsetY) {
        for (int pass = 0; pass < this.sprites.size(); ++pass) {
            this.current = (AnchoredSprite)this.sprites.elementAt(pass);
            boolean sorted = false;
            ++this.current.animCount;
            // animRepeat throttles updates: with animRepeat 3 the motion and frame steps run on
            // every third call, when animCount reaches 3 and resets to 0.
            if (this.current.animCount >= this.current.animRepeat) {
                this.current.animCount = 0;
                // animFrameCount 0 disables movement; a positive value is the number of finished
                // legs after which the sprite stops, and a negative one never stops it.
                if (this.current.animating && this.current.animFrameCount != 0) {
                    int deltaY = 0;
                    int deltaX = 0;
                    // Direction is taken before moving, so a sprite that lands on its target in
                    // this step only registers arrival on its next step, when both deltas are 0.
                    if (this.current.drawX > this.current.x) {
                        deltaX = 1;
                    } else if (this.current.drawX < this.current.x) {
                        deltaX = -1;
                    }
                    if (this.current.drawY > this.current.y) {
                        deltaY = 1;
                    } else if (this.current.drawY < this.current.y) {
                        deltaY = -1;
                    }
                    // move towards the target, at most animSpeed per step
                    int stepX = Math.abs(this.current.drawX - this.current.x);
                    if (stepX > this.current.animSpeed) {
                        stepX = this.current.animSpeed;
                    }
                    // Example: x 10, drawX 25 and animSpeed 4 give deltaX 1 and stepX 4, so x
                    // becomes 14; at x 24 the step is clamped to 1.
                    this.current.x += stepX * deltaX;
                    int stepY = Math.abs(this.current.drawY - this.current.y);
                    if (stepY > this.current.animSpeed) {
                        stepY = this.current.animSpeed;
                    }
                    this.current.y += stepY * deltaY;
                    this.current.setPosition(this.current.x, this.current.y);
                    // Resting on the target: target and home are swapped so the next leg goes
                    // back, flipped is toggled and the finished leg is counted in animTicks.
                    if (deltaY == 0 && deltaX == 0) {
                        ++this.current.animTicks;
                        int tmpY = this.current.drawY;
                        this.current.drawY = this.current.homeY;
                        this.current.homeY = tmpY;
                        int tmpX = this.current.drawX;
                        this.current.drawX = this.current.homeX;
                        this.current.homeX = tmpX;
                        this.current.flipped = !this.current.flipped;
                        if (this.current.animFrameCount <= this.current.animTicks && this.current.animFrameCount > 0) {
                            this.current.animating = false;
                        }
                    }
                    // Only vertical motion changes a sprite's bottom-edge key, so only it asks for
                    // a re-sort.
                    if (deltaY != 0) {
                        sorted = true;
                    }
                }
                // queuedFrame works like animFrameCount for the frame sequence: 0 means no
                // stepping, a positive value stops after that many passes through the last frame,
                // and a negative one keeps looping.
                if (this.current.frameQueued && this.current.queuedFrame != 0) {
                    if (this.current.paused) {
                        this.current.savedFrame = GameUtil.computeNextIndex(this.current.getFrameSequenceLength(), this.current.savedFrame);
                        this.current.setFrame(Math.abs(this.current.savedFrame));
                    } else {
                        this.current.nextFrame();
                    }
                    // A pass is counted when the frame just set is the last one in the sequence.
                    if (this.current.getFrame() + 1 == this.current.getFrameSequenceLength()) {
                        ++this.current.frameTicks;
                        if (this.current.queuedFrame <= this.current.frameTicks && this.current.queuedFrame > 0) {
                            this.current.frameQueued = false;
                        }
                    }
                }
            }
            if (sorted) {
                this.needsSort = true;
            }
        }
        // Re-sorting after all the moves lets this same call paint in the new depth order.
        if (this.needsSort && this.sprites.size() > 1) {
            this.sort(false);
        }
        for (int idx = 0; idx < this.sprites.size(); ++idx) {
            this.current = (AnchoredSprite)this.sprites.elementAt(idx);
            if (this.current.visible) {
                // A paintAsRow sprite paints every frame of its sequence in a row, one frame width
                // apart, starting at its anchor.
                if (this.current.paintAsRow) {
                    int anchorX = this.current.x + offsetX;
                    int anchorY = this.current.y + offsetY;
                    for (int fc = 0; fc < this.current.getFrameSequenceLength(); ++fc) {
                        this.current.setPosition(anchorX + fc * this.current.getWidth(), anchorY);
                        this.current.setFrame(fc);
                        this.current.paint(graphics);
                    }
                    // Skips the single paint below; the sprite is left on its last frame at the
                    // last cell's position.
                    continue;
                }
                // x and y stay in layer coordinates and only the paint position gets the offset,
                // so the offset is applied afresh on each call.
                int paintX = this.current.x + offsetX;
                int paintY = this.current.y + offsetY;
                this.current.setPosition(paintX, paintY);
                this.current.paint(graphics);
            }
        }
    }

    /**
     * Walking from the end keeps the indexes of unvisited elements valid while matches are
     * removed; every sprite with the label goes.
     */
    public final void removeByName(String name) {
        for (int idx = this.sprites.size() - 1; idx >= 0; --idx) {
            AnchoredSprite element = (AnchoredSprite)this.sprites.elementAt(idx);
            if (element.label.equals(name)) {
                this.sprites.removeElement(element);
            }
        }
    }

    /**
     * Same removal as removeByName but matching animStep, the field sortKey also reads, where 1
     * and 2 pin the depth.
     */
    public final void removeById(int id) {
        for (int idx = this.sprites.size() - 1; idx >= 0; --idx) {
            AnchoredSprite element = (AnchoredSprite)this.sprites.elementAt(idx);
            if (element.animStep == id) {
                this.sprites.removeElement(element);
            }
        }
    }

    /**
     * Returns the first match in current paint order, or null.
     */
    public final AnchoredSprite findByName(String name) {
        for (int idx = 0; idx < this.sprites.size(); ++idx) {
            AnchoredSprite element = (AnchoredSprite)this.sprites.elementAt(idx);
            if (element.label.equals(name)) {
                return element;
            }
        }
        return null;
    }

    public final AnchoredSprite findById(int id) {
        for (int idx = 0; idx < this.sprites.size(); ++idx) {
            AnchoredSprite element = (AnchoredSprite)this.sprites.elementAt(idx);
            if (element.animStep == id) {
                return element;
            }
        }
        return null;
    }

    /**
     * Vector.elementAt throws when idx is out of range.
     */
    public final AnchoredSprite get(int idx) {
        return (AnchoredSprite)this.sprites.elementAt(idx);
    }

    // depth key: 1 is always behind, 2 always in front, otherwise by bottom edge or fixed depth
    private static int sortKey(Object o) {
        AnchoredSprite e = (AnchoredSprite)o;
        int key = 0;
        if (e.animStep == 1) {
            key = Integer.MIN_VALUE;
        } else if (e.animStep == 2) {
            key = Integer.MAX_VALUE;
        } else if (e.animFrame == 0) {
            // Example: y 100, height 32 and animLoops 4 give key 128, so the sprite sorts as if
            // its bottom edge were 4 pixels higher.
            key = e.y + e.getHeight() - e.animLoops;
        } else {
            key = e.animFrame;
        }
        return key;
    }

    /**
     * Insertion sort, ascending by sortKey; the strict less-than keeps equal keys in their
     * existing order. Invisible sprites are never taken as the value to insert and only move when
     * a visible one is shifted past them.
     */
    public final void sort(boolean reverse) {
        for (int i = 1; i < this.sprites.size(); ++i) {
            AnchoredSprite value = (AnchoredSprite)this.sprites.elementAt(i);
            if (value.visible) {
                int j;
                for (j = i; j > 0 && SpriteLayer.sortKey(value) < SpriteLayer.sortKey(this.sprites.elementAt(j - 1)); j--) {
                    this.sprites.setElementAt(this.sprites.elementAt(j - 1), j);
                }
                this.sprites.setElementAt(value, j);
            }
        }
    }
}
