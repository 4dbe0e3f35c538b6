import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite {
    private int imageId;
    private byte transform;
    private Image image;

    /**
     * The image is fetched once here and is not re-fetched when drawing.
     */
    public ImageSprite(int imageId, byte transform) {
        this.imageId = imageId;
        this.transform = transform;
        this.image = GameCanvas.camera.getImage(this.imageId);
    }

    /**
     * An imageId of 0 or below, or a missing image, draws nothing. transform is passed as the
     * drawRegion transform.
     */
    public final void draw(Graphics graphics, int x, int y) {
        if (this.imageId > 0){
            if(this.image != null){
                GraphicsUtil.drawRegion(graphics, this.image, x, y, 0, 0, this.image.getWidth(), this.image.getHeight(), this.transform);
            }
        }
    }
}
