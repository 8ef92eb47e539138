/*
 * Starts KKJConv with text already in sbKakutei, drives the file screens through Phone, and checks
 * the bytes written under Phone.HOME's emulated file system. Each command switches screens on the
 * emulator's thread, so each step waits with Phone.current before going on. On the way out the
 * paragraph separator U+2029 is written as CRLF, and on the way in CRLF comes back as U+2029.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** ファイル保管 / ファイル読込み over the phone's file system, and the Nokia quick file. */
public class FileTest {
    /**
     * Mixes kana, ASCII, a paragraph separator and kanji, so a round trip tests both line-end
     * translation and multi-byte encoding.
     */
    private static final String TEXT = "あb\u2029漢字";

    /**
     * The text is appended straight to sbKakutei, skipping romaji input, so only file handling is
     * under test.
     */
    private KKJConv start(String sDevice) throws Exception {
        KKJConv k = (KKJConv)Phone.start("KKJConv", sDevice);
        k.sbKakutei.append(TEXT);
        return k;
    }

    @Test
    public void saveBrowseAndLoadRoundTrip() throws Exception {
        KKJConv k = start(null);
        Phone.command(k.edit, "ファイル保管");
        FileOp fo = (FileOp)Phone.field(k, "fo");
        Phone.current(k, fo.mainForm);
        List l = Phone.browse(k, fo.siFile);
        Phone.open(l, "E:/", "E:/");
        Phone.open(l, "KKJConv/", "E:/KKJConv/");
        Phone.open(l, "..", "E:/"); // up again
        l.setSelectedIndex(Phone.indexOf(l, "Documents/"), true);
        // オープン on a folder returns to the form with that folder's path in tfFile; the file name is
        // then typed by hand.
        Phone.command(l, "オープン"); // a folder as the place to save
        Phone.current(k, fo.mainForm);
        assertEquals("E:/Documents/", fo.tfFile.getString());
        fo.tfFile.setString("E:/Documents/memo.txt");
        ChoiceGroup cg = fo.cgEnc;
        // Shift_JIS is chosen by its label, not by its position, so the order of the choices does
        // not matter.
        for(int i = 0; i < cg.size(); i++) if("Shift_JIS".equals(cg.getString(i))) cg.setSelectedIndex(i, true);
        Phone.command(fo.mainForm, "オープン");
        Phone.current(k, k.edit);
        File f = new File(Phone.HOME, ".microemulator/filesystem/E:/Documents/memo.txt");
        // The U+2029 in TEXT must be saved as \r\n, encoded in Shift_JIS.
        assertArrayEquals("あb\r\n漢字".getBytes("Shift_JIS"), Files.readAllBytes(f.toPath()));

        Phone.command(k.edit, "クリアー");
        Phone.command(k.edit, "ファイル読込み");
        // The form keeps the path and encoding from the save, so オープン reads back the same file,
        // and the text comes back equal to TEXT.
        Phone.command(fo.mainForm, "オープン");
        Phone.current(k, k.edit);
        assertEquals(TEXT, k.sbKakutei.toString());
    }

    @Test
    public void missingFileIsAnErrorAndEmptyNameDoesNothing() throws Exception {
        KKJConv k = start(null);
        Phone.command(k.edit, "ファイル読込み");
        FileOp fo = (FileOp)Phone.field(k, "fo");
        fo.tfFile.setString("E:/Documents/none.txt");
        Phone.command(fo.mainForm, "オープン");
        Alert a = (Alert)Phone.current(k, Alert.class);
        assertEquals("File Open Error!", a.getTitle());
        // A failed open leaves the editor text as it was.
        assertEquals(TEXT, k.sbKakutei.toString());
        Phone.dismiss(a);
        Phone.current(k, fo.mainForm);
        fo.tfFile.setString("");
        Phone.command(fo.mainForm, "オープン"); // nothing is tried: no alert of the old error
        // With an empty name no open is attempted, so sError stays null rather than keeping the
        // earlier failure.
        assertNull(fo.sError);
        Phone.current(k, fo.mainForm);
    }

    @Test
    public void nokiaQuickSaveAndLoad() throws Exception {
        KKJConv k = start("nokia");
        Phone.command(k.edit, "クイック保管");
        File f = new File(Phone.HOME, ".microemulator/filesystem/E:/Documents/ptsNotesQuick.txt");
        // The quick file has a fixed path and UTF-16LE bytes with no byte-order mark, as
        // getBytes("UTF-16LE") gives.
        assertArrayEquals("あb\r\n漢字".getBytes("UTF-16LE"), Files.readAllBytes(f.toPath()));
        Phone.command(k.edit, "クリアー");
        Phone.command(k.edit, "クイック読込み");
        assertEquals(TEXT, k.sbKakutei.toString());
        // the keys: Ctrl+S saves, Ctrl+L loads
        Phone.type(k, "a");
        k.edit.keyPressed(10);
        k.edit.keyPressed(k.iQuickSaveKey);
        Phone.command(k.edit, "クリアー");
        k.edit.keyPressed(k.iQuickLoadKey);
        // The load put the cursor at the start, so the typed あ went before TEXT and was
        // quick-saved with it; the second load brings that text back.
        assertEquals("あ" + TEXT, k.sbKakutei.toString()); // a load leaves the cursor at the start
    }
}
