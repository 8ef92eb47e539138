/*
 * Drives each page of KKJSetup as a user would, then starts KKJConv to check what the stored
 * settings changed. Each page's 保管 or キャンセル returns to the main list, and only the main list's 保管
 * stores everything, as the cancel test shows. page() goes back to the main list before opening
 * the next page, and choose() sets a ChoiceGroup directly, with no command. The record stores
 * persist in this JVM under Phone.HOME, so a KKJConv started afterwards reads what setup wrote.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import setup.KKJSetup;
import setup.KKeyEdit;

/** KKJSetup's pages, 保管 and キャンセル, and their effect on KKJConv's next start. */
public class SetupTest {
    private KKJSetup s;
    private List main;

    private void startSetup() throws Exception {
        startSetup(null);
    }

    private void startSetup(String sDevice) throws Exception {
        s = (KKJSetup)Phone.start("setup.KKJSetup", sDevice);
        // Waiting by title dismisses any alert that comes first, such as About on a first start.
        main = (List)Phone.current(s, "KKJConv設定");
    }

    private Form page(String sName, String sTitle) throws Exception {
        // A page's command returns to the main list on the emulator's thread, so the main list is
        // waited for before the next row is selected.
        Phone.current(s, main);
        Phone.select(main, Phone.indexOf(main, sName));
        return (Form)Phone.current(s, sTitle);
    }

    /**
     * iItem is the item's position on the form, and iIndex is the choice within it.
     */
    private void choose(Form f, int iItem, int iIndex, boolean bSelected) {
        ((ChoiceGroup)f.get(iItem)).setSelectedIndex(iIndex, bSelected);
    }

    @Test
    public void savedSettingsTakeEffectAtTheNextStart() throws Exception {
        startSetup();
        Form f = page("フォント", "フォントの選択");
        choose(f, 0, 2, true); // 小
        Phone.command(f, "保管");
        f = page("テキスト保管", "テキスト保管");
        choose(f, 0, 1, true); // NO
        Phone.command(f, "保管");
        f = page("漢字入力画面メニュー", "漢字入力メニュー");
        choose(f, 0, 0, false); // no 記号パネル
        Phone.command(f, "保管");
        f = page("コピペ画面メニュー", "コピペ画面メニュー");
        choose(f, 0, 4, true); // Cache Status
        choose(f, 0, 5, true); // Cache Print
        Phone.command(f, "保管");
        f = page("文字種", "文字種");
        choose(f, 0, 2, false); // no 全カナ
        Phone.command(f, "保管");
        f = page("その他の設定", "その他の設定");
        choose(f, 0, 0, true); // list conversion off
        Phone.command(f, "保管");
        f = page("ショートカット", "ショートカット定義");
        Phone.press((StringItem)f.get(2)); // 文字種
        // KKeyEdit takes the next key press as the new shortcut.
        KKeyEdit kke = (KKeyEdit)Phone.current(s, KKeyEdit.class);
        kke.keyPressed(5); // Ctrl+E
        Phone.command(kke, "保管");
        Phone.current(s, f);
        // The label shows the key code in hex and then in decimal: 5 is "05 (5)", and the default
        // 24 is "18 (24)".
        assertTrue(((StringItem)f.get(2)).getText().startsWith("05 (5)"));
        Phone.command(f, "保管");
        Phone.command(main, "保管");

        KKJConv k = (KKJConv)Phone.start("KKJConv", null);
        assertEquals(Font.SIZE_SMALL, k.font.getSize());
        try {
            Phone.command(k.edit, "記号パネル");
            fail("記号パネル is hidden");
        } catch(AssertionError e) {
        }
        // Ctrl+E now changes the mode; with 全カナ turned off, 漢字 goes straight to 半カナ.
        k.edit.keyPressed(5);
        assertEquals("半カナ", Phone.field(k, "sMode"));
        k.edit.keyPressed(24); // the old mode key is free again: nothing happens
        assertEquals("半カナ", Phone.field(k, "sMode"));
        k.edit.keyPressed(k.iKJModeKey);
        // Three spaces would open the candidate list with list conversion on (ConversionTest);
        // here it must stay closed.
        Phone.type(k, "kanji   ");
        assertFalse(((Boolean)Phone.field(k, "bListConvMode")).booleanValue());
        k.edit.keyPressed(10);
        Phone.command(k.tb, "Cache Status");
        assertTrue(k.tb.getString().startsWith("[ Cache Statistical Summary ]"));
        // The one lookup found nothing in the cache, so the hit ratio is 0.00%.
        assertTrue(k.tb.getString().indexOf(" Cache hit ratio : 0.00%") > 0); // no hit in 1
        Phone.command(k.tb, "Cache Print");
        // The third candidate 感じ, reached by three spaces, is learnt and printed as its reading
        // and kanji.
        assertTrue(k.tb.getString().indexOf("かんじ, 感じ") > 0);
        Phone.command(k.edit, "終了");
        k = (KKJConv)Phone.start("KKJConv", null);
        // With テキスト保管 set to NO, 終了 does not keep the text for the next start.
        assertEquals("", k.sbKakutei.toString()); // テキスト保管 NO
    }

