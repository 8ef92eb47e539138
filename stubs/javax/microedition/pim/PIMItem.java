package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API (see PIM): one entry of a list.
 */
public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
