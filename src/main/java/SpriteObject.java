/*
 * A map actor that does nothing on each tick and only draws one of two fixed animations at its
 * position relative to the camera.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 地图上的精灵对象类
 * 根据类型绘制不同的动画
 */
public final class SpriteObject extends Actor {
    /** 精灵类型：0使用角色动画，其它值使用另一组动画 */
    private int type;

    /**
     * 构造函数
     * @param which 精灵类型
     * @param x X坐标
     * @param y Y坐标
     */
    public SpriteObject(int which, int x, int y) {
        type = which;
        // The stored point is the given point moved 11 right and 20 down, and draw works from this
        // point.
        this.x = x + 11;
        this.y = y + 20;
    }

    /**
     * 绘制精灵对象，仅在屏幕范围附近时绘制
     * - type=0: 绘制动画305
     * - 其它: 绘制动画310
     */
    protected final void draw(Graphics g) {
        int drawX = x - GameCanvas.camera.cameraX;
        int drawY = y - GameCanvas.camera.cameraY;
        // The cull test uses camera-relative coordinates, before the letterbox offset is added to
        // y.
        if (drawX >= -48 && drawY >= -48 && drawX <= 224 && drawY <= 256) {
            if (type == 0)
                GameCanvas.instance.mapSprite.draw(305, g, drawX, drawY + GameCanvas.letterbox);
            else
                GameCanvas.instance.rockSprite.draw(310, g, drawX, drawY + GameCanvas.letterbox);
        }
    }

    /** 精灵对象的空实现方法 */
    protected final void update() {}
    protected final void onTick() {}
    protected final void reloadGraphics() {}
    protected final void releaseGraphics() {}
}
