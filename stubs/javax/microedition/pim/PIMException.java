package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API (see PIM): a failure reading the contact list.
 */
public class PIMException extends Exception {
    public PIMException(String s) {
        super(s);
    }
}
