import java.io.*;
import java.util.Arrays;
import java.util.Vector;

/**
 * Build step (not in the suite JAR): splits an SKK dictionary into the resources that Jisho
 * reads, sFileName and its parts sFileName.1 to .46. Each line goes to the part that
 * Jisho.getIndx gives for its first character; a part is UTF-8, its keys in descending order,
 * so that a longer reading comes before its prefixes, and its first line is the number of
 * characters in the rest of it (Jisho.loadDict). The ";;" comment lines go to sFileName.
 *
 * java SplitJisho.java /usr/share/skk/SKK-JISYO.M EUC-JP target/classes
 */
public class SplitJisho
{
	// the kana of parts 1 to 45, as in Jisho.getIndx; any other first character gives part 46
	private static String[] saPart = {"をん", "わ", "ろ", "れ", "る", "り", "ら", "よ", "ゆ", "や",
		"も", "め", "む", "み", "ま", "ほぼぽ", "へべぺ", "ふぶぷ", "ひびぴ", "はばぱ", "の", "ね",
		"ぬ", "に", "な", "とど", "てで", "つづ", "ちぢ", "ただ", "そぞ", "せぜ", "すず", "しじ",
		"さざ", "こご", "けげ", "くぐ", "きぎ", "かが", "お", "え", "う", "い", "あ"};

	public static void main(String[] args) throws IOException
	{
		File fIn = new File(args[0]);
		Vector[] vaPart = new Vector[46];
		StringBuffer sbComment = new StringBuffer();
		String sLine;
		int ii;

		for(ii = 0; ii < 46; ii++) vaPart[ii] = new Vector();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fIn), args[1]));
		while((sLine = br.readLine()) != null)
		{
			if(sLine.startsWith(";;")) sbComment.append(sLine).append('\n');
			else if(0 < sLine.length())
			{
				for(ii = 0; ii < 45 && saPart[ii].indexOf(sLine.charAt(0)) < 0; ii++);
				vaPart[ii].addElement(sLine);
			}
		}
		br.close();

		write(new File(args[2], fIn.getName()), sbComment.toString());
		for(ii = 0; ii < 46; ii++)
		{
			String[] saLine = new String[vaPart[ii].size()];
			vaPart[ii].copyInto(saLine);
			Arrays.sort(saLine);
			StringBuffer sb = new StringBuffer();
			for(int jj = saLine.length - 1; jj >= 0; jj--) sb.append(saLine[jj]).append('\n');
			write(new File(args[2], fIn.getName() + "." + (ii + 1)), sb.length() + "\n" + sb);
		}
	}

	private static void write(File f, String s) throws IOException
	{
		f.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(s);
		w.close();
	}
}
