package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the phone's contacts (JSR-75 PIM API, which no package serves), for the emulator
 * only, never in the suite JAR. The one contact list is a UTF-8 text file, one contact a line:
 * "formatted name|family name|given name|number[|number...]" (a name part may be empty, lines
 * starting with # are skipped). The file is the system property kkj.contacts, by default
 * ~/.microemulator/contacts.txt; without it the list is empty.
 */
public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final String LIST_NAME = "Contacts";
    private static PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    private static File getFile() {
        return new File(System.getProperty("kkj.contacts",
                System.getProperty("user.home") + "/.microemulator/contacts.txt"));
    }

    /**
     * Any other type gives an empty array here; JSR-75 throws IllegalArgumentException for a type
     * that is not valid.
     */
    public String[] listPIMLists(int pimListType) {
        if(CONTACT_LIST == pimListType) return new String[] {LIST_NAME};
        return new String[0];
    }

    /**
     * mode is ignored, so READ_ONLY is not enforced, and an invalid list type gives a PIMException
     * here rather than JSR-75's IllegalArgumentException.
     */
    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if(CONTACT_LIST != pimListType || ! LIST_NAME.equals(name))
            throw new PIMException("no such list: " + name);
        Vector vItems = new Vector();
        if(getFile().isFile()) try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(getFile()), "UTF-8"));
            try {
                String line;
                while(null != (line = br.readLine())) {
                    if(0 < line.trim().length() && ! line.startsWith("#")) vItems.addElement(new FileContact(line));
                }
            } finally {
                br.close();
            }
        } catch(IOException e) {
            throw new PIMException("" + e);
        }
        return new ContactFile(vItems);
    }
}

class ContactFile implements PIMList {
    private Vector vItems;

    ContactFile(Vector items) {
        vItems = items;
    }

    public boolean isSupportedField(int field) {
        return Contact.FORMATTED_NAME == field || Contact.NAME == field || Contact.TEL == field;
    }

    public Enumeration items() {
        return vItems.elements();
    }

    public Enumeration items(String matching) {
        Vector v = new Vector();
        for(int i = 0; i < vItems.size(); i++) {
            FileContact c = (FileContact)vItems.elementAt(i);
            for(int j = 0; j < c.saFields.length; j++) {
                if(0 <= c.saFields[j].indexOf(matching)) {
                    v.addElement(c);
                    break;
                }
            }
        }
        return v.elements();
    }

    /**
     * An empty body, so the list stays usable; in JSR-75, operations on a closed list throw
     * PIMException.
     */
    public void close() {
    }
}

class FileContact implements Contact {
    // 0: formatted name, 1: family name, 2: given name, 3...: numbers
    String[] saFields;

    FileContact(String line) {
        Vector v = new Vector();
        int iStart = 0, iEnd;
        while(0 <= (iEnd = line.indexOf('|', iStart))) {
            v.addElement(line.substring(iStart, iEnd).trim());
            iStart = iEnd + 1;
        }
        v.addElement(line.substring(iStart).trim());
        while(v.size() < 3) v.addElement("");
        saFields = new String[v.size()];
        v.copyInto(saFields);
    }

    public int countValues(int field) {
        switch(field) {
        case FORMATTED_NAME: return 0 == saFields[0].length() ? 0 : 1;
        case NAME: return 0 == saFields[1].length() + saFields[2].length() ? 0 : 1;
        case TEL: return saFields.length - 3;
        default: return 0;
        }
    }

    public String getString(int field, int index) {
        if(FORMATTED_NAME == field && 0 == index) return saFields[0];
        if(TEL == field) return saFields[3 + index];
        throw new IllegalArgumentException("no string field " + field + " at " + index);
    }

    public String[] getStringArray(int field, int index) {
        if(NAME != field || 0 != index) throw new IllegalArgumentException("no array field " + field + " at " + index);
        String[] name = new String[2];
        if(0 < saFields[1].length()) name[NAME_FAMILY] = saFields[1];
        if(0 < saFields[2].length()) name[NAME_GIVEN] = saFields[2];
        return name;
    }
}