    @Test
    public void cancelLeavesWithoutStoringAndDefaultResetsKeys() throws Exception {
        startSetup();
        Form f = page("フォント", "フォントの選択");
        // The page's 保管 only keeps 大 until the main list is saved, and here the main list is
        // cancelled, so the next start does not get a large font.
        choose(f, 0, 0, true); // 大, stored only by the main list's 保管
        Phone.command(f, "保管");
        f = page("ショートカット", "ショートカット定義");
        // Default puts the shortcuts back, so the 文字種 key returns to 24.
        Phone.press((StringItem)f.get(8)); // Default
        assertTrue(((StringItem)f.get(2)).getText().startsWith("18 (24)"));
        Phone.command(f, "キャンセル");
        Phone.command(main, "キャンセル");
        KKJConv k = (KKJConv)Phone.start("KKJConv", null);
        assertTrue(Font.SIZE_LARGE != k.font.getSize());
    }

    @Test
    public void smsFolderSetup() throws Exception {
        startSetup();
        Form f = page("SMS設定", "SMSの設定");
        Phone.press((StringItem)f.get(0));
        Form ss = (Form)Phone.current(s, "SMS送信フォルダーの設定");
        List l = Phone.browse(s, (StringItem)ss.get(2));
        Phone.open(l, "E:/", "E:/");
        l.setSelectedIndex(Phone.indexOf(l, "Documents/"), true);
        Phone.command(l, "保管");
        Phone.current(s, ss);
        assertEquals("E:/Documents/", ((TextField)ss.get(1)).getString());
        ((TextField)ss.get(1)).setString("E:/none/");
        choose(ss, 0, 1, true);
        // E:/none/ is not a folder on the phone, so saving shows an alert and returns to this
        // form.
        Phone.command(ss, "保管"); // a folder that does not exist is refused: back to the form
        Phone.current(s, javax.microedition.lcdui.Alert.class);
        Phone.current(s, ss);
        ((TextField)ss.get(1)).setString("E:/KKJConv/Sent/");
        Phone.command(ss, "保管");
        Phone.current(s, f);
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("KKJSMS", false);
        // Record 1 of KKJSMS holds, in UTF-8, the text 1 followed by the folder path.
        assertEquals("1E:/KKJConv/Sent/", new String(rs.getRecord(1), "UTF-8"));
    }

    @Test
    public void userDictionaryBrowseAndE61Layout() throws Exception {
        // a path longer than 50 characters
        String sDic = "KKJUser-dictionary-of-words-and-names.dic";
        // The file is created empty so that it appears in the browse list; its full path, over 50
        // characters, must come back whole in the text field.
        new java.io.File(Phone.HOME, ".microemulator/filesystem/E:/KKJConv/" + sDic).createNewFile();
        startSetup("nokiae61");
        Form f = page("ユーザー辞書", "ユーザー辞書");
        List l = Phone.browse(s, (StringItem)f.get(1));
        Phone.open(l, "E:/", "E:/");
        Phone.open(l, "KKJConv/", "E:/KKJConv/");
        l.setSelectedIndex(Phone.indexOf(l, sDic), true);
        Phone.command(l, "保管");
        Phone.current(s, f);
        assertEquals("E:/KKJConv/" + sDic, ((TextField)f.get(2)).getString());
        Phone.command(f, "保管");
        f = page("E61キーレイアウト", "E61キーレイアウト");
        choose(f, 0, 1, true); // ! " & 1 2 3 * - + =
        Phone.command(f, "保管");
        Phone.command(main, "保管");

        KKJConv k = (KKJConv)Phone.start("KKJConv", "nokiae61");
        // One press of -10 in this layout turns e into &.
        k.edit.keyPressed(-10);
        Phone.type(k, "e");
        k.edit.keyPressed(10);
        assertEquals("&", k.sbKakutei.toString());
    }
}
