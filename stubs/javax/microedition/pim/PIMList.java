package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Stand-in for the phone's JSR-75 PIM API (see PIM): an open contact list.
 */
public interface PIMList {
    boolean isSupportedField(int field);

    Enumeration items() throws PIMException;

    /** The items that have a field containing the string. */
    Enumeration items(String matching) throws PIMException;

    void close() throws PIMException;
}
