/*
 * Holds shared UI assets for the app: blank images, two small system fonts with their measured
 * height and baseline offset, the app name and version read from the MIDlet properties, and a
 * table that maps keys to resource paths. Everything is set up once when the class loads. Static
 * initializers run in textual order, so registry and the property fields exist before the static
 * block calls register. toGrayscale and adjustColor both get ARGB pixels from toPixels, rebuild
 * each pixel, and return a new image that keeps the alpha.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Assets {
    // Keys under which the icon resource paths are registered.
    public static final Object
        checkedKey=new Object(), uncheckedKey=new Object(),
        backKey=new Object(), menuKey=new Object(),
        okKey=new Object(), cancelKey=new Object(),
        logoKey=new Object(), helpKey=new Object(),
        spareKey=new Object();
    public static Image onePixelImage, sixteenPixelImage, tenPixelImage;
    /**
     * Maps the keys above to icon resource paths; register fills it, and the static block calls
     * register for eight of the keys.
     */
    private static Hashtable registry = new Hashtable();
    public static int lineSpacing = 10;
    public static Font smallFont, boldFont;
    public static int fontHeight;
    // Baseline offset between nominal line-height centering and actual text baseline position.
    public static int baselineOffset;
    public static String appName = MORANGE.instance.getAppProperty("MIDlet-Name");

    private static Hashtable cacheTable = new Hashtable();

    public static String appVersion = MORANGE.instance.getAppProperty("MIDlet-Version");
    public static String displayVersion = appVersion;

    public static Image toGrayscale(Image img){
        int[] pixels = toPixels(img);
        int[] newPixels = new int[pixels.length];
        byte gray;

        for (int c = 0; c < pixels.length; c++) {
            // The signed shift copies the sign bit, so alpha 0xFF comes out as -1. Shifting left
            // by 24 at the rebuild drops the extra bits, so the original alpha byte returns.
            int alpha = (pixels[c] & 0xff000000) >> 24;
            int red = (pixels[c] & 0x00ff0000) >> 16;
            int green = (pixels[c] & 0x0000ff00) >> 8;
            int blue = (pixels[c] & 0x000000ff);

            // Use NTSC conversion formula.
            gray = (byte)((306 * red + 601 * green + 117 * blue) >> 10);

            // The weights sum to 1024, so the shift by 10 leaves equal channels unchanged:
            // red=green=blue=200 gives 1024*200>>10 = 200. Values above 127 turn negative in the
            // byte, but each mask keeps only the low eight bits of the sign-extended value, so 200
            // still lands as 0xC8 in each channel.
            newPixels[c] = ((alpha << 24) & 0xFF000000) |
                    ((gray << 16) & 0x00FF0000) |
                    ((gray << 8) & 0x0000FF00) |
                    (gray & 0x000000FF);
        }

        return Image.createRGBImage(newPixels, img.getWidth(), img.getHeight(), true);
    }

    public static Image adjustColor(Image img, int redChange, int greenChange, int blueChange){
        int[] pixels = toPixels(img);
        int[] newPixels = new int[pixels.length];
        int red;
        int blue;
        int green;

        for (int c = 0; c < pixels.length; c++) {
            int alpha = (pixels[c] & 0xff000000) >> 24;
            red = (pixels[c] & 0x00ff0000) >> 16;
            green = (pixels[c] & 0x0000ff00) >> 8;
            blue = (pixels[c] & 0x000000ff);

            // Each channel is clamped to 0..255 after the change. For example, red 250 with
            // redChange 20 gives 255, and red 10 with redChange -30 gives 0. Alpha is put back
            // unchanged in the top byte.
            newPixels[c] = (alpha<<24)
                    + (Math.max(0, Math.min(255, red+redChange))<<16)
                    + (Math.max(0, Math.min(255, green+greenChange))<<8)
                    + Math.max(0, Math.min(255, blue+blueChange));
        }

        return Image.createRGBImage(newPixels, img.getWidth(), img.getHeight(), true);
    }

    public static int[] toPixels(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];

        // Offset 0 and a scan length equal to the width fill the array row by row, so pixel (x, y)
        // sits at y*width + x.
        image.getRGB(pixels, 0, image.getWidth(), 0, 0,
                image.getWidth(), image.getHeight());

        return pixels;
    }





    static {
        sixteenPixelImage = Image.createImage(16, 16);
        tenPixelImage = Image.createImage(10, 10);
        onePixelImage = Image.createImage(1, 1);

        smallFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = smallFont.getHeight();
        try{
            // Render a sample string and count the blank rows above and
            // below the middle to estimate the baseline offset.
            String testString = "Aghfyj";
            int width = smallFont.stringWidth(testString);
            int height = smallFont.getHeight();
            int colour = 0x000000;
            int offset = 0; // black on white
            Image middleImage = Image.createImage(width, height);
            Graphics g = middleImage.getGraphics();
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setFont(smallFont);
            g.setColor(colour);
            // The device may show black as another colour, so the scan compares against the colour
            // the display actually uses.
            colour = g.getDisplayColor(colour);
            g.drawString(testString, 0, 0, 0);

            // scan image for ink line centre
            int pixels[]= new int[width * height];
            middleImage.getRGB(pixels, 0, width, 0, 0, width, height);
            int blankLinesBelowMiddle = 0;
            int blankLinesAboveMiddle = 0;
            // A row counts as blank when no pixel matches the ink colour. Blank rows in the top
            // half and in the bottom half are counted separately.
            for(int i = 0;i < height;++i){
                boolean lineIsBlank = true;
                for (int j = 0; j < width; j++){
                    int argbPixel = pixels[i*width+j];
                    if((argbPixel & 0x00FFFFFF) ==  colour){
                        lineIsBlank = false;
                        break;
                    }
                }
                if(lineIsBlank){
                    if(i < height/2){
                        ++blankLinesAboveMiddle;
                    }else{
                        ++blankLinesBelowMiddle;
                    }
                }
            }
            // For example, 2 blank rows above and 4 below give (4-2)/2 = 1, which is raised to 2.
            // With 5 above and 1 below the result is -2, which stays negative, since only values
            // of zero or more are increased.
            baselineOffset = (blankLinesBelowMiddle-blankLinesAboveMiddle)/2;
            if(baselineOffset >= 0){
                ++baselineOffset;
            }

            // write memory images to NULL
            middleImage = null;
            testString = null;
            g = null;
            pixels = null;
        } catch (Exception ex1) {
            // fall back to a centered baseline offset if statistics impossible
            int distToMiddle = Math.abs(fontHeight - smallFont.getBaselinePosition())/2;
            // The fallback is half the gap between font height and baseline; height 12 with
            // baseline 10 gives 1.
            baselineOffset = distToMiddle;
        }
        // Any exception here is swallowed, so the keys after the failing call stay unregistered.
        try {
            register(backKey,  "/misc/back.png");
            register(menuKey,  "/misc/menu.png");
            register(okKey,    "/misc/btnOK.png");
            register(cancelKey,"/misc/btnCancel.png");
            register(checkedKey,  "/misc/checked.png");
            register(uncheckedKey,"/misc/unchecked.png");
            register(helpKey,  "/misc/help.png");
            register(logoKey,  "/logoBig.png");
        } catch (Exception ex) {

        }
    }


    /**
     * A later call with the same key replaces the earlier value; Hashtable throws on a null key or
     * value.
     */
    public static void register (Object key, Object object) {
        registry.put(key, object);
    }

}
