/*
 * Bundles box data with animation parts; drawAll draws every part at one screen position in array
 * order, so later parts cover earlier ones.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteGroup {
    public byte[] flags;
    public byte[] boxWidths;
    public byte[] boxHeights;
    public SpriteAnimation[] parts;
    public short duration;
    public short[] boxLefts;
    public short[] boxTops;

    protected final void drawAll(Graphics graphics, int screenX, int screenY) {
        for (int index = 0; index < this.parts.length; index++){
            this.parts[index].draw(graphics, screenX, screenY);
        }
    }
}
