/*
 * Holds one animation state. This is a list of timed frames read from a stream, a time-based
 * player that steps through them for a set number of loops, and per-frame box records. load must
 * run before any other method, because play, draw and the box getters all index the frames array.
 * play moves the frameIndex that draw and the box getters read, and a finished run leaves
 * frameIndex on the last frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 动画帧组数据类
 * 管理动画播放控制、帧切换和精灵组渲染
 */
public final class AnimationFrameSet {
    /** 动画帧集ID */
    public short id;
    /** 精灵组数组，每个精灵组包含一组精灵部件 */
    private SpriteGroup[] frames;
    /** 当前帧索引 */
    public int frameIndex;
    /** 动画播放状态标志 */
    public boolean playing = false;
    /** 剩余循环次数 */
    public int loops = 0;
    /** 帧开始时间戳（用于控制播放速度） */
    private long startTime;

    /**
     * 从数据流加载动画帧集
     *
     * @param dataStream 数据输入流
     * @throws IOException IO异常
     */
    public final void load(DataInputStream dataStream) throws IOException {
        this.id = dataStream.readShort();
        this.frames = new SpriteGroup[dataStream.readByte()];
        int frameIndex = 0;
        while (frameIndex < this.frames.length) {
            this.frames[frameIndex] = new SpriteGroup();
            // The frame's duration in milliseconds, which play() waits out.
            this.frames[frameIndex].duration = dataStream.readShort();
            this.frames[frameIndex].parts = new SpriteAnimation[dataStream.readByte()];
            int partIndex = 0;
            while (partIndex < this.frames[frameIndex].parts.length) {
                this.frames[frameIndex].parts[partIndex] = new SpriteAnimation();
                // SpriteAnimation.read consumes each part's bytes, and the box count is read right
                // after the last part.
                this.frames[frameIndex].parts[partIndex].read(dataStream);
                 ++partIndex;
            }
            // Each record is 7 bytes: a flag byte, x and y shorts, a width byte and a height byte.
            int boxCount = dataStream.readByte();
            this.frames[frameIndex].flags = new byte[boxCount];
            this.frames[frameIndex].boxLefts = new short[boxCount];
            this.frames[frameIndex].boxTops = new short[boxCount];
            this.frames[frameIndex].boxWidths = new byte[boxCount];
            this.frames[frameIndex].boxHeights = new byte[boxCount];
            int boxIndex = 0;
            while (boxIndex < boxCount) {
                this.frames[frameIndex].flags[boxIndex] = dataStream.readByte();
                this.frames[frameIndex].boxLefts[boxIndex] = dataStream.readShort();
                this.frames[frameIndex].boxTops[boxIndex] = dataStream.readShort();
                this.frames[frameIndex].boxWidths[boxIndex] = dataStream.readByte();
                this.frames[frameIndex].boxHeights[boxIndex] = dataStream.readByte();
                ++boxIndex;
            }
            ++frameIndex;
        }
        return;
    }

    /**
     * 启动动画，或在播放中按时间推进帧
     * @param playCount 播放次数，未播放时为0则不启动
     */
    protected final synchronized void play(int playCount) {
        // playCount only matters when the set is stopped; while it is playing, the argument is
        // ignored and the call only checks timing.
        if (!this.playing) {
            if (playCount == 0) {
                return;
            }
            else {
                this.loops = playCount;
                this.playing = true;
                this.frameIndex = 0;
                this.startTime = System.currentTimeMillis();
            }
        }
        else if (System.currentTimeMillis() - this.startTime >= frames[this.frameIndex].duration) {
            this.startTime = System.currentTimeMillis();
            // This compares the index before the increment. For example, with 3 frames and
            // playCount 2 the frames shown are 0,1,2,0,1,2. Then loops reaches 0 and frameIndex is
            // stepped back from 3 to 2.
            if (frameIndex++ >= frames.length - 1) {
                --this.loops;
                // A negative playCount is never brought to 0 by this decrement, so the set keeps
                // looping.
                if (this.loops == 0) {
                    --this.frameIndex;
                    this.playing = false;
                } else {
                    this.frameIndex = 0;
                }
            }
        }
    }

    /**
     * 绘制当前帧的所有精灵部件
     * @param g 图形上下文
     * @param x 绘制X坐标
     * @param y 绘制Y坐标
     */
    protected final void draw(Graphics g, int x, int y) {
        // Once playback stops, frameIndex stays on the last frame, so draw keeps showing that
        // frame.
        frames[frameIndex].drawAll(g, x, y);
    }

    /**
     * 获取下一帧中第一个普通部件的X偏移
     * @param partIndex 未使用
     * @return X偏移，未找到则返回0
     */
    public final short getBoxX(int partIndex) {
        // This looks at the frame after the current one and wraps to frame 0 from the last. With 4
        // frames and frameIndex 3 it reads frame 0. The first box whose flag is 0 is used.
        int index = frameIndex + 1 > frames.length - 1 ? 0 : frameIndex + 1;
        for (int box = 0; box < frames[index].flags.length; ++box) {
            if (frames[index].flags[box] == 0) {
                return frames[index].boxLefts[box];
            }
        }
        return 0;
    }

    /**
     * 获取下一帧中第一个普通部件的Y偏移
     * @param partIndex 未使用
     * @return Y偏移，未找到则返回0
     */
    public final short getBoxY(int partIndex) {
        // This uses the same next-frame choice and flag-0 search as getBoxX, but returns the box's
        // top instead.
        int index = frameIndex + 1 > frames.length - 1 ? 0 : frameIndex + 1;
        for (int box = 0; box < frames[index].flags.length; ++box) {
            if (frames[index].flags[box] == 0) {
                return frames[index].boxTops[box];
            }
        }
        return 0;
    }

    /**
     * 获取下一帧中第一个普通部件的宽度
     * @param partIndex 未使用
     * @return 宽度，未找到则返回0
     */
    public final byte getBoxWidth(int partIndex) {
        // This uses the same lookup as getBoxX, and a frame with no flag-0 box gives 0.
        int index = frameIndex + 1 > frames.length - 1 ? 0 : frameIndex + 1;
        for (int box = 0; box < frames[index].flags.length; ++box) {
            if (frames[index].flags[box] == 0) {
                return frames[index].boxWidths[box];
            }
        }
        return 0;
    }

    /**
     * 获取下一帧中第一个普通部件的高度
     * @param partIndex 未使用
     * @return 高度，未找到则返回0
     */
    public final byte getBoxHeight(int partIndex) {
        int index = frameIndex + 1 > frames.length - 1 ? 0 : frameIndex + 1;
        for (int box = 0; box < frames[index].flags.length; ++box) {
            if (frames[index].flags[box] == 0) {
                return frames[index].boxHeights[box];
            }
        }
        return 0;
    }
}
