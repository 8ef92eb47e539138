/**
 * ローマ字仮名変換
 */
public class RomaConv {

    // ローマ字と平仮名の対応表 (ローマ字, 平仮名の順)
    private static final String[] saRoma = {
        "a","あ", "i","い", "u","う", "e","え", "o","お",
        "ka","か", "ki","き", "ku","く", "ke","け", "ko","こ",
        "sa","さ", "si","し", "shi","し", "su","す", "se","せ", "so","そ",
        "ta","た", "ti","ち", "chi","ち", "tu","つ", "tsu","つ", "te","て", "to","と",
        "na","な", "ni","に", "nu","ぬ", "ne","ね", "no","の",
        "ha","は", "hi","ひ", "hu","ふ", "fu","ふ", "he","へ", "ho","ほ",
        "ma","ま", "mi","み", "mu","む", "me","め", "mo","も",
        "ya","や", "yi","い", "yu","ゆ", "ye","いぇ", "yo","よ",
        "ra","ら", "ri","り", "ru","る", "re","れ", "ro","ろ",
        "wa","わ", "wi","うぃ", "wu","う", "we","うぇ", "wo","を",
        "ga","が", "gi","ぎ", "gu","ぐ", "ge","げ", "go","ご",
        "za","ざ", "zi","じ", "ji","じ", "zu","ず", "ze","ぜ", "zo","ぞ",
        "da","だ", "di","ぢ", "du","づ", "de","で", "do","ど",
        "ba","ば", "bi","び", "bu","ぶ", "be","べ", "bo","ぼ",
        "pa","ぱ", "pi","ぴ", "pu","ぷ", "pe","ぺ", "po","ぽ",
        "kya","きゃ", "kyi","きぃ", "kyu","きゅ", "kye","きぇ", "kyo","きょ",
        "gya","ぎゃ", "gyi","ぎぃ", "gyu","ぎゅ", "gye","ぎぇ", "gyo","ぎょ",
        "sya","しゃ", "syi","しぃ", "syu","しゅ", "sye","しぇ", "syo","しょ",
        "sha","しゃ", "shu","しゅ", "she","しぇ", "sho","しょ",
        "zya","じゃ", "zyi","じぃ", "zyu","じゅ", "zye","じぇ", "zyo","じょ",
        "ja","じゃ", "ju","じゅ", "je","じぇ", "jo","じょ",
        "jya","じゃ", "jyi","じぃ", "jyu","じゅ", "jye","じぇ", "jyo","じょ",
        "tya","ちゃ", "tyi","ちぃ", "tyu","ちゅ", "tye","ちぇ", "tyo","ちょ",
        "cya","ちゃ", "cyi","ちぃ", "cyu","ちゅ", "cye","ちぇ", "cyo","ちょ",
        "cha","ちゃ", "chu","ちゅ", "che","ちぇ", "cho","ちょ",
        "dya","ぢゃ", "dyi","ぢぃ", "dyu","ぢゅ", "dye","ぢぇ", "dyo","ぢょ",
        "nya","にゃ", "nyi","にぃ", "nyu","にゅ", "nye","にぇ", "nyo","にょ",
        "hya","ひゃ", "hyi","ひぃ", "hyu","ひゅ", "hye","ひぇ", "hyo","ひょ",
        "bya","びゃ", "byi","びぃ", "byu","びゅ", "bye","びぇ", "byo","びょ",
        "pya","ぴゃ", "pyi","ぴぃ", "pyu","ぴゅ", "pye","ぴぇ", "pyo","ぴょ",
        "mya","みゃ", "myi","みぃ", "myu","みゅ", "mye","みぇ", "myo","みょ",
        "rya","りゃ", "ryi","りぃ", "ryu","りゅ", "rye","りぇ", "ryo","りょ",
        "fa","ふぁ", "fi","ふぃ", "fe","ふぇ", "fo","ふぉ",
        "va","ゔぁ", "vi","ゔぃ", "vu","ゔ", "ve","ゔぇ", "vo","ゔぉ",
        "thi","てぃ", "dhi","でぃ",
        "xa","ぁ", "xi","ぃ", "xu","ぅ", "xe","ぇ", "xo","ぉ",
        "la","ぁ", "li","ぃ", "lu","ぅ", "le","ぇ", "lo","ぉ",
        "xya","ゃ", "xyu","ゅ", "xyo","ょ", "lya","ゃ", "lyu","ゅ", "lyo","ょ",
        "xtu","っ", "ltu","っ", "xtsu","っ", "ltsu","っ", "xwa","ゎ", "lwa","ゎ"
    };

