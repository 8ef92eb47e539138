/**
 * Holds romaji input in a StringBuffer, with single spaces separating units. deleteLast removes
 * the last unit and its trailing space: "ka shi " becomes "ka "; with bK true it does so only when
 * that unit starts with 'l' or 'x'. substring(from, to) returns the units numbered from to to-1
 * with their spaces dropped, and toString applies it to all units.
 */
public class RomajiBuffer {

    public StringBuffer buff = new StringBuffer();

    public void deleteAll() {
	this.buff.delete(0,this.buff.length());
    }

    public int length() {
	return this.buff.length();
    }

    public void deleteLast(boolean bK) {
	int last = this.buff.length() -1;
	if (last < 0) return;
	if (this.buff.charAt(last) == ' ') {
	    last--;
	}
	int i;
	for (i= last; i >= 0; i--) {
	    if (this.buff.charAt(i) == ' ') {
		i++;
		break;
	    }
	}
	if (i < 0) {
	    i = 0;
	}
	if (false == bK) {
	    this.buff.delete(i, this.buff.length());
	} else {
	    char c= this.buff.charAt(i);
	    if (c == 'l' || c == 'x') {
		this.buff.delete(i, this.buff.length());
	    }
	}
   }

    public String substring(int from, int to) {
	StringBuffer tmp = new StringBuffer();
	int count = 0;
	for (int i = 0; i < this.buff.length(); i++) {
	    char c= this.buff.charAt(i);
	    if (c == ' ') {
		count++;
		if (count >= to) break;
		continue;
	    }
	    if (count >= from) {
		tmp.append(c);
	    }
	}
	return tmp.toString();
    }

    public String toString() {
	return this.substring(0, this.buff.length());
    }
    
    public void append(String sRomaji) {
	this.buff.append(sRomaji);
    }
 
    public void append(char c) {
	this.buff.append(c);
    }

}
