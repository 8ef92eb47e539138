import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Kana-kanji conversion through the SKK dictionary and the learning cache. */
public class ConversionTest {
    private KKJConv k;

    @Before
    public void startEditor() throws Exception {
        k = (KKJConv)Phone.start("KKJConv", null);
    }

    /** Types the romaji, presses Space n times and commits with Enter. */
    static String convert(KKJConv k, String sRomaji, int n) {
        k.sbKakutei.setLength(0);
        k.buffClear();
        Phone.type(k, sRomaji);
        for(int i = 0; i < n; i++) k.edit.keyPressed(' ');
        k.edit.keyPressed(10);
        return k.sbKakutei.toString();
    }

    @Test
    public void spaceStepsThroughCandidatesAndTheChoiceIsLearnt() {
        assertEquals("漢字", convert(k, "kanji", 1));
        assertEquals("幹事", convert(k, "kanji", 2));
        // learnt: it comes first now
        assertEquals("幹事", convert(k, "kanji", 1));
    }

    @Test
    public void candidateListAfterThreeSteps() throws Exception {
        Phone.type(k, "kanji");
        k.edit.keyPressed(' ');
        k.edit.keyPressed(' ');
        assertFalse(((Boolean)Phone.field(k, "bListConvMode")).booleanValue());
        k.edit.keyPressed(' ');
        assertTrue(((Boolean)Phone.field(k, "bListConvMode")).booleanValue());
        k.edit.keyPressed(k.edit.getKeyCode(Canvas.UP));
        k.edit.keyPressed(10);
        assertEquals("幹事", k.sbKakutei.toString());
    }

    @Test
    public void leftShrinksTheSegment() {
        Phone.type(k, "nihongo ");
        k.edit.keyPressed(k.edit.getKeyCode(Canvas.LEFT));
        k.edit.keyPressed(10); // 日本 committed, ご is the next segment
        k.edit.keyPressed(10);
        assertEquals("日本ご", k.sbKakutei.toString());
    }

    @Test
    public void dictionaryRules() throws Exception {
        // okuri-ari key よm matches よむ
        assertEquals("読む", convert(k, "yomu", 1));
        // a leading お is retried as a prefix, after the 16 candidates of おち, おt and お
        assertEquals("お茶", convert(k, "ocha", 17));
        // a reading outside the kana rows reads part 46: "~ /〜/" (a wave dash, not the full-width tilde)
        assertEquals("\u301c", convert(k, "~", 1));
        // a reading that ends in っ has no okurigana consonant: the okuri-ari key いt is passed over
        assertEquals("位っ", convert(k, "ixtu", 1));
        assertEquals("", ((Jisho)Phone.field(k, "js")).sError);
    }
}