    // 平仮名と半角カナの対応 (濁点、半濁点は後から付ける)
    private static final String sHira = "ぁあぃいぅうぇえぉおかがきぎくぐけげこごさざしじすずせぜそぞただちぢっつづてでとどなにぬねのはばぱひびぴふぶぷへべぺほぼぽまみむめもゃやゅゆょよらりるれろゎわゐゑをんゔ";
    /**
     * sHanKana lines up with sHira index by index, so the character at index i of sHira has its
     * half-width form at index i here; voiced and semi-voiced kana share their plain base (が and か
     * both give ｶ), and the mark is appended afterwards.
     */
    private static final String sHanKana = "ｧｱｨｲｩｳｪｴｫｵｶｶｷｷｸｸｹｹｺｺｻｻｼｼｽｽｾｾｿｿﾀﾀﾁﾁｯﾂﾂﾃﾃﾄﾄﾅﾆﾇﾈﾉﾊﾊﾊﾋﾋﾋﾌﾌﾌﾍﾍﾍﾎﾎﾎﾏﾐﾑﾒﾓｬﾔｭﾕｮﾖﾗﾘﾙﾚﾛﾜﾜｲｴｦﾝｳ";
    /**
     * Kana listed here get ﾞ after their half-width base; ゔ is included, so it comes out as ｳﾞ.
     */
    private static final String sDakuon = "がぎぐげござじずぜぞだぢづでどばびぶべぼゔ";
    /**
     * The ぱ row gets ﾟ after its base, so ぽ gives ﾎﾟ.
     */
    private static final String sHanDakuon = "ぱぴぷぺぽ";

    /**
     * iTable 0:平仮名 1:全角カナ 2:半角カナ. Case is folded; a sequence that is not in the table
     * comes back as typed.
     */
    public String getMoji(int iTable, String sRoma) {
        // Lower-casing lets shifted or caps-locked input match, so "KYA" finds the "kya" entry.
        String sLower = sRoma.toLowerCase();
        String sKana = null;
        // The table is read as pairs. The whole input must equal a key, because no prefix matching
        // is done, and the first equal key wins.
        for(int i = 0; i < saRoma.length; i += 2) {
            if(saRoma[i].equals(sLower)) {
                sKana = saRoma[i + 1];
                break;
            }
        }
        // The untouched sRoma is returned, not sLower, so an unknown sequence keeps the case it
        // was typed in.
        if(null == sKana) return sRoma;

        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < sKana.length(); i++) {
            char c = sKana.charAt(i);
            // Any iTable other than 1 or 2 falls to default and gives hiragana.
            switch(iTable) {
            case 1: // 全角カナ
                // Hiragana and katakana blocks are 0x60 apart: あ U+3042 becomes ア U+30A2, and ゔ
                // U+3094 becomes ヴ U+30F4.
                sb.append((char)(c + 0x60));
                break;
            case 2: // 半角カナ
                sb.append(sHanKana.charAt(sHira.indexOf(c)));
                // One kana can give two characters here: ぶ gives ﾌ and then ﾞ.
                if(0 <= sDakuon.indexOf(c)) sb.append('ﾞ');
                else if(0 <= sHanDakuon.indexOf(c)) sb.append('ﾟ');
                break;
            default:
                sb.append(c);
            }
        }
        // An entry with several kana is converted character by character, so "kya" in table 2
        // gives ｷｬ.
        return sb.toString();
    }
}
