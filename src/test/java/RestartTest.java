import static org.junit.Assert.*;

import org.junit.Test;

/** 終了 stores the text, the copy-paste text and the cache; the next start restores them. */
public class RestartTest {
    @Test
    public void exitAndStartAgain() throws Exception {
        KKJConv k = (KKJConv)Phone.start("KKJConv", null);
        assertEquals("幹事", ConversionTest.convert(k, "kanji", 2));
        k.tb.setString("copy");
        Phone.command(k.edit, "終了");

        k = (KKJConv)Phone.start("KKJConv", null);
        assertEquals("幹事", k.sbKakutei.toString());
        assertEquals("copy", k.tb.getString());
        assertEquals("幹事", ConversionTest.convert(k, "kanji", 1));
    }
}
