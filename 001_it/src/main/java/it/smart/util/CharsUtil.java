/*
 * Turns bytes and characters into readable text for display. Printable characters pass through,
 * control codes and a range of extended codes become bracketed names, and single codes can be
 * rendered through a HexTextField view. Two shared instances exist, reached through get(boolean):
 * the plain one and a museo subclass. The subclass overrides replaceHexTextString(int), so every
 * method inherited from here renders through the museo view when called on that instance.
 */
package it.smart.util;

import it.smart.hhr.configuration.HexTextField;

public class CharsUtil {

    /**
     * Created lazily under the class lock.
     */
    private static CharsUtil singleton = null;

    private synchronized static CharsUtil get() {
        if (singleton == null) {
            singleton = new CharsUtil();
        }
        return singleton;
    }
    
    private synchronized static CharsUtil getMuseo() {
        return CharsUtilMuseo.get();
    }

    public synchronized static CharsUtil get(boolean museo) {
        if (museo) {
            return getMuseo();
        } else {
            return get();
        }
    }

    private String[] controlNames = {"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL",
        "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI",
        "DLE", "DC1", "DC2", "DC3", "DC4", "NACK", "SYN", "ETB",
        "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US", "SPACE"};
    /**
     * Indexed by code modulo 127, so codes 127 to 155 map to entries 0 to 28; for example, 131
     * gives index 4, which is "[ENTER]".
     */
    private String[] extendedNames = {"DEL", "80", "81", "82", "ENTER", "TAB", 
        "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12",
        "HOME", "END", "PG_UP", "PG_DOWN", "UP", "DOWN", "LEFT", "RIGHT", "ESC", "CTRL", "EURO"};

    protected CharsUtil() {        
    }

    protected String replaceHexTextString(int codeInt) {
        return HexTextField.get(false).getView(codeInt);
    }

    /**
     * len is an end index, not a count: offset 2 with len 5 covers bytes 2, 3 and 4.
     */
    private String replaceHexTextString(byte[] streamBuffer, int offest, int len) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = offest; i < len; i++) {
            int ch = streamBuffer[i] & 0xff;
            stringBuffer.append(replaceHexTextString(ch));
        }
        return stringBuffer.toString();
    }

    public String replaceHexTextString(String sb) {
        // The bytes come from the platform default charset, while the end index is the string's
        // char count.
        return replaceHexTextString(sb.getBytes(), 0, sb.length());
    }

    /**
     * Codes 32 to 126 and codes above 155 are appended as they are. Codes 0 to 31 become names,
     * such as "[CR]" for 13, and codes in between use the extended names.
     */
    public String getPrintableString(char ch) {
        StringBuffer stringBuffer = new StringBuffer(1);
        if (ch == 0xffffffff) {
            stringBuffer.append("-1");
        } else if ((ch > 31 && ch < 127) || (ch > 155)) {
            stringBuffer.append(ch);
        } else if (ch >= 0 && ch <= 31
                && ch < controlNames.length) {
            stringBuffer.append('[');
            stringBuffer.append(controlNames[ch]);
            stringBuffer.append(']');
        } else {
            int index = ch % 127;
            if (index >= 0 && index < extendedNames.length) {
                stringBuffer.append('[');
                stringBuffer.append(extendedNames[ch % 127]);
                stringBuffer.append(']');
            } else {
                int chi = ch & 0x0ff;
                stringBuffer.append(replaceHexTextString(chi));
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Applies the same rules to each byte in the range. A failure on one byte is printed along
     * with the code, and the loop moves on.
     */
    public String getPrintableString(byte[] streamBuffer, int offest, int len) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = offest; i < len; i++) {
            // Bytes are masked to 0..255 here, so values above 127 follow the same rules as
            // getPrintableString(char).
            int ch = streamBuffer[i] & 0xff;
            try {
                if (ch == 0xffffffff) {
                    stringBuffer.append("-1");
                } else if ((ch > 31 && ch < 127) || (ch > 155)) {
                    stringBuffer.append((char) ch);
                } else if (ch >= 0 && ch <= 31
                        && ch < controlNames.length) {
                    stringBuffer.append('[');
                    stringBuffer.append(controlNames[ch]);
                    stringBuffer.append(']');
                } else {
                    int index = ch % 127;
                    if (index >= 0 && index < extendedNames.length) {
                        stringBuffer.append('[');
                        stringBuffer.append(extendedNames[ch % 127]);
                        stringBuffer.append(']');
                    } else {
                        int chi = ch & 0x0ff;
                        stringBuffer.append(replaceHexTextString(chi));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.err.println("char "+ch);
            }

        }
        return stringBuffer.toString();
    }

    public String getPrintableString(String sb) {
        return getPrintableString(sb.getBytes(), 0, sb.length());
    }
    
    /**
     * Demonstrates masking a hex value: "3E" parses to 62, masking with 0x06 leaves 6, and
     * shifting right by one gives 3.
     */
    public static void main(String args[]) {
        byte[] ba={'3','E'};
    	String hex = new String(ba);
        System.out.println("hex: " + hex);
        int intValue = Integer.parseInt(hex, 16);
        System.out.println("intValue: " + intValue);
        int mask=0x06;
        int maskValue=intValue & mask;
        System.out.println("value mask: " + maskValue);
        maskValue=maskValue>>1;
        System.out.println("value mask: " + maskValue);
    }    
}
