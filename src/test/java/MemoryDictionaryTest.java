import static org.junit.Assert.*;

import org.junit.Test;

/** With the dictionary loaded into memory (Jisho.loadDict) the candidates are the same. */
public class MemoryDictionaryTest {
    @Test
    public void memoryModeGivesTheSameCandidates() throws Exception {
        KKJConv.bMemDic = true;
        KKJConv k = (KKJConv)Phone.start("KKJConv", null);
        assertEquals("漢字", ConversionTest.convert(k, "kanji", 1));
        assertEquals("感じ", ConversionTest.convert(k, "kanji", 3));
        assertEquals("お茶", ConversionTest.convert(k, "ocha", 17));
        // part 46, a reading outside the kana rows
        assertEquals("\u301c", ConversionTest.convert(k, "~", 1));
        assertEquals("", ((Jisho)Phone.field(k, "js")).sError);
    }
}
