/*
 * Records the code of the last key pressed on a canvas, shows it in hex and as a readable name,
 * and returns it to the setup form. keyPressed stores the code, appends its hex form to a running
 * line and repaints. paint lays out the title, the explanation, the name bar, two lines of codes
 * and a note, through drawText and drawTextLn, which share the ix/iy pen position. commandAction
 * commits key through kks.sc.setValue only for exitCommand, and always switches back to
 * kks.sc.scForm.
 */
package setup;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class KKeyEdit extends Canvas implements CommandListener{
	/**
	 * Set only in paint, so keyPressed's line-width check sees 0 until the first paint.
	 */
	private int iWidth, iHeight;				// 画面サイズ
	/**
	 * Pen position shared by paint, drawText and drawTextLn; paint resets it on every redraw.
	 */
	private int ix;
	private int iy;
	private int ifh;
	private int iMargin = 5;					// 左端のマージン
	private String title;						// タイトル文字列
	private String explain;						// 説明文
	private String note;						// 説明文2
	/**
	 * The previous full line of hex codes, shown under the current one.
	 */
	private String skey2;
	private Font font;
	private Font sfont;
	/**
	 * The last key code; 0 means none yet, and paint then leaves the name bar empty.
	 */
	public int key = 0;
	private  StringBuffer sbKey;
	// 参照
	private KKJSetup kks;

	/**
	 * Every command on this screen returns to the form, but only exitCommand stores the key.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		if (disp.equals(this)) {
			if( cmd == kks.exitCommand ){
				//用語完了処理
				kks.sc.setValue(key);
			}
			disp = kks.sc.scForm;
			kks.disp.setCurrent(disp);
		}
	}


	/**
	 * コンストラクタ
	 * @param s 設定名称
	 * @param kks 設定画面
	 */
	public KKeyEdit(String s, KKJSetup kks){
		this.kks = kks;
		this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.sfont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.ifh = font.getHeight();
		sbKey = new StringBuffer();
		skey2 = "";
		title = "キー設定 : " + s;
		explain = "ショートカットとして設定したいキーもしくはCtrlと英字キーの組み合わせを押してください。";
		note = "注意) 設定できるのは一つのキーコードのみです。複数のキーコードを出力するキーもしくはコンビネーションは使えません。";
	}


	public void keyPressed(int keyCode){
		key = keyCode;
		// Pads to two hex digits, so 0x9 shows as "09".
		String s = Integer.toHexString(key).toUpperCase();
		if( 1 == s.length() ) s = "0" + s;
		// When the next code would reach the width minus four margins, the current line moves to
		// skey2 and a new line starts; only these two lines are kept.
		if( font.stringWidth(sbKey.toString()+s) >= iWidth-iMargin*4 ){
			skey2 = sbKey.toString();
			sbKey.delete(0, sbKey.length());
		}
		sbKey.append(s + " ");
		this.repaint();
	}

	/**
	* 描画
	*/
	public void paint(Graphics g){
		iWidth = this.getWidth();
		iHeight = this.getHeight();
		ix = iMargin;
		iy = 0;
		// 背景
		g.setColor(0xEEEEEE);
		g.fillRect(0, 0, iWidth, iHeight);

		// 文字列取得
		g.setFont(font);
		g.setColor(0x000000);
		//タイトル
		this.drawTextLn(g, this.font, title);
		// 説明文
		this.drawTextLn(g, this.sfont, explain);
		// キー
		g.setFont(font);
		g.setColor(0x000080);
		g.fillRect(iMargin,iy,iWidth-iMargin*2,ifh);
		if( 0 != key ){
			String s = KKeyEdit.keyName(key);
			int w = font.stringWidth(s);
			// Centres the name in the bar, or left-aligns it when it is wider than the bar.
			int cx = w<iWidth-iMargin*2 ? (iWidth-iMargin*2 - w) / 2 : 0;
			g.setColor(0xFFFF00);
			g.drawString(s, iMargin + cx, iy, Graphics.TOP|Graphics.LEFT);
		}
		iy += ifh+2;
		// キーコード
		g.setColor(0x000080);
		g.fillRect(iMargin,iy,iWidth-iMargin*2,ifh*2);
		g.setColor(0xFFFFFF);
		// The newest line is drawn on top and the previous line below it.
		g.drawString(sbKey.toString(), iMargin*2, iy, Graphics.TOP|Graphics.LEFT);
		g.drawString(skey2, iMargin*2, iy+ifh, Graphics.TOP|Graphics.LEFT);
		iy += ifh*2;
		// 説明文２
		g.setColor(0x000000);
		this.drawText(g, this.sfont, note);
	}


	/**
	 * 描画(改行あり)
	 * @param g		Graphics
	 * @param font	Font
	 * @param str	String
	 */
	private void drawTextLn(Graphics g, Font font, String str){
		// Draws the text and then moves to a fresh line, so the next call starts at the left
		// margin.
		int ch = font.getHeight();
		this.drawText(g, font, str);
		ix = iMargin;
		iy += ch;
	}

	/**
	* 文字列描画
	* @param g   Graphics
	* @param str String
	*/
	private void drawText(Graphics g, Font font, String str){
		int ch = font.getHeight();
		g.setFont(font);
		for(int i=0; i<str.length();i++){
			char ch2 = str.charAt(i);		// 1文字分
			int cw = font.charWidth(ch2);	// 文字サイズ
			// Wraps character by character when the next glyph would cross the right margin.
			if( ix+cw > iWidth-iMargin ){
				ix = iMargin;
				iy += ch;
			}
			g.drawChar(ch2, ix, iy, Graphics.TOP|Graphics.LEFT);
			ix += cw;
		}
	}


	/**
	 * キー入力からキー名称、キーコードを取得する
	 * @param iKeyCode	キーコード
	 * @return キー名称
	 */
	public static String keyName(int iKeyCode){
		// Printable ASCII 0x21–0x7E is shown as the character itself, 0x00–0x20 and 0x7F get fixed
		// names, and any other code gets an empty name. For example, 0x41 gives "41 (65), A", and
		// -5 gives "FFFFFFFB (-5), ".
		String s = "";
		String sh = Integer.toHexString(iKeyCode).toUpperCase();
		if( 1 == sh.length() ) sh = "0" + sh;

		if( 0x20 < iKeyCode && iKeyCode < 0x7F ){
			byte[] b = new byte[1];
			b[0] = (byte)iKeyCode;
			s = new String(b);
		} else {
			switch( iKeyCode ){
			case 0x00:
				s = "NUL";
				break;
			case 0x01:
				s = "Ctrl+A (SOH)";
				break;
			case 0x02:
				s = "Ctrl+B (STX)";
				break;
			case 0x03:
				s = "Ctrl+C (ETX)";
				break;
			case 0x04:
				s = "Ctrl+D (EOT)";
				break;
			case 0x05:
				s = "Ctrl+E (ENQ)";
				break;
			case 0x06:
				s = "Ctrl+F (ACK)";
				break;
			case 0x07:
				s = "Ctrl+G (BEL)";
				break;
			case 0x08:
				s = "Ctrl+H (BS)";
				break;
			case 0x09:
				s = "Ctrl+I (TAB)";
				break;
			case 0x0A:
				s = "Ctrl+J (LF)";
				break;
			case 0x0B:
				s = "Ctrl+K (VT)";
				break;
			case 0x0C:
				s = "Ctrl+L (F)";
				break;
			case 0x0D:
				s = "Ctrl+M (CR)";
				break;
			case 0x0E:
				s = "Ctrl+N (SO)";
				break;
			case 0x0F:
				s = "Ctrl+O (SI)";
				break;
			case 0x10:
				s = "Ctrl+P (DLE)";
				break;
			case 0x11:
				s = "Ctrl+Q (DC1)";
				break;
			case 0x12:
				s = "Ctrl+R (DC2)";
				break;
			case 0x13:
				s = "Ctrl+S (DC3)";
				break;
			case 0x14:
				s = "Ctrl+T (DC4)";
				break;
			case 0x15:
				s = "Ctrl+U (NAK)";
				break;
			case 0x16:
				s = "Ctrl+V (SYN)";
				break;
			case 0x17:
				s = "Ctrl+W (ETB)";
				break;
			case 0x18:
				s = "Ctrl+X (CAN)";
				break;
			case 0x19:
				s = "Ctrl+Y (EM)";
				break;
			case 0x1A:
				s = "Ctrl+Z (SUB)";
				break;
			case 0x1B:
				s = "(ESC)";
				break;
			case 0x1C:
				s = "(FS)";
				break;
			case 0x1D:
				s = "(GS)";
				break;
			case 0x1E:
				s = "(RS)";
				break;
			case 0x1F:
				s = "(US)";
				break;
			case 0x20:
				s = "(SPACE)";
				break;
			case 0x7F:
				s = "(DEL)";
				break;
			}
		}
		return sh + " (" + Integer.toString(iKeyCode) + "), " + s;
	}
}
