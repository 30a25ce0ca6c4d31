/*
 * Steps through one animation of a Fighter's packed sheet and derives the screen boxes of its
 * current frame. The frameData entry at dataIndex holds an Integer of per-frame steps, an int[] of
 * packed frames and a Byte. The top byte of each packed frame indexes frameTable, whose entries
 * carry a Short and an int[] of packed boxes. nextFrame advances frameIndex once per tick, and
 * getQuads and getAttackLevel read whichever frame that index selects. Mirroring follows
 * sheetData.facing: 0 is unflipped and 1 is flipped.
 */
package unnamed;

import java.util.Vector;

public final class Animation {

    public Fighter sheetData;
    public int moveStep;
    private int dataIndex;
    public int startFrame;
    public boolean isStatic;
    public int anchorX;
    public int anchorY;
    private int offsetX = 0;
    private int offsetY = 0;
    public int[] currentFrame;
    /**
     * Starts at -1 so the first nextFrame call lands on index 0; frame k of the list is current
     * while frameIndex equals startFrame + k.
     */
    public int frameIndex = -1;
    public int frameTimer = 0;
    public boolean hasHit = false;

    public Animation(Fighter sheetData, int dataIndex, int startFrame,
                     int anchorX, int anchorY, int offsetX, int offsetY,
                     boolean isStatic) {
        this.sheetData = sheetData;
        this.dataIndex = dataIndex;
        this.startFrame = startFrame;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.isStatic = isStatic;
    }

    /**
     * Returns one int[]{x1, y1, x2, y2} per box, with x shifted by the camera scroll and y left
     * unscrolled.
     */
    public final Vector getQuads() {
        int[] frameList;
        byte[] frameBytes;
        // frameIndex starts at -1 and stays below startFrame during the delay, so no boxes exist
        // yet; past the last frame none are left.
        if (this.frameIndex - this.startFrame < 0 || this.frameIndex - this.startFrame >= ((int[]) ((Object[]) sheetData.frameData[this.dataIndex])[1]).length) {
            return new Vector();
        } else {
            int tableIndex = ((int[]) ((Object[]) sheetData.frameData[this.dataIndex])[1])[this.frameIndex - this.startFrame] >> 24;
            int[] subFrames = (int[]) ((Object[]) sheetData.frameTable[tableIndex])[2];
            frameBytes = Fighter.intToBytes((frameList = (int[]) ((Object[]) sheetData.frameData[this.dataIndex])[1])[this.frameIndex - this.startFrame]);
            int[] bounds = sheetData.getFrameBounds(tableIndex);
            int baseY = this.anchorY + (int) frameBytes[2] - bounds[3];
            int baseX = this.anchorX - MatchCanvas.instance.camera.scrollX;
            if (sheetData.facing == 0) {
                baseX += frameBytes[1];
            } else if (sheetData.facing == 1) {
                // mirrored: the anchor is reflected before scrolling
                baseX = -this.anchorX - MatchCanvas.instance.camera.scrollX - frameBytes[1];
            }

            Vector quads = new Vector();

            for (int k = 0; k < subFrames.length; k++) {
                byte[] part = Fighter.intToBytes(subFrames[k]);
                int x1 = part[0];
                byte y1 = part[1];
                int x2 = part[2];
                byte y2 = part[3];
                // Flipping negates and swaps the horizontal edges so x1 stays the left edge; for
                // example, a box from 2 to 10 becomes -10 to -2.
                if (sheetData.facing == 1) {
                    x1 = -part[2];
                    x2 = -part[0];
                }

                int[] quad = new int[4];
                quad[0] = x1 + this.offsetX + baseX;
                quad[1] = y1 + this.offsetY + baseY;
                quad[2] = x2 + this.offsetX + baseX;
                quad[3] = y2 + this.offsetY + baseY;
                quads.addElement(quad);
            }

            return quads;
        }
    }

    /**
     * Counts frame entries whose table entry has at least one box, once per use even when entries
     * repeat.
     */
    public final int countDrawableFrames() {
        if (this.isStatic) {
            return 1;
        } else {
            int count = 0;
            int[] frameList = (int[]) ((Object[]) sheetData.frameData[this.dataIndex])[1];
            int[] subFrames;
            int tableIndex;
            for (int k = 0; k < frameList.length; k++) {
                tableIndex = frameList[k] >> 24;
                if ((subFrames = (int[]) ((Object[]) sheetData.frameTable[tableIndex])[2]).length > 0) {
                    ++count;
                }
            }

            return count;
        }
    }

    /**
     * The arithmetic shift keeps the sign of the Short's high byte. Call this only while
     * frameIndex - startFrame indexes the frame list; otherwise the array access throws.
     */
    public final int getAttackLevel() {
        int tableIndex = ((int[]) ((Object[]) this.sheetData.frameData[this.dataIndex])[1])[this.frameIndex - this.startFrame] >> 24;
        short timing = (Short) ((Object[]) this.sheetData.frameTable[tableIndex])[1];
        return timing >> 8;
    }

    public final byte getKnockdownStep() {
        return (Byte) ((Object[]) this.sheetData.frameData[this.dataIndex])[2];
    }

    /**
     * Returns null during the startFrame delay, {-1, 0, 0} after the last frame (again on every
     * later call), the cached frame while its timer runs, and otherwise a new {tableIndex, x, y}.
     * For example, with startFrame 2 the first two calls give null and the third gives frame 0.
     */
    public final int[] nextFrame() {
        --this.frameTimer;
        if (this.frameTimer < 0) {
            ++this.frameIndex;
            if (this.frameIndex < this.startFrame) {
                this.frameTimer = 0;
                return null;
            } else {
                this.hasHit = false;
                int flags = (Integer) ((Object[]) this.sheetData.frameData[this.dataIndex])[0];
                int[] frameList = (int[]) ((Object[]) this.sheetData.frameData[this.dataIndex])[1];
                if (this.frameIndex - this.startFrame >= frameList.length) {
                    return new int[]{-1, 0, 0};
                } else {
                    // stepX is the signed byte at bits 20-27 of flags and stepY the signed byte at
                    // bits 4-11. They are added each time a new frame starts, so the displacement
                    // grows frame by frame.
                    byte stepX = (byte) (flags >> 20);
                    byte stepY = (byte) ((flags & '\uffff') >> 4);
                    if (this.sheetData.facing == 1) {
                        this.offsetX -= stepX;
                    } else if (this.sheetData.facing == 0) {
                        this.offsetX += stepX;
                    }

                    this.offsetY += stepY;
                    int[] frame;
                    (frame = new int[3])[0] = frameList[this.frameIndex - this.startFrame] >> 24;
                    if (this.sheetData.facing == 0) {
                        frame[1] = this.anchorX + (byte) (frameList[this.frameIndex - this.startFrame] >> 16 & 255) + this.offsetX;
                    } else if (this.sheetData.facing == 1) {
                        frame[1] = -this.anchorX - (byte) (frameList[this.frameIndex - this.startFrame] >> 16 & 255) + this.offsetX;
                    }

                    frame[2] = this.anchorY + (byte) ((frameList[this.frameIndex - this.startFrame] & '\uff00') >> 8) + this.offsetY;
                    // The low byte is the hold time. A value of 3 keeps this frame for this call
                    // plus three more, four ticks in all, and 0 shows it for one tick.
                    this.frameTimer = (byte) (frameList[this.frameIndex - this.startFrame] & 255);
                    this.currentFrame = frame;
                    return this.currentFrame;
                }
            }
        } else {
            return this.currentFrame;
        }
    }
}
