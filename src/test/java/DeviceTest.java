import static org.junit.Assert.*;

import org.junit.Test;

/** Device variants chosen by microedition.platform. */
public class DeviceTest {
    @Test
    public void nokiaE61NumLockUsesTheKeymap() throws Exception {
        KKJConv k = (KKJConv)Phone.start("KKJConv", "nokiae61");
        assertTrue(k.bE61 && k.bNokia && k.bE61old);
        // Num lock on (two presses lock it): q, r, m give the layout's !, 1 and 0
        k.edit.keyPressed(-10);
        k.edit.keyPressed(-10);
        Phone.type(k, "qrm");
        k.edit.keyPressed(10);
        assertEquals("!10", k.sbKakutei.toString());
    }

    @Test
    public void otherPlatformsKeys() throws Exception {
        // SonyEricsson M600: its -10 key changes the mode
        KKJConv k = (KKJConv)Phone.start("KKJConv", "sonyericsson");
        k.edit.keyPressed(-10);
        assertEquals("全カナ", Phone.field(k, "sMode"));
        // BlackBerry: left shift then m gives 。
        k = (KKJConv)Phone.start("KKJConv", "blackberry");
        k.edit.keyPressed(137);
        Phone.type(k, "m");
        k.edit.keyPressed(10);
        assertEquals("。", k.sbKakutei.toString());
        // Freedom Mini (その他の設定): @ and " are swapped
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("KKJConfig", true);
        rs.addRecord(new byte[] {1, 1, 0, 1}, 0, 4);
        rs.closeRecordStore();
        k = (KKJConv)Phone.start("KKJConv", null);
        Phone.type(k, "@");
        k.edit.keyPressed(10);
        assertEquals("\"", k.sbKakutei.toString());
    }
}
