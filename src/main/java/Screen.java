import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for game screens. By default getNextState returns 1 and both key handlers return 0.
 */
public class Screen
{
    public GameMain game;
    public Graphics graphics;
    public int counter;
    public int pad;

    public int getNextState()
    {
        return 1;
    }

    public void paint(Graphics paramGraphics)
    {
    }

    public int onKey(int paramInt1, int paramInt2)
    {
        return 0;
    }

    public int onMenuKey(int paramInt)
    {
        return 0;
    }

    public void drawImage(Image paramImage, int paramInt1, int paramInt2, int paramInt3)
    {
        // A null image is skipped rather than drawn.
        if (paramImage != null)
            graphics.drawImage(paramImage, paramInt1, paramInt2, paramInt3);
    }

    public void drawRegion(Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
        // Draws the whole image with transform paramInt4 at paramInt1, paramInt2, using anchor
        // paramInt3.
        if (paramImage != null)
            graphics.drawRegion(paramImage, 0, 0, paramImage.getWidth(), paramImage.getHeight(), paramInt4, paramInt1, paramInt2, paramInt3);
    }
}
