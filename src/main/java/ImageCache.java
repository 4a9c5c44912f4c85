/*
 * Keeps up to 110 loaded MIDP images in numbered slots and draws them with anchors turned into
 * top-left coordinates by hand. loadImage reads the path at one index of imagePaths into a chosen
 * slot, so table index and slot index are independent and one file can sit in several slots;
 * loadImageFromPath takes any path instead. Every draw method reads its image from a slot, so that
 * slot must be loaded first. drawImageTransformed hands nonzero transforms to drawImageRegion,
 * which uses keepsSize to tell whether the drawn box has the region's width and height or the two
 * swapped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache
{
    /**
     * A slot stays null until it is loaded, and again after a failed load or releaseImage.
     */
    private static Image[] images = new Image[110];

     /**
      * Indexed by the imgIndex passed to loadImage; some files appear at more than one index.
      */
     private static String[] imagePaths = new String[]
     {
         "/logo.png", //0
         "/anykey.png", //1
         "/menu.png", //2
         "/cavename.png", //3
         "/key.png", //4
         "/rmenu.png", //5
         "/star.png", //6
         "/hand.png", //7
         "/option.png", //8 
         "/star.png", //9 
         "/b1.png", //10
         "/b2.png", //11
         "/b3.png", //12
         "/b4.png", //13
         "/b5.png", //14
         "/b6.png", //15
         "/b7.png", //16
         "/head01.png", //17
         "/dialog.png", //18
         "/dialogback.png", //19         
         "/man1.png", //20
         "/man2.png", //21
         "/man3.png", //22
         "/man4.png",
         "/man5.png",
         "/man6.png",
         "/man7.png", //26
         "/head01.png", //27
         "/head02.png", //28
         "/rmenu.png", //29
         "/boxcolor.png",//30
         "/menubox.png",//31
         "/menustr.png",
         "/gate.png",
         "/man.png",
         "/door.png",
         "/p.png",
         "/back0.png",
         "/arrow0.png",
         "/rote0.png",
         "/player1.png",
         "/player2.png",
         "/head1.png",
         "/head2.png",
         "/box.png",
         "/time.png", // 45
         "/money.png",
         "/top.png",
         "/eat.png",
         "/spider.png",
         "/blood.png",
         "/web1.png",
         "/show.png",
         "/smallnum.png",
         "/pausehand.png",
         "/pausestr.png",
         "/pausehand.png",
         "/show.png",
         "/uad.png",//58
         "/largenum.png",
         "/victory.png",
         "/skip.png",
         "/floor.png", //62
         "/alpha20.png",
         "/menustr1.png",
         "/vic.png",
         "/fail.png",
         "/help.png" //67
     };

    /**
     * Indexed by transform value 0 to 7, the range of the Sprite transform constants: 0 to 3 draw
     * the region width by height, while 4 to 7 rotate it by 90 or 270 degrees and swap the two.
     */
    private static boolean[] keepsSize = new boolean[] //true where the transform keeps width and height unswapped
    {
        true, //0
        true, //1
        true, //2
        true, //3
        false, //4
        false, //5
        false, //6
        false,
    };

    public static final int getImageWidth(int index)
    {
        return images[index].getWidth();
    }

    public static final void drawImageAnchored(Graphics g, int imageIndex, int x, int y, int anchor)
    {
        // An anchor of 0 is passed straight through, which MIDP treats as top-left.
        if (anchor == 0)
        {
            g.drawImage(images[imageIndex], x, y, anchor);
            return;
        }

        int width = getImageWidth(imageIndex);

        // RIGHT wins over HCENTER if both are set; a 40 pixel wide image centred at x=100 gets its
        // left edge at 80.
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= width;
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= width / 2;
        }

        int height = images[imageIndex].getHeight();

        // VCENTER wins over BOTTOM; a 30 pixel tall image centred at y=50 gets its top at 35, and
        // other vertical flags leave y as the top.
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }

        g.drawImage(images[imageIndex], x, y, 0);
    }

    public static final void drawImageTransformed(Graphics g, int imageIndex, int x, int y, int type, int anchor)
    {
        // Transform 0 uses the platform's own anchor handling, and a negative type draws nothing.
        if (type == 0)
        {
            g.drawImage(images[imageIndex], x, y, anchor);
        }

        if (type > 0)
        {
            drawImageRegion(g, imageIndex, 0, 0, images[imageIndex].getWidth(),
                     images[imageIndex].getHeight(), type, x, y, anchor);
        }
    }

    public static final void drawImageRegion(Graphics g, int imageIndex, int srcX, int srcY,
                                                int width, int height, int type, int x, int y, int anchor)
    {
        if (anchor == 0)
        {
            g.drawRegion(images[imageIndex], srcX, srcY, width, height, type, x, y, anchor);
            return;
        }
        
        // type must be 0 to 7 to index keepsSize. For a 20 by 10 region with type 5, a RIGHT
        // anchor at x=100 shifts x by the drawn width 10, giving 90.
        if ((anchor & Graphics.RIGHT) != 0)
        {
            if (keepsSize[type])
            {
                x -= width;
            }
            else
            {
                x -= height;
            }
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            if (keepsSize[type])
            {
                x -= width / 2;
            }
            else
            {
                x -= height / 2;
            }
        }

        // When the transform swaps axes, the region's width becomes the drawn height, so width is
        // what shifts y.
        if ((anchor & Graphics.VCENTER) != 0)
        {
            if (keepsSize[type])
            {
                y -= height / 2;
            }
            else
            {
                y -= width / 2;
            }
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            if (keepsSize[type])
            {
                y -= height;
            }
            else
            {
                y -= width;
            }
        }

        g.drawRegion(images[imageIndex], srcX, srcY, width, height, type, x, y, 0);
    }

    public static final void loadImage(int placeIndex, int imgIndex)
    {
        try
        {
            // The slot is cleared before loading so the old image can be collected before the new
            // one is allocated; if createImage throws, the slot is left null and only the indices
            // are printed.
            if (images[placeIndex] != null)
            {
                images[placeIndex] = null;
            }

            images[placeIndex] = Image.createImage(imagePaths[imgIndex]);
        }
        catch (Exception e)
        {
            System.out.println("placeIndex= " + placeIndex + " imgIndex=" + imgIndex);
        }
    }

    public static final void loadImageFromPath(int placeIndex, String path)
    {
        try
        {
            // Same clearing and failure rule as loadImage, with the path supplied by the caller.
            if (images[placeIndex] != null)
            {
                images[placeIndex] = null;
            }

            images[placeIndex] = Image.createImage(path);
        }
        catch (Exception e)
        {
            System.out.println("placeIndex= " + placeIndex + " file=" + path);
        }
    }

    public static final void releaseImage(int index)
    {
        images[index] = null;
    }

    public static final void fillClipColor(Graphics g)
    {
        // Palette row 0 is 0, 0, 0, so this fills with black.
        g.setColor(palette[0][0], palette[0][1], palette[0][2]);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public static final void fillClipBlack(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Each row is an RGB triple.
     */
    private static int[][] palette = new int[][]
    {
        new int[] {0, 0, 0},
        new int[] {255, 255, 255}
    };
}
