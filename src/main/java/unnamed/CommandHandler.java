/*
 * A callback that receives a command and the item it targets.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface CommandHandler {

    public void handleCommand(Command cmd, Item target);
}
