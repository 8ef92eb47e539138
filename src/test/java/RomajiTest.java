import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Romaji input: pending hiragana in kanji mode, katakana committed at once in the kana modes. */
public class RomajiTest {
    private KKJConv k;

    @Before
    public void startEditor() throws Exception {
        k = (KKJConv)Phone.start("KKJConv", null);
    }

    /** Types the romaji and commits the pending kana with Enter. */
    private String kana(String sRomaji) {
        return ConversionTest.convert(k, sRomaji, 0);
    }

    @Test
    public void kanjiModeKeepsPendingHiragana() {
        Phone.type(k, "nihongo");
        assertEquals("", k.sbKakutei.toString());
        k.edit.keyPressed(10);
        assertEquals("にほんご", k.sbKakutei.toString());
        assertEquals("きって", kana("kitte"));
        assertEquals("かんじ", kana("kanji"));
        assertEquals("しゃしん", kana("shashinn"));
    }

    @Test
    public void kanaModesCommitKatakanaAtOnce() {
        k.edit.keyPressed(k.iModeKey); // 全カナ
        // "nn" is ん with nothing left pending (romajiConv), so ん before a vowel takes three n
        Phone.type(k, "konnnichiha");
        assertEquals("コンニチハ", k.sbKakutei.toString());
        k.edit.keyPressed(k.iModeKey); // 半カナ
        Phone.type(k, "gakkou");
        assertEquals("コンニチハｶﾞｯｺｳ", k.sbKakutei.toString());
    }

    @Test
    public void tableRules() {
        // shift and caps send upper-case letters: the same kana
        assertEquals("きゃか", kana("KYAKa"));
        // small kana with an x or l prefix
        assertEquals("っぁゃゎ", kana("xtulaxyaxwa"));
        // kunrei and Hepburn spellings, foreign sounds
        assertEquals("しちつふじ", kana("sitituhuzi"));
        assertEquals("ふぁてぃゔぇ", kana("fathive"));
        // a sequence not in the table comes back as typed
        assertEquals("qaあ", kana("qaa"));
    }
}
