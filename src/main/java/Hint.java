import javax.microedition.lcdui.Graphics;

public final class Hint
{
    private int x;
    private int y;

    public Hint(int tileX, int tileY)
      {
        // The x coordinate is the horizontal centre of the tile; with tileSize 16 and tileX 2 this
        // gives 40.
        this.x = tileX * GameCanvas.camera.tileSize + GameCanvas.camera.tileSize / 2;
        // The y coordinate is the bottom edge of the tile; with tileSize 16 and tileY 2 this gives
        // 48.
        this.y = (tileY + 1) * GameCanvas.camera.tileSize;
    }
    
    public final void draw(Graphics g)
    {
        int screenX = this.x - GameCanvas.camera.cameraX;
        int screenY = this.y - GameCanvas.camera.cameraY;
        // The same culling margin as SpriteObject is used, but this marker is drawn without adding
        // GameCanvas.letterbox.
        if (screenX >= -48 && screenY >= -48 && screenX <= 224 && screenY <= 256)
        {
            GameCanvas.instance.hintSprite.draw(306, g, screenX, screenY);
        }
    }
   
}
