/*
 * Base for placed game objects: subclasses draw, update and manage their graphics, and the tile
 * getters divide pixel position by the shared camera's tileSize.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    protected int x;
    protected int y;
    protected int id;
    private int timer;
    protected abstract void draw(Graphics graphics);

    protected abstract void update();

    protected abstract void onTick();

    protected abstract void reloadGraphics();

    protected abstract void releaseGraphics();

    protected final void tickTimer() {
        // Post-increment tests the old value, so onTick runs on every 21st call.
        if (this.timer++ >= 20) {
            this.onTick();
            this.timer = 0;
        }
    }

    protected final int getTileX() {
        return this.x / GameCanvas.camera.tileSize;
    }

    protected final int getTileY() {
        return this.y / GameCanvas.camera.tileSize;
    }
}
