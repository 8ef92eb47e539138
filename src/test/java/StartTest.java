/*
 * Checks that a first launch shows the About alert and that the editor, once shown, starts with
 * iMode 2 and an empty sbKakutei.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsAboutThenEditorInKanjiMode() throws Exception {
        KKJConv k = (KKJConv)Phone.launch("KKJConv", null);
        Alert a = (Alert)Phone.current(k, Alert.class);
        assertEquals("About KKJConv", a.getTitle());
        k.disp.setCurrent(k.edit);
        Phone.current(k, k.edit);
        assertEquals(2, k.iMode);
        assertEquals("", k.sbKakutei.toString());
    }
}
