/*
 * Decodes one sprite piece from a stream and draws it as a region of a shared sheet image. read
 * takes the sheet id, loads that sheet's image and frame table through static caches on Animation
 * keyed by the Integer id, selects the source rectangle by frame tag, then takes the draw offsets
 * and transform. Once a sheet has loaded successfully, later pieces with the same id reuse the
 * cached image and table instead of reading resources again. draw does nothing when the image
 * could not be loaded.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{

    /**
     * Read as an unsigned byte, so it ranges from 0 to 255, and used as the key for both caches.
     */
    private int sheetId;
    private byte frameTag;
    private short srcX;
    private short srcY;
    private short srcWidth;
    private short srcHeight;
    private short offsetX;
    private short offsetY;
    /**
     * Passed straight to GraphicsUtil.drawRegion as its last argument.
     */
    private byte transform;
    private Image image;

    /**
     * i and j are the anchor position, and the stored offsets shift it: an anchor of (100, 40)
     * with offset (-8, 4) draws at (92, 44).
     */
    protected final void draw(Graphics g, int i, int j)
    {
        if (image != null)
            GraphicsUtil.drawRegion(g, image, i + offsetX, j + offsetY, srcX, srcY, srcWidth, srcHeight, transform);
    }

    public final void read(DataInputStream in)
        throws IOException
    {
        // The order of reads must match the stream layout exactly: id (unsigned byte), frame tag,
        // offsets, then transform. selectFrame runs before the offsets are read because it needs
        // sheetId to be set.
        sheetId = in.readUnsignedByte();
        // The id is boxed so it can serve as the cache key.
        image = loadImage(new Integer(sheetId));
        frameTag = in.readByte();
        selectFrame(frameTag);
        offsetX = in.readShort();
        offsetY = in.readShort();
        transform = in.readByte();
    }

    private Image loadImage(Integer sheetId)
    {
        Image sheet = null;
        if (!Animation.cache.containsKey(sheetId))
            try
            {
                // The image resource has no extension: id 7 reads /ani/7, while its frame table is
                // /ani/7.bin.
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/ani/").append(sheetId).toString()));
                byte[] body;
                try
                {
                    // The body is prefixed by its length as an int and is then read byte by byte.
                    body = new byte[dis.readInt()];
                    for (int i = 0; i < body.length; i++)
                        body[i] = dis.readByte();
                }
                finally
                {
                    dis.close();
                }

                // The stored data lacks the PNG header and trailer; wrap it before decoding
                byte[] png = new byte[GraphicsUtil.pngHeader.length + body.length + GraphicsUtil.pngTrailer.length];
                int i = 0;
                for (int j = 0; j < GraphicsUtil.pngHeader.length; j++)
                    png[i + j] = GraphicsUtil.pngHeader[j];

                i += GraphicsUtil.pngHeader.length;
                for (int j = 0; j < body.length; j++)
                    png[i + j] = body[j];

                i += body.length;
                for (int j = 0; j < GraphicsUtil.pngTrailer.length; j++)
                    png[i + j] = GraphicsUtil.pngTrailer[j];

                sheet = Image.createImage(png, 0, png.length);
                // Only a successful decode is cached; after an IOException nothing is stored, so
                // the next call tries again.
                Animation.cache.put(sheetId, sheet);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
        else
            sheet = (Image)Animation.cache.get(sheetId);
        return sheet;
    }

    /**
     * Loads the frame table "/ani/<id>.bin" once and caches it in Animation.frameTableCache. Each row
     * holds a tag, x and y as shorts, and width and height as unsigned bytes (0 to 255). Returns
     * null on I/O failure.
     */
    private static int[][] loadFrames(Integer sheetId)
    {
        int frameCount[][] = null;
        if (!Animation.frameTableCache.containsKey(sheetId))
            try
            {
                DataInputStream in = new DataInputStream(SpriteAnimation.class.getResourceAsStream((new StringBuffer()).append("/ani/").append(sheetId).append(".bin").toString()));
                // The leading short is read only to advance the stream, and i is then reused as
                // the loop counter.
                int i = in.readShort();
                int j = in.readByte();
                frameCount = new int[j][5];
                for (i = 0; i < j; i++)
                {
                    frameCount[i][0] = in.readByte();
                    frameCount[i][1] = in.readShort();
                    frameCount[i][2] = in.readShort();
                    frameCount[i][3] = in.readUnsignedByte();
                    frameCount[i][4] = in.readUnsignedByte();
                }

                in.close();
                Animation.frameTableCache.put(sheetId, frameCount);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
        else
            frameCount = (int[][])Animation.frameTableCache.get(sheetId);
        return frameCount;
    }

    private void selectFrame(byte frameTag)
    {
        int frames[][] = loadFrames(new Integer(sheetId));
        // The first row with a matching tag wins; if none matches, the source rectangle keeps its
        // earlier values, which are zero on a fresh object.
        for (int i = 0; i < frames.length; i++)
            if (frames[i][0] == frameTag)
            {
                srcX = (short)frames[i][1];
                srcY = (short)frames[i][2];
                srcWidth = (short)frames[i][3];
                srcHeight = (short)frames[i][4];
                break;
            }

    }
}
