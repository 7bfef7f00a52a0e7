/*
 * Fills a ListScreen on a background thread from a flat Vector of entries. Each image is loaded
 * from its resource path, and each added element is styled by its display type. All fields are
 * static, so one load runs at a time: load waits for a running thread before it replaces the
 * target and entries and starts a new thread. run walks the entries in steps of three and clears
 * the entries at the end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageLoader extends Thread
{
   private static ListScreen target;
   private static Vector entries;
   private static boolean running;
   private static Thread loaderThread;

   private ImageLoader()
   {
   }

   public static void load(ListScreen list, Vector items)
   {
      // Blocks the caller until the previous thread ends, so the static fields are not replaced
      // while that thread still reads them.
      if(loaderThread != null && loaderThread.isAlive()) {
         try {
            loaderThread.join();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
	   
      target = list;
      entries = items;
      running = true;
      loaderThread = new ImageLoader();
      loaderThread.start();
   }

   public void run()
   {
      if(entries != null && target != null) {
         int index = 0;

         // each entry takes three elements: text, image path and display type
         while(index < entries.size()) {
            if(!running) {
               synchronized(this) {
                  this.notify();
                  break;
               }
            }

            try {
               // Entry layout: index holds the text, index + 1 a resource path or null, and index
               // + 2 a Byte display type. A null path gives a null image.
               String path = (String)entries.elementAt(index + 1);
               Image image = path == null?null:Image.createImage(path);
               byte displayType = ((Byte)entries.elementAt(index + 2)).byteValue();
               // Types 0 and 2 behave the same; 3, 4 and 6 gray the image, and 7 also shifts its
               // colours. Any other type adds nothing but still advances.
               switch(displayType) {
	            case 0:
	            case 2:
	            	target.addElement((String)entries.elementAt(index), image, Styles.defaultItemStyle);
	            	break;
	            case 1:
	 	           target.addElement((String)entries.elementAt(index), image, Styles.alternateItemStyle);
	               break;
	            case 3:
	 	           target.addElement((String)entries.elementAt(index), Assets.toGrayscale(image), Styles.grayedItemStyle);
	               break;
	            case 4:
				 	target.addElement((String)entries.elementAt(index), Assets.toGrayscale(image), Styles.defaultItemStyle);
	            	break;
				case 5:
				 	target.addElement((String)entries.elementAt(index), image, Styles.secondaryItemStyle);
	            	break;
				case 6:
				 	target.addElement((String)entries.elementAt(index), Assets.toGrayscale(image), Styles.secondaryItemStyle);
	            	break;
				case 7:
	 	            target.addElement((String)entries.elementAt(index), Assets.adjustColor(Assets.toGrayscale(image), -50, 50, -50), Styles.secondaryItemStyle);
					break;
               }

               index += 3;
            } catch (Exception e) {
               e.printStackTrace();
               index += 3;
            }
         }

         running = false;
         // Only entries is cleared; target still refers to the last list.
         entries = null;
      }    
   }
}
