// The popup on top of every screen: its frame, kind, buttons, text id and arguments.
public final class MessageBox
{
    /**
     * Frame of the box in screen pixels, set by show; textWidth and textHeight are not touched by
     * show and keep whatever a caller last wrote.
     */
    public static int x;
    public static int y;
    public static int width;
    public static int height;
    public static int textWidth;
    public static int textHeight;
    // first visible line, or the selected row
    public static int cursorRow;
    // the selected button, or the page
    public static int cursorColumn;
    /**
     * Arguments for the message text; show sets both to null, so setContent has to run after show
     * or its values are lost.
     */
    public static int intArgs[];
    public static String textArgs[];
    /**
     * Everything here is static, so only one box exists at a time and a new show replaces the old
     * one's type, id, buttons and contents.
     */
    private static boolean open;
    private static int type;
    private static int buttons;
    private static int id;
    private static int iconId;
    private static int valueIndex;
    private static int price;

    /**
     * Clears the cursors, arguments, icon (-1), value index (-1) and price (0) before opening, so
     * nothing of the previous box carries into the new one.
     */
    public static void show(int newType, int newButtons, int newId, int newX, int newY, int newWidth, int newHeight)
    {
        type = newType;
        buttons = newButtons;
        id = newId;
        x = newX;
        y = newY;
        width = newWidth;
        height = newHeight;
        cursorRow = 0;
        cursorColumn = 0;
        intArgs = null;
        textArgs = null;
        iconId = -1;
        valueIndex = -1;
        price = 0;
        open = true;
    }

    /**
     * Only drops the flag; id, type and arguments stay readable after the box closes.
     */
    public static void close()
    {
        open = false;
    }

    public static boolean isOpen()
    {
        return open;
    }

    public static int getType()
    {
        return type;
    }

    public static int getId()
    {
        return id;
    }

    public static int getButtons()
    {
        return buttons;
    }

    /**
     * Changes the id alone; type, buttons, cursors and arguments stay as they are.
     */
    public static void setId(int newId)
    {
        id = newId;
    }

    public static void setContent(int ints[], String texts[], int icon)
    {
        intArgs = ints;
        textArgs = texts;
        iconId = icon;
    }

    public static int getIconId()
    {
        return iconId;
    }

    // index of the price in the values of the message's text block
    public static void setValueIndex(int index)
    {
        valueIndex = index;
    }

    public static int getValueIndex()
    {
        return valueIndex;
    }

    public static void setPrice(int value)
    {
        price = value;
    }

    public static int getPrice()
    {
        return price;
    }
}
