import javax.microedition.lcdui.Image;

// A loaded image of Resources.images.
public final class ImageSlot {
    public Image image;

    public ImageSlot(Image image) {
        this.image = image;
    }

    public final void release() {
        // The slot stays in Resources.images with no image, and drawStill skips it.
        image = null;
    }
}
