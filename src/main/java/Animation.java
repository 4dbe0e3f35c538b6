/*
 * Loads an /ani/ resource into frame sets and forwards play, draw, done and frame-index calls to
 * the set whose id matches. Each AnimationFrameSet keeps its own playback state, so a set advances
 * only when play is called for its id.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * 动画类，管理一个完整的动画资源
 * 动画文件包含多个动画帧组，每个帧组对应不同的动画状态
 */
public final class Animation
{
    /** 静态缓存Hashtable */
    public static Hashtable cache = new Hashtable();
    /**
     * GameLoader.run clears this together with cache before a game load, and neither map is read
     * in this class.
     */
    public static Hashtable frameTableCache = new Hashtable();
    private AnimationFrameSet[] frames;

    public Animation(String name)
      {
        super();
        DataInputStream dataInputStream = null;
        StringBuffer string = new StringBuffer();
        string.append("/ani/");
        string.append(name);
        // The suffix is added only when ".bin" appears nowhere in the name, so "hero" becomes
        // /ani/hero.bin and "hero.bin" is used as given.
        if (name.indexOf(".bin") == -1)
          {
            string.append(".bin");
          }
        try
        {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(string.toString()));
            dataInputStream.readShort();
            // The count is a signed byte, so a file can hold at most 127 frame sets.
            this.frames = new AnimationFrameSet[dataInputStream.readByte()];
            for (int frameIndex = 0; frameIndex < this.frames.length; ++frameIndex)
            {
                this.frames[frameIndex] = new AnimationFrameSet();
                // Each set reads its own records in turn, so the stream position after one set is
                // where the next one begins.
                this.frames[frameIndex].load(dataInputStream);
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (dataInputStream != null)
                {
                    dataInputStream.close();
                }
            }
            catch (Exception exStream)
            {}
        }
    }

    /**
     * 播放动画
     * 启动或推进指定帧集的动画播放
     * @param id 帧集ID
     * @param playCount 播放次数，未播放时为0则不启动
     */
    public final void play(int id, int playCount)
    {
        AnimationFrameSet frameSet = findFrame(id);
        if (frameSet != null)
          {
            frameSet.play(playCount);
        }
    }
    
    /**
     * 绘制指定帧集的动画
     * @param which 帧集ID
     * @param paint 图形上下文
     * @param posX X坐标
     * @param posY Y坐标
     */
    public final void draw(int which, Graphics paint, int posX, int posY)
    {
        AnimationFrameSet frameSet = findFrame(which);
        if (frameSet != null)
          {
            frameSet.draw(paint, posX, posY);
        }
    }

    /**
     * 查找指定ID的动画帧集
     *
     * @param id 要查找的帧集ID
     * @return 找到的动画帧集，未找到则返回null
     */
    public final AnimationFrameSet findFrame(int id)
    {
        // Ids are compared in file order, so if two sets share an id the earlier one wins and the
        // later one is never reached.
        for (int i = 0; i < this.frames.length; i++)
          {
            if (this.frames[i].id == id)
              {
                return this.frames[i];
            }
        }
        return null;
    }

    /**
     * 判断动画是否播放完成
     *
     * @param id 帧集ID
     * @return true如果播放完成或找不到动画，false如果正在播放
     */
    public final boolean isDone(int id)
    {
        AnimationFrameSet frameSet = this.findFrame(id);
        return frameSet == null || frameSet.playing == false;
    }

    /**
     * 设置动画帧索引
     *
     * @param id 帧集ID
     * @param frameIndex 目标帧索引
     */
    public final void setFrameIndex(int id, int frameIndex)
    {
        AnimationFrameSet frameSet = this.findFrame(id);
        if (frameSet != null)
          {
            // The value must lie within the set's frame count, because draw uses it directly as an
            // array index.
            frameSet.frameIndex = frameIndex;
        }
    }

}
