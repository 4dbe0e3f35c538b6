import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameOverScreen extends GameCanvas {
  //构造方法
  public GameOverScreen(MIDlet midlet) {
    super.startGame(0, midlet, 2);
  }
  
  public final void updateScene() {
    //根据地图模式选择音乐
    if (GameCanvas.camera.mapMode == 3) {
      super.scene = new SoundPlayer("2");
    } else {
      super.scene = new SoundPlayer("1");
    }
  }
  
  public final void drawOverlay(Graphics g) {
    // Images are loaded on the first drawOverlay only; overlayImage is drawn even when loading the
    // background failed.
    if (super.bgImage == null) {  //如果游戏背景图像未创建
      //创建游戏背景图像
      super.bgImage = GraphicsUtil.loadImage("/endb.png");
      
      //创建游戏结束字样图像
      super.overlayImage = GraphicsUtil.loadImage("/gamend.png");
    }

    //绘制游戏背景
    if (super.bgImage != null) {
      g.drawImage(super.bgImage, 0, 0, 0);
    }
    
    //绘制游戏结束字样
    g.drawImage(super.overlayImage, 88, super.scrollOffset, 17);
  }
}
