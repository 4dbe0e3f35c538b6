import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameOverScreen extends Game {
  //构造方法
  public GameOverScreen(MIDlet midlet) {
    super.init(0, midlet, 2);
  }
  
  public final void initScreen() {
    //根据地图模式选择音乐
    if (Game.map.mode == 3) {
      super.music = new SoundPlayer("2");
    } else {
      super.music = new SoundPlayer("1");
    }
  }
  
  public final void render(Graphics g) {
    // Images are loaded on the first render only; titleImage is drawn even when loading the
    // background failed.
    if (super.background == null) {  //如果游戏背景图像未创建
      //创建游戏背景图像
      super.background = GameUtils.loadPng("/endb.png");
      
      //创建游戏结束字样图像
      super.titleImage = GameUtils.loadPng("/gamend.png");
    }

    //绘制游戏背景
    if (super.background != null) {
      g.drawImage(super.background, 0, 0, 0);
    }
    
    //绘制游戏结束字样
    g.drawImage(super.titleImage, 88, super.titleY, 17);
  }
}
