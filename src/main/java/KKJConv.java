/*
 * Turns key presses on a phone into Japanese text: romaji becomes kana, and in 漢字 mode kana can be
 * swapped for dictionary candidates before being committed into a text buffer drawn on a custom
 * canvas. The constructor reads platform flags and the KKJConfig and KKJShortCut record stores,
 * builds the menus, the copy/paste TextBox and the EditScreen, then reloads text saved by
 * storeData. Key events enter EditScreen.keyPressed, which routes them to cursor moves, shortcuts,
 * romajiConv, zenkaku or kjHenkan/kjKakutei. All of these edit state shared on the outer KKJConv:
 * the committed text sbKakutei with cursor iKakuteiPos, the pending text sbHiragana with iHiraPos,
 * the romaji echo sbRomaji/rbuff, and the conversion span iHiraStart..iHiraEnd. paint recomputes
 * the scroll start from that state on every repaint. commandAction moves between the editor, the
 * TextBox, the symbol panel and the file screens, and destroyApp saves the text and the dictionary
 * cache.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import setup.KKJSetup;

/**
 * Holds every piece of editing state and is the command listener for all screens, including the
 * file-select item of the file form; EditScreen reaches this state through its outer reference.
 */
public class KKJConv extends MIDlet implements CommandListener, ItemCommandListener {
    /**
     * romajiConv calls getMoji with iMode - 2, so 漢字, 全カナ and 半カナ arrive as 0, 1 and 2.
     */
    private RomaConv rconv;
    /**
     * Supplies candidates through setWord, getNext, getPrev and getAll, learns from the kakutei
     * calls, carries error texts in sError and sUdicErr, and writes its cache in destroyApp.
     */
    private Jisho js;

    /**
     * Static so the static nested EditScreen can show it; keyPressed checks it for null before
     * switching to it.
     */
    private static SpeCharSel sp = null;

    /**
     * Static because entSpeChar and the static nested class reach the canvas without an instance,
     * for example to call kjKakutei.
     */
    public static EditScreen edit;
    /**
     * Holds up to 65535 characters; dispTb fills it from sbKakutei and tbCopyCommand copies it
     * back through getTbText.
     */
    public TextBox tb;
    private Command exitCommand;
    private Command insCommand;
    private Command chgCommand;
    private Command addCommand;
    private Command copyCommand;
    private Command clrCommand;
    private Command modeCommand;
    private Command speCommand;
    private Command loadCommand;
    private Command saveCommand;
    private Command smsCommand;
    private Command qsaveCommand;
    private Command qloadCommand;

    private Command tbBackCommand;
    private Command tbBack2Command;
    private Command tbCountCommand;
    private Command tbClrCommand;
    private Command tbAboutCommand;
    private Command tbCacheStatCommand;
    private Command tbCachePrintCommand;
    private Command tbCopyCommand;

    private Command spCanCommand;

    private Command foOpenCommand;
    private Command foCanCommand;
    private Command foFileCommand;
    private Command foRefreshCommand;

    /**
     * Shared by both classes; the EditScreen code calls disp.setCurrent directly.
     */
    public static Display disp;
    /**
     * Committed text. Line breaks are stored as cParaSepa, and insertions always go at iKakuteiPos
     * + 1.
     */
    public StringBuffer sbKakutei;
    /**
     * Romaji typed for the current pending text, with a space appended after each finished kana
     * (see bAddSpace in romajiConv); emptied whenever the pending text is committed or cleared.
     */
    private StringBuffer sbRomaji;
    /**
     * Pending text not yet committed. Characters after iHiraPos are romaji letters still waiting
     * for a vowel; during conversion, segments already chosen are written back into it.
     */
    private StringBuffer sbHiragana;
    private RomajiBuffer rbuff;
    /**
     * The full reading captured when a conversion starts. In combined (partial span) mode it is
     * passed with the final text to js.kakutei.
     */
    private String sHiraganaYomi;
    /**
     * Index of the character just left of the cursor; -1 means the cursor is before the first
     * character.
     */
    private int iKakuteiPos;
    /**
     * Index of the last converted character in sbHiragana; -1 when nothing is converted. Example:
     * "かk" has iHiraPos 0, and the "k" is still romaji.
     */
    private int iHiraPos;
    /**
     * Index of the first character drawn on the canvas; kept by setScreenPos and moved one line by
     * paint when pending text overflows.
     */
    private int iScreenPos;
    /**
     * Start of the inclusive span being converted; kjKakutei moves it past each committed segment.
     */
    private int iHiraStart;
    /**
     * End of the inclusive span; the arrow keys shrink or grow it and then force a new setWord.
     */
    private int iHiraEnd;

    /**
     * Pixel gap at the left and right edges, used by every line-wrap test: a character of width w
     * wraps when iX + w + iMargin exceeds iWidth.
     */
    private int iMargin = 5;
    /**
     * Modes 5 and 6 are reached by changeMode only on an E61 or in ten-key mode; elsewhere cycling
     * stays within 0..4.
     */
    public int iMode = 2;   // 0:全英 1:半英 2:漢字 3:全カナ 4:半カナ 5:全数 6:半数
    /**
     * Label drawn at the top right, set by setSMode from iMode.
     */
    private String sMode;
    // プラットフォームの識別
    private String sPlatform;
    // 変換候補
    private String sKJKouho;
    // NokiaE61 機種でtrue
    public boolean bE61;
    // BlackBerry 機種でtrue
    public boolean bBB;
    // SonyEricsson 機種でtrue
    public boolean bSonyEricsson;
    // NokiaE61 old firmware 機種でtrue
    public boolean bE61old;
    // 輝ミニ 機種でtrue
    public boolean bFreedom;
    // SonyEricssonM600 P990 P1等でtrue
    public boolean bSonyEricssonKeyAssist;
    // Nokia 機種でtrue
    public boolean bNokia;
    // firmware ver.
    public String sFirmVer;
    // 簡体字用
    public static boolean bCN = false;
    // 辞書をメモリに読込む
    public static boolean bMemDic = false;


    private boolean bModeChange;
    /**
     * paint clears this at the start of each text pass and sets it when the committed text runs
     * past the bottom line, which also draws a rule at the bottom.
     */
    private boolean bInputInhibit; // 入力の禁止
    private boolean bKJinProc; // 漢字変換中
    /**
     * Set whenever the span changes; the next kjHenkan then calls js.setWord on the new span and
     * resets iConvCount.
     */
    private boolean bNeedSetWord; // 変換対照の再取得
    /**
     * True when only part of the reading is being converted; kjKakutei then calls the kakutei
     * overload that takes the reading and the final text.
     */
    private boolean bCombConvMode; // まとめ変換モード
    private boolean bE61Num2dConv; // E61で数字時のNum2次変換モード
    /**
     * 0 is off, 1 is a one-shot shift cleared after the next character key, and 2 is caps; paint
     * shows them as "shift" and "CAPS".
     */
    private int iShift; // シフト状態
    /**
     * Cycles 0, 1, 2 like iShift; 1 is cleared after one character key, and paint shows "Num" or
     * "NumLk".
     */
    private int iE61NumLock; // E61数字ロック状態
    /**
     * True only for the key event that pressed shift; keyPressed clears it at the start of the
     * next event and commandAction after every command. changeMode uses it to jump straight to 漢字.
     */
    private boolean bShift; // Shiftキー押下
    /**
     * Toggled by shift in 漢字 mode on BlackBerry; while set, romajiConv turns some letters into
     * punctuation or a long vowel. Cleared after each character key.
     */
    private boolean bBLShift; // BlackBerryLeftShiftキー

    // フォントサイズ
    public Font font;
    // パラグラフセパレータ
    public char cParaSepa;
    // 記号パネル表示順
    private int iKigouPanel;
    // 表示幅、表示高さ
    public static int iWidth, iHeight;
    // Shortcut
    public int iSpChr;
    /**
     * The three colours are set in setting from the platform and bCN, then used by paint.
     */
    public int iBGColor;
    public int iTitleColor;
    public int iFontColor;
    /**
     * Key codes compared in keyPressed. On non-BlackBerry devices setting gives defaults and
     * loadShortCut may replace them.
     */
    public int iInsKey, iAddKey, iCopyKey, iModeKey, iKJModeKey;
    public int iQuickLoadKey, iQuickSaveKey;

    /**
     * bKJFont selects the editor font in the EditScreen constructor: 0 large, 2 small, anything
     * else medium.
     */
    public byte bKJFont, bSPFont;
    public byte bTextSave;
    public byte bOtherFlag; // 0x01:輝ミニ 0x04:キーアシスト
    public byte bSms;
    public static byte bUserDict;
    public static byte bNumUdic;
    // Menu表示ON/OFF
    private byte bTbMenuItem, bKjMenuItem;
    // InputMode非表示
    private byte bIMode;
    // NokiaE61 keymap ID
    private byte bE61key;
    // 変換候補リスト表示までの変換回数 (0:OFF)
    private byte bListConv;

    // 変換候補リスト表示中
    private boolean bListConvMode;
    // テンキーモード
    private boolean bTenKeyMode;

    /**
     * Counts getNext calls since the last setWord; reaching bListConv switches kjHenkan into list
     * mode.
     */
    private int iConvCount; // 変換候補取得回数
    private int iListConvPos; // 変換候補リスト表示位置
    private int iListConvMax; // 変換候補リスト最大文字幅
    /**
     * First list row shown; paint keeps iListConvPos inside the window that starts here.
     */
    private int iListConvSt; // 変換候補リスト開始位置
    private int iListConvHeight; // 変換候補リスト行数

    // 変換候補リスト
    private String[] saListConv;
    // E61キー変換テーブル
    private byte[] baE61spe= null;
    // ファイル操作
    private FileOp fo= null;
    // SMS送信変数
    public String sSMSNumber, sSMSName;



    /**
     * The order of steps matters. loadConfig must run before setting, the TextBox menu and
     * EditScreen, because they read bBB, bFreedom, the menu bits and bKJFont. Jisho must exist
     * before sbKakutei is seeded from js.sError. tb must exist before loadData inserts saved copy
     * text into it.
     */
    public KKJConv()
    {
        // A missing platform property becomes "", so the startsWith tests below simply yield
        // false.
        sPlatform = System.getProperty("microedition.platform");
        if(null == sPlatform) sPlatform = "";
        bNokia = sPlatform.startsWith("Nokia");
        bE61 = sPlatform.startsWith("NokiaE61");
        bBB = sPlatform.startsWith("RIM Wireless");
        bSonyEricsson = sPlatform.startsWith("SonyEricsson");
        // loadConfig, which runs later, can also turn this on through bit 0x04 of bOtherFlag.
        bSonyEricssonKeyAssist =
                (sPlatform.startsWith("SonyEricssonM600") ||
                 sPlatform.startsWith("SonyEricssonP990") ||
                 sPlatform.startsWith("SonyEricssonP1"));
        // Example: "Abc/12" gives "12"; a string with no '/' or ending in '/' gives "".
        sFirmVer = getFirmVer(sPlatform);
        // bE61old controls which E61 key-code conversion keyPressed applies.
        bE61old = (bE61 && sFirmVer.startsWith("0610"));

        disp = Display.getDisplay(this);
        cParaSepa = getParaSepa();
        rconv = new RomaConv();
        // 設定読込み
        loadConfig();
        // Jisho
        js= new Jisho();

        setting(); // 色、ショートカット設定
        speCommand = new Command("記号パネル", Command.ITEM, 1);
        qsaveCommand = new Command("クイック保管", Command.ITEM, 2);
        qloadCommand = new Command("クイック読込み", Command.ITEM, 3);
        smsCommand = new Command("SMS送信", Command.ITEM, 4);
        chgCommand = new Command("切替", Command.ITEM, 5);
        insCommand = new Command("挿入", Command.ITEM, 6);
        addCommand = new Command("追加", Command.ITEM, 7);
        copyCommand = new Command("新規追加", Command.ITEM,8);
        saveCommand = new Command("ファイル保管", Command.ITEM, 9);
        loadCommand = new Command("ファイル読込み", Command.ITEM, 10);
        clrCommand = new Command("クリアー", Command.ITEM, 11);
        exitCommand = new Command("終了", Command.ITEM, 12);
        modeCommand = new Command("文字種", Command.BACK, 1);

        // Only the 輝ミニ setting gets a second back command; otherwise this stays null and is never
        // added.
        tbBack2Command = bFreedom? new Command("切替", Command.ITEM, 1): null;
        tbBackCommand = new Command("切替", Command.BACK, 1);
        tbAboutCommand = new Command("About", Command.ITEM, 2);
        tbCountCommand = new Command("文字数", Command.ITEM, 3);
        tbClrCommand = new Command("クリアー", Command.ITEM, 4);
        tbCopyCommand = new Command("コピーto漢字入力画面", Command.ITEM, 5);
        tbCacheStatCommand = new Command("Cache Status", Command.ITEM, 6);
        tbCachePrintCommand = new Command("Cache Print", Command.ITEM, 7);

        spCanCommand = new Command("キャンセル", Command.STOP, 1);

        foOpenCommand = new Command("オープン", Command.ITEM, 1);
        foCanCommand = new Command("キャンセル", Command.STOP, 1);
        foFileCommand = new Command("ファイル選択", Command.ITEM, 2);
        foRefreshCommand = new Command("再読込み", Command.ITEM, 3);

        // Copy/paste screen; its initial text comes from loadData when saved copy text exists.
        tb = new TextBox("コピペ画面", null, 65535, TextField.ANY);

        tb.setCommandListener(this);
        tb.addCommand(tbBackCommand);
        if(bFreedom) tb.addCommand(tbBack2Command); // for 輝ミニ
        tb.addCommand(tbAboutCommand);
        // Each set bit of bTbMenuItem hides one item: 0x20 copy to editor, 0x10 SMS, 0x01 count,
        // 0x02 clear, 0x04 cache status, 0x08 cache print. Back, About and exit are always added.
        if(0 == (bTbMenuItem & 0x20)) tb.addCommand(tbCopyCommand);
        if(0 == (bTbMenuItem & 0x10)) tb.addCommand(smsCommand);
        if(0 == (bTbMenuItem & 0x01)) tb.addCommand(tbCountCommand);
        if(0 == (bTbMenuItem & 0x02)) tb.addCommand(tbClrCommand);
        if(0 == (bTbMenuItem & 0x04)) tb.addCommand(tbCacheStatCommand);
        if(0 == (bTbMenuItem & 0x08)) tb.addCommand(tbCachePrintCommand);
        tb.addCommand(exitCommand);

        // The EditScreen constructor chooses the font from bKJFont and the arrow codes from
        // bSonyEricsson, so both must already be set.
        edit = new EditScreen(this);
        edit.setCommandListener(this);
        addEditCommands();
        disp.setCurrent(edit);
        // When the dictionary index did not load, the about box is shown for 10 seconds.
        if(! js.bLoadIndex) dispAbout(10000);

        sp = new SpeCharSel(this);
        sp.setCommandListener(this);
        sp.addCommand(spCanCommand);

        sKJKouho = "";
        sSMSName = "";
        sSMSNumber = "";

		// sbKakutei初期化
        sbKakutei = new StringBuffer(js.sError);

        // sbKakutei starts with js.sError, and loadData restores saved text only into an empty
        // buffer, so any dictionary error message prevents the reload.
        loadData();
        // Only E61 devices read a keymap resource; on others baE61spe stays null and e61key2
        // leaves codes unchanged.
        if(bE61) loadE61Data();

        // Puts the cursor after the last character.
        iKakuteiPos = sbKakutei.length() - 1;
        iScreenPos = 0;

        sbHiragana = new StringBuffer();
        iHiraPos = -1;
        sbRomaji = new StringBuffer();
        rbuff = new RomajiBuffer();

        iMode = 2; // 漢字からスタート
        bKJinProc = false; // 漢変ではない
        bInputInhibit = false; //入力許可
        bListConvMode = false; //変換候補リストではない
        iE61NumLock = 0; //E61数字Lockではない

        iShift = 0; //Shiftなし
        bTenKeyMode = false; //テンキーモードではない
        bShift = false; //Shiftキーダウンではない
        bBLShift = false; // BlackBerryLeftShift状態ではない
        bE61Num2dConv = false; // E61Num2d変換ではない

        iKigouPanel = 0; //記号パネル

        setSMode();
        // Shows user-dictionary errors as an alert on top of the editor, which becomes current
        // again when the alert times out.
        udicError();

        edit.repaint();
    }

