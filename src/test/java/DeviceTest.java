import static org.junit.Assert.*;

import org.junit.Test;

/** Device variants chosen by microedition.platform. */
public class DeviceTest {
    @Test
    public void nokiaE61NumLockUsesTheKeymap() {
        KKJConv k = (KKJConv)Phone.start("KKJConv", "nokiae61");
        assertTrue(k.bE61 && k.bNokia && k.bE61old);
        // Num lock on (two presses lock it): q, r, m give the layout's !, 1 and 0
        k.edit.keyPressed(-10);
        k.edit.keyPressed(-10);
        Phone.type(k, "qrm");
        k.edit.keyPressed(10);
        assertEquals("!10", k.sbKakutei.toString());
    }
}
