import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite in the headless emulator, in this JVM, with the phone's file
 * system and the SMS stand-in, as the README's start command does in a window; then presses keys
 * and menu commands as a user would.
 */
public class Phone {
    /** Each test JVM gets an empty phone: record stores and memory card under a new home. */
    public static final java.io.File HOME;
    static {
        try {
            HOME = java.io.File.createTempFile("phone", "");
            HOME.delete();
            new java.io.File(HOME, ".microemulator/filesystem/E:/KKJConv/Sent").mkdirs();
            new java.io.File(HOME, ".microemulator/filesystem/E:/Documents").mkdirs();
            System.setProperty("user.home", HOME.getPath());
        } catch(java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the MIDlet and presses OK on the alert it may open with (About on a first start). */
    public static MIDlet start(String sMIDlet, String sDevice) throws Exception {
        MIDlet m = launch(sMIDlet, sDevice);
        Displayable d = null;
        for(int i = 0; i < 100 && (i < 6 || null == d || d instanceof Alert); i++) {
            dismiss(d);
            Thread.sleep(50);
            d = Display.getDisplay(m).getCurrent();
        }
        return m;
    }

    public static MIDlet launch(String sMIDlet, String sDevice) {
        Vector v = new Vector();
        String[] saArgs = {"--rms", "file", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "phone.SMSNetwork"};
        for(int i = 0; i < saArgs.length; i++) v.addElement(saArgs[i]);
        if(null != sDevice) {
            v.addElement("--device");
            v.addElement("org/microemu/device/default/" + sDevice + ".xml");
        }
        v.addElement(sMIDlet);
        String[] args = new String[v.size()];
        v.copyInto(args);
        Headless.main(args);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Waits for the screen switch, which the emulator makes on its event thread. */
    public static Displayable current(MIDlet m, Object expected) throws InterruptedException {
        Displayable d = null;
        for(int i = 0; i < 200; i++) {
            d = Display.getDisplay(m).getCurrent();
            if(d == expected || (expected instanceof Class && ((Class)expected).isInstance(d))) return d;
            Thread.sleep(50);
        }
        throw new AssertionError("current screen " + d + ", expected " + expected);
    }

    /**
     * Waits for the titled screen, pressing OK on any other alert on the way, as the user does
     * (the emulator's alert timeouts are shared by all alerts, so they are not waited for).
     */
    public static Displayable current(MIDlet m, String sTitle) throws Exception {
        for(int i = 0; i < 200; i++) {
            Displayable d = Display.getDisplay(m).getCurrent();
            if(null != d && sTitle.equals(d.getTitle())) return d;
            dismiss(d);
            Thread.sleep(50);
        }
        Displayable d = Display.getDisplay(m).getCurrent();
        throw new AssertionError("no screen " + sTitle + ", current " + (null == d ? null : d.getTitle()));
    }

    /** Presses OK on an alert that would time out. */
    public static void dismiss(Displayable d) throws Exception {
        if(d instanceof Alert && Alert.FOREVER != ((Alert)d).getTimeout()) {
            Command c = (Command)((Vector)call(d, Displayable.class, "getCommands")).elementAt(0);
            ((CommandListener)call(d, Displayable.class, "getCommandListener")).commandAction(c, d);
        }
    }

    public static void type(KKJConv k, String s) {
        for(int i = 0; i < s.length(); i++) k.edit.keyPressed(s.charAt(i));
    }

    /** Picks the menu command with this label on the screen, as the user does. */
    public static void command(Displayable d, String sLabel) throws Exception {
        Vector v = (Vector)call(d, Displayable.class, "getCommands");
        for(int i = 0; i < v.size(); i++) {
            Command c = (Command)v.elementAt(i);
            if(sLabel.equals(c.getLabel())) {
                ((CommandListener)call(d, Displayable.class, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + sLabel + " on " + d.getTitle());
    }

    /** Presses a button item (its default command). */
    public static void press(Item item) throws Exception {
        java.lang.reflect.Field f = Item.class.getDeclaredField("defaultCommand");
        f.setAccessible(true);
        ((ItemCommandListener)call(item, Item.class, "getItemCommandListener")).commandAction((Command)f.get(item), item);
    }

    /** Selects a list row, as the select key does. */
    public static void select(List l, int index) throws Exception {
        l.setSelectedIndex(index, true);
        ((CommandListener)call(l, Displayable.class, "getCommandListener")).commandAction(List.SELECT_COMMAND, l);
    }

    /** A browse button: the file list of the phone's roots. */
    public static List browse(MIDlet m, Item button) throws Exception {
        press(button);
        List l = (List)current(m, List.class);
        for(int i = 0; i < 100 && 0 == l.size(); i++) Thread.sleep(50);
        return l;
    }

    /** Opens a folder of the file list; it is listed on the list's own thread, titled with its path. */
    public static void open(List l, String sEntry, String sPath) throws Exception {
        select(l, indexOf(l, sEntry));
        for(int i = 0; i < 100 && ! sPath.equals(l.getTitle()); i++) Thread.sleep(50);
    }

    public static int indexOf(List l, String s) {
        for(int i = 0; i < l.size(); i++) if(l.getString(i).startsWith(s)) return i;
        throw new AssertionError(s + " not in list " + l.getTitle());
    }

    public static Object field(Object o, String sName) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(sName);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object call(Object o, Class c, String sName) throws Exception {
        Method m = c.getDeclaredMethod(sName, new Class[0]);
        m.setAccessible(true);
        return m.invoke(o, new Object[0]);
    }
}