	// バッファクリア
	public void buffClear()
	{
    	// buffクリア
		iKakuteiPos = -1;
		// Resets the pending text, romaji and conversion flags. sbKakutei itself is not touched,
		// so callers that want an empty editor delete it first, as the clear and copy commands do.
		sbHiragana.delete(0, sbHiragana.length());
		iHiraPos = -1;
		sbRomaji.delete(0, sbRomaji.length());
		rbuff.deleteAll();

		bInputInhibit = false;
		bKJinProc = false;
		bListConvMode = false;
	}

    /**
     * Record 1 holds 4-byte values in ba2int format. 24 or more bytes supply the first six keys,
     * and exactly 32 bytes also supply the two quick keys. Example: a 28-byte record sets only the
     * first six. A missing store or record keeps the defaults from setting, because the exception
     * is swallowed.
     */
    private void loadShortCut() {
        RecordStore rs = null;
        byte[] b = null;

        try{
            rs = RecordStore.openRecordStore("KKJShortCut", false);
            b = rs.getRecord(1);
            // 24 bytes is six values of 4 bytes, which covers slots 0 to 5.
            if (24 <= b.length) {
                iSpChr = ba2int(b, 0);
                iKJModeKey = ba2int(b, 1);
                iModeKey = ba2int(b, 2);
                iInsKey = ba2int(b, 3);
                iAddKey = ba2int(b, 4);
                iCopyKey = ba2int(b, 5);
            }
            // 32 bytes is eight values, which adds slots 6 and 7.
            if (32 == b.length) {
                iQuickLoadKey = ba2int(b, 6);
                iQuickSaveKey = ba2int(b, 7);
            }
        } catch(Exception e) {
        } finally {
            try{
                if(null != rs) rs.closeRecordStore();
            } catch(Exception e) {e.printStackTrace();}
        }
    }

    /**
     * ba2int decodes the int at index ofs, 4 bytes wide, least significant byte first, 7 bits
     * per byte. Example: bytes 5,1,0,0 give 1*128+5 = 133.
     */
    private int ba2int(byte[] b, int ofs) {
        int result = 0;
        int ptr = ofs * 4;

        for (int i = ptr + 3; i >= ptr; i--) {
            result *= 128;
            result += b[i];
        }
        return result;
    }

