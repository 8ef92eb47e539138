import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite in the headless emulator, in this JVM, with the phone's file
 * system and the SMS stand-in, as the README's start command does in a window.
 */
public class Phone {
    public static MIDlet start(String sMIDlet, String sDevice) {
        Vector v = new Vector();
        v.addElement("--appclassloader");
        v.addElement("system");
        v.addElement("--impl");
        v.addElement("org.microemu.cldc.file.FileSystem");
        v.addElement("--impl");
        v.addElement("phone.SMSNetwork");
        if(null != sDevice) {
            v.addElement("--device");
            v.addElement(sDevice);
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
        for(int i = 0; i < 100; i++) {
            d = Display.getDisplay(m).getCurrent();
            if(d == expected || (expected instanceof Class && ((Class)expected).isInstance(d))) return d;
            Thread.sleep(50);
        }
        throw new AssertionError("current screen " + d + ", expected " + expected);
    }
}
