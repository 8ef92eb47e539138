/*
 * Shows a full-screen grid of symbol characters from one of three fixed tables, lets the user move
 * a cursor over it, and passes the chosen character to the owning KKJConv through entSpeChar. The
 * constructor picks a font from kkj.bSPFont, sizes the grid to the screen, maps the device's
 * cursor keys and then loads the colours. keyPressed changes iMode or iCursor and repaints, and
 * paint draws the box, the mode label and the current table. iCharLen must be recomputed whenever
 * iMode changes, because the cursor wrapping depends on it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 特殊記号選択
 */
public class SpeCharSel extends Canvas {
	// 参照
	private KKJConv		kkj;		// メインクラス

	public int iScreenWidth;		// 画面サイズ
	public int iScreenHeight;
	private Font font;				// フォント
	private int iFh;				// フォントの高サ
	private int iFw;				// フォントの幅[全角]
	private int iFw2;				// フォントの幅[半角]
	/**
	 * Half the width gap between a full-width and a half-width character, used in paint to centre
	 * half-width symbols in cells sized for full-width ones; for example, iFw 12 and iFw2 6 give
	 * 3.
	 */
	private int iFdiff;				// 半角とのサイズの差がある場合の差分
	private int iCol, iRow;			// 表示文字数(列,行)
	private int iBoxX,iBoxY;		// ボックスの開始位置
	private int iBoxW,iBoxH;		// ボックスのサイズ

	/**
	 * Filled in the constructor with device-specific key codes and compared against the incoming
	 * key in keyPressed.
	 */
	private int iLeft, iRight, iUp, iDown;	// カーソルコード

	// 特殊記号の定義
	public static char[] cHalf =		// 半角
	{ '!','"','#','$','%','&','\'','(',')','*','+',',','-','.','/',
	  ':',';','<','=','>','?','@',
	  '[','\\',']','^','_','`','{','|','}','~' };
	/**
	 * Index for index the full-width form of cHalf, so the same cursor position picks the matching
	 * symbol in modes 1 and 2.
	 */
	public static char[] cFull =		// 全角
	{ '！','”','＃','＄','％','＆','’','（','）','＊','＋','，','－','．','／',
	  '：','；','＜','＝','＞','？','＠',
	  '［','＼','］','＾','＿','‘','｛','｜','｝','～' };
	public static char[] cFull2 =		// 全角2
	{ '「','」','、','。','￥','・',
	  '○','×','★','☆','【','】','㈱','㈲','〒',
	  '←','↑','→','↓',
	  '々','\u3327','〆','♪','《','》','§','∞','∴','∵','℡','♂','♀' };

	// 選択文字
	public int iMode = 1;					// 選択記号
	/**
	 * Index into the table of the current mode; it is kept when the mode cycles, which stays in
	 * range because each table holds 32 characters.
	 */
	private int iCursor = 0;				// カーソル
	private int iCharLen;					// 文字列長

	private int iSpChr;						// 特殊記号を振り分けるキー
	private int iBGColor;					// 背景色
	private int iBGColor2;					// 背景色=
	private int iChrSel;					// 選択文字の色(文字)
	private int iBGChrSel;					// 選択文字の色(背景)
	private int iFontColor;					// 文字色
	private int iBorderColor;				// 枠の色

	/**
	 * 特殊記号画面生成
	 * @param kkjconv	KKJConv
	 */
	public SpeCharSel(KKJConv kkjconv){
		this.kkj = kkjconv;
		// A bSPFont of 0 gives a large font, 2 a small one, and any other value the medium one.
		switch( this.kkj.bSPFont ){
		case 0:
			this.font = Font.getFont(
				Font.FACE_MONOSPACE,				// 等幅
				Font.STYLE_PLAIN,					// プレーン
				Font.SIZE_LARGE);					// 広い間隔
			break;
		case 2:
			this.font = Font.getFont(
				Font.FACE_MONOSPACE,				// 等幅
				Font.STYLE_PLAIN,					// プレーン
				Font.SIZE_SMALL);					// 小さい間隔
			break;
		default:
			this.font = Font.getFont(
				Font.FACE_MONOSPACE,				// 等幅
				Font.STYLE_PLAIN,					// プレーン
				Font.SIZE_MEDIUM);					// やや狭い間隔[通常]
		}
		// 画面サイズ
		iScreenWidth = getWidth();
		iScreenHeight = getHeight();
		// フォントの幅,高サ
		iFh = this.font.getHeight();
		// Widths of the full-width and half-width underscores serve as the reference cell widths.
		iFw = this.font.charWidth('＿');
		iFw2 = this.font.charWidth('_');
		iFdiff = (iFw-iFw2)/2;
		// ボックス
		iCol = iScreenWidth-10 > (iFw+4)*8 ? 8 : 4;
		iRow = 1+(iScreenHeight-10)/(iFh+4);
		// Caps the rows at one label row plus the rows needed for the 32 symbols: 5 rows at 8
		// columns, 9 at 4.
		if( iRow > 32/iCol+1 ) iRow = 1+32/iCol;
		// Each cell is iFw+5 wide and iFh+5 high, plus 2 px for the border; the box is then
		// centred on the screen.
		iBoxW = iCol * (iFw+5)+2;
		iBoxH = iRow * (iFh+5)+2;
		iBoxX = (iScreenWidth - iBoxW)/2;
		iBoxY = (iScreenHeight - iBoxH)/2;

		// カーソル移動のキーコード
		if( kkj.bSonyEricsson ){
			// Sony Ericsson gets fixed codes, while BlackBerry swaps the axes: the platform's
			// LEFT/RIGHT codes move up/down and UP/DOWN move left/right.
			iLeft = -3;
			iRight = -4;
			iUp = -1;
			iDown = -2;
		} else if( kkj.bBB ){
			iUp = getKeyCode(LEFT);			// BlackBerry用
			iDown = getKeyCode(RIGHT);
			iLeft = getKeyCode(UP);
			iRight = getKeyCode(DOWN);
		} else {
			iLeft = getKeyCode(LEFT);		// その他端末
			iRight = getKeyCode(RIGHT);
			iUp = getKeyCode(UP);
			iDown = getKeyCode(DOWN);
		}

		// 記号文字列長
		iCharLen = this.charLen(iMode);

		// 表示設定
		setting();
	}