    // E61キーマップ読込み
    private void loadE61Data()
    {
        // 27 bytes are allocated; e61key2 reads entries 0 to 25, one per letter in keyboard order.
        baE61spe = new byte[0x1b]; // 27byte
        // The resource name includes the configured ID, for example bE61key 1 gives "E61Spe1.map".
        InputStream ins = this.getClass().getResourceAsStream("E61Spe" + bE61key + ".map");

        try {
            if(null == ins)
                throw new IOException("E61 Keymap not found, ID = " + bE61key);
            ins.read(baE61spe);
            ins.close();
        } catch (IOException e) {
            // On a missing resource or read error the table is dropped, so e61key2 returns codes
            // unchanged; the message is stored in js.sError.
            baE61spe = null;
            js.sError = "loadE61Data " + e;
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless Jisho recorded a user-dictionary error, which is then shown for 5
     * seconds.
     */
    private void udicError() {
        if(null != js.sUdicErr) {
            Alert a = new Alert("User Dictionary Error");
            a.setTimeout(5000);
            a.setType(AlertType.ERROR);
            a.setString("" + js.sUdicErr);
            disp.setCurrent(a);
        }
    }

    /**
     * Returns the text after the first '/' of the platform string, or "" when there is none or
     * nothing follows it.
     */
    private String getFirmVer(String sPlat) {
        int iNdx = sPlat.indexOf('/');
        if(0 <= iNdx && iNdx < (sPlat.length() - 1))
            return sPlat.substring(iNdx + 1);
        return "";
    }

    /**
     * Defaults are set first, then record 1 of KKJConfig overrides them. The switch falls through,
     * so a record of N bytes (1 to 12) sets bytes N-1 down to 0. Example: 9 bytes sets bE61key
     * from b[8] and everything below it, while bListConv, bNumUdic and bSms keep their defaults. A
     * longer record hits default and keeps every default.
     */
    private void loadConfig() {
        RecordStore rs = null;
        byte[] b = null;

        // init parameter
        bE61key = 1;
        bKJFont = bSPFont = 1;
        bTextSave = 0;
        bOtherFlag = 0;
        bSms = 0;
        bIMode = 0;
        bUserDict = 0;
        bKjMenuItem = KKJSetup.bKjMenuDefault;
        bTbMenuItem = KKJSetup.bTbMenuDefault;
        bListConv = 0x03;
        bNumUdic = 100;

        try{
            rs = RecordStore.openRecordStore("KKJConfig", false);
            b = rs.getRecord(1);
            switch(b.length){
            case 12:
                bSms = b[11];
            case 11:
                bNumUdic = b[10];
            case 10:
                bListConv = b[9];
            case 9:
                bE61key = b[8];
            case 8:
                bIMode = b[7];
            case 7:
                bKjMenuItem = b[6];
            case 6:
                bTbMenuItem = b[5];
            case 5:
                bUserDict = b[4];
            case 4:
                bOtherFlag = b[3];
            case 3:
                bTextSave = b[2];
            case 2:
                bSPFont = b[1];
            case 1:
                bKJFont = b[0];
            // Lengths over 12 and zero-length records land here and read nothing.
            default:
                break;
            }
        } catch (Exception e) {
        } finally {
            try{
                if(null != rs) rs.closeRecordStore();
            } catch(Exception e) {e.printStackTrace();}
        }
        // Bit 0x01 of bOtherFlag marks the 輝ミニ device.
        bFreedom = (1 == (bOtherFlag & 0x01));
        // Bit 0x04 adds key assist to what the platform name already decided.
        bSonyEricssonKeyAssist |= (4 == (bOtherFlag & 0x04));
    }

    /**
     * Picks colours by platform or bCN, then sets default shortcut keys; only non-BlackBerry
     * devices then apply the stored shortcuts.
     */
    private void setting() {
        // Graph Color (White on Blue Default)
        if(bBB) {// BB: White on Black
            iFontColor = 0xffffff;
            iBGColor = 0;
            iTitleColor = 0xb0c4de;
        }
        else if(bCN) {// Red on Yellow
            iFontColor = 0xff0000;
            iBGColor = 0xffff00;
            iTitleColor = 0x0000ff;
        }
        else {// White on Blue Default
            iFontColor = 0xffffff;
            iBGColor = 0x80;
            iTitleColor = 0xffff00;
        }
        // ShortCut Init
        if(bBB) {
            // BlackBerry gets fixed shortcuts and never reads KKJShortCut; its quick-load and
            // quick-save codes keep the int default 0.
            iSpChr = 0x80;
            iKJModeKey = 0;
            iModeKey = 0;
            iInsKey = 0;
            iAddKey = 0x83;
            iCopyKey = 0x84;
        }
        else {
            iSpChr = 47;
            iInsKey = 9;
            iAddKey = 1;
            iCopyKey = 3;
            iModeKey = 24;
            iKJModeKey = 11;
            iQuickLoadKey = 12;
            iQuickSaveKey = 19;
            // Runs after the defaults so any stored values override them.
            loadShortCut();
        }
    }

    // 特殊文字取込み
    public void entSpeChar(char c, boolean bEUC) {

        // Inserts a symbol picked from the panel. A running conversion is finished first; with
        // pending text, the symbol joins it (and in modes other than 漢字 everything is committed at
        // once); otherwise the symbol goes straight into sbKakutei.
        int l = sbHiragana.length();

        // +++ 変換モード中
        if(bKJinProc){
            // A running conversion is committed first, all its segments, so the symbol lands
            // after it.
            while(bKJinProc) edit.kjKakutei();
            sbKakutei.insert(iKakuteiPos + 1, c);
            iKakuteiPos ++;
        }
        // +++ 未確定文字あり +++
        else if(0 < l){
            // Example: pending "か" (l = 1) becomes "か" plus the symbol, and iHiraPos is set to 1.
            sbHiragana.append(c);
            // Like a typed symbol, it counts as converted, so no romaji run continues through it.
            iHiraPos = l;
            // In modes other than 漢字, continuing the example, both characters are committed and
            // iKakuteiPos grows by l + 1 = 2.
            if(2 != iMode) {
                // Buffer---> 確定バッファ
                sbKakutei.insert(iKakuteiPos + 1, sbHiragana.toString());
                iKakuteiPos += l + 1;

                // バッファクリア
                sbHiragana.delete(0, l + 1);
                iHiraPos = -1;
                sbRomaji.delete(0, sbRomaji.length());
                rbuff.deleteAll();
            }
        }
        // +++ 記号のみ取込み
        else{
            // With no pending text the symbol goes right after the cursor, and the cursor moves
            // past it.
            sbKakutei.insert(iKakuteiPos + 1, c);
            iKakuteiPos ++;
        }

        // The panel returns to the editor in every case.
        disp.setCurrent(edit);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    /**
     * Also called from the exit command before notifyDestroyed, so the cache and the text are
     * saved on both paths.
     */
    public void destroyApp(boolean unconditional) {
        js.storeCache();
        storeData();
    }

    /**
     * The only item command is the file-select one from the file form. The directory scan runs on
     * its own thread so the UI stays responsive, and the list is shown at once while it fills.
     */
    public void commandAction(Command c, Item item) {
        if(c == foFileCommand) {
            new Thread(new Runnable() {
                public void run() {
                    fo.kfd.openRoot2();
                }
            }).start();

            disp.setCurrent(fo.kfd.fileList);
        }
        return;
    }

    /**
     * Dispatches commands from every screen. foCanCommand is tested before the file-list branch so
     * that cancel is not handled as a list action. Every path ends by clearing bShift.
     */
    public void commandAction(Command c, Displayable d) {
        if(c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }
        else if(c == smsCommand) {
            (new SendSMS(disp, d, this)).disp();
        }
        else if(c == chgCommand) {
            // EditからTextBox へ
            dispTb(0);
        }
        else if(c == insCommand) {
            dispTb(1);
        }
        else if(c == addCommand) {
            dispTb(2);
        }
        else if(c == copyCommand) {
            dispTb(3);
        }
        else if(c == clrCommand) {
            // Clear empties the committed text as well as the pending buffers.
            sbKakutei.delete(0, sbKakutei.length());
            buffClear();
            edit.repaint();
        }
        else if(c == modeCommand) {
            // Menu mode change always moves forward through the enabled modes.
            changeMode(true);
            edit.repaint();
        }
        else if(c == speCommand) {
            disp.setCurrent(sp);
        }
        else if(c == saveCommand || c == loadCommand) {
            // The file form is created on first use, and setMode then tells it whether to save or
            // load.
            openFileOp(); // EditからFileOpへ
            fo.setMode(c == saveCommand);
            disp.setCurrent(fo.mainForm);
        }
        else if(c == qsaveCommand || c == qloadCommand) {
            quickFile(c == qsaveCommand);
        }
        else if(c == tbBackCommand || c == tbBack2Command) {
            disp.setCurrent(edit); // to EditScreen
        }
        else if(c == tbCopyCommand) { // from TextBox to Editscreen
            // Replaces the editor text with the TextBox content; getTbText turns CR, LF and CRLF
            // into paragraph separators.
            sbKakutei.delete(0, sbKakutei.length());
            buffClear();
            sbKakutei.append(getTbText());
            disp.setCurrent(edit); // to EditScreen
        }
        else if(c == tbCountCommand) {
            // dispTb(0) inserts nothing and only refreshes the title, which carries the current
            // character count.
            dispTb(0);
        }
        else if(c == tbClrCommand) {
            tb.delete(0, tb.size());
        }
        else if(c == tbAboutCommand) {
            dispAbout(10000);
        }
        else if(c == tbCacheStatCommand) {
            tb.delete(0, tb.size());
            // Both cache commands replace the TextBox content with a report from Jisho.
            tb.insert(js.cacheStatusReport(cParaSepa), 0);
        }
        else if(c == tbCachePrintCommand) {
            tb.delete(0, tb.size());
            tb.insert(js.printCache(cParaSepa), 0);
        }
        else if(c == spCanCommand) {
            disp.setCurrent(edit);
        }
        else if(c == foCanCommand) { // from ファイル操作
            // Cancel from the file list goes back to the file form; from the form it goes back to
            // the editor.
            if(d == fo.kfd.fileList)
                disp.setCurrent(fo.mainForm);
            else
                disp.setCurrent(edit);
        }
        else if(d == fo.kfd.fileList) { // ファイル選択
            // A list selection and the open command both go through setOpenPath; the form is shown
            // again only when it returns true, otherwise the list stays.
            if(c == foOpenCommand || c == List.SELECT_COMMAND) {
                if(fo.setOpenPath(c == List.SELECT_COMMAND))
                    disp.setCurrent(fo.mainForm);
            }
            else if(c == foRefreshCommand) {
                // Refresh reloads the listing on a background thread, as on first open.
                new Thread(new Runnable() {
                    public void run() {
                        fo.kfd.open("");
                    }
                }).start();
            }
        }
        else if(d == fo.mainForm) { // ファイル操作
            // After a successful open, or any other command on the form, the editor is shown. A
            // failed open stays on the form and shows an alert when fo.sError is set.
            boolean bBack = true;
            if(c == foOpenCommand) {
                if(! fo.open(this)) {
                    bBack = false;
                    if(fo.sError != null) {
                        Alert a = new Alert("File Open Error!");
                        a.setTimeout(5000);
                        a.setType(AlertType.ERROR);
                        a.setString("" + fo.sError);
                        disp.setCurrent(a);
                    }
                }
            }
            if(bBack)
                disp.setCurrent(edit);
        }

        // Shift state never survives a command.
        bShift = false;
    }

    /**
     * Creates the file operation object once and wires its commands. If it has no main form, no
     * commands are attached.
     */
    private void openFileOp() {
        if(null == fo) {
            fo = new FileOp();
            if(null != fo.mainForm) {
                fo.mainForm.addCommand(foOpenCommand);
                fo.mainForm.addCommand(foCanCommand);
                fo.mainForm.setCommandListener(this);

                fo.siFile.setDefaultCommand(foFileCommand);
                fo.siFile.setItemCommandListener(this);

                fo.kfd.fileList.addCommand(foOpenCommand);
                fo.kfd.fileList.addCommand(foCanCommand);
                fo.kfd.fileList.addCommand(foRefreshCommand);
                fo.kfd.fileList.setCommandListener(this);
            }
        }
    }

    /**
     * Quick save and load reuse the same FileOp and only report failures that carry an error
     * message; the current screen is otherwise left as is.
     */
    public void quickFile(boolean bSave) {
        boolean bBack = true;
        openFileOp();

        if(bSave) bBack = fo.quickSave(this);
        else bBack = fo.quickLoad(this);

        if(! bBack && fo.sError != null) {
            Alert a = new Alert("File Open Error!");
            a.setTimeout(5000);
            a.setType(AlertType.ERROR);
            a.setString("" + fo.sError);
            disp.setCurrent(a);
        }
    }

    /**
     * t is the timeout in milliseconds; the constructor and the About command both pass 10000.
     */
    private void dispAbout(int t) {
        Alert a = new Alert("About KKJConv");
        a.setTimeout(t);
        a.setType(AlertType.INFO);
        a.setString("Example's KanJi Converter v1.14, このプログラムは無料で配布しています。"
         + " Copyright (C) 2006-2007 by Example Author http://www.kkjconv.example/blog/ platform=" + sPlatform);
        disp.setCurrent(a);
    }

    // パラグラフセパレータをUTF8で取得
    private char getParaSepa() {
        // Builds the separator by decoding these three bytes as UTF-8 and taking the first char;
        // if decoding throws, '\n' is used instead.
        byte[] ar = new byte[3];
        ar[0] = (byte)0xe2;
        ar[1] = (byte)0x80;
        ar[2] = (byte)0xa9;
        try {
            return (new String(ar, "UTF-8")).charAt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return '\n'; // default
    }

    /**
     * Each set bit of bKjMenuItem hides items: 0x01 symbol panel, 0x40 quick save/load (offered
     * only on Nokia), 0x80 SMS, 0x02 switch, 0x04 insert, 0x08 add, 0x10 new add, 0x20 file save
     * and load. Clear, exit and mode are always added.
     */
    private void addEditCommands() {

        if(0 == (bKjMenuItem & 0x01)) edit.addCommand(speCommand);
        if(bNokia && 0 == (bKjMenuItem & 0x40)) {
            edit.addCommand(qsaveCommand);
            edit.addCommand(qloadCommand);
        }
        if(0 == (bKjMenuItem & 0x80)) edit.addCommand(smsCommand);
        if(0 == (bKjMenuItem & 0x02)) edit.addCommand(chgCommand);
        if(0 == (bKjMenuItem & 0x04)) edit.addCommand(insCommand);
        if(0 == (bKjMenuItem & 0x08)) edit.addCommand(addCommand);
        if(0 == (bKjMenuItem & 0x10)) edit.addCommand(copyCommand);
        if(0 == (bKjMenuItem & 0x20)) {
            edit.addCommand(saveCommand);
            edit.addCommand(loadCommand);
        }
        edit.addCommand(clrCommand);
        edit.addCommand(exitCommand);
        edit.addCommand(modeCommand);
    }

    /**
     * action 1 inserts the committed text at the TextBox caret, 2 appends it, 3 replaces the whole
     * content, and 0 only shows the box. The title always ends with the resulting length.
     */
    private void dispTb(int action) {
        // When bCN is off and the committed text is exactly one particular four-character
        // sequence, bCN is switched on here and in Jisho, and Jisho's index is stored.
        if(! bCN)
        	if(4 == sbKakutei.length())
	            if('し' == sbKakutei.charAt(0) &&
	               'し' == sbKakutei.charAt(2) &&
	               'ね' == sbKakutei.charAt(1) &&
	               'ね' == sbKakutei.charAt(3)){
		            bCN = js.bCN = true;
		            js.storeIndex();
	            }

        switch(action){
        case 1:// insテキストボックスにすべての確定文字列を挿入して表示
            // Inserting at the caret leaves any existing TextBox text around the new text.
            tb.insert(sbKakutei.toString(), tb.getCaretPosition());
            break;
        case 2:// addテキストボックスにすべての確定文字列を追加して表示
            tb.insert(sbKakutei.toString(), tb.size());
            break;
        case 3:// copyテキストボックスにすべての確定文字列を置き換えて表示
            tb.delete(0, tb.size());
            tb.insert(sbKakutei.toString(), 0);
            break;
        default:// chg直接表示_Text
        }
        // The count is taken after the insert, so it reflects the final content.
        tb.setTitle("コピペ画面 " + tb.getString().length());
        disp.setCurrent(tb);
    }

    /**
     * Copies the TextBox text and normalises line endings to cParaSepa. Example: "a\r\nb" gives a,
     * separator, b, while "\n\n" gives two separators, because only an LF directly after a CR is
     * dropped.
     */
    public String getTbText() {
        StringBuffer ret = new StringBuffer();
        boolean bCR = false;
        char cc;

        char[] ca = new char[tb.size()];
        tb.getChars(ca);

        for(int i = 0; i < ca.length; i ++) {

            cc = ca[i];

            // bCR remembers whether the previous char was CR, so a CRLF pair yields a single
            // separator.
            switch(cc){
            case 0x0d: // CRからはパラグラフセパレータに変換
                ret.append(cParaSepa);
                bCR = true;
                break;
            case 0x0a: // CR直後のLFは無視する
                if(bCR)
                    bCR = false;
                else
                    ret.append(cParaSepa);
                break;
            default:
                bCR = false;
                ret.append(ca[i]);
                break;
            }
        }
        return ret.toString();
    }

    // 入力モード変更
    private void changeMode(boolean bForward) {

        // Forward steps skip modes hidden by bIMode (0x01 to 0x20 stand for modes 0, 1, 3, 4, 5,
        // 6; 漢字 cannot be hidden) and wrap within 0..6 or 0..4. Example, non-E61 with bits 0x01
        // and 0x02 set: 4 goes to 5, wraps to 0, then skips 0 and 1 to reach 2.
        if(bForward){
            // 次へ変更
            if(bShift){ // Shiftは漢字変換
                iMode = 2;
                iShift = 0;
            }else{
                iMode ++;
            }
            // Skips are checked in increasing order before wrapping, so each hidden mode above the
            // current one is passed over once.
            if(3 == iMode && 0 != (bIMode & 0x04)) iMode ++;
            if(4 == iMode && 0 != (bIMode & 0x08)) iMode ++;
            if(5 == iMode && 0 != (bIMode & 0x10)) iMode ++;
            if(6 == iMode && 0 != (bIMode & 0x20)) iMode ++;
            // Only E61 and ten-key mode include the numeric modes 5 and 6 in the cycle.
            if(bE61 || bTenKeyMode) {
                if(iMode < 0) iMode = 6;
                if(6 < iMode) iMode = 0;
            }
            else{
                if(iMode < 0) iMode = 4;
                if(4 < iMode) iMode = 0;
            }
            // Modes 0 and 1 are checked after the wrap, because a wrap always lands on 0.
            if(0 == iMode && 0 != (bIMode & 0x01)) iMode ++;
            if(1 == iMode && 0 != (bIMode & 0x02)) iMode ++;
        }
        else{
            // 前へ変更
            iMode --;
            // Backwards, modes 1 and 0 are skipped first, so going below 0 wraps to the top mode,
            // and the upper modes are checked after that wrap.
            if(1 == iMode && 0 != (bIMode & 0x02)) iMode --;
            if(0 == iMode && 0 != (bIMode & 0x01)) iMode --;
            if(bE61 || bTenKeyMode) {
                if(iMode < 0) iMode = 6;
                if(6 < iMode) iMode = 0;
            }
            else{
                if(iMode < 0) iMode = 4;
                if(4 < iMode) iMode = 0;
            }
            // Example, non-E61 with 0x08 set: from 0 the step gives -1, which wraps to 4 and is
            // then skipped to 3.
            if(6 == iMode && 0 != (bIMode & 0x20)) iMode --;
            if(5 == iMode && 0 != (bIMode & 0x10)) iMode --;
            if(4 == iMode && 0 != (bIMode & 0x08)) iMode --;
            if(3 == iMode && 0 != (bIMode & 0x04)) iMode --;
        }

        // モード変更時は変換中文字を確定
        if(bKJinProc) edit.kjKakutei();
        // Runs after the single kjKakutei call above, which commits only the current segment of a
        // running conversion.
        setSMode();
    }

    private void setSMode() {
        // 入力モードの表示
        switch(iMode){
        // Modes 5 and 6 get a different label on E61.
        case 0:sMode = "全英";break;
        case 1:sMode = "半英";break;
        case 2:sMode = "漢字";break;
        case 3:sMode = "全カナ";break;
        case 4:sMode = "半カナ";break;
        case 5:sMode = (bE61? "全数記": "全数");break;
        case 6:sMode = (bE61? "半数記": "半数");break;
        default:// ERROR
        }
    }

    // ロード
    private void loadData(){
        // Restores the text saved by storeData only when text saving is enabled (bTextSave 0) and
        // the editor is still empty. Record 1 of kjKData goes to the editor and record 1 of
        // kjCData to the TextBox.
        RecordStore rs = null, rsC = null;

        // Any exception, such as a missing store, stops the restore; if kjKData fails, the copy
        // text is not read either.
        if(0 == bTextSave && 0 == sbKakutei.length()) {
            try{
                rs = RecordStore.openRecordStore("kjKData", false);
                byte[] r = rs.getRecord(1);
                if(null != r)
                    sbKakutei.append(new String(r, "UTF-8"));

                rsC = RecordStore.openRecordStore("kjCData", false);
                byte[] rC = rsC.getRecord(1);
                if(null != rC)
                    tb.insert(new String(rC, "UTF-8"), 0);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally{
                try{
                    if(null != rs) rs.closeRecordStore();
                    if(null != rsC) rsC.closeRecordStore();
                } catch(Exception e) {e.printStackTrace();}
            }
        }
    }

    // ストア
    private void storeData() {
        // When bTextSave is 0, both stores are deleted and recreated with a single record each, so
        // record 1 always holds the latest save.
        int l = 0;

        if(0 == bTextSave) {
            try{
                try{
                    // A missing store is expected on the first run and ignored here.
                    RecordStore.deleteRecordStore("kjKData");
                    RecordStore.deleteRecordStore("kjCData");
                } catch (RecordStoreNotFoundException e) {
                }

                // ****** 確定バッファ保存 (500文字以下まで) ******
                RecordStore rs = RecordStore.openRecordStore("kjKData", true);
                byte[] r = null;
                // Text longer than 500 chars is cut to its first 499. Example: 600 chars saves
                // chars 0 to 498.
                if(sbKakutei.toString().length() > 500)
                    r = sbKakutei.toString().substring(0, 499).getBytes("UTF-8");
                else
                    r = sbKakutei.toString().getBytes("UTF-8");
                l = r.length;
                rs.addRecord(r, 0, l);
                rs.closeRecordStore();

                // ****** コピペ画面保存 ******
                RecordStore rsC = RecordStore.openRecordStore("kjCData", true);

                // 1500 byte Record
                int iCWBT = (1500 - l) / 3;
                // 確定バッファが大きすぎるときは何もしない
                if(1498 <= iCWBT || iCWBT <= 0) { // コピペ保管なし
                    rsC.closeRecordStore();
                    return;
                }

                byte[] rC = null;
                // The copy text gets what is left of a 1500-byte budget, counted as 3 bytes per
                // char. Example: a 300-byte editor record allows (1500 - 300) / 3 = 400 chars.
                if(tb.getString().length() > iCWBT)
                    rC = tb.getString().substring(0, iCWBT).getBytes("UTF-8");
                else
                    rC = tb.getString().getBytes("UTF-8");
                rsC.addRecord(rC, 0, rC.length);
                rsC.closeRecordStore();

            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }


/* ----------------------------------------------------------------
 *  メンバクラス入力画面
 * ---------------------------------------------------------------- */
public static class EditScreen extends Canvas {

    /**
     * Arrow key codes: fixed values on SonyEricsson, otherwise queried from the canvas.
     */
    private int iLeft;
    private int iRight;
    private int iUp;
    private int iDown;
    /**
     * Second set of fixed codes accepted for the same four directions on every device.
     */
    private int iLeftBt;
    private int iRightBt;
    private int iUpBt;
    private int iDownBt;

    private boolean bInit;
    /**
     * True while keyRepeated replays a press through keyPressed, so shift toggles, mode keys and
     * shortcuts ignore the repeat.
     */
    private boolean bRepeat;
    /**
     * Makes the long-press action fire once per hold; keyReleased clears it.
     */
    private boolean bRepeatProcess;

    // font wide & height
    private int ifh;
    /**
     * Width of the character last measured. cursMove, setScreenPos and paint all overwrite it, so
     * it holds no lasting value.
     */
    private int ifw;
    private int ifw2;
    private int ifw3; // '＿'の幅
    private int iX;
    private int iY;
    /**
     * Pixel position where paint draws the cursor bar.
     */
    private int iCx;
    private int iCy;
    /**
     * Pixel position where the pending text starts, which is just after the cursor; also used to
     * place the candidate list.
     */
    private int iIx; // IME文字表示(initline)
    private int iIy;
    /**
     * Cached length of sbKakutei, refreshed by paint and cursMove; setScreenPos relies on paint
     * having refreshed it just before.
     */
    private int iKakuteiLen;
    private char cMoji; // 編集中の文字
    /**
     * One-byte buffer used to turn a key code into a one-character String.
     */
    private byte[] bAr;

    private String sShiftIndicator;
    private String sTenKeyMode;

    // 最終キー押下情報
    private int iRepeatedKey;
    /**
     * How many repeats the current key has produced; reset on release.
     */
    private int iRepeatedKeyCount;

    private final KKJConv outer;

    /**
     * Chooses the shared font from bKJFont, caches the screen size and font widths, and sets the
     * arrow key codes used by both key handlers.
     */
    public EditScreen(KKJConv main) {
        super();
        outer = main;
        bInit = true;
        bRepeat = false;
        bRepeatProcess = false;
        sShiftIndicator = "";
        sTenKeyMode = "F";

        // キーのレピート値初期化
        iRepeatedKey = 0;
        iRepeatedKeyCount = 0;

        // Graphics Init
        switch(outer.bKJFont){
        // The font is stored on the outer object because paint and the list popup read it from
        // there.
        case 0:main.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);break;
        case 2:main.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);break;
        default:main.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        iWidth = getWidth();
        iHeight = getHeight();
        ifh = outer.font.getHeight();
        ifw = outer.font.charWidth('0');
        ifw2 = outer.font.charWidth('_');
        ifw3 = outer.font.charWidth('＿');

        // ASCII - lookup byte
        bAr = new byte[1];

        // SonyEricsson gets fixed codes instead of the values getKeyCode returns.
        if(outer.bSonyEricsson) {
            iLeft = -3;
            iRight = -4;
            iUp = -1;
            iDown = -2;
        }
        else{
            iLeft = this.getKeyCode(LEFT);
            iRight = this.getKeyCode(RIGHT);
            iUp = this.getKeyCode(UP);
            iDown = this.getKeyCode(DOWN);
        }
        iLeftBt = 0xf807;
        iRightBt = 0xf808;
        iUpBt = 0xf809;
        iDownBt = 0xf80a;
    }

    // キー長押し処理
    public void keyRepeated(int keyCode) {
        // The count grows only while the same key keeps repeating. Example: on the 11th repeat a
        // key-assist device goes back one mode and copies the text to the TextBox, replacing its
        // content, once per hold.
        if(keyCode == iRepeatedKey) {
            iRepeatedKeyCount ++;
            if(iRepeatedKeyCount > 10 && !bRepeatProcess) {
                bRepeatProcess = true;
                // キーアシスト機種は長押しでモードを戻してコピー
                if(outer.bSonyEricssonKeyAssist &&
                   ((-10 == keyCode) || (63562 == keyCode))) {
                    outer.changeMode(false);
                    outer.dispTb(3);
                }
            }
        }
        // The # key never auto-repeats. Other keys replay as presses with bRepeat set, so shortcuts
        // and toggles ignore them.
        if(KEY_POUND != keyCode) {
            bRepeat = true;
            this.keyPressed(keyCode);
        }
        // Stored after the checks, so the first repeat of a new key does not count.
        iRepeatedKey = keyCode;
    }

    public void keyReleased(int keyCode) {
        // Any release ends the long press and allows the next one to fire again.
        iRepeatedKeyCount = 0;
        bRepeatProcess = false;
    }

    // TENKEYモードのキー操作
    public void keyPressedTen(int keyCode) {
        // Ten-key handling: digits insert only in modes 5 and 6, delete and the arrows work as in
        // keyPressed, # changes mode and * opens the symbol panel. There is no romaji or
        // conversion input on this path.
        if(KEY_NUM0 <= keyCode && keyCode <= KEY_NUM9) {
            switch(outer.iMode) {
            case 5:zenkaku(keyCode);break;
            case 6:
                // Digit key codes equal the digit characters' codes, so one byte yields the digit.
                bAr[0] = (byte)keyCode;
                insKakutei(new String(bAr));
                break;
            }
        }
        else if(8 == keyCode || -8 == keyCode) {
            // Deletes the character before the cursor, and does nothing at the start of the text.
            if(0 <= outer.iKakuteiPos) {
                outer.sbKakutei.deleteCharAt(outer.iKakuteiPos);
                outer.iKakuteiPos --;
            }
        }
        else if(KEY_POUND == keyCode) {
            // Unlike keyPressed, # here is never subject to the bRepeat check, but keyRepeated
            // never replays # anyway.
            outer.changeMode(true);
        }
        else if(KEY_STAR == keyCode) {
            // 記号パネル表示順を0と1でトグル
            if((++ outer.iKigouPanel) > 1) outer.iKigouPanel = 0;
            disp.setCurrent(sp);
        }
        else if(! outer.bKJinProc &&
            (keyCode == iLeft || keyCode == iLeftBt) &&
            0 == outer.sbHiragana.length()) {
            // Cursor Left
            if(outer.iKakuteiPos >= 0) outer.iKakuteiPos --;
        }
        else if(! outer.bKJinProc &&
            (keyCode == iRight  || keyCode == iRightBt) &&
            0 == outer.sbHiragana.length()) {
            // Cursor Right
            if(outer.iKakuteiPos < outer.sbKakutei.length() - 1)
                outer.iKakuteiPos ++;
        }
        else if(! outer.bKJinProc &&
            (keyCode == iUp || keyCode == iUpBt ||
             (outer.bSonyEricsson &&
              -38 == keyCode)) &&
            0 == outer.sbHiragana.length()) {
            // Cursor Up
            this.cursMove(true);
        }
        else if(! outer.bKJinProc &&
            (keyCode == iDown || keyCode == iDownBt ||
             (outer.bSonyEricsson &&
              -39 == keyCode)) &&
            0 == outer.sbHiragana.length()) {
            // Cursor Down
            this.cursMove(false);
        }
        else if(outer.bKJinProc && // Cursor Left
            (keyCode == iLeft || keyCode == iLeftBt) &&
            0 < outer.sbHiragana.length()) {
            // Left shrinks the span from its end and wraps to the full remainder once it is a
            // single char. Example: pending length 5 with span 0..4 becomes 0..3; span 2..2
            // becomes 2..4.
            if(outer.iHiraStart < outer.iHiraEnd)
                outer.iHiraEnd --;
            else
                outer.iHiraEnd = outer.sbHiragana.length() - 1;

            outer.bNeedSetWord = true;
            this.kjHenkan(true);
        }
        else if(outer.bKJinProc && // Cursor Right
            (keyCode == iRight || keyCode == iRightBt) &&
            0 < outer.sbHiragana.length()) {
            // Right grows the span and wraps back to one char at its end. Example: span 0..4 of 5
            // chars becomes 0..0.
            if(outer.iHiraEnd < outer.sbHiragana.length() - 1)
                outer.iHiraEnd ++;
            else
                outer.iHiraEnd = outer.iHiraStart;
            
            outer.bNeedSetWord = true;
            this.kjHenkan(true);
        }
    }

    /**
     * One else-if chain decides the key's role, in this order: delete, shift, E61 number lock,
     * mode keys, shortcuts, cursor moves (on BlackBerry up/down act as left/right and left/right
     * as up/down), forward delete, conversion span, and finally character input. A code caught
     * early never reaches a later branch; for example a shortcut set to 8 is taken by delete.
     */
    public void keyPressed(int keyCode) {

        // Ten-key mode bypasses the whole chain below.
        if(outer.bTenKeyMode) {
            keyPressedTen(keyCode);
            bRepeat = false;
            repaint();
            return;
        }
        outer.bShift = false;
        // Code 8 deletes backwards only without shift; with shift it falls through to forward
        // delete further down. Code -8 always deletes backwards.
        if((0 == outer.iShift && 8 == keyCode) || -8 == keyCode) {
            // DEL
            if(outer.bKJinProc) {
                // Deleting during conversion only cancels it. sbHiragana keeps any segments
                // already replaced by kjKakutei, and nothing is sent to the dictionary.
                outer.bKJinProc = outer.bListConvMode = false;
            }
            else{
                // 未確定が残っている
                if(0 < outer.sbRomaji.length()){

                    // Removes the last romaji char; rbuff is told whether the last pending char is
                    // one of the small kana listed, so it can undo that entry its own way.
                    outer.sbRomaji.deleteCharAt(outer.sbRomaji.length() - 1); // ローマ字バッファから削除

                    // Reads sbHiragana's last char while it is still there, before the deletion
                    // below.
                    switch(outer.sbHiragana.charAt(outer.sbHiragana.length() - 1)){
                    case 'ぁ':case 'ぃ':case 'ぅ':case 'ぇ':case 'ぉ':case 'ゃ':case 'ゅ':case 'ょ':
                        outer.rbuff.deleteLast(true); //拗音
                        break;
                    default:
                        outer.rbuff.deleteLast(false); //拗音以外
                    }
                }

                if(0 < outer.sbHiragana.length()){
                    // If the cursor into the converted part now points past the end, it moves to
                    // the new last char; if that char is a romaji consonant, it goes back one more
                    // so the consonant counts as pending again.
                    outer.sbHiragana.deleteCharAt(outer.sbHiragana.length() - 1);
                    if(outer.iHiraPos >= outer.sbHiragana.length()){
                        outer.iHiraPos = outer.sbHiragana.length() - 1;
                        // 末尾が未変換の子音なら変換位置を戻す
                        if(outer.iHiraPos >= 0)
                            switch(outer.sbHiragana.charAt(outer.iHiraPos)){
                            case 'k':case 's':case 't':case 'n':case 'h':case 'm':case 'y':case 'r':case 'w':case 'g':case 'z':
                            case 'j':case 'd':case 'b':case 'p':case 'f':case 'v':case 'l':case 'x':case 'K':case 'S':case 'T':
                            case 'N':case 'H':case 'M':case 'Y':case 'R':case 'G':case 'Z':case 'J':case 'D':case 'B':case 'P':
                            case 'F':case 'V':case 'X':case 'L':
                                outer.iHiraPos --;
                                break;
                            }
                    }

                    // バッファからすべて削除したあとの処理
                    if(0 == outer.sbHiragana.length()) {
                        // Once nothing is pending, any romaji left over is dropped as well.
                        outer.sbRomaji.delete(0,outer.sbRomaji.length());
                        outer.rbuff.deleteAll();
                    }
                }
                else if(0 <= outer.iKakuteiPos){
                    outer.sbKakutei.deleteCharAt(outer.iKakuteiPos);
                    outer.iKakuteiPos --;
                }
            }
        }
        else if(-50 == keyCode || 137 == keyCode) {
            // Shift
            outer.bShift = true;
            // Only code -50 advances iShift through 0, 1, 2 and back to 0; code 137 just sets
            // bShift for changeMode.
            if(! bRepeat) {
                if(-50 == keyCode) outer.iShift ++;
                if(2 < outer.iShift) outer.iShift = 0;
            }
            // On BlackBerry in 漢字 mode, the same key also toggles the left-shift mapping used by
            // romajiConv.
            if(! bRepeat && outer.bBB && 2 == outer.iMode)
                outer.bBLShift = !outer.bBLShift;
        }
        // E61 NumLock
        else if(outer.bE61 && 5 > outer.iMode && -10 == keyCode) {
            // Example: three presses go 1 (one key), 2 (locked), then 0.
            if(! bRepeat) outer.iE61NumLock ++;
            if(2 < outer.iE61NumLock) outer.iE61NumLock = 0;
        }
        else if(! bRepeat && ((-11 == keyCode) ||
                (outer.bSonyEricssonKeyAssist &&
                 ((-10 == keyCode) || (63562 == keyCode))))) {
            // Shared by the mode key and the key-assist codes, which keyRepeated also uses for its
            // long press.
            outer.changeMode(true);
        }
        else if(! bRepeat && keyCode == outer.iInsKey) {
            // Shortcuts open the TextBox with insert, add or replace of the committed text, as the
            // menu commands do.
            outer.dispTb(1);
        }
        else if(! bRepeat && keyCode == outer.iAddKey) {
            outer.dispTb(2);
        }
        else if(! bRepeat && keyCode == outer.iCopyKey) {
            outer.dispTb(3);
        }
        else if(! bRepeat && keyCode == outer.iModeKey) {
            // ショートカット：　文字種変更
            outer.changeMode(true);
        }
        else if(! bRepeat && keyCode == outer.iKJModeKey) {
            // The 漢字 shortcut jumps straight to mode 2 and commits only the current conversion
            // segment.
            outer.iMode = 2;
            if(outer.bKJinProc) kjKakutei();
            outer.setSMode();
        }
        else if(! bRepeat && keyCode == outer.iQuickLoadKey) {
            // ショートカット：　クイックロード
            outer.quickFile(false);
        }
        else if(! bRepeat && keyCode == outer.iQuickSaveKey) {
            // ショートカット：　クイックセーブ
            outer.quickFile(true);
        }
        else if(! outer.bKJinProc &&
            (!outer.bBB && keyCode == iLeft || keyCode == iLeftBt || outer.bBB && keyCode == iUp) &&
            0 == outer.sbHiragana.length()) {
            // Cursor Left & BB SpKey:up
            if(outer.iKakuteiPos >= 0) outer.iKakuteiPos --;
        }
        else if(! outer.bKJinProc &&
            (!outer.bBB && keyCode == iRight  || keyCode == iRightBt || outer.bBB && keyCode == iDown) &&
            0 == outer.sbHiragana.length()) {
            // Cursor Right & BB SpKey:down
            if(outer.iKakuteiPos < outer.sbKakutei.length() - 1)
                outer.iKakuteiPos ++;
        }
        else if(! outer.bKJinProc &&
            (!outer.bBB && keyCode == iUp || keyCode == iUpBt ||
             (outer.bBB && keyCode == iLeft) ||
             (outer.bSonyEricsson &&
              -38 == keyCode)) &&
            0 == outer.sbHiragana.length()) {
            // Cursor Up & BB SpKey:left
            this.cursMove(true);
        }
        else if(! outer.bKJinProc &&
            (!outer.bBB && keyCode == iDown || keyCode == iDownBt ||
             (outer.bBB && keyCode == iRight) ||
             (outer.bSonyEricsson &&
              -39 == keyCode)) &&
            0 == outer.sbHiragana.length()) {
            // Cursor Down & BB SpKey:right
            this.cursMove(false);
        }
        else if(! outer.bKJinProc &&
            (keyCode == 127 || (0 < outer.iShift && 8 == keyCode)) &&
            0 == outer.sbHiragana.length()) {
            // カーソル位置の後ろの文字を削除
            if(outer.sbKakutei.length() > outer.iKakuteiPos + 1) {
                // Forward delete removes the character after the cursor and does nothing at the
                // end of the text.
                outer.sbKakutei.deleteCharAt(outer.iKakuteiPos + 1);
            }
            // A one-shot shift used for forward delete is consumed, while caps (2) stays.
            if(1 == outer.iShift) outer.iShift = 0;
            outer.bBLShift = false;
            outer.bInputInhibit = false;
        }
        else if(outer.bKJinProc && // Cursor Left & BB SpKey:up
            (!outer.bBB && keyCode == iLeft || keyCode == iLeftBt || outer.bBB && keyCode == iUp) &&
            0 < outer.sbHiragana.length()) {
            // Same span logic as in keyPressedTen, with the BlackBerry direction mapping.
            if(outer.iHiraStart < outer.iHiraEnd)
                outer.iHiraEnd --;
            else
                outer.iHiraEnd = outer.sbHiragana.length() - 1;

            outer.bNeedSetWord = true;
            this.kjHenkan(true);
        }
        else if(outer.bKJinProc && // Cursor Right & BB SpKey:down
            (!outer.bBB && keyCode == iRight || keyCode == iRightBt || outer.bBB && keyCode == iDown) &&
            0 < outer.sbHiragana.length()) {
            if(outer.iHiraEnd < outer.sbHiragana.length() - 1)
                outer.iHiraEnd ++;
            else
                outer.iHiraEnd = outer.iHiraStart;
            
            outer.bNeedSetWord = true;
            this.kjHenkan(true);
        }
        else {
            // 句読点の半角変換
            if(12289 == keyCode) keyCode = 44; // 、
            else if(12290 == keyCode) keyCode = 46; // 。

            // 全角ASCII半角変換
            if(0xff00 < keyCode && keyCode < 0xff5f)
                keyCode -= 0xfee0;

            // E61 他スタンダードキーコード変換
            if(outer.bE61) {
                // 数字ロック中でなければ旧FWのみ変換、それ以外はキーマップで変換
                if((5 > outer.iMode) && (0 >= outer.iE61NumLock)) {
                    // Old E61 firmware needs e61key on letter keys when not number-locked; with
                    // number lock or in numeric modes, e61key2 applies the keymap table.
                    if(outer.bE61old) keyCode = e61key(keyCode); // FW旧
                }
                else
                    // E61/FW新
                    keyCode = e61key2(keyCode);
            }
            else if(outer.bFreedom) {
                // 輝ミニ他スタンダードキーコード変換
                keyCode = freedomMini(keyCode);
            }

            // -10キーは'-'に変換
            if (((! outer.bE61) || (5 <= outer.iMode)) &&
                     (! outer.bSonyEricssonKeyAssist) && (-10 == keyCode))
                keyCode = 45; // '-'

            // Num2次変換
            if(0 < outer.iE61NumLock && 32 == keyCode) {
                // E61数字ロック時のSpace -> '-'
                outer.bE61Num2dConv = true;
                // Under E61 number lock, space becomes '-' and bE61Num2dConv lets romajiConv still
                // treat it as a long vowel mark.
                keyCode = 45;
            }
            else
                outer.bE61Num2dConv = false;


            // Clearing bit 0x20 uppercases a letter, for example 97 'a' becomes 65 'A'; this
            // applies only in modes 0 to 2.
            if(outer.iMode < 3 && 97 <= keyCode && keyCode <= 122 && outer.iShift > 0) { // 通常の英字
                keyCode = keyCode & 0xffffffdf; //シフトがかかったら大文字に
            }
            // Return or select. In modes 2 to 4 it commits: a running conversion loses one
            // segment, pending text is committed whole, and with nothing pending a paragraph break
            // is inserted. Other modes always insert a break.
            if(10 == keyCode || 13 == keyCode | -5 == keyCode | -42 == keyCode) {
                // Return/Select key
                if(2 <= outer.iMode && outer.iMode <= 4) {
                    if(outer.bKJinProc) {
                        kjKakutei();
                    }
                    else{
                        if(0 == outer.sbHiragana.length()) {
                            // Empty pending text: the break is inserted and the cursor moves past
                            // it.
                            outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.cParaSepa);
                        }
                        else {
                            // Buffer---> 確定バッファ
                            outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.sbHiragana.toString());
                            // Example: pending "かな" with iKakuteiPos 5 is inserted at 6, the
                            // cursor becomes 5 + (2 - 1) = 6, and then 7 after the increment
                            // below, on "な".
                            int len = outer.sbHiragana.length();

                            outer.iKakuteiPos += len - 1;

                            // バッファクリア
                            outer.sbHiragana.delete(0, len);
                            outer.iHiraPos = -1;
                            outer.sbRomaji.delete(0, outer.sbRomaji.length());
                            outer.rbuff.deleteAll();
                        }
                        // Shared by both cases above: it completes the pending commit and moves
                        // past an inserted break.
                        outer.iKakuteiPos ++;
                    }
                }
                else {
                    // Outside the kana modes Return just inserts a paragraph break.
                    outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.cParaSepa);
                    outer.iKakuteiPos ++;
                }
            }
            else if(null != sp && (outer.iSpChr == keyCode || 47 == keyCode) &&
                    outer.iMode < 5) {
                // 記号パネル表示
                if((++ outer.iKigouPanel) > 1) outer.iKigouPanel = 0;
                // The configured symbol key or '/' opens the panel in modes 0 to 4 and flips
                // iKigouPanel between 0 and 1 each time.
                disp.setCurrent(sp);
            }
            else if(32 <= keyCode && keyCode <= 255 ||
                    (61441 == keyCode && 1 < outer.iMode && outer.iMode < 5)) { // E61/FW新の']'

                // Modes 2 to 4 feed romajiConv; space in 漢字 mode is handled separately just below.
                if(1 < outer.iMode && outer.iMode < 5) {
                    if(2 == outer.iMode && 32 == keyCode) { // Space
                        if(0 < outer.sbHiragana.length()) {
                            // Space with pending text converts. A one-shot shift asks for the
                            // previous candidate instead of the next one.
                            kjHenkan(1 != outer.iShift); //次変換
                        }
                        else{ //  +++ 未確定文字なし +++ スペース挿入
                            // With nothing pending, space inserts a full-width space; shift (or
                            // left shift on BlackBerry) gives a half-width one.
                            if((! outer.bBB && (0 == outer.iShift)) ||
                               (outer.bBB && (! outer.bBLShift)))
                                outer.sbKakutei.insert(outer.iKakuteiPos + 1, "　");
                            else
                                outer.sbKakutei.insert(outer.iKakuteiPos + 1, " ");
                            outer.iKakuteiPos ++;
                        }
                    }
                    else {
                        // Typing while converting commits the current segment first, then the key
                        // starts new romaji.
                        if(outer.bKJinProc) {
                            kjKakutei();
                        }
                        romajiConv(keyCode);
                    }
                }
                else if(0 != outer.iMode && 5 != outer.iMode) {
                    // 半角
                    bAr[0] = (byte)keyCode;
                    // Modes 1 and 6 insert the byte as a half-width char, together with any
                    // pending text.
                    insKakutei(new String(bAr));
                }
                else { // 全角変換
                    // Modes 0 and 5 go through zenkaku.
                    zenkaku(keyCode);
                }
            }
            else if(2 == outer.iMode && // 変換： 上キーのシミュレーション
                (iUp == keyCode || iUpBt == keyCode ||
                 (outer.bSonyEricsson && -38 == keyCode))) {
                // In 漢字 mode, up/down keys that reach this point step through candidates: up gives
                // the previous one, down the next.
                kjHenkan(false);
            }
            else if(2 == outer.iMode && // 変換： 下キーのシミュレーション
                (iDown == keyCode || iDownBt == keyCode ||
                 (outer.bSonyEricsson && -39 == keyCode))) {
                kjHenkan(true);
            }
            // One-shot shift and one-shot number lock are released after any key that reaches the
            // character path.
            if(1 == outer.iShift) outer.iShift = 0;
            if(1 == outer.iE61NumLock) outer.iE61NumLock = 0;
            outer.bBLShift = false;
        }
        // Clears the repeat flag set by keyRepeated and redraws after every key.
        bRepeat = false;
        repaint();
    }

    /**
     * Commits the pending text followed by aChr after the cursor and empties the pending buffers.
     * Example: pending "か" plus "A" moves iKakuteiPos forward by 2.
     */
    public void insKakutei(String aChr) {
        outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.sbHiragana.toString() + aChr);
        int len = outer.sbHiragana.length();
        outer.iKakuteiPos += len + 1;
        outer.iHiraPos = -1;

        // バッファクリア
        outer.sbHiragana.delete(0, len);
        outer.sbRomaji.delete(0, outer.sbRomaji.length());
        outer.rbuff.deleteAll();
    }

    // 変換中文字を確定
    public void kjKakutei() {
        // Writes the chosen candidate over the current span, moves the span start past it, and
        // makes the rest of the buffer the next span, shown as itself until it is converted.
        // Example: "あさひ" with span 0..1 and candidate "朝" becomes "朝ひ" with span 1..1. If the next
        // candidate is "日", the result "朝日" has start 2 past end 1 and is committed.
        outer.sbHiragana.delete(outer.iHiraStart, outer.iHiraEnd + 1);
        outer.sbHiragana.insert(outer.iHiraStart, outer.sKJKouho);
        outer.iHiraStart += outer.sKJKouho.length();
        outer.iHiraEnd = outer.sbHiragana.length() - 1;
        // The remaining unconverted text stands in as the candidate until setWord runs for the new
        // span.
        outer.sKJKouho = outer.sbHiragana.toString().substring(outer.iHiraStart, outer.iHiraEnd + 1);

        // 未確定部分チェック
        if(outer.iHiraStart > outer.iHiraEnd) {
            // 変換モード解除
            // Buffer---> 確定バッファ
            outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.sbHiragana);
            // The cursor moves to the last character of the committed result.
            outer.iKakuteiPos += outer.sbHiragana.length();

            // cache/udicのupdate
            if(outer.bCombConvMode) // まとめ変換
                outer.js.kakutei(outer.sHiraganaYomi, outer.sbHiragana.toString());
            else if(outer.bListConvMode) // リスト変換
                outer.js.kakutei(outer.iListConvPos); // 選択位置を走査回数として渡す
            else
                outer.js.kakutei();

            // バッファクリア
            outer.sbHiragana.delete(0, outer.sbHiragana.length());
            // After the commit the dictionary has been updated, so the pending buffers can be
            // emptied.
            outer.iHiraPos = -1;
            outer.sbRomaji.delete(0, outer.sbRomaji.length());
            outer.rbuff.deleteAll();

            // Conversion ends only when no unconverted text is left.
            outer.bListConvMode = outer.bKJinProc = false;
        }
        else {
            // Otherwise the next kjHenkan must call setWord for the new span, and the list shown
            // for the previous span is closed.
            outer.bNeedSetWord = true;
            outer.bListConvMode = false;
        }
    }

    /**
     * bNext true steps to the next candidate, false to the previous one. The first call with
     * pending text starts a conversion over the whole buffer. Nothing happens while no text is
     * pending.
     */
    public void kjHenkan(boolean bNext) {
        // With empty pending text there is nothing to convert.
        if(0 < outer.sbHiragana.length()) {
            if (! outer.bKJinProc) {
                // 新規漢変
                int len = outer.sbHiragana.length() - 1;
                // 平仮名末尾の'n'を'ん'に変換
                if ('n' == (0x20 | outer.sbHiragana.charAt(len))) {
                    // A trailing 'n' or 'N' still pending as romaji becomes "ん" before the reading
                    // is taken; OR with 0x20 makes both cases match.
                    outer.sbHiragana.deleteCharAt(len);
                    outer.sbHiragana.append("ん");
                }

                // The reading is kept so a combined conversion can report both the reading and the
                // result to the dictionary.
                outer.sHiraganaYomi = outer.sbHiragana.toString();
                outer.iHiraStart = 0;
                outer.iHiraEnd = outer.sbHiragana.length() - 1;

                outer.bNeedSetWord = true;
                outer.bKJinProc = true;
            }

            // 新規漢変、区間変更後のセットワード
            if(outer.bNeedSetWord) {
                // 全体変換
                if(0 == outer.iHiraStart && outer.iHiraEnd == outer.sbHiragana.length() - 1) {
                    // A whole-buffer conversion also passes the romaji from rbuff; a partial span
                    // passes an empty string.
                    outer.js.setWord(outer.sbHiragana.toString(), outer.rbuff.toString());
                    outer.bCombConvMode = false;
                }
                else {// 部分変換
                    outer.js.setWord(outer.sbHiragana.toString().substring(outer.iHiraStart, outer.iHiraEnd + 1), "");
                    outer.bCombConvMode = true;
                }
                // Candidate counting restarts for every new word, so the list opens only after
                // bListConv steps on the same span.
                outer.iConvCount = 0;
                outer.bNeedSetWord = false;
                outer.bListConvMode = false;
            }

            if(bNext) {
                if(outer.bListConvMode) { // リスト変換
                    // In list mode the selection wraps: past the last entry it returns to 0.
                    outer.iListConvPos ++;
                    if(outer.iListConvPos >= outer.saListConv.length)
                        outer.iListConvPos = 0;
                }
                else {
                    // Example with bListConv 3: three Space presses give counts 1, 2 and 3, and
                    // the third opens the list.
                    outer.sKJKouho = outer.js.getNext();
                    outer.iConvCount ++;
                    // リスト変換で候補取得
                    if(0 != outer.bListConv && outer.iConvCount >= outer.bListConv) {
                        // The list holds js.getAll() entries, filled with getFirst and then
                        // getNext, and starts at the dictionary's current position with one row
                        // above it when possible.
                        outer.bListConvMode = true;
                        outer.iListConvPos = outer.js.getCurrentSeq();
                        outer.saListConv = new String[outer.js.getAll()];
                        outer.saListConv[0] = outer.js.getFirst();
                        for(int i = 1; i < outer.saListConv.length; i ++)
                            outer.saListConv[i] = outer.js.getNext();
                        // Shows one candidate above the selection when there is one; paint
                        // corrects the window if needed.
                        outer.iListConvSt = outer.iListConvPos - 1;
                        if(outer.iListConvSt < 0) outer.iListConvSt = 0;
                    }
                }
            }
            else { // bPrev
                if(outer.bListConvMode) { // リスト変換
                    // Backwards in list mode wraps from 0 to the last entry.
                    outer.iListConvPos --;
                    if(outer.iListConvPos < 0)
                        outer.iListConvPos = outer.saListConv.length - 1;
                }
                else
                    outer.sKJKouho = outer.js.getPrev();
            }
            // In list mode the shown candidate always comes from the list, whatever js returned.
            if(outer.bListConvMode) outer.sKJKouho = outer.saListConv[outer.iListConvPos];
        }
    }

    /**
     * Maps each lowercase letter through the keymap table, by keyboard position from 'q' at index
     * 0 to 'm' at 25. Example: 113 'q' returns baE61spe[0]. Other codes, or a missing table, pass
     * through unchanged.
     */
    public int e61key2(int code) {
        int ret = code;
        // The table is null when loadE61Data failed or the device is not an E61.
        if(null != outer.baE61spe) {
            switch(code) {
            case 113: ret = outer.baE61spe[ 0]; break; // q
            case 119: ret = outer.baE61spe[ 1]; break; // w
            case 101: ret = outer.baE61spe[ 2]; break; // e
            case 114: ret = outer.baE61spe[ 3]; break; // r
            case 116: ret = outer.baE61spe[ 4]; break; // t
            case 121: ret = outer.baE61spe[ 5]; break; // y
            case 117: ret = outer.baE61spe[ 6]; break; // u
            case 105: ret = outer.baE61spe[ 7]; break; // i
            case 111: ret = outer.baE61spe[ 8]; break; // o
            case 112: ret = outer.baE61spe[ 9]; break; // p
            case  97: ret = outer.baE61spe[10]; break; // a
            case 115: ret = outer.baE61spe[11]; break; // s
            case 100: ret = outer.baE61spe[12]; break; // d
            case 102: ret = outer.baE61spe[13]; break; // f
            case 103: ret = outer.baE61spe[14]; break; // g
            case 104: ret = outer.baE61spe[15]; break; // h
            case 106: ret = outer.baE61spe[16]; break; // j
            case 107: ret = outer.baE61spe[17]; break; // k
            case 108: ret = outer.baE61spe[18]; break; // l
            case 122: ret = outer.baE61spe[19]; break; // z
            case 120: ret = outer.baE61spe[20]; break; // x
            case  99: ret = outer.baE61spe[21]; break; // c
            case 118: ret = outer.baE61spe[22]; break; // v
            case  98: ret = outer.baE61spe[23]; break; // b
            case 110: ret = outer.baE61spe[24]; break; // n
            case 109: ret = outer.baE61spe[25]; break; // m
            }
        }
        return ret;
    }

    /**
     * Old-firmware mapping of digits and symbol keys to the letters listed, applied only in modes
     * 0 to 4.
     */
    public int e61key(int code) {
        int ret = code;
        // keyPressed calls this only with iMode below 5, so the numeric modes are never converted
        // here.
        if(0 <= outer.iMode && outer.iMode <= 4) { // 全数/半数モードでは変換しない
            switch(code) {
            case  8364:ret = 71; break; // €-->G
            case   35: ret = 106; break; // #-->j
            case   42: ret = 117; break; // *-->u
            case   48: ret = 109; break; // 0-->m
            case   49: ret = 114; break; // 1-->r
            case   50: ret = 116; break; // 2-->t
            case   51: ret = 121; break; // 3-->y
            case   52: ret = 102; break; // 4-->f
            case   53: ret = 103; break; // 5-->g
            case   54: ret = 104; break; // 6-->h
            case   55: ret = 118; break; // 7-->v
            case   56: ret = 98; break; // 8-->b
            case   57: ret = 110; break; // 9-->n
            }
        }
        return ret;
    }

    /**
     * Swaps or replaces a few key codes on the 輝ミニ device before any mode handling; every other
     * code passes through.
     */
    public int freedomMini(int code) {
        int ret = code;

        switch(code) {
        case   64: ret = 34; break; // @ <-> "のswap
        case   35: ret = 92; break; // # -> \
        case   34: ret = 64; break;
        case  233: ret = 36; break; // é -> $
        case  163: ret = 35; break; // £ -> #
        }
        return ret;
    }

    /**
     * Turns ASCII symbols and digits into full-width forms, but only in modes 0, 3 and 5; in other
     * modes, and for codes not listed, it returns the single byte as is. So when romajiConv calls
     * it in 漢字 or 半カナ mode, symbols stay half-width.
     */
    public String zenkaku2(int code) { // 記号専用
        String sMoji;
        bAr[0] = (byte)code;

        // The mode check comes first, so in modes 1, 2, 4 and 6 the table is never consulted.
        if(0 == outer.iMode || 3 == outer.iMode || 5 == outer.iMode) {

            switch(code){
            //全角変換
            case 33:
                sMoji = "！";
                break;
            case 34:
                sMoji = "”";
                break;
            case 35:
                sMoji = "＃";
                break;
            case 36:
                sMoji = "＄";
                break;
            case 37:
                sMoji = "％";
                break;
            case 38:
                sMoji = "＆";
                break;
            case 39:
                sMoji = "’";
                break;
            case 40:
                sMoji = "（";
                break;
            case 41:
                sMoji = "）";
                break;
            case 42:
                sMoji = "＊";
                break;
            case 43:
                sMoji = "＋";
                break;
            case 44:
                sMoji = "，";
                break;
            case 45:
                sMoji = "－";
                break;
            case 46:
                sMoji = "．";
                break;
            case 47:
                sMoji = "／";
                break;
            case 48: // 数字はここから
                sMoji = "０";
                break;
            case 49:
                sMoji = "１";
                break;
            case 50:
                sMoji = "２";
                break;
            case 51:
                sMoji = "３";
                break;
            case 52:
                sMoji = "４";
                break;
            case 53:
                sMoji = "５";
                break;
            case 54:
                sMoji = "６";
                break;
            case 55:
                sMoji = "７";
                break;
            case 56:
                sMoji = "８";
                break;
            case 57:
                sMoji = "９";
                break;
            case 58:
                sMoji = "：";
                break;
            case 59:
                sMoji = "；";
                break;
            case 60:
                sMoji = "＜";
                break;
            case 61:
                sMoji = "＝";
                break;
            case 62:
                sMoji = "＞";
                break;
            case 63:
                sMoji = "？";
                break;
            case 64:
                sMoji = "＠";
                break;
            case 91:
                sMoji = "［";
                break;
            case 92:
                sMoji = "￥";
                break;
            case 93:
                sMoji = "］";
                break;
            case 94:
                sMoji = "＾";
                break;
            case 95:
                sMoji = "＿";
                break;
            case 96:
                sMoji = "‘";
                break;
            case 123:
                sMoji = "｛";
                break;
            case 124:
                sMoji = "｜";
                break;
            case 125:
                sMoji = "｝";
                break;
            case 126:
                sMoji = "～";
                break;
            // Letters, space and control codes fall here and stay one byte.
            default:
                sMoji = new String(bAr);
                break;
            }
        }
        else
            sMoji = new String(bAr);
        return sMoji;
    }

    /**
     * Full-width letters and space are handled here, everything else goes to zenkaku2, and the
     * result is committed with any pending text.
     */
    public void zenkaku(int code) { // 文字専用
        String sMoji;
        switch(code){
        case 32:
            sMoji = "　";
            break;
        case 65:
            sMoji = "Ａ";
            break;
        case 66:
            sMoji = "Ｂ";
            break;
        case 67:
            sMoji = "Ｃ";
            break;
        case 68:
            sMoji = "Ｄ";
            break;
        case 69:
            sMoji = "Ｅ";
            break;
        case 70:
            sMoji = "Ｆ";
            break;
        case 71:
            sMoji = "Ｇ";
            break;
        case 72:
            sMoji = "Ｈ";
            break;
        case 73:
            sMoji = "Ｉ";
            break;
        case 74:
            sMoji = "Ｊ";
            break;
        case 75:
            sMoji = "Ｋ";
            break;
        case 76:
            sMoji = "Ｌ";
            break;
        case 77:
            sMoji = "Ｍ";
            break;
        case 78:
            sMoji = "Ｎ";
            break;
        case 79:
            sMoji = "Ｏ";
            break;
        case 80:
            sMoji = "Ｐ";
            break;
        case 81:
            sMoji = "Ｑ";
            break;
        case 82:
            sMoji = "Ｒ";
            break;
        case 83:
            sMoji = "Ｓ";
            break;
        case 84:
            sMoji = "Ｔ";
            break;
        case 85:
            sMoji = "Ｕ";
            break;
        case 86:
            sMoji = "Ｖ";
            break;
        case 87:
            sMoji = "Ｗ";
            break;
        case 88:
            sMoji = "Ｘ";
            break;
        case 89:
            sMoji = "Ｙ";
            break;
        case 90:
            sMoji = "Ｚ";
            break;
        case 97:
            sMoji = "ａ";
            break;
        case 98:
            sMoji = "ｂ";
            break;
        case 99:
            sMoji = "ｃ";
            break;
        case 100:
            sMoji = "ｄ";
            break;
        case 101:
            sMoji = "ｅ";
            break;
        case 102:
            sMoji = "ｆ";
            break;
        case 103:
            sMoji = "ｇ";
            break;
        case 104:
            sMoji = "ｈ";
            break;
        case 105:
            sMoji = "ｉ";
            break;
        case 106:
            sMoji = "ｊ";
            break;
        case 107:
            sMoji = "ｋ";
            break;
        case 108:
            sMoji = "ｌ";
            break;
        case 109:
            sMoji = "ｍ";
            break;
        case 110:
            sMoji = "ｎ";
            break;
        case 111:
            sMoji = "ｏ";
            break;
        case 112:
            sMoji = "ｐ";
            break;
        case 113:
            sMoji = "ｑ";
            break;
        case 114:
            sMoji = "ｒ";
            break;
        case 115:
            sMoji = "ｓ";
            break;
        case 116:
            sMoji = "ｔ";
            break;
        case 117:
            sMoji = "ｕ";
            break;
        case 118:
            sMoji = "ｖ";
            break;
        case 119:
            sMoji = "ｗ";
            break;
        case 120:
            sMoji = "ｘ";
            break;
        case 121:
            sMoji = "ｙ";
            break;
        case 122:
            sMoji = "ｚ";
            break;
        // Non-letters use the symbol table, which also checks the mode.
        default:
            sMoji = zenkaku2(code);
            break;
        }
        // Committing through insKakutei also flushes any pending text in front of the new char.
        insKakutei(sMoji);
    }

    // ローマ字変換
    public void romajiConv(int code) { // 半角文字専用
        // Adds one key to the pending text. Vowels complete a syllable through rconv, punctuation
        // is appended as converted, and consonants stay as romaji; "n" before a consonant becomes
        // ん and a doubled consonant becomes a small tsu. Outside 漢字 mode, fully converted pending
        // text is committed at once.
        String sMoji; // 確定文字
        String sMoji2; // 未変換部分
        // Left true when a kana boundary was reached, so a space is added to the romaji buffers
        // below; cleared when the key only added a pending romaji letter.
        boolean bAddSpace = true; // 区切りスペース追加

        // The raw key, not the lowercased one, becomes the char appended to both romaji buffers.
        bAr[0] = (byte)code;
        // Lowercase form for letter tests: OR 0x20 turns 75 'K' into 107 'k'.
        int lc = 0x20 | code;// 小文字化

        String sKey = new String(bAr);

        //新ローマ字バッファ
        outer.sbRomaji.append(sKey);
        // Both romaji buffers get the key before any conversion.
        outer.rbuff.append(sKey);

        // 未変換部分
        sMoji2 = outer.sbHiragana.toString().substring(outer.iHiraPos + 1);

        // Vowels end a syllable: the pending romaji plus the vowel are looked up as one unit.
        if (97 == lc || 105 == lc || 117 == lc || 101 == lc || 111 == lc) { // 'aiueo'
            // With BlackBerry left shift in 漢字 mode, 'u' becomes a long vowel mark and the pending
            // romaji is left in place.
            if(outer.bBB && outer.bBLShift && 117 == lc) { // BlackBerry LShift + 'u'
                // 'u'を'ー'に変換
                if (4 == outer.iMode) { // ４半仮
                    sMoji = "ｰ";
                } else {
                    sMoji = "ー";
                }
                outer.sbHiragana.append(sMoji);
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            } else {
                // Example: with pending "かk" and iHiraPos 0, the tail is "k", so 'a' looks up "ka"
                // and the result replaces that tail.
                sMoji= outer.rconv.getMoji(outer.iMode - 2, sMoji2 + sKey);
                // Removes the romaji tail just looked up; it is replaced by the looked-up text.
                outer.sbHiragana.delete(outer.iHiraPos + 1, outer.sbHiragana.length());
                outer.sbHiragana.append(sMoji);
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
        } else {
            // 空白確定
            if(32 == code) {
                // Space reaches this point only in the kana modes 3 and 4, because 漢字 mode handles
                // Space in keyPressed.
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append(" ");
                } else {
                    outer.sbHiragana.append("　");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            // 句読点の全角変換
            else if(44 == code && ! outer.bBB) {
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("､");
                } else {
                    outer.sbHiragana.append("、");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            else if(45 == code && ! outer.bBB &&
                    (0 == outer.iE61NumLock ||
                     (outer.bE61Num2dConv && 0 < outer.iE61NumLock))) {
                // '-' becomes a long vowel mark unless number lock is on and the '-' did not come
                // from the number-lock space conversion.
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("ｰ");
                } else {
                    outer.sbHiragana.append("ー");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            else if(46 == code && ! outer.bBB) {
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("｡");
                } else {
                    outer.sbHiragana.append("。");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            else if(91 == code && ! outer.bBB) {
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("｢");
                } else {
                    outer.sbHiragana.append("「");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            else if(93 == code && ! outer.bBB) {
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("｣");
                } else {
                    outer.sbHiragana.append("」");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            // E61 FWold
            else if(60 == code && outer.bE61old) { // <; E61:[を
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("<");
                } else {
                    outer.sbHiragana.append("「");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            else if(62 == code && outer.bE61old) { // >; E61:]を
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append(">");
                } else {
                    outer.sbHiragana.append("」");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            // BlackBerry LShift+'m,t,n,y'を'。「、」'に変換
            else if(109 == code && outer.bBB && outer.bBLShift) {
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("｡");
                } else {
                    outer.sbHiragana.append("。");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            else if(110 == code && outer.bBB && outer.bBLShift) {
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("､");
                } else {
                    outer.sbHiragana.append("、");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            else if(116 == code && outer.bBB && outer.bBLShift) {
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("｢");
                } else {
                    outer.sbHiragana.append("「");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            else if(121 == code && outer.bBB && outer.bBLShift) {
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("｣");
                } else {
                    outer.sbHiragana.append("」");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            // E61 FWNew
            else if((231 == code && outer.bE61 && !outer.bE61old)) { // ç; E61:[を
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("｢");
                } else {
                    outer.sbHiragana.append("「");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            else if((61441 == code && outer.bE61 && !outer.bE61old)) { // U+F001; E61:]を
                if (4 == outer.iMode) { // ４半仮
                    outer.sbHiragana.append("｣");
                } else {
                    outer.sbHiragana.append("」");
                }
                outer.iHiraPos = outer.sbHiragana.length() - 1;
            }
            else{
                // "ん" or "っ"
                sMoji = zenkaku2(code);

                // With romaji already pending, the key is checked against the last pending letter.
                if(0 < sMoji2.length()) {
                    // A pending 'n' followed by any key other than 'y' becomes ん (or the katakana
                    // form); the new key is then appended, except a second 'n'. Example: "n" then
                    // "k" gives "ん" plus pending "k".
                    if(121 != lc && sMoji2.substring(sMoji2.length() - 1).toLowerCase().equals("n")) {
                        // The pending 'n' is the last char of the buffer and is removed before the
                        // ん form is appended.
                        outer.sbHiragana.deleteCharAt(outer.sbHiragana.length() - 1);
                        if (4 == outer.iMode) { // ４半仮
                            outer.sbHiragana.append("ﾝ");
                        } else if (3 == outer.iMode) { // ３全仮
                            outer.sbHiragana.append("ン");
                        } else {
                            outer.sbHiragana.append("ん");
                        }
                        // The ん counts as converted, so only a following key stays pending.
                        outer.iHiraPos = outer.sbHiragana.length() - 1;
                        if(110 == lc); // for BlackBerry
                        else outer.sbHiragana.append(sMoji);
                    }
                    else if(0 == sMoji.compareTo(sMoji2.substring(sMoji2.length() - 1))) {
                        // 同一文字の連続入力は促音に変換
                        outer.sbHiragana.deleteCharAt(outer.sbHiragana.length() - 1);
                        // The same letter twice becomes a small tsu plus that letter. Example: "k"
                        // then "k" gives "っk", and iHiraPos points at っ so the letter stays
                        // pending.
                        if (4 == outer.iMode) { // ４半仮
                            outer.sbHiragana.append("ｯ" + sMoji);
                        } else if (3 == outer.iMode) { // ３全仮
                            outer.sbHiragana.append("ッ" + sMoji);
                        } else {
                            outer.sbHiragana.append("っ" + sMoji);
                        }
                        // length - 2 points at the small tsu, leaving the repeated letter pending.
                        outer.iHiraPos = outer.sbHiragana.length() - 2;
                    } else {
                        // Other consonants just extend the pending romaji, with no boundary space.
                        outer.sbHiragana.append(sMoji);
                        bAddSpace = false;
                    }
                } else {
                    // First key with no pending romaji: letters stay pending; any other char
                    // counts as converted immediately.
                    outer.sbHiragana.append(sMoji);
                    bAddSpace = false;

                    // Roman
                    if(97 <= lc && lc <= 122);
                    else
                        outer.iHiraPos = outer.sbHiragana.length() - 1;
                }
            }
        }

        // 区切りスペース追加
        if(bAddSpace) {
            // The space in both romaji buffers marks the end of a kana's romaji.
            outer.sbRomaji.append(' ');
            outer.rbuff.append(' ');
        }

        // 新カナ文字列を取得し確定バッファを作る
        // (ひらがなモード以外1文字入力すると確定)
        if(2 != outer.iMode) { // ひらがなモードではない
            // Outside 漢字 mode, everything is committed once no romaji is left. Example: in 全カナ
            // mode "ka" gives カ and is committed, while a lone "k" waits.
            if(outer.iHiraPos == outer.sbHiragana.length() - 1) { // バッファ全修正
                outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.sbHiragana.toString());
                int len = outer.sbHiragana.length();
                outer.iKakuteiPos += len;
                outer.sbHiragana.delete(0, len);
                outer.iHiraPos = -1;
                outer.sbRomaji.delete(0, outer.sbRomaji.length());
                outer.rbuff.deleteAll();
            }
        }
        // Left shift on BlackBerry applies to one key only.
        outer.bBLShift = false;
    }

    // カーソル移動
    protected void cursMove(boolean bUp) {

        // Moves the cursor one line up or down at the same pixel column. The text is laid out as
        // paint does, from the start (up) or from iScreenPos (down). The x after the cursor's char
        // is recorded; going up, the scan restarts at the previous line's start, and going down it
        // goes on to the next line. The first char whose right edge reaches that x becomes the new
        // cursor, or the line's last char if the line is shorter.
        boolean bFlip = false; // 探索行の前行で探索中だった
        boolean bFind = false; // 探索行を走査中
        boolean bReach = false; // カーソル位置を通過済み
        int iPrevLine = 0; // 前行の位置
        int iCurrXpos = 0; // 合致するX座標
        int ip, iSt;

        // Already at the very top: nothing to do.
        if(bUp && 0 > outer.iKakuteiPos && 0 == outer.iScreenPos){
            return;
        }

        // 行頭文字位置取得
        ip = bUp?0:outer.iScreenPos;

        // Layout restarts at the margin on every call.
        iX = outer.iMargin;
        iKakuteiLen = outer.sbKakutei.length();
        // iSt tracks the start of the line being laid out and iPrevLine the start of the one
        // before.
        for(iSt=0; ip<=iKakuteiLen; ip++){
            // Screen X
            if(ip == outer.iKakuteiPos + 1){ // 一文字後に現在位置
                iCurrXpos = iX;
                if(bUp){
                    // 漢字表示上、行頭にカーソルがあるときは前行の同じ位置を採る
                    ip = iX == outer.iMargin?iPrevLine-1:iPrevLine;
                    // When the cursor is at a line start, the scan goes back one char further;
                    // this is clamped at 0.
                    if(0 > ip) ip = 0;
                    iX = outer.iMargin;
                    bFind = true;
                }
                bReach = true;
            }

            // Past the end of the text the last branch ends the search.
            if(ip < iKakuteiLen) {

                cMoji = outer.sbKakutei.charAt(ip);

                // A paragraph break starts a new line. bFind passes to bFlip and bReach to bFind,
                // so the line after the cursor becomes the target when going down, and leaving a
                // target line is noticed.
                if(outer.cParaSepa == cMoji) {
                    iX = outer.iMargin;
                    bFlip = bFind;
                    bFind = bReach;
                    iPrevLine = iSt;
                    iSt = ip + 1; // 行頭番地
                }
                else{
                    ifw = outer.font.charWidth(cMoji);
                    // Wrap test is the same as paint's, so both agree on where lines break.
                    if(KKJConv.iWidth < iX + ifw + outer.iMargin) {
                        // 折り返し
                        iX = outer.iMargin;
                        bFlip = bFind;
                        bFind = bReach;
                        iPrevLine = iSt;
                        iSt = ip; // 行頭番地
                    }
                    iX += ifw;
                }
                // On the target line, the first char whose right edge is at or beyond the saved
                // column takes the cursor.
                if(bFind){
                    if(iCurrXpos <= iX) {
                        outer.iKakuteiPos = ip;
                        break;
                    }
                    // The target line ended before reaching the column, so the cursor goes to its
                    // last character.
                    if(bFlip) {
                        outer.iKakuteiPos = ip - 1;
                        break;
                    }
                }
            }
            else {
                // At the end of the text the cursor goes to the last character when a target line
                // was being scanned; otherwise nothing moves.
                if(bFind)
                    outer.iKakuteiPos = ip - 1; // 行末に来たら手前の文字へ
                break;
            }
        }
        return;
    }

    // 表示開始位置
    public void setScreenPos() {

        // Chooses iScreenPos so the cursor is on screen. If the cursor is above the view, the
        // start becomes the beginning of the cursor's own line. Otherwise lines are counted down
        // from the view start, and each time the next line would not fit, the start moves to the
        // view's second line and counting restarts.
        int lineStart, idx;
        boolean bLine = true;

        iX = outer.iMargin;
        // Cursor above the view: scan from 0 and keep the start of the last line that begins at or
        // before the cursor.
        if(outer.iScreenPos > outer.iKakuteiPos) {
            outer.iScreenPos = 0;
            for(int i = 0; iKakuteiLen > i && outer.iKakuteiPos >= i; i ++) {
                cMoji = outer.sbKakutei.charAt(i);
                if(outer.cParaSepa == cMoji) {
                    iX = outer.iMargin;
                    outer.iScreenPos = i + 1;
                }
                else{
                    ifw = outer.font.charWidth(cMoji);
                    if(iWidth < iX + ifw + outer.iMargin) {
                        // 折り返し
                        iX = outer.iMargin;
                        outer.iScreenPos = i;
                    }
                    iX += ifw;
                }
            }
        } else { // カーソルが画面に収まるよう開始位置を進める
            // Text rows start one font height down, below the title line. Example: height 100 and
            // font height 20 give rows at y 20, 40, 60 and 80, since a row fits only while y + 20
            // is at most 100.
            iY = ifh; // 2行目から
            lineStart = idx = outer.iScreenPos;
            // Counting stops at the cursor's character; only the lines up to it need to fit.
            while(iKakuteiLen > idx && outer.iKakuteiPos >= idx) {
                cMoji = outer.sbKakutei.charAt(idx);
                if(outer.cParaSepa == cMoji) {
                    iX = outer.iMargin;

                    // The first line break seen gives the view's second line, the place to scroll
                    // to.
                    if(bLine) { // 初回
                        bLine = false;
                        lineStart = idx + 1;
                    }
                    iY += ifh;
                    // Overflow: the view moves down one line and the loop rescans from there.
                    if(iHeight < iY + ifh) {
                        iY = ifh;
                        bLine = true;
                        idx = lineStart;
                        outer.iScreenPos = lineStart;
                        continue;
                    }
                }
                else{
                    ifw = outer.font.charWidth(cMoji);
                    // Wrapping at the right edge counts as a new line, with the same second-line
                    // bookkeeping and overflow rule as a paragraph break.
                    if(iWidth < iX + ifw + outer.iMargin) {
                        iX = outer.iMargin;

                        if(bLine) { // 初回
                            bLine = false;
                            lineStart = idx;
                        }
                        iY += ifh;
                        // Same scroll-by-one-line step as for a paragraph break.
                        if(iHeight < iY + ifh) {
                            iY = ifh;
                            bLine = true;
                            idx = lineStart;
                            outer.iScreenPos = lineStart;
                            continue;
                        }
                    }
                    iX += ifw;
                }
                idx ++;
            }
        }
    }

    /**
     * Draws everything in this order: view start, background, scroll mark, title and indicators,
     * committed text, cursor, pending text in inverted colours with the candidate underlined, the
     * candidate list, and the overflow mark. If the pending text needed a scroll, paint runs
     * again.
     */
    public void paint(Graphics g) {

        // Marks the next pending char as the first drawn in its segment, so its position is saved
        // in iIx/iIy.
        boolean bInitLine = true;
        boolean bScroll = false;

        iWidth = getWidth();
        iHeight = getHeight();
        iKakuteiLen = outer.sbKakutei.length();

        // Must run after iKakuteiLen is refreshed above, because setScreenPos reads it.
        setScreenPos();

        g.setFont(outer.font);

        // Text Area background
        g.setColor(outer.iBGColor);
        g.fillRect(0, 0, iWidth, iHeight);

        // SCROLL SYMBOL
        g.setColor(outer.iFontColor);
        // A line under the title shows that text is hidden above.
        if(outer.iScreenPos > 0)
            g.fillRect(outer.iMargin, ifh - 1, iWidth - outer.iMargin - outer.iMargin, 1);

        // Title Line
        g.setColor(outer.iTitleColor);
        g.drawString("漢字入力画面 " + iKakuteiLen, outer.iMargin, 0, Graphics.TOP|Graphics.LEFT);
        // Mode label drawn right-aligned on the title line.
        g.drawString(outer.sMode + sTenKeyMode, iWidth - outer.font.stringWidth(outer.sMode + sTenKeyMode) - outer.iMargin, 0, Graphics.TOP|Graphics.LEFT);

        // Indicator priority: BlackBerry left shift first, then shift or caps when number lock is
        // off, then the number-lock states.
        sShiftIndicator = "";
        if(outer.bBB && 2 == outer.iMode && outer.bBLShift)
            sShiftIndicator = "LeftShift";
        else if(1 == outer.iShift && 0 == outer.iE61NumLock)
            sShiftIndicator = "shift";
        else if(2 == outer.iShift&& 0 == outer.iE61NumLock)
            sShiftIndicator = "CAPS";
        else if(1 == outer.iE61NumLock)
            sShiftIndicator = "Num";
        else if(2 == outer.iE61NumLock)
            sShiftIndicator = "NumLk";

        // The indicator is placed left of the mode label, with one space between them.
        g.drawString(sShiftIndicator, iWidth - outer.font.stringWidth(sShiftIndicator + " " + outer.sMode + sTenKeyMode) - outer.iMargin, 0, Graphics.TOP|Graphics.LEFT);

        // Text Area
        g.setColor(outer.iFontColor);

        iX = outer.iMargin;
        iY = ifh;
        iCx = outer.iMargin;
        iCy = ifh;
        iIx = outer.iMargin;
        iIy = ifh;
        // idx doubles as the pending-text anchor: when it reaches iKakuteiPos + 1, the pending
        // text start is saved.
        int idx = outer.iScreenPos;
        // Start of the second visible line; the pending-text overflow code scrolls to it.
        int iNextLine = 0; // 2行目の先頭位置
        // The loop runs until the text ends or the next line would fall below the screen, which
        // sets bInputInhibit.
        for(outer.bInputInhibit = false; ; idx ++) {

            // Checked before the end test, so a cursor at the end of the text still records where
            // pending text starts.
            if(idx == outer.iKakuteiPos + 1) {
                iIx = iX;
                iIy = iY;
            }

            if(iKakuteiLen <= idx) break; // ALL Done

            cMoji = outer.sbKakutei.charAt(idx);

            // A paragraph break moves to the next row and ends drawing if that row does not fit.
            if(outer.cParaSepa == cMoji) {// 改行コード処理
                iX = outer.iMargin;
                iY += ifh;
                // Only the first line break seen is recorded.
                if(0 == iNextLine) iNextLine = idx + 1;
                if(iHeight < iY + ifh) {
                    outer.bInputInhibit = true;
                    break;
                }
            }
            else{
                // 文字幅
                ifw = outer.font.charWidth(cMoji);

                // Wrap rule identical to setScreenPos and cursMove.
                if(iWidth < iX + ifw + outer.iMargin) {
                    // 画面右端に達したときは折り返し
                    iX = outer.iMargin;
                    iY += ifh;
                    if(0 == iNextLine) iNextLine = idx;
                    if(iHeight < iY + ifh) {
                        outer.bInputInhibit = true;
                        break;
                    }
                }

                // Clears the cell before drawing the char.
                g.setColor(outer.iBGColor);
                g.fillRect(iX, iY, ifw, ifh);
                g.setColor(outer.iFontColor);
                g.drawChar(cMoji, iX, iY, Graphics.TOP|Graphics.LEFT);

                iX += ifw;
            }

            // カーソル位置の座標取得
            if(idx == outer.iKakuteiPos) {
                // The cursor bar goes at the right edge of its char; with the cursor before all
                // text, it stays at the margin of the first row.
                iCx = iX;
                iCy = iY;
            }
        }

        // Draw Cursor
        g.fillRect(iCx, iCy, 2, ifh);

        // Kanji
        boolean bShtChr;
        // iSh walks sbHiragana and iSk walks the candidate.
        int iSh = 0;
        int iSk = 0;
        // During conversion, chars before iHiraStart come from sbHiragana, then the candidate
        // replaces the span, then drawing continues after iHiraEnd.
        int klen = outer.sKJKouho.length();
        int hlen = outer.sbHiragana.length();
        iX = iIx;
        iY = iIy;
        // The loop ends when both sources are used up or the text runs off the bottom.
        for(bInitLine=true;;) {
            bShtChr = false;
            if(outer.bKJinProc) {
                // The candidate is drawn once the buffer reaches the span start.
                if(iSh >= outer.iHiraStart && iSk < klen) {
                    cMoji = outer.sKJKouho.charAt(iSk);
                    bShtChr = true;
                    // The candidate's first char resets the anchor, so the list popup lines up
                    // with the candidate, not with the pending text start.
                    if(0 == iSk) bInitLine = true; // 部分変換時
                    iSk ++;

                    // 部分変換終端で漢字処理を終了する
                    if(iSk >= klen) {
                        // Jumps over the span's kana, because the candidate already stands in for
                        // them.
                        iSh = outer.iHiraEnd + 1;
                    }
                }
                else if(iSh < hlen) {
                    cMoji = outer.sbHiragana.charAt(iSh);
                    iSh ++;
                }
                else break;
            }
            else
                if(iSh < hlen) {
                    cMoji = outer.sbHiragana.charAt(iSh);
                    iSh ++;
                }
                else break;

            ifw = outer.font.charWidth(cMoji);

            // Pending text wraps like committed text.
            if(iWidth < iX + ifw + outer.iMargin) {
                iX = outer.iMargin;
                iY += ifh;

                if(iHeight < iY + ifh) {
                    // The pending kana does not fit, so the view moves one line and everything is
                    // redrawn by the recursive paint below. It moves only while the next line starts
                    // on or before the cursor's line, or right after it at a paragraph break;
                    // otherwise setScreenPos would move it back and the rest of the kana stays
                    // below the screen.
                    if(0 < iNextLine && (iNextLine <= outer.iKakuteiPos ||
                        (iNextLine == outer.iKakuteiPos + 1 && outer.cParaSepa == outer.sbKakutei.charAt(outer.iKakuteiPos)))) {
                        outer.iScreenPos = iNextLine; // 一行表示分シフト
                        bScroll = true; // 再描画
                    }
                    break;
                }
            }

            // Records where the first pending char, or the candidate, starts.
            if(bInitLine) {
                iIx = iX;
                iIy = iY;
                bInitLine = false;
            }

            // 漢字表示
            g.setColor(outer.iFontColor);
            // Inverted colours set pending text apart from committed text.
            g.fillRect(iX, iY, ifw, ifh);
            g.setColor(outer.iBGColor);
            g.drawChar(cMoji, iX, iY, Graphics.TOP|Graphics.LEFT);
            // The candidate is underlined by a 2-pixel bar at the bottom of its cells.
            if(bShtChr) {
                // 部分変換中の下線
                g.fillRect(iX, iY + ifh - 2, ifw, 2);
            }
            iX += ifw;
        }

        // リスト変換表示
        if(outer.bListConvMode) {
            // 表示中の変換候補を表示座標から決定する
            int y2 = iIy < (iHeight/2)? iHeight-iIy-ifh: iIy;

            // 枠の分を差し引く
            y2 -= 7;

            // 文字数を決定
            outer.iListConvHeight = y2 / ifh;
            // At most 5 rows. Example: height 200, font height 20 and iIy 40 leave 200 - 40 - 20 -
            // 7 = 133 pixels, 6 rows, capped to 5, with the box top at 40 + 20 + 1 = 61.
            if(outer.iListConvHeight > 5) outer.iListConvHeight = 5;
            // The list opens below the candidate when it is in the top half of the screen,
            // otherwise above it.
            y2 = iIy < (iHeight/2)? iIy+ifh+1: iIy-ifh*outer.iListConvHeight-8;

            // Scrolls the list window so the selected row is inside it.
            if(outer.iListConvSt > outer.iListConvPos)
                outer.iListConvSt = outer.iListConvPos;
            else if(outer.iListConvSt + outer.iListConvHeight <= outer.iListConvPos)
                outer.iListConvSt = outer.iListConvPos - outer.iListConvHeight + 1;

            // The box width is the widest visible candidate.
            outer.iListConvMax = 0;
            for(int i = 0; i < outer.iListConvHeight; i ++) {
                idx = i + outer.iListConvSt;
                if(idx < outer.saListConv.length)
                    if(outer.iListConvMax < outer.font.stringWidth(outer.saListConv[idx]))
                        outer.iListConvMax = outer.font.stringWidth(outer.saListConv[idx]);
            }

            // あふれる場合は左に
            int x2 = (iWidth - outer.iListConvMax - outer.iMargin - 10 < iIx)?iWidth - outer.iListConvMax - outer.iMargin - 10: iIx;

            // 外枠
            g.setColor(0xc0c0c0);
            // A frame, a white area and a light fill are drawn with offsets of 1 and 2 pixels to
            // give an edge and a shadow.
            g.fillRect(x2, y2, outer.iListConvMax + 10, ifh * outer.iListConvHeight + 6);

            // 白エリア
            g.setColor(0xffffff);
            g.fillRect(x2 + 1, y2 + 1, outer.iListConvMax + 8, ifh * outer.iListConvHeight + 4);
            g.setColor(0x696969);
            g.drawLine(x2 + outer.iListConvMax + 8, y2 + 1, x2 + outer.iListConvMax + 8, y2 + ifh * outer.iListConvHeight + 4);
            g.drawLine(x2 + 1, y2 + ifh * outer.iListConvHeight + 4, x2 + outer.iListConvMax + 8, y2 + ifh * outer.iListConvHeight + 4);

            // 候補エリアと影
            g.setColor(0xf0f8ff);
            g.fillRect(x2 + 2, y2 + 2, outer.iListConvMax + 6, ifh * outer.iListConvHeight + 2);
            g.setColor(0);
            g.drawLine(x2 + outer.iListConvMax + 9, y2, x2 + outer.iListConvMax + 9, y2 + ifh * outer.iListConvHeight + 5);
            g.drawLine(x2, y2 + ifh * outer.iListConvHeight + 5, x2 + outer.iListConvMax + 9, y2 + ifh * outer.iListConvHeight + 5);
            // The scrollbar is drawn next. Its top is offset by ifh × rows × start / count and its
            // height is ifh × rows × rows / count. Example: 5 rows, font height 20, 10 entries,
            // start 5 give offset 50 and height 50.
            g.setColor(0x696969);
            g.drawLine(x2 + outer.iListConvMax + 5, y2 + 2, x2 + outer.iListConvMax + 5, y2 + ifh * outer.iListConvHeight + 2);

            // スクロールバー
            g.drawRect(x2 + outer.iListConvMax + 4, y2 + 2 + ifh * outer.iListConvHeight * outer.iListConvSt / outer.saListConv.length, 2,
                       ifh * outer.iListConvHeight * outer.iListConvHeight / outer.saListConv.length);

            // The selected row is drawn white on black, the others black on the light background.
            for(int i = 0; i < outer.iListConvHeight; i ++) {
                idx = i + outer.iListConvSt;
                if(idx < outer.saListConv.length) {
                    if(idx == outer.iListConvPos) {
                        g.setColor(0);
                        g.fillRect(x2 + 3, i * ifh + y2 + 3, outer.iListConvMax, ifh);
                        g.setColor(0xffffff);
                    }
                    else
                        g.setColor(0);

                    g.drawString(outer.saListConv[idx], x2 + 3, i * ifh + y2 + 3, Graphics.TOP|Graphics.LEFT);
                }
            }
        }


        // A line at the bottom shows that committed text continues below the screen.
        if(outer.bInputInhibit) {
            g.fillRect(outer.iMargin, iHeight - 1, iWidth - outer.iMargin - outer.iMargin, 1);
        }

        // After a scroll set iScreenPos forward, paint runs again so everything is drawn from the
        // new start.
        if(bScroll)
            paint(g);
    }
}
}
