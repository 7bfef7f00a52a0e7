/*
 * Soft-key menu bar with a left button, a right button and a pop-up options list.
 * addCommandWithStyle and removeCommand place each Command. BACK, CANCEL or EXIT types compete for
 * the right button by priority, and a lone other command sits on the left button. Once a second
 * one arrives, the left button becomes Options and opens menuList. The commands list and menuList
 * hold the same commands at the same indices, and commandMap gives the MenuButton for each
 * Command. Every placement change clears laidOut and calls invalidate, so layout runs again before
 * paint, while handleKey routes soft keys to commands or to the open list.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuBar extends Item {
    /**
     * True while the options list is open. It changes only through setActive, and layout, paint
     * and handleKey each branch on it.
     */
    public boolean expanded;
    /**
     * Listed commands in the same order as the items of menuList. Index i in one matches index i
     * in the other, because every insert and remove in this class touches both.
     */
    public final CommandList commands;
    private final ItemGroup menuList;
    private final MenuButton leftButton;
    private final MenuButton rightButton;
    private Command leftCommand;
    private Command rightCommand;
    private Image optionsIcon;
    private Image selectIcon;
    private Image cancelIcon;
    private boolean useTextLabels;
    /**
     * Maps each added Command to the MenuButton built for it, including commands on the left or
     * right button, so a command can later move into the list with its own button.
     */
    private final Hashtable commandMap;
    /**
     * menuY, clipTop and menuWidth are set by layout while expanded and read by paint to place and
     * clip the list.
     */
    private int menuY;
    private int clipTop;
    private int menuWidth;
    /**
     * Offsets from the bar's top that bottom-align each button, computed in layout.
     */
    private int leftButtonOffset;
    private int rightButtonOffset;
    /**
     * Set when the last handleKey call consumed a soft key, and reset at the start of each call.
     */
    public boolean keyHandled;
    /**
     * Whether the open list has entries hidden below or above the selection. layout sets these
     * only while expanded, and it clears overflowAny while collapsed.
     */
    public boolean overflowDown;
    public boolean overflowUp;
    public boolean overflowAny;
    private final int leftSoftKey = -6;
    private final int leftSoftKeyCode = -6;
    private final int rightSoftKeyCode = -7;
    private Renderer background;

    /**
     * The list is styled, given this bar as parent and the same screen. Both buttons start with
     * one shared placeholder command that has an empty label, and their labels and icons are set
     * later by the command methods and layout.
     */
    public MenuBar(BaseScreen baseScreen, StyleProperties styleProperties) {
        super(styleProperties);
        screen = baseScreen;
        commands = new CommandList();
        commandMap = new Hashtable();
        menuList = new ItemGroup(true, Styles.menuListStyle);
        if (menuList.style != null)
            menuList.applyStyle(menuList.style);
        ((Item) menuList).flags |= 0x400;
        menuList.screen = baseScreen;
        menuList.parent = this;
        Command command = new Command("", Command.ITEM, 10000);
        rightButton = new MenuButton(command, this, Styles.rightButtonStyle);
        rightButton.setAlignment(4);
        leftButton = new MenuButton(command, this, Styles.leftButtonStyle);
        leftButton.setAlignment(4);
    }

    public void addCommand(Command command) {
        addCommandWithStyle(command, Styles.menuItemStyle);
    }

    /**
     * Places a new command, ignoring one already on a button or in the list. Example: adding Back
     * (BACK, priority 2) with no right command puts it on the right button. Adding Exit (EXIT,
     * priority 1) afterwards takes the right button because 2 > 1, and Back then goes on to be
     * placed like any other command.
     */
    public void addCommandWithStyle(Command command, StyleProperties styleProperties) {
        if (command == leftCommand)
            return;
        if (command == rightCommand)
            return;
        if (commands.contains(command))
            return;
        MenuButton menuButton = new MenuButton(command, this, styleProperties);
        commandMap.put(command, menuButton);
        int commandType = command.getCommandType();
        int priority = command.getPriority();
        if (commandType == Command.BACK || commandType == Command.CANCEL || commandType == Command.EXIT) {
            if (rightCommand == null) {
                rightCommand = command;
                rightButton.setIcon((Image) null);
                rightButton.setLabel(command.getLabel());
                if (laidOut) {
                    laidOut = false;
                    invalidate();
                }
                return;
            }
            // A lower priority number wins the right button. The displaced command and its
            // existing button from commandMap continue through the placement below.
            if (rightCommand.getPriority() > priority) {
                Command displaced = rightCommand;
                rightCommand = command;
                rightButton.setLabel(command.getLabel());
                command = displaced;
                menuButton = (MenuButton) commandMap.get(command);
                priority = displaced.getPriority();
            }
        }
        // A second non-right command has arrived. The one on the left button moves into the list,
        // appended at the end, and the new one is inserted by priority, so the left button now
        // stands for Options.
        if (leftCommand != null) {
            MenuButton leftEntry = (MenuButton) commandMap.get(leftCommand);
            commands.add(leftCommand);
            menuList.addItem(leftEntry);
            leftCommand = null;
        } else if (commands.size() == 0) {
            leftCommand = command;
            leftButton.setLabel(command.getLabel());
            if (laidOut) {
                laidOut = false;
                invalidate();
            }
            return;
        }
        insertCommand(menuButton);
        if (laidOut) {
            laidOut = false;
            invalidate();
        }
    }

    /**
     * Removes a command from whichever place holds it. It then refills the right button and may
     * collapse a single remaining list entry onto the left button.
     */
    public void removeCommand(Command command) {
        commandMap.remove(command);
        if (command == leftCommand) {
            leftCommand = null;
            if (laidOut) {
                laidOut = false;
                invalidate();
            }
        }
        if (command == rightCommand) {
            rightCommand = null;
            // A left command is only kept while the list is empty, so only it can take over the
            // right button here, and only if it is BACK or CANCEL. An EXIT left command stays
            // where it is.
            if (leftCommand != null) {
                if (leftCommand.getCommandType() == Command.BACK || leftCommand.getCommandType() == Command.CANCEL) {
                    rightCommand = leftCommand;
                    rightButton.setLabel(leftCommand.getLabel());
                    leftCommand = null;
                }
                if (laidOut) {
                    laidOut = false;
                    invalidate();
                }
                return;
            }
            // Otherwise the BACK or CANCEL entry with the lowest priority number leaves the list
            // for the right button, removed at the same index from both lists.
            int secondaryIndex = findSecondaryIndex();
            if (secondaryIndex != -1) {
                rightCommand = (Command) commands.removeAt(secondaryIndex);
                menuList.removeItem(secondaryIndex);
                rightButton.setLabel(rightCommand.getLabel());
            }
        }
        int index = commands.indexOf(command);
        if (index != -1) {
            commands.removeAt(index);
            menuList.removeItem(index);
        }
        // A single entry left in the list moves back onto the left button unless its MenuButton is
        // pinned, restoring the one-command layout.
        if (commands.size() == 1 && !((MenuButton) menuList.getItem(0)).pinned) {
            Command remaining = (Command) commands.removeAt(0);
            menuList.removeItem(0);
            leftCommand = remaining;
            leftButton.setLabel(remaining.getLabel());
        }
        if (laidOut) {
            laidOut = false;
            invalidate();
        }
    }

    /**
     * Returns the list index of the BACK or CANCEL command with the lowest priority number, or -1
     * if none has a priority below 1000. Ties keep the earlier index. Example: CANCEL 4, BACK 2,
     * BACK 2 give index 1.
     */
    private int findSecondaryIndex() {
        Command listed[] = new Command[commands.size()];
        listed = (Command[]) commands.toArray(listed);
        int bestPriority = 1000;
        int bestIndex = -1;
        for (int i = 0; i < listed.length; i++) {
            Command command = listed[i];
            int commandType = command.getCommandType();
            if (commandType == Command.BACK || commandType == Command.CANCEL) {
                int priority = command.getPriority();
                if (priority < bestPriority) {
                    bestPriority = priority;
                    bestIndex = i;
                }
            }
        }

        return bestIndex;
    }

    /**
     * Sets contentWidth, contentHeight and the labels and icons of both buttons. Collapsed, the
     * left button reads Options when the list has entries; otherwise it keeps the label given by
     * the command methods. Expanded, it also measures and positions menuList between the screen
     * title and the visible bottom.
     */
    public void layout(int firstLineWidth, int lineWidth) {
        MenuButton menuButton;
        if (expanded) {
            int menuTop = screen.titleHeight;
            int areaBottom = screen.visibleHeight;
            clipTop = menuTop;
            menuList.setMaxHeight(areaBottom - menuTop);
            menuWidth = screen.width;
            int listHeight = menuList.measure(menuWidth, menuWidth);
            menuWidth = ((Item) menuList).measuredWidth;
            // The list sits one pixel above the visible bottom and is pushed down to menuTop when
            // taller. Example: titleHeight 20, visibleHeight 300 and a list height of 100 give
            // menuY 199. A height of 290 gives 9, which is clamped to 20.
            menuY = areaBottom - listHeight - 1;
            if (menuY < menuTop)
                menuY = menuTop;
            // An arrow is flagged only while the selection is not at that end: not first for up,
            // not last for down.
            overflowUp = menuList.scrollOffset != 0 && menuList.selectedIndex != 0;
            overflowDown = (menuList.scrollOffset + listHeight > areaBottom - menuTop && menuList.selectedIndex != commands.size() - 1);
            overflowAny = overflowUp || overflowDown;
            // While open, the left soft key means Select and the right means Cancel. With an icon,
            // the word is shown only when useTextLabels is set.
            menuButton = leftButton;
            if (selectIcon != null) {
                menuButton.setIcon(selectIcon);
                if (useTextLabels)
                    menuButton.setLabel("Select");
                else
                    menuButton.setLabel((String) null);
            } else {
                menuButton.setIcon((Image) null);
                menuButton.setLabel("Select");
            }
            menuButton = rightButton;
            if (cancelIcon != null) {
                menuButton.setIcon(cancelIcon);
                if (useTextLabels)
                    menuButton.setLabel("Cancel");
                else
                    menuButton.setLabel((String) null);
            } else {
                menuButton.setLabel("Cancel");
            }
        } else {
            // With no commands at all the bar takes no space, and the buttons are not measured.
            if (leftCommand == null && rightCommand == null && commands.size() == 0) {
                contentWidth = 0;
                contentHeight = 0;
                return;
            }
            overflowAny = false;
            menuButton = rightButton;
            if (rightCommand != null)
                menuButton.setLabel(rightCommand.getLabel());
            else
                menuButton.setLabel((String) null);
            // This clears any icon set for Cancel while expanded, so the collapsed right button
            // shows only the command label.
            menuButton.setIcon((Image) null);
            if (commands.size() > 0) {
                menuButton = leftButton;
                if (optionsIcon != null) {
                    menuButton.setIcon(optionsIcon);
                    if (useTextLabels)
                        menuButton.setLabel("Options");
                    else
                        menuButton.setLabel((String) null);
                } else {
                    menuButton.setIcon((Image) null);
                    menuButton.setLabel("Options");
                }
            }
        }
        // Each button gets half of lineWidth. contentHeight grows to the taller button but never
        // shrinks, and each offset aligns its button to the bottom of the bar.
        int halfWidth = lineWidth / 2;
        int barHeight = leftButton.measure(halfWidth, halfWidth);
        menuButton = rightButton;
        if (menuButton.measure(halfWidth, halfWidth) > barHeight)
            barHeight = menuButton.measuredHeight;
        if (barHeight > contentHeight)
            contentHeight = barHeight;
        leftButtonOffset = contentHeight - ((Item) (leftButton)).measuredHeight;
        rightButtonOffset = contentHeight - ((Item) (menuButton)).measuredHeight;
        contentWidth = lineWidth;
    }

    /**
     * Collapsed, each button is drawn only when it stands for something. Expanded, the background
     * covers the content area, then the list and both buttons are drawn.
     */
    public void paint(int x, int y, int left, int right, Graphics graphics) {
        if (expanded) {
            Renderer renderer = background;
            if (renderer != null)
                renderer.paint(0, screen.contentY, screen.width, screen.visibleHeight - screen.contentY, graphics);
            // The list is clipped to the area below the title. Then the clip is opened from menuY
            // downward so the buttons under it are drawn.
            graphics.setClip(0, clipTop, screen.width, screen.visibleHeight - clipTop);
            menuList.paint(0, menuY, 0, menuWidth, graphics);
            graphics.setClip(0, menuY, screen.width, screen.visibleHeight);
            // The buttons split the left..right span at its midpoint, left half and right half.
            int middle = left + (right - left) / 2;
            leftButton.paint(left, y + leftButtonOffset, left, middle, graphics);
            rightButton.paint(middle, y + rightButtonOffset, middle, right, graphics);
        } else {
            int middle = left + (right - left) / 2;
            // The left button shows Options when the list has entries, and the left command
            // otherwise.
            if (menuList.size() > 0 || leftCommand != null)
                leftButton.paint(left, y + leftButtonOffset, left, middle, graphics);
            if (rightCommand != null)
                rightButton.paint(middle, y + rightButtonOffset, middle, right, graphics);
        }
    }

    public String getName() {
        return "menubar";
    }

    /**
     * Opening focuses the first entry and calls onShow; closing calls onHide. A call that keeps
     * the current state only updates the flags. laidOut is cleared last in every case, so the next
     * layout uses the new mode.
     */
    public void setActive(boolean flag) {
        laidOut = flag == expanded;
        if (!flag && expanded)
            menuList.onHide();
        else if (flag && !expanded) {
            menuList.setFocusIndex(0);
            menuList.onShow();
        }
        expanded = flag;
        laidOut = false;
    }

    /**
     * Returns true when the key was consumed. While expanded, a non-zero keyCode has its game
     * action recomputed by the screen before the list sees it.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        keyHandled = false;
        // -6 and -7 are the left and right soft key codes
        if (expanded) {
            if (keyCode == leftSoftKeyCode) {
                keyHandled = true;
                MenuButton menuButton = (MenuButton) menuList.getSelectedItem();
                // Game action 8 is Canvas.FIRE, so the selected entry acts as if fire was pressed.
                menuButton.handleKey(0, 8);
                return true;
            }
            if (keyCode == rightSoftKeyCode) {
                keyHandled = true;
                int previousIndex = menuList.getFocusIndex();
                // Game action 2 is Canvas.LEFT. The menu stays open only when the list consumed it
                // and focus did not move; otherwise it closes.
                if (!menuList.handleKey(0, 2) || previousIndex != menuList.getFocusIndex())
                    setActive(false);
                return true;
            }
            if (keyCode != 0)
                gameAction = screen.getGameAction(keyCode);
            boolean consumed = menuList.handleKey(keyCode, gameAction);
            // Keys the list does not consume close the menu and are reported as not handled.
            if (consumed)
                laidOut = false;
            else
                setActive(false);
            return consumed;
        }
        // Collapsed, a soft key fires its button's command only when that button's state is not 0.
        if (keyCode == leftSoftKeyCode && leftCommand != null && leftButton.getState() != 0) {
            keyHandled = true;
            screen.fireCommand(leftCommand);
            return true;
        }
        if (keyCode == rightSoftKeyCode && rightCommand != null && rightButton.getState() != 0) {
            keyHandled = true;
            screen.fireCommand(rightCommand);
            return true;
        }
        // A left soft key with no left command opens the list if it has entries. With an empty
        // list the method returns false, though keyHandled is still set.
        if (keyCode != leftSoftKeyCode)
            return false;
        keyHandled = true;
        if (commands.size() > 0) {
            setActive(true);
            return true;
        } else {
            return false;
        }
    }

    public void applyStyle(StyleProperties styleProperties) {
        // A default background renderer is created once, before the style is applied, and kept
        // across later calls.
        if (background == null)
            background = new SolidFill(-2013265920);
        super.applyStyle(styleProperties);
    }

    /**
     * Combines the animation state of the style painter (through isSelectable), the list while
     * expanded, and both buttons.
     */
    public boolean isAnimating() {
        boolean flag = false;
        if (style != null && style.painter != null)
            flag |= style.painter.isSelectable();
        if (expanded)
            flag |= menuList.isAnimating();
        if (leftButton != null)
            flag |= leftButton.isAnimating();
        if (rightButton != null)
            flag |= rightButton.isAnimating();
        return flag;
    }

    /**
     * Inserts before the first listed command with a larger priority number, so equal priorities
     * keep insertion order, and leaves an already listed command alone. Example: priorities 1, 3,
     * 5 plus a new 3 give 1, 3, 3, 5, with the new one at index 2.
     */
    private void insertCommand(MenuButton menuButton) {
        Command command = menuButton.command;
        int priority = command.getPriority();
        if (commands.size() != 0) {
            Command listed[] = new Command[commands.size()];
            listed = (Command[]) commands.toArray(listed);
            boolean flag = false;
            for (int j = 0; j < listed.length; j++) {
                Command listedCommand = listed[j];
                if (command == listedCommand)
                    return;
                if (listedCommand.getPriority() > priority) {
                    commands.insert(j, command);
                    menuList.insertItem(j, menuButton);
                    flag = true;
                    break;
                }
            }

            if (!flag) {
                commands.add(command);
                menuList.addItem(menuButton);
            }
        } else {
            commands.add(command);
            menuList.addItem(menuButton);
        }
    }
}