	/**
	 * 表示設定
	 */
	private void setting(){
		iBGColor = this.kkj.iBGColor;
		if( kkj.bBB ){
			iBGColor2 = 0x333333;
			iChrSel = 0x000000;
			iBGChrSel = 0xFFFFFF;
			iFontColor = 0xFFFFFF;
			iBorderColor	= 0xc0c0c0;
		} else if( KKJConv.bCN ){
			// In this branch the text colour equals the surrounding background colour.
			iBGColor2 = 0xFF0000;		// 背景色=
			iChrSel = 0xFF0000;			// 選択文字の色(文字)
			iBGChrSel = 0x00FFFF;		// 選択文字の色(背景)
			iFontColor = iBGColor2;		// 文字色
			iBorderColor = 0xFF0000;	// 枠の色
		} else {
			iBGColor2 = 0x336699;
			iChrSel = 0x000000;
			iBGChrSel = 0xB0C4DE;
			iFontColor = 0xFFFFFF;
			iBorderColor	= 0xc0c0c0;
		}
	}

	/**
	 * 選択文字列の長さを取得
	 * @param iMode	選択文字列コード
	 * @return 特殊記号文字列の長さ
	 */
	private int charLen(int iMode){
		// Modes outside 1 to 3 give 0.
		int ret = 0;
		switch( iMode ){
		case 1:
			ret = SpeCharSel.cHalf.length;	// 半角
			break;
		case 2:
			ret = SpeCharSel.cFull.length;	// 全角
			break;
		case 3:
			ret = SpeCharSel.cFull2.length;	// 全角2
			break;
		}
		return ret;
	}

	public void keyRepeated(int iKey){
		// Held '/' is not repeated, so one press enters only one slash.
		if( '/' != iKey ){
			this.keyPressed(iKey);
		}
	}


	public void keyPressed(int iKey){
		switch( iKey ){
		// Each of these keys enters the symbol under the cursor with a true flag.
		case '5':				// 選択キー
		case -5:
		case -42:
		case 10:				// Enter(LF)
		case 13:				// Enter(CR)
			char ch;
			switch( iMode ){
			case 1:
				ch = SpeCharSel.cHalf[iCursor];	// 半角
				break;
			case 2:
				ch = SpeCharSel.cFull[iCursor];	// 全角
				break;
			case 3:
				ch = SpeCharSel.cFull2[iCursor];	// 全角2
				break;
			default:
				ch = ' ';
			}
			this.kkj.entSpeChar(ch, true);
			break;
		default:
			// [/の特殊]
			if( ('/' == iKey && !kkj.bE61) ||
				(('i' == iKey || 'a' == iKey || 'z' == iKey)  && kkj.bE61) ){
				// Enters a slash at once without using the grid: ASCII 0x2F unless kkj.iMode is 0,
				// 3 or 5, in which case it is full-width 0xFF0F.
				int ich = (0 != this.kkj.iMode && 3 != this.kkj.iMode && 5 != this.kkj.iMode) ? 0x2f : 0xFF0F;
				this.kkj.entSpeChar((char)ich, false);
				break;
			}
			// [特殊記号]:ＡＢＣ 0 * スペース
			if(
				iKey == this.kkj.iSpChr ||
				iKey == ' ' || iKey == '0' || iKey == '*' ){
				// Cycles through modes 1→2→3→1.
				iMode++;
				if(3 < iMode) iMode = 1;
				iCharLen = charLen(iMode);
			// 右
			} else if( iKey == iRight || iKey == '6' ){
				iCursor++;
				if( iCursor >= iCharLen ) iCursor = 0;
			// 左
			} else if( iKey == iLeft || iKey == '4' ){
				iCursor--;
				if( iCursor < 0 ) iCursor = iCharLen-1;
			// 上
			} else if( iKey == iUp || iKey == '2' || (kkj.bSonyEricsson&&-38==iKey) ){
				iCursor -= iCol;
				// Wraps to the same column in the last character row; with 8 columns and 5 rows,
				// cursor 3 becomes -5, then -5+32=27.
				if( iCursor < 0 )	iCursor += iCol*(iRow-1);
			// 下
			} else if( iKey == iDown || iKey == '8' || (kkj.bSonyEricsson&&-39==iKey) ){
				iCursor += iCol;
				if( iCursor >= iCharLen ){
				 	// Wraps to the top of the same column; with 8 columns and 5 rows, cursor 28
				 	// becomes 36, then 36-32=4.
				 	iCursor -= iCol*(iRow-1);
				}
			// 文字編集
			} else if( iKey == 8 || iKey == -8 ||	// BackSpace
					   iKey=='#' ){
				// Backspace or '#' returns to the editor without entering a symbol.
				KKJConv.disp.setCurrent(KKJConv.edit);
			}
		}
		this.repaint();
	}

