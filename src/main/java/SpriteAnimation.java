/*
 * Plays a fixed sequence of composite frames. Each frame is drawn by clearing the screen to white
 * and stamping several images at offsets from the screen centre. A caller steps the counter with
 * advance, which reports true once twenty steps have passed, and calls draw to render the current
 * frame. The images array must be assigned from outside before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

    /**
     * Each row is a half-open [start, end) slice of frameParts rows; frame 3 maps to range 1, so
     * it draws rows 2 and 3.
     */
    public int[][] frameRanges;
    /**
     * Rows are {image index, x, y}; image indices reach 12, so images needs at least 13 entries.
     */
    public int[][] frameParts;
    public Image[] images;
    public int frame = 0;

    public SpriteAnimation() {
        images = null;
        frame = 0;
        frameRanges = new int[][] {
            { 0, 2 },
            { 2, 4 },
            { 4, 8 },
            { 8, 13 },
            { 13, 18 },
            { 18, 24 },
            { 24, 30 },
            { 30, 37 },
            { 37, 44 },
            { 44, 51 }
        };
        frameParts = new int[][] {
            { 0, 19, 96 },
            { 0, 40, 117 },
            { 1, 16, 93 },
            { 1, 37, 114 },
            { 2, 11, 88 },
            { 2, 32, 109 },
            { 8, 40, 75 },
            { 8, 61, 96 },
            { 3, 12, 89 },
            { 3, 33, 110 },
            { 4, 29, 106 },
            { 9, 37, 72 },
            { 9, 58, 93 },
            { 3, 12, 89 },
            { 3, 33, 110 },
            { 4, 29, 106 },
            { 10, 32, 67 },
            { 10, 53, 88 },
            { 3, 12, 89 },
            { 3, 33, 110 },
            { 4, 29, 106 },
            { 11, 33, 68 },
            { 11, 54, 89 },
            { 12, 50, 85 },
            { 3, 12, 89 },
            { 3, 33, 110 },
            { 4, 29, 106 },
            { 11, 33, 68 },
            { 11, 54, 89 },
            { 12, 50, 85 },
            { 3, 12, 89 },
            { 3, 33, 110 },
            { 4, 29, 106 },
            { 11, 33, 68 },
            { 11, 54, 89 },
            { 12, 50, 85 },
            { 5, 38, 92 },
            { 3, 12, 89 },
            { 3, 33, 110 },
            { 4, 29, 106 },
            { 11, 33, 68 },
            { 11, 54, 89 },
            { 12, 50, 85 },
            { 6, 38, 92 },
            { 3, 12, 89 },
            { 3, 33, 110 },
            { 4, 29, 106 },
            { 11, 33, 68 },
            { 11, 54, 89 },
            { 12, 50, 85 },
            { 7, 38, 92 }
        };
    }
    
    /**
     * advance and draw read these arrays, so neither may be called after this.
     */
    public final void release() {
        images = null;
        frameParts = null;
        frameRanges = null;
    }

    public final boolean advance() {
    	frame++;
        // With ten ranges, this ends the animation when frame reaches 20.
        if (frame >= frameRanges.length + 10) {
            return true;
        }
        return false;
    }

    public final void draw(Graphics g, int width, int height) {
        int frameIndex = frame;
        // Frames 0 and 1 draw nothing, not even the white fill; frame 2 shows range 0.
        if (frame > 1 && frame - 2 < frameRanges.length + 10) {
            // After the last frame, keep showing it until the animation ends
            if (frame - 2 >= frameRanges.length) {
                // Clamps to the last range: from frame 12 on, range 9 is drawn, just as at frame
                // 11.
                frameIndex = frameRanges.length + 1;
            }
            int offsetX = 0;
            int offsetY = 0;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            for (int i = frameRanges[frameIndex - 2][0]; i < frameRanges[frameIndex - 2][1]; i++) {
                // Part coordinates are relative to a point (88, 104) placed at the screen centre,
                // so part {0, 19, 96} lands 69 pixels left of and 8 pixels above the centre.
                offsetX = frameParts[i][1] - 88;
                offsetY = frameParts[i][2] - 104;
                g.drawImage(images[frameParts[i][0]], (width >> 1) + offsetX, (height >> 1) + offsetY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
