/*
 * Drives playback of one action on an AnimationData renderer, which supplies frame ids, steps the
 * animation and draws frames. setAction restarts playback and sets dirty so that the next update
 * keeps the first frame. Later updates hand frameData to the renderer and store whether the action
 * finished. Drawing and the box queries all read the current frame id in frameData[0].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one action of an AnimationData: frameData holds [current frame id, action, step within
 * action, ticks spent on that step].
 */
public class SpriteAnimator {
    public AnimationData renderer;
    public Image[] frames;//图片数组
    public boolean loop = true;
    public boolean finished;
    public boolean visible;
    public boolean locked;
    private int[] frameData = new int[4];//帧定义顺序,当前动作帧动作帧数
    public int offsetX;
    public int offsetY;
    public int groundY;
    private short[] bounds = new short[4];//第块区域
    private boolean hidden;//隐藏
    private int overrideFrame = -1;//特供动作替换获取方法
    private boolean dirty;


    public final void setAction(int action, boolean force, boolean loop) {

        // The non-short-circuit OR restarts when forced or when the action changes; repeating the
        // current action without force keeps it playing.
        if (force | action != this.frameData[1]) {
            this.frameData[1] = action;
            // The index works out to (3 % 4) - 0 - 0 = 3, so this clears the tick counter.
            this.frameData[(2 + 1) % (2 + 2) - (4 - 4) - (4 - 4)] = 0;
            this.frameData[2] = 0;
            this.frameData[0] = this.renderer.getFrame(this.frameData[1], this.frameData[2]);

            this.finished = false;
            this.overrideFrame = -1;
            this.loop = loop;
            // Makes the next update skip advancing, so the first frame is shown for a full tick.
            this.dirty = true;
        }
    }

    /**
     * After setAction, finished stays false until the renderer reports on a later advance.
     */
    public final void update() {
        if (this.dirty) {
            this.dirty = false;
        } else {
            this.finished = this.renderer.advanceFrame(this.frameData, this.loop);
        }
    }

    public final void drawAt(Graphics g, int locX, int locY, boolean flipHorizontal, boolean flipVertical,
                             boolean onBackImage) {
        if (!this.hidden) {
            drawFrame(g, locX, locY, this.overrideFrame != -1 ? this.overrideFrame : this.frameData[0],
                    flipHorizontal, flipVertical,
                    onBackImage);
        }
    }

    public final void drawFrame(Graphics g, int locX, int locY, int frame, boolean flipHorizontal,
                                boolean flipVertical, boolean onBackImage) {
        if (!this.hidden) {
            this.renderer.draw(g, this.frames, locX, locY, frame, flipHorizontal, flipVertical,
                    onBackImage);
        }
    }

    public final int getAction() {
        return this.frameData[1];
    }

    public final int getStep() {
        return this.frameData[2];
    }

    /**
     * Box edges are read from the current frame, so they change as the animation advances.
     */
    public final int getHitBoxEdge(int index, boolean mirrored) {
        return this.renderer.getHitBoxEdge(this.frameData[0], index, mirrored);
    }

    public final int getBodyBoxEdge(int index, boolean mirrored) {
        return this.renderer.getBodyBoxEdge(this.frameData[0], index, mirrored);
    }

    /**
     * Returns one shared array that the next call overwrites. offsetX shifts entries 0 and 2,
     * offsetY shifts entries 1 and 3, and each is cast to short.
     */
    public final short[] getBounds(boolean mirrored) {
        int frame = this.frameData[0];
        this.bounds[0] = (short) (this.offsetX + this.renderer.getHitBoxEdge(frame, 0, mirrored));
        // All four entries are read through getHitBoxEdge, indices 1 and 3 included.
        this.bounds[1] = (short) (this.offsetY + this.renderer.getHitBoxEdge(frame, 1, mirrored));
        this.bounds[2] = (short) (this.offsetX + this.renderer.getHitBoxEdge(frame, 2, mirrored));
        this.bounds[3] = (short) (this.offsetY + this.renderer.getHitBoxEdge(frame, 3,  mirrored));
        return this.bounds;
    }

    /**
     * Rectangles are given as corner pairs. A locked or hidden animator never intersects, and
     * neither does a rectangle whose corners coincide. Edges that only touch do not count, e.g.
     * source x 0..10 with target x 10..20.
     */
    public final boolean intersects(int sourceX1, int sourceY1, int sourceX2, int sourceY2, int targetX1,
                                    int targetY1,
                                    int targetX2, int targetY2) {
        if (!this.locked && !this.hidden) {
            if (sourceX1 == sourceX2 && sourceY1 == sourceY2 || targetX1 == targetX2 && targetY1 == targetY2) {
                return false;
            }
            if (targetX1 >= sourceX2 || targetY1 >= sourceY2 || targetX2 <= sourceX1 || targetY2 <= sourceY1) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Takes position plus size and counts touching edges as overlap: base x 0 width 10 against
     * other x 10 passes, since 10 <= 0 + 10.
     */
    public static boolean rectOverlap(int baseX, int baseY, int baseWidth, int baseHeight, int otherX,
                                      int otherY,
                                      int otherWidth, int otherHeight) {
        return (otherY + otherHeight >= baseY && otherY <= baseY + baseHeight && (otherX + otherWidth >= baseX
                && otherX <= baseX + baseWidth));
    }

    /**
     * Zeroes the frame, action, step and tick slots and drops the dirty mark; finished, loop and
     * overrideFrame keep their values.
     */
    public final void reset() {
        this.frameData[0] = 0;
        this.frameData[1] = 0;
        this.frameData[2] = 0;
        this.frameData[3] = 0;
        this.dirty = false;
    }


}