	/**
	 * 描画
	 * @param g  Graphics
	 */
	public void paint(Graphics g){
		// フォント設定
		g.setFont(this.font);
		// 背景
		g.setColor(iBGColor2);
		g.fillRect(0, 0, iScreenWidth, iScreenHeight);
		g.setColor(iBGColor);
		g.fillRect(iBoxX,iBoxY, iBoxW,iBoxH);
		g.setColor(iBorderColor);
		g.drawRect(iBoxX+1,iBoxY+1, iBoxW-2, iBoxH-2);
		g.drawRect(iBoxX,iBoxY, iBoxW, iBoxH);
		for(int i=1;i<iCol;i++){
			int x = iBoxX + 1 + (iFw+5)*i;
			// Column separators start below the mode label row at the top of the box.
			g.drawLine(x, iBoxY + iFh + 6, x, iBoxY+iBoxH);
		}
		for(int i=1;i<iRow;i++){
			int y = iBoxY + 1 + (iFh+5)*i;
			g.drawLine(iBoxX, y, iBoxX+iBoxW, y);
		}

		// モード表示
		g.setColor(iFontColor);
		String str = "";
		switch( iMode ){
		case 1:
			str = "半角";
			break;
		case 2:
			str = "全角";
			break;
		case 3:
			str = "全角2";
			break;
		}

		g.drawString(str, iBoxX + (iBoxW-this.font.stringWidth(str))/2, iBoxY + 4, Graphics.TOP|Graphics.LEFT);
		// 文字列
		for(int iy=0;iy<iRow;iy++){
			for(int ix=0;ix<iCol;ix++){
				char ch;
				// Linear table index for this cell; paint and keyPressed share this row-major
				// order.
				int base = iy * iCol +ix;
				// カーソル位置
				if( iCursor == base ){
					// ボックス
					g.setColor(iBGChrSel);
					// Highlight offset: one header row (iFh+7) down, then one cell pitch per row.
					g.fillRect(iBoxX+2 + ix*(iFw+5), iBoxY + iFh+7 + iy*(iFh+5), iFw+4, iFh+4);
					// 文字色
					g.setColor(iChrSel);
				}
				// 本体
				switch( iMode ){
				case 1:
					// The last grid row may extend past the table, so cells beyond the end stay
					// empty.
					if( SpeCharSel.cHalf.length > base ){
						ch = SpeCharSel.cHalf[base];	// 半角
						// Only half-width symbols get the extra iFdiff shift, to centre them in
						// the wider cell.
						g.drawChar(ch, iBoxX+4+iFdiff+ix*(iFw+5), iBoxY + iFh+10 + iy*(iFh+5), Graphics.TOP|Graphics.LEFT);
					}
					break;
				case 2:
					if( SpeCharSel.cFull.length > base ){
						ch = SpeCharSel.cFull[base];	// 全角
						g.drawChar(ch, iBoxX+4+ix*(iFw+5), iBoxY + iFh+10 + iy*(iFh+5), Graphics.TOP|Graphics.LEFT);
					}
					break;
				case 3:
					if( SpeCharSel.cFull2.length > base ){
						ch = SpeCharSel.cFull2[base];	// 全角2
						g.drawChar(ch, iBoxX+4+ix*(iFw+5), iBoxY + iFh+10 + iy*(iFh+5), Graphics.TOP|Graphics.LEFT);
					}
					break;
				}
				// カーソル位置
				if( iCursor == base ){
					// 文字色
					g.setColor(iFontColor);
				}
			}
		}
	}

}
