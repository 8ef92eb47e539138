import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** The editor's own jobs: character modes, editing keys, symbol panel, copy-paste screen, clear. */
public class EditorTest {
    private KKJConv k;

    @Before
    public void startEditor() throws Exception {
        k = (KKJConv)Phone.start("KKJConv", null);
        Phone.current(k, k.edit);
    }

    private String mode() throws Exception {
        return (String)Phone.field(k, "sMode");
    }

    @Test
    public void modesCycleAndEnterTheirCharacters() throws Exception {
        assertEquals("漢字", mode());
        Phone.type(k, "k"); // pending romaji, committed with the first letter of 全英
        Phone.command(k.edit, "文字種");
        assertEquals("全カナ", mode());
        Phone.command(k.edit, "文字種");
        assertEquals("半カナ", mode());
        Phone.command(k.edit, "文字種");
        assertEquals("全英", mode());
        Phone.type(k, "Ab1!");
        Phone.command(k.edit, "文字種");
        assertEquals("半英", mode());
        Phone.type(k, "Ab1!");
        k.edit.keyPressed(k.iModeKey); // the mode key does the same
        assertEquals("漢字", mode());
        k.edit.keyPressed(8); // nothing is pending any more: the last committed character goes
        assertEquals("kＡｂ１！Ab1", k.sbKakutei.toString());
    }

    @Test
    public void editingKeys() {
        Phone.type(k, "abc");
        k.edit.keyPressed(8); // pending: the last kana goes
        k.edit.keyPressed(10);
        assertEquals("あb", k.sbKakutei.toString());
        k.edit.keyPressed(10); // nothing pending: a new paragraph
        k.edit.keyPressed(' '); // a full-width space
        assertEquals("あb\u2029　", k.sbKakutei.toString());
        k.edit.keyPressed(k.edit.getKeyCode(Canvas.UP));
        k.edit.keyPressed(8); // committed: the character left of the cursor goes
        assertEquals("b\u2029　", k.sbKakutei.toString());
        k.edit.keyPressed(127); // delete forward
        assertEquals("\u2029　", k.sbKakutei.toString());
        k.edit.keyPressed(k.edit.getKeyCode(Canvas.DOWN));
        k.edit.keyPressed(k.edit.getKeyCode(Canvas.RIGHT));
        Phone.type(k, "i");
        k.edit.keyPressed(10);
        assertEquals("\u2029　い", k.sbKakutei.toString());
    }

    @Test
    public void symbolPanel() throws Exception {
        SpeCharSel sp = (SpeCharSel)Phone.field(k, "sp");
        k.edit.keyPressed('/');
        Phone.current(k, sp);
        sp.keyPressed(sp.getKeyCode(Canvas.RIGHT)); // "
        sp.keyPressed(10);
        Phone.current(k, k.edit);
        k.edit.keyPressed('/');
        sp.keyPressed(' '); // full-width table
        sp.keyPressed(sp.getKeyCode(Canvas.LEFT)); // from " back to ！
        sp.keyPressed('0'); // second full-width table
        sp.keyPressed(10);
        k.edit.keyPressed('/');
        sp.keyPressed(8); // back without a symbol
        Phone.current(k, k.edit);
        k.edit.keyPressed('/');
        sp.keyPressed('*'); // back to the half-width table
        sp.keyPressed(10);
        assertEquals("\"「!", k.sbKakutei.toString());
        // a symbol picked with kana pending ends the romaji run: the next syllable is kana
        Phone.type(k, "ka");
        k.edit.keyPressed('/');
        sp.keyPressed(10);
        Phone.type(k, "ki");
        k.edit.keyPressed(10);
        assertEquals("\"「!か!き", k.sbKakutei.toString());
    }

    @Test
    public void symbolPanelOnASmallScreen() throws Exception {
        k = (KKJConv)Phone.start("KKJConv", "small");
        SpeCharSel sp = (SpeCharSel)Phone.field(k, "sp");
        k.edit.keyPressed('/');
        // room for five rows of eight, but the 32 symbols take four: up wraps to the fourth
        sp.keyPressed(sp.getKeyCode(Canvas.UP));
        sp.keyPressed(10);
        assertEquals("]", k.sbKakutei.toString());
    }

    @Test
    public void copyPasteScreen() throws Exception {
        TextBox tb = k.tb;
        Phone.type(k, "ab");
        k.edit.keyPressed(10);
        Phone.command(k.edit, "新規追加");
        Phone.current(k, tb);
        assertEquals("あb", tb.getString());
        assertEquals("コピペ画面 2", tb.getTitle());
        Phone.command(tb, "切替");
        Phone.current(k, k.edit);
        k.edit.keyPressed(k.iAddKey); // 追加
        assertEquals("あbあb", tb.getString());
        k.disp.setCurrent(k.edit);
        k.edit.keyPressed(k.iInsKey); // 挿入 at the caret
        assertEquals(6, tb.size());
        tb.setString("A\r\nB");
        Phone.command(tb, "文字数");
        assertEquals("コピペ画面 4", tb.getTitle());
        Phone.command(tb, "コピーto漢字入力画面");
        Phone.current(k, k.edit);
        assertEquals("A\u2029B", k.sbKakutei.toString());
        Phone.command(k.edit, "切替");
        Phone.command(tb, "クリアー");
        assertEquals("", tb.getString());
        Phone.command(tb, "About");
        Phone.current(k, "About KKJConv");
    }

    @Test
    public void pendingKanaLongerThanTheScreenIsPainted() throws Exception {
        k.disp.setCurrent(k.tb); // the editor is painted by this test alone, not by the emulator too
        Phone.current(k, k.tb);
        Phone.type(k, "ab"); // committed text on the first line only: no line to scroll by
        k.edit.keyPressed(10);
        for(int i = 0; i < 400; i++) Phone.type(k, "a");
        k.edit.paint(Image.createImage(k.edit.getWidth(), k.edit.getHeight()).getGraphics());
        assertEquals(Integer.valueOf(0), Phone.field(k, "iScreenPos"));
    }

    @Test
    public void clearEmptiesTheEditor() throws Exception {
        Phone.type(k, "abc");
        k.edit.keyPressed(10);
        Phone.type(k, "ka");
        Phone.command(k.edit, "クリアー");
        k.edit.keyPressed(10);
        assertEquals("\u2029", k.sbKakutei.toString());
    }
}
