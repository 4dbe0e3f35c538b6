/**
 * 游戏加载线程类
 * 负责在后台加载游戏数据和脚本
 */
final class GameLoader extends Thread {
    /** 游戏实例引用 */
    private GameCanvas game;

    /**
     * 构造函数
     * @param game 游戏实例
     */
    GameLoader(GameCanvas game) {
        this.game = game;
    }

    /**
     * 线程执行方法
     * 执行游戏初始化和加载脚本
     */
    public final void run() {
        try {
            // The load resets register 12 and clears both animation caches before reinitialising,
            // so nothing from the previous session is reused.
            this.game.controller.registers[12] = 0;
            Animation.cache.clear();
            Animation.frameTableCache.clear();
            GameCanvas.loadGame(this.game);
            // The load script runs only after initialize returns. Any exception is printed and
            // stops the rest of the load.
            this.game.controller.runScript("/script/load.scr");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
