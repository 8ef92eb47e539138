/*
 * Runs KKJConv's SMS screens from end to end against the contact file and the SMS outbox. Before
 * each test, two contacts are written to contacts.txt, the app is started, and "kanji " is typed,
 * so the editor holds the text 漢字 that the tests send. smsForm opens the SMS form from the editor
 * and answers the sent-folder setup form when it appears. The tests then check the outbox line,
 * the file in the sent folder, the phone book, the recent recipients, the sent box and the name
 * lookup.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** SMS送信 with the phone's contacts, the stand-in SMS network, and the sent folder. */
public class SmsTest {
    private KKJConv k;
    private File contacts = new File(Phone.HOME, ".microemulator/contacts.txt");
    private File outbox = new File(Phone.HOME, ".microemulator/sms-outbox.txt");

    @Before
    public void startEditor() throws Exception {
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(contacts), "UTF-8");
        // The first line has only a formatted name and the second only a family and a given name,
        // so both ways a name is shown are covered: 山田太郎 as it stands, and 鈴木 花子 joined with a
        // space.
        w.write("山田太郎|||09011112222\n|鈴木|花子|08033334444\n");
        w.close();
        k = (KKJConv)Phone.start("KKJConv", null);
        Phone.type(k, "kanji ");
        k.edit.keyPressed(10);
    }

    /** SMS送信 from the editor; the first time, the sent folder is set up first. */
    private Form smsForm() throws Exception {
        Phone.command(k.edit, "SMS送信");
        Displayable d = null;
        // Polls for up to 10 s (200 × 50 ms) and dismisses each screen that is not a Form along
        // the way; on the first pass d is null.
        for(int i = 0; i < 200 && ! (d instanceof Form); i++) {
            Phone.dismiss(d);
            Thread.sleep(50);
            d = k.disp.getCurrent();
        }
        // In the setup form, item 0 is a ChoiceGroup and item 1 is the folder path; choosing index
        // 1 and 保管 leads on to the SMS form, and the sent folder is then E:/KKJConv/Sent.
        if("SMS送信フォルダーの設定".equals(d.getTitle())) {
            Form f = (Form)d;
            assertEquals("E:/KKJConv/Sent/", ((TextField)f.get(1)).getString());
            ((ChoiceGroup)f.get(0)).setSelectedIndex(1, true);
            Phone.command(f, "保管");
        }
        return (Form)Phone.current(k, "SMS送信");
    }

    /** The lookup runs on its own thread. */
    private String waitText(StringItem si, String sExpected) throws InterruptedException {
        // Adding "" turns a null into the string "null", so equals cannot throw; the loop waits up
        // to 5 s (100 × 50 ms) and returns whatever text is there, so the caller's assert reports
        // any mismatch.
        for(int i = 0; i < 100 && ! ("" + sExpected).equals("" + si.getText()); i++) Thread.sleep(50);
        return si.getText();
    }

    /**
     * Returns only once the 送信完了 screen is current, so callers read the outbox right after.
     */
    private void send(Form f, String sNumber) throws Exception {
        ((TextField)f.get(0)).setString(sNumber);
        Phone.command(f, "送る");
        Phone.current(k, "SMS送信完了");
    }

    @Test
    public void sendWritesOutboxAndSentFolderAndRemembersTheNumber() throws Exception {
        Form f = smsForm();
        ((TextField)f.get(0)).setString("");
        Phone.command(f, "送る"); // no number: nothing happens
        assertEquals("SMS送信", f.getTitle());
        assertFalse(outbox.exists());

        Phone.command(f, "電話帳");
        List l = (List)Phone.current(k, List.class);
        // The list can fill after it is shown, so this waits up to 5 s for both contacts.
        for(int i = 0; i < 100 && l.size() < 2; i++) Thread.sleep(50);
        assertEquals(2, l.size());
        // Phone-book entries read "name,number"; picking one fills the number field and puts the
        // name in item 1.
        Phone.select(l, Phone.indexOf(l, "鈴木 花子,08033334444"));
        assertEquals("08033334444", ((TextField)f.get(0)).getString());
        assertEquals("鈴木 花子", ((StringItem)f.get(1)).getText());
        // The number is overwritten with 山田太郎's before sending, so the recent list below starts
        // with that contact.
        send(f, "09011112222");

        String sSent = new String(java.nio.file.Files.readAllBytes(outbox.toPath()), "UTF-8");
        assertEquals("sms://09011112222\t漢字\n", sSent);
        String[] saFiles = new File(Phone.HOME, ".microemulator/filesystem/E:/KKJConv/Sent").list();
        assertEquals(1, saFiles.length);
        assertTrue(saFiles[0].startsWith("KKJSMS."));

        f = smsForm();
        Phone.command(f, "良く使うあて先");
        l = (List)Phone.current(k, "良く使うあて先");
        // Recent entries read "name, number", with a space after the comma, unlike the phone book.
        assertEquals("山田太郎, 09011112222", l.getString(0));
    }

    @Test
    public void sentBoxShowsTheMessageAndCopiesItToTheEditor() throws Exception {
        send(smsForm(), "0311112222"); // a number with no name
        Phone.command(smsForm(), "送信済みSMS");
        List l = (List)Phone.current(k, "送信済みSMSリスト");
        for(int i = 0; i < 100 && l.size() < 2; i++) Thread.sleep(50);
        // Only the tail " [number] text" is checked.
        assertTrue(l.getString(0).endsWith(" [0311112222] 漢字"));
        Phone.select(l, 0);
        Form f = (Form)Phone.current(k, Form.class);
        assertEquals("0311112222", ((TextField)f.get(0)).getString());
        assertEquals("", ((TextField)f.get(1)).getString());
        // Clearing it first makes the assert below see only what コピー adds.
        k.sbKakutei.setLength(0);
        Phone.command(f, "コピー(漢字入力画面)");
        Phone.current(k, k.edit);
        assertEquals("漢字", k.sbKakutei.toString());
        // the number carries over to the next send
        assertEquals("0311112222", ((TextField)smsForm().get(0)).getString());
    }

    @Test
    public void nameLookup() throws Exception {
        Form f = smsForm();
        StringItem si = (StringItem)f.get(1);
        si.setText(""); // the last number's name may be shown already
        ((TextField)f.get(0)).setString("09011112222");
        Phone.command(f, "名前の確認");
        assertEquals("山田太郎", waitText(si, "山田太郎"));
        ((TextField)f.get(0)).setString("08033334444");
        Phone.command(f, "名前の確認");
        assertEquals("鈴木 花子", waitText(si, "鈴木 花子"));
        // no contact file: an empty contact list, no name
        contacts.delete();
        // The number field still holds 08033334444; with the file gone, the shown name must become
        // empty.
        Phone.command(f, "名前の確認");
        assertEquals("", waitText(si, ""));
    }
}
