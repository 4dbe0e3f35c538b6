import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    private static long frameCount = 0;
    public static Vector entities = new Vector(); // 实体列表
    public Vector items = new Vector();
    public Vector effects = new Vector();
    private Vector hints = new Vector(); // 帮助列表
    /**
     * Face 0, style 0 and size 8 are the system face, plain style and small size.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    private static int charWidth = font.stringWidth("\u4e00");
    public static GameData gameData; // 游戏全局数据
    protected static Camera camera;
    Controller camera2;
    public boolean flagX = false;
    public boolean busy2 = false; // 红白闪屏状态
    private boolean awaitingInput;
    private Image dialogImage; // 对话框标题图片
    private final int[] shakeOffsets = { -1, -2, 1, 2, -1, -2, 1, 2 };
    private int shakeIndex = 0;
    private boolean shaking; // 震屏状态
    public boolean drawBorders; // 地图 5、6 的雨线特效状态
    private boolean dialogOpen; // 显示标题对话框状态
    private int titleTimer; // 标题对话框停留时间
    private int titleStep; // 标题对话框动画变量
    public static int actorIndex = 0;
    public static int letterbox = 0; // 上下黑边高度
    private boolean showFlash = false; // 显示闪烁图片状态
    private int flashTimer = 0; // 闪烁计时
    private Image compassImage;
    private boolean panelSwap;
    private Image panelImage;
    private int panelTimer;
    private int menuHeight; // 菜单高度
    private int menuTop;
    public int lastScreenId;
    private String title2; // 对话标题
    private String[] lines3; // 对话内容
    private int pageIndex2; // 页面索引
    private int pageCount;
    private int actorDrawLimit;

    public final void releaseMemory() {
        this.awaitingInput = false;
        // Input waiting and the controller are stopped before collecting garbage.
        this.camera2.active = false;
        System.gc();
    }

    public final void startShake() {
        // The offsets alternate sign so the view jitters back and forth.
        this.shakeIndex = 7;
        this.shaking = true;
    }

    public final void showTitle() {
        this.dialogImage = ImageLoader.getImage("\u7075\u4e91");
        // The title dialog stays up for 50 timer ticks and its animation restarts from step 0.
        this.titleTimer = 50;
        this.titleStep = 0;
        this.dialogOpen = true;
    }

    public final void setTextPages(String text, int screenId, String title) {
        // Text is wrapped to 210 px so it fits inside the 240-px-wide screen with margins.
        this.lines3 = Util.wrapText(font, text, 210);
        lastScreenId = screenId;
        this.title2 = title;
        // 每页 10 行
        if (this.lines3.length % 10 == 0) {
            this.pageCount = this.lines3.length / 10 - 1;
        } else {
            this.pageCount = this.lines3.length / 10;
        }
        this.pageIndex2 = 0;
        setScene(6);
    }

    private void paintScene(Graphics graphics) {
        if (camera2.states[11] == 0) {
            if (this.shaking) {
                // The same offset is subtracted again before the overlays, so rain, the letterbox
                // and the flash image stay unshaken; shakeIndex must not change in between or the
                // canvas ends up shifted.
                graphics.translate(this.shakeOffsets[shakeIndex], this.shakeOffsets[shakeIndex]); // 屏幕震动
            }
            if (this.busy2) {
                // frameCount values 2 and 3 of each group of four give white, and 0 and 1 give
                // red.
                if (frameCount % 4 > 1) {
                    graphics.setColor(0xFFFFFF);
                } else {
                    graphics.setColor(0xFF0000);
                }
                graphics.fillRect(0, 0,
                        240,
                        320);
            }
            camera.drawBackground(graphics);
            if (camera.mode == 0) {
                for (int i = 0; i < effects.size(); i++) {
                    ((DrawItem) effects.elementAt(i)).paint(graphics);
                }
                // The loop counter is the static actorIndex, so after the loop it equals
                // entities.size().
                for (actorIndex = 0; actorIndex < entities.size(); actorIndex++) {
                    DrawItem actor = (DrawItem) entities.elementAt(actorIndex);
                    // The layer with a given index is drawn just before the actor at that index;
                    // the layer at actorDrawLimit goes on top of all actors.
                    if (actorIndex < actorDrawLimit) {
                        drawLayer(graphics, actorIndex);
                    }
                    actor.paint(graphics);
                }
                drawLayer(graphics, actorDrawLimit);
                // The foreground is only painted in mode 0; otherwise the scene ends at the actor
                // layers.
                camera.drawForeground(graphics);
            } else {
                for (int i = 0; i < effects.size(); i++) {
                    ((DrawItem) effects.elementAt(i)).paint(graphics);
                }
                for (actorIndex = 0; actorIndex < entities.size(); actorIndex++) {
                    DrawItem actor = (DrawItem) entities.elementAt(actorIndex);
                    if (actorIndex < actorDrawLimit) {
                        drawLayer(graphics, actorIndex);
                    }
                    actor.paint(graphics);
                }
                drawLayer(graphics, actorDrawLimit);
            }
            for (int i = 0; i < hints.size(); i++) {
                ((Hint) hints.elementAt(i)).paint(graphics);
            }
            if (camera2.states[12] == 1) {
                if (this.panelImage != null) {
                    // 以玩家为中心的 135x135 视窗，其余部分涂黑
                    int x = gameData.playerX - 60 - camera.viewX;
                    int y = gameData.playerY - 81 - camera.viewY;
                    graphics.setGrayScale(0);
                    graphics.setClip(0, 0, 240, 320);
                    // These four strips black out everything above, left of, right of and below
                    // the window; a negative width or height just draws nothing.
                    graphics.fillRect(0, 0, 240, y);
                    graphics.fillRect(0, 0, x, 320);
                    graphics.fillRect(x + 135, 0, 240 - (x + 135), 320);
                    graphics.fillRect(0, y + 135, 240, 320 - (y + 135));
                    // Clipping to the window makes only one 135-px-wide frame of the strip show;
                    // drawing at x - 135 shows the second frame instead.
                    graphics.setClip(x, y, 135, 135);
                    if (this.panelSwap) {
                        graphics.drawImage(this.panelImage, x, y, 0);
                    } else {
                        graphics.drawImage(this.panelImage, x - 135, y, 0);
                    }
                    // Post-increment means the frame swaps when the timer reads 2, so each frame
                    // holds for three paints.
                    if (this.panelTimer++ >= 2) {
                        this.panelSwap = !this.panelSwap;
                        this.panelTimer = 0;
                    }
                } else {
                    // The image loads lazily, so the first paint with states[12] == 1 shows no
                    // dark mask.
                    this.panelImage = Util.loadImage("/cl.png");
                }
            }
            if (this.shaking) {
                graphics.translate(-this.shakeOffsets[shakeIndex], -this.shakeOffsets[shakeIndex]);
            }
            if (this.drawBorders) {
                Graphics gfx = graphics;
                if (camera.mapId == 5 || camera.mapId == 6) {
                    gfx.setClip(0, 0, 240, 320);
                    gfx.setColor(16777215);
                    for (int i = 0; i < 10; i++) {
                        // x starts at 5 and y stops at 310, so each slanted streak, 5 px left and
                        // 10 px down, stays inside 240x320.
                        int rx = Util.random(5, 240);
                        int ry = Util.random(0, 310);
                        gfx.drawLine(rx, ry, rx - 5, ry + 10);
                    }
                }
            }
            if (camera.mapId == 3) {
                Graphics gfx = graphics;
                graphics.setClip(0, 0, 240, 320);
                int coin;
                if ((coin = Util.random(1, 2)) == 1) {
                    gfx.setColor(0);
                } else {
                    gfx.setColor(16777215);
                }
                // One random black or white vertical line is drawn per frame on map 3.
                int x = Util.random(0, 240);
                gfx.drawLine(x, 0, x, 320);
            }
            // The clip is reset because the panel mask may have left it at the 135x135 window,
            // which would cut off the letterbox bars.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, letterbox);
            // Bars are drawn last in the scene so they cover effects, hints and rain alike.
            graphics.fillRect(0, 320 - letterbox, 240, letterbox);
        }
        // The flash image is drawn outside the states[11] check, so it shows even when the scene
        // is not painted.
        if (this.showFlash) {
            // Visible for 3 of every 5 timer values, which gives the blink.
            if (this.flashTimer % 5 < 3) {
                graphics.setClip(0, 0, 240, 320);
                // Anchor 33 is HCENTER | BOTTOM, so the image is centred over the player with its
                // bottom edge 40 px above the player point.
                graphics.drawImage(this.compassImage, gameData.playerX - camera.viewX, gameData.playerY - camera.viewY - 40, 33);
            }
        }
    }

    // 按当前地图与剧情进度添加提示
    public final void updateHints() {
        // The list is cleared first, so each call leaves at most one hint, and none for maps or
        // progress values not listed.
        hints.removeAllElements();
        switch (camera.mapId) {
            case 2:
                switch (gameData.progress[1]) {
                    case 6:
                    case 9:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(7, 25));
                        return;
                }
                return;
            case 3:
                return;
            case 4:
                switch (gameData.progress[1]) {
                    case 6:
                    case 9:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(18, 1));
                        return;
                }
                return;
            case 5:
                switch (gameData.progress[1]) {
                    case 9:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(1, 5));
                        return;
                }
                return;
            case 6:
                switch (gameData.progress[1]) {
                    case 9:
                        hints.addElement(new Hint(21, 14));
                        return;
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(1, 3));
                        return;
                }
                return;
            case 7:
                switch (gameData.progress[1]) {
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(7, 19));
                        return;
                }
                return;
            case 8:
                switch (gameData.progress[1]) {
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(0, 7));
                        return;
                }
                return;
            case 9:
                switch (gameData.progress[1]) {
                    case 14:
                        hints.addElement(new Hint(11, 9));
                        return;
                    case 16:
                    case 17:
                        hints.addElement(new Hint(16, 1));
                        return;
                    case 26:
                        hints.addElement(new Hint(0, 7));
                        return;
                }
                return;
            case 10:
                switch (gameData.progress[1]) {
                    case 18:
                    case 19:
                    case 26:
                        hints.addElement(new Hint(11, 29));
                        return;
                    case 16:
                    case 17:
                        hints.addElement(new Hint(19, 1));
                        return;
                }
                return;
            case 11:
                switch (gameData.progress[1]) {
                    case 18:
                    case 19:
                    case 26:
                        hints.addElement(new Hint(18, 29));
                        return;
                    case 16:
                    case 17:
                        hints.addElement(new Hint(19, 1));
                        return;
                }
                return;
            case 12:
                switch (gameData.progress[1]) {
                    case 18:
                    case 19:
                    case 26:
                        hints.addElement(new Hint(5, 29));
                        return;
                }
                return;
            case 13:
                return;
            case 14:
                switch (gameData.progress[1]) {
                    case 26:
                        hints.addElement(new Hint(0, 17));
                        return;
                }
                return;
            case 15:
                return;
            case 16:
                // A hint is added only at progress 29, at 30, or at 33 and above.
                if (gameData.progress[1] != 29 && gameData.progress[1] != 30 && gameData.progress[1] < 33) {
                    return;
                }
                hints.addElement(new Hint(7, 19));
                return;
            case 17:
                if (gameData.progress[1] != 29 && gameData.progress[1] != 30 && gameData.progress[1] < 33) {
                    return;
                }
                hints.addElement(new Hint(0, 14));
                return;
            case 18:
                // Unlike maps 16 and 17, progress 29 adds no hint here.
                if (gameData.progress[1] != 30 && gameData.progress[1] < 33) {
                    return;
                }
                hints.addElement(new Hint(0, 12));
                return;
            case 19:
                if (gameData.progress[1] >= 33) {
                    hints.addElement(new Hint(0, 18));
                }
                return;
            case 20:
                if (gameData.progress[1] >= 33) {
                    hints.addElement(new Hint(7, 19));
                }
                return;
            case 21:
                if (gameData.progress[1] >= 33) {
                    hints.addElement(new Hint(0, 7));
                }
                return;
            case 22:
                if (gameData.progress[1] >= 34) {
                    hints.addElement(new Hint(0, 10));
                }
                return;
            case 23:
                if (gameData.progress[1] >= 35) {
                    hints.addElement(new Hint(8, 4));
                }
                return;
            case 24:
                if (gameData.progress[1] >= 35) {
                    hints.addElement(new Hint(29, 17));
                }
                return;
            case 25:
                if (gameData.progress[1] >= 35) {
                    hints.addElement(new Hint(14, 29));
                }
                return;
            case 26:
                if (gameData.progress[1] >= 36) {
                    hints.addElement(new Hint(7, 1));
                }
                return;
            case 27:
                if (gameData.progress[1] >= 38) {
                    hints.addElement(new Hint(3, 3));
                }
                return;
            case 28:
                if (gameData.progress[1] >= 38) {
                    hints.addElement(new Hint(16, 1));
                }
                return;
            case 29:
                if (gameData.progress[1] >= 40) {
                    hints.addElement(new Hint(10, 1));
                }
                return;
            case 30:
                if (gameData.progress[1] >= 40) {
                    hints.addElement(new Hint(5, 1));
                }
                return;
            case 31:
                return;
            case 101:
                switch (gameData.progress[1]) {
                    case 16:
                    case 17:
                    case 26:
                        hints.addElement(new Hint(7, 25));
                        return;

                }
                return;
            case 104:
                // Map 104 always gets this hint, whatever the progress.
                hints.addElement(new Hint(5, 1));
                return;
        }
    }

    public static void setLetterbox(int value) {
        if (value == 0) {
            letterbox = 0;
        } else {
            // value is the visible height; 240 gives (320 - 240) / 2 = 40 px bars at the top and
            // bottom.
            letterbox = (320 - value) / 2;
        }
    }

    private void clearFlash() {
        showFlash = false;
        compassImage = null;
    }

    public final void showMenu(int id) {
        lastScreenId = 3;
        lines3 = MenuText.getLines();
        // The 10 extra pixels are padding; with fontHeight 16 and 5 lines the height is 90 and
        // menuTop is (320 - 90) / 2 = 115.
        menuHeight = fontHeight * lines3.length + 10;
        menuTop = (320 - menuHeight) / 2;
        setScene(23);
    }

    private void paintMenu(Graphics graphics) {
        drawFrame(graphics, 3, menuTop, 234, menuHeight, 0);
        // The clip is inset 3 px from the frame's top and bottom so text cannot overdraw the
        // border.
        graphics.setClip(0, menuTop + 3, 240, menuHeight - 6);
        for (int i = 0; i < lines3.length; i++) {
            Util.drawBorderedText(graphics, lines3[i], 12, menuTop + 5 + i * fontHeight, 0, 4330753, 16777215);
        }
    }
}
