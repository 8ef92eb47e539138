package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API (see PIM): a contact and its fields.
 */
public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    /** Indexes into the NAME string array. */
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}
