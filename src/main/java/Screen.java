/*
 * Base screen whose default key handlers return 0, whose getNextState returns 1 and whose paint
 * draws nothing; subclasses override these.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Screen
{
    public GameMain game;
    public Graphics graphics;
    public int counter;
    public int state;

    public int getNextState()
    {
        return 1;
    }

    public void paint(Graphics g)
    {
    }

    public int onKey(int keyCode, int gameAction)
    {
        return 0;
    }

    public int onKeyRepeated(int keyCode)
    {
        return 0;
    }

    /**
     * Both draw helpers skip null images and draw through the graphics field, so paint must assign
     * it first.
     */
    public void drawImage(Image image, int x, int y, int anchor)
    {
        if (image != null)
            graphics.drawImage(image, x, y, anchor);
    }

    public void drawRegion(Image image, int x, int y, int anchor, int transform)
    {
        // Draws the whole image with the given transform at x, y, using the given
        // anchor.
        if (image != null)
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
