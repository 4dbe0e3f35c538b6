import javax.microedition.lcdui.Graphics;

public final class TileMarker
{
    private int x;
    private int y;

    public TileMarker(int tileX, int tileY)
      {
        // The x coordinate is the horizontal centre of the tile; with tileSize 16 and tileX 2 this
        // gives 40.
        this.x = tileX * Game.map.tileSize + Game.map.tileSize / 2;
        // The y coordinate is the bottom edge of the tile; with tileSize 16 and tileY 2 this gives
        // 48.
        this.y = (tileY + 1) * Game.map.tileSize;
    }
    
    public final void draw(Graphics g)
    {
        int x2 = this.x - Game.map.cameraX;
        int y2 = this.y - Game.map.cameraY;
        // The same culling margin as SpriteObject is used, but this marker is drawn without adding
        // Game.cameraShift.
        if (x2 >= -48 && y2 >= -48 && x2 <= 224 && y2 <= 256)
        {
            Game.animations.items.draw(306, g, x2, y2);
        }
    }
   
}
