/*
 * Holds one parameter declared in a ULE template as a bound bean, and converts it to and from ULE
 * device commands. The actual, default and device values are strings, and the actual and device
 * setters fire a "value" property change. The parameter's type decides how a value maps to and
 * from a list of ViewValue entries for display: an enum index, one character per field order, or
 * four-character \xNN codes. Static helpers build parameters from $Declare lines, strip comments
 * and blanks from ULE source, and split it into hex-encoded $U commands that carry line-feed
 * padding. They also decode a hex reply back to text and convert between \xNN codes and backslash
 * escapes.
 */
package it.smart.hhr.ule;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.configuration.HexTextField;
import it.smart.hhr.configuration.ViewValue;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UleParameter extends Model {

  /**
   * Type names are matched by isType ignoring case, against the text of the "type" entry of a
   * $Declare line.
   */
  public static final String ULE_INTEGER = "Integer";

  public static final String ULE_STRING = "String";
  public static final String ULE_ENUM = "Enum";
  public static final String ULE_BOOLEAN = "Boolean";
  public static final String ULE_CHAR = "Char";
  public static final String ULE_ARRAYOFCHAR = "ArrayOfChar";
  public static final String ULE_TXORDER = "TxOrder";

  private String name = "";

  private String label = "";
  private String tip = "";
  private String valueList = "";
  private String type = "";
  private int min = 0;
  /**
   * Integer.MAX_VALUE means no max was declared, and in that case the TxOrder setters do no
   * padding.
   */
  private int max = Integer.MAX_VALUE;

  private String actualValue = "";

  private String defaultValue = "";

  /**
   * Valore parametro letto dal device.
   */
  private String deviceValue = "";
  /**
   * Kept as text and parsed only by getListForView for TxOrder, so an empty or non-numeric size
   * throws NumberFormatException there.
   */
  private String size = "";

  /**
   * Sequenze di escape: la chiave e' la 'x' seguita dal codice esadecimale con cifre maiuscole,
   * il valore e' la forma con backslash.
   */
  private static Map escapeMap = new HashMap();
  static {
    // Keys must use upper-case hex digits, because normalize looks up the token exactly: "x0a"
    // misses the map, is not printable, and comes out as "\x0a".
    escapeMap.put("x07", "\\a");
    escapeMap.put("x08", "\\b"); // backspace
    escapeMap.put("x0C", "\\f"); // formfeed
    escapeMap.put("x0A", "\\n"); // newline
    escapeMap.put("x0D", "\\r"); // carriage return
    escapeMap.put("x09", "\\t");
    escapeMap.put("x22", "\\\"");
    escapeMap.put("x5C", "\\\\");
    escapeMap.put("x00", "\\0"); //null
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getNameLang() {
    // The label serves both as the resource key and as the fallback text when no translation
    // exists.
    return LRes.getString(getLabel(), getLabel());
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * A type left null by readListUleParameter matches no constant, because equalsIgnoreCase(null)
   * is false.
   */
  public boolean isType(String _type) {
    return _type.equalsIgnoreCase(type);
  }

  public int getMin() {
    return min;
  }

  public void setMin(int min) {
    this.min = min;
  }

  public int getMax() {
    return max;
  }

  public void setMax(int max) {
    this.max = max;
  }

  public String getActualValue() {
    return actualValue;
  }

  public void setActualValue(String value) {
    // For TxOrder with a declared max the value is right-padded with '0' up to max. Field choices
    // start at 1, so the padding zeros match no choice and are dropped when the value is turned
    // into a list.
    if (isType(ULE_TXORDER) && getMax() != Integer.MAX_VALUE) {
      // Example: max 4 and value "21" become "2100". A value already at least max long is left
      // unchanged, so padding twice gives the same result.
      value = StringUtils.rightPad(value, getMax(), "0");
    }
    this.actualValue = value;
    // Passing null as the old value makes the event fire even when the value has not changed.
    firePropertyChange("value", null, this.actualValue);
  }

  /**
   * The Integer must be non-null, since toString is called on it.
   */
  public void setActualValue(Integer value) {
    this.setActualValue(value.toString());
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTip() {
    return tip;
  }

  public void setTip(String tip) {
    this.tip = tip;
  }

  public String getTipLang() {
    return LRes.getString(getTip(), getTip());
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String value) {
    // This is the same padding as setActualValue, so when readListUleParameter copies the padded
    // default into the actual value, no further change happens.
    if (isType(ULE_TXORDER) && getMax() != Integer.MAX_VALUE) {
      value = StringUtils.rightPad(value, getMax(), "0");
    }
    this.defaultValue = value;
  }

  public String getDeviceValue() {
    return deviceValue;
  }

  public void setDeviceValue(String deviceValue) {
    this.deviceValue = deviceValue;
    // Uses the same "value" property name as setActualValue, so a "value" listener is notified by
    // both setters and must read the getters to tell them apart.
    firePropertyChange("value", null, this.deviceValue);
  }

  public String toString() {
    String v = "";
    v += name + " name,  ";
    v += label + "label,  ";
    v += tip + " tip, ";
    v += type + " type, ";
    v += min + " min, ";
    v += max + " max ";
    return v;
  }

  public String getValueList() {
    return valueList;
  }

  public void setValueList(String valueList) {
    this.valueList = valueList;
  }

  /**
   * Enum entries take their position as value, so "Off,On" gives ("0","Off") and ("1","On").
   * TxOrder with size "3" gives the values "1" to "3". Char types give 256 four-character codes.
   * Any other type gives an empty list.
   */
  public List getListForView() {
    List list = new ArrayList();
    if (isType(ULE_ENUM)) {
      // StringUtils.split collapses adjacent commas, so "A,,B" yields indexes 0 and 1 only.
      String[] values = StringUtils.split(valueList, ",");
      for (int i=0; i < values.length; i++) {
        ViewValue vv = new ViewValue(i + "", LRes.getString(values[i].trim(), values[i].trim()));
        list.add(vv);
      }

    } else if (isType(ULE_TXORDER)) {
      int size = Integer.parseInt(getSize());
      for (int i=1; i <= size; i++) {
        ViewValue vv = new ViewValue(i + "",
                                     LRes.getString("AdvancedFormatting.field.label", "Field") + " " + i);
        list.add(vv);
      }

    } else if (isType(ULE_CHAR) || isType(ULE_ARRAYOFCHAR)) {
      // Each value is upper-cased, left-padded to two characters and prefixed with \x, giving the
      // four-character codes that the value chunking below looks up.
      List listViewValue =  HexTextField.get(true).getViewValueList(0, 255);
      for (Iterator it = listViewValue.iterator(); it.hasNext(); ) {
        ViewValue elem = (ViewValue)it.next();
        String h = elem.getValue().toUpperCase();
        h = "\\x" + StringUtils.leftPad(h, 2, "0");
        elem.setValue(h);
        list.add(elem);
      }
    }

    return list;
  }

  /**
   * Traduce il valore del parametro del dispositivo rappresentandolo in una lista di ViewValue.
   *
   * Il valore viene letto da actualValue e non dall'attributo deviceValue.
   *
   * @return List
   */
  public List actualValueToViewValueList() {
    String value = this.getActualValue();
    return actualValueToViewValueList(value);
  }

  /**
   * Traduce il valore del parametro del dispositivo rappresentandolo in una lista di ViewValue.
   *
   * @param value String
   * @return List
   */
  private List actualValueToViewValueList(String value) {
    List viewValues = new ArrayList();

    List listForView = getListForView();
    // A probe with empty text is located with indexOf. When it is found, the list entry replaces
    // it, so the result carries the localized text; an unknown value gives an empty list.
    if (isType(ULE_ENUM)) {
      ViewValue vv = new ViewValue(value, "");
      int index = listForView.indexOf(vv);
      if (index >= 0) {
        vv = (ViewValue)listForView.get(index);
        viewValues.add(vv);
      }

    }  else if  (isType(ULE_TXORDER)) {
      // Each character is looked up on its own as a field number. "2100" with size 3 yields fields
      // 2 and 1, and the padding zeros match nothing. Field numbers above 9 can never match a
      // single character.
      for (int i = 0; i < value.length(); i++) {
        String v = value.substring(i, i + 1);
        ViewValue vv = new ViewValue(v, "");
        int index = listForView.indexOf(vv);
        if (index >= 0) {
          vv = (ViewValue)listForView.get(index);
          viewValues.add(vv);
        }
      }

    } else {
      // Char values are read as four-character codes: "\x41\x42" gives two entries, and a trailing
      // piece shorter than four characters is ignored. Integer, String and Boolean have an empty
      // view list, so they always yield an empty result.
      if (value.length() < 4) return viewValues;
      for (int i = 0; i + 4 <= value.length(); i += 4) {
        String v = value.substring(i, i + 4);
        ViewValue vv = new ViewValue(v, "");
        int index = listForView.indexOf(vv);
        if (index >= 0) {
          vv = (ViewValue)listForView.get(index);
          viewValues.add(vv);
        }
      }
    }
    return viewValues;
  }

  /**
   * Traduce la lista di ViewValue rappresentando il parametro del dispositivo in una String.
   *
   * @param viewValues List
   * @return String
   */
  public String viewValueToActualValue(List viewValues) {
    // A null list gives the empty string.
    if (viewValues == null) viewValues = new ArrayList();

    String valueFormat = "";
    for (int i = 0; i < viewValues.size(); i++) {
      ViewValue vv = (ViewValue)viewValues.get(i);
      // Concatenating the values reverses actualValueToViewValueList, for example "1" for an enum,
      // "21" for a field order, or "\x41\x42" for chars. TxOrder padding is added later by
      // setActualValue.
      valueFormat += vv.getValue();
    }
    return valueFormat;
  }

  private ViewValue getViewValue(String value, List list) {
    // The display text joins the string form of each matched entry with spaces.
    String text = StringUtils.join(list.iterator(), " ");
    return new ViewValue(value, text);

  }

  public ViewValue getActualViewValue() {
    // Pairs the raw actual value with the text of its matched entries, for example for showing in
    // a single field.
    return getViewValue(getActualValue(), actualValueToViewValueList(getActualValue()));
  }

  public String getSize() {
    return size;
  }

  public void setSize(String size) {
    this.size = size;
  }


  /**
   * Splits on backslashes and reads each token after its first character as hex, so a malformed
   * token throws NumberFormatException. Escapes are checked before the printable range, so the
   * quote and the backslash come out escaped rather than raw. Example: "\x41\x0A\x7F" becomes A,
   * then backslash-n, then "\x7F".
   */
  public static String normalize(String arrayOfChar) {
    StringBuffer sb = new StringBuffer();
    String[]ar = StringUtils.split(arrayOfChar, "\\");
    for (int i=0; i < ar.length; i++) {
      String a = ar[i];
      int ia = Integer.parseInt(a.substring(1), 16);
      String escape = (String)escapeMap.get(a);
      if (escape != null) {
        sb.append(escape);
      } else if ((0x20 <= ia) && (ia <=0x7e)) {
        String cs = new Character((char)ia).toString();
        sb.append(cs);
      } else {
        sb.append("\\").append(a);
      }
    }
    return sb.toString();
  }

  /**
   * Only the backslash escapes in escapeMap are turned back into \xNN codes, for example a
   * backslash-n becomes "\x0A". Plain printable characters stay as they are.
   */
  public static String denormalize(String arrayOfChar) {
    for (Iterator it = escapeMap.keySet().iterator(); it.hasNext(); ) {
      String key = (String)it.next();
      String value = (String)escapeMap.get(key);
      arrayOfChar = StringUtils.replace(arrayOfChar, value, "\\" + key );
    }
    return arrayOfChar;
  }

  /**
   * These are appended to the command lists in main and _main, so each command ends with CR LF;
   * lineFeedString is the padding added by getUleCmd.
   */
  static char[] carriageReturn = new char[] {13};
  static char[] lineFeed = new char[] {10};
  static String lineFeedString = new String(lineFeed);

  /**
   * Skips a 16-character header and reads hex pairs until an "FF" pair or the end, turning each
   * pair into one character. Example: header plus "41420AFF43" gives "AB" followed by a newline.
   * Input shorter than 18 characters has no full pair and gives "". An odd trailing character is
   * ignored.
   */
  public static String cmdToString(String _uleCmd) throws Exception {
    if ((_uleCmd == null) || (_uleCmd.length() < 18)) {
      return "";
    }
    String uleCmd = _uleCmd.substring(16);
    StringBuffer sb = new StringBuffer(1024);

    for (int j=0; j < uleCmd.length() - 1; j+=2) {
      String ch = uleCmd.substring(j, j + 2);
      if (ch.equalsIgnoreCase("FF")) {
        break;
      }
      int ci = Integer.parseInt("" + ch, 16);
      String cs = new Character((char)ci).toString();
      sb.append(cs);
    }
    return sb.toString();
  }

  /**
   * Outside a string, ';' or '#' starts a comment that runs to the next CR or LF. The LF itself is
   * kept because the flag resets before the append check. CR and tab are dropped everywhere, and
   * spaces only outside quotes. Example: a = "x y" ; c, then newline, becomes a="x y" followed by
   * the newline.
   */
  public static String stripComment(String ule) {
    StringBuffer sb = new StringBuffer();
    boolean inComment = false;
    boolean inString = false;
    for (int i=0; i < ule.length(); i++) {
      char c = ule.charAt(i);

      if (!inString) {
        if ((c == ';') || (c == '#')) {
          inComment = true;
        } else if ((c == '\n') || (c == '\r')) {
          inComment = false;
        }
      }
      if (!inComment) {
        if ((c == '\r') || (c == '\t')) continue;
        if (c == '\"') {
          inString = !inString;
        }
        if ((c == ' ') && !inString) continue;
        sb.append(c);
      }
    }
    return sb.toString();
  }
  /**
   *
   * @param ule String
   * @param addr int
   * @param maxlen int
   * @return String
   */
  private static String getUleCmd(String ule, int addr, int maxlen) {
    // Builds "$U", then the address and the length as four upper-case hex digits each, then two
    // hex digits per character. The length is cut to the text available and padded with line feeds
    // by adjustLen. Example: "abcdef" at address 0x18 with maxlen 16 gives length 6 plus 2, so the
    // header reads "0018" then "0008", and the data ends with "0A0A".
    if (StringUtils.isBlank(ule)) return "";
    String cmd = "$U";

    if (ule.length() < maxlen) {
      maxlen = ule.length();
    }

    if (maxlen == 0) return "";

    int adjLen = adjustLen(maxlen);
    // Adjust len
    for (int i=0; i < adjLen; i++) {
      // The padding goes onto the local copy only, which the caller's substring walk never sees.
      ule += lineFeedString;
    }
    maxlen += adjLen;
    // Address
    cmd += StringUtils.leftPad(Integer.toHexString(addr), 4, "0").toUpperCase();
    // Len
    cmd += StringUtils.leftPad(Integer.toHexString(maxlen), 4, "0").toUpperCase();
    for (int i=0; i < maxlen; i++) {
      char c = ule.charAt(i);
      String h = Integer.toHexString(c);
      h = StringUtils.leftPad(h, 2, "0").toUpperCase();
      cmd += h;
    }
    return cmd;
  }

  /**
   * Returns how many padding bytes make the total 4 for lengths 1 to 4, 8 for lengths 5 to 8, and
   * the next multiple of 4 above that. Examples: 3 gives 1, 5 gives 3, 8 gives 0, 9 gives 3. Zero
   * gives 4.
   */
  private static int adjustLen(int maxlen) {
    if (maxlen == 0x4) return 0;
    if (maxlen < 0x4) return 0x4 - maxlen;
    if (maxlen < 0x8) return 0x8 - maxlen;
    int mod4 = maxlen % (0x4 );
    if (mod4 != 0) return (0x4 - mod4);
    return 0;
  }

  /**
   * Dato un file ule restituisce la lista dei comandi da inviare al device.
   * Comincia con $U00000008554C4532LLLL0A0A e poi si compone di comandi che trasportano
   * 16 caratteri ciascuno eccetto l'ultimo che puo' averne di meno.
   *
   * @param _ule String
   * @return List
   */
  public static List getUleCmdList(String _ule) {
    String ule = stripComment(_ule);
    List cmdList = new ArrayList();

    int lenUle = ule.length();
    // Because chunks are 16 long, padding the last chunk with adjustLen always reaches this same
    // total. Example: 21 characters give 16 plus 5 padded to 8, which is 24, and adjustLen on 21
    // also gives 24.
    int adjLen = lenUle + adjustLen(lenUle);

    String lenS = Integer.toHexString(adjLen + 2);
    lenS = StringUtils.leftPad(lenS, 4, "0").toUpperCase();
    String cmdStart = "$U00000008554C4532" +  lenS + "0A0A";
    cmdList.add(cmdStart);
    String cmd = "";
    int addr = 0x008;
    int len = 0x000;

    // len is still 0 here, so the whole text is kept. Text that is empty after stripping returns
    // only the start command, whose length field is "0006" since adjustLen(0) is 4.
    if (ule.length() > len) {
      ule = ule.substring(len);
    } else {
        return cmdList;
    }

    len = 0x00000010;

    // Data starts at address 8 and advances by 16 per chunk, and the loop ends once the remainder
    // fits in one chunk. A chunk that StringUtils.isBlank rejects, such as one holding only line
    // feeds, adds no command, but the address still advances.
    while (true) {
      cmd = getUleCmd(ule, addr, len);
      if (StringUtils.isNotBlank(cmd)) {
        cmdList.add(cmd);
      }
      addr += len;
      if (ule.length() <= len) {
        break;
      } else {
        ule = ule.substring(len);
      }
    }

    return cmdList;
  }




  /**
   * Each line holding "$Declare" is split on '$' from that point into key=value entries, for
   * example $Declare$name=speed$type=Integer$max=9$default=5. A key that is absent gives null.
   */
  public static List<UleParameter> readListUleParameter(String template) {
    String[] linee = StringUtils.split(template, "\n");
    List<UleParameter> paramList = new ArrayList();
    for (int i = 0; i < linee.length; i++) {
      String string = linee[i];
      int iDeclare = string.indexOf("$Declare");
      if (iDeclare >= 0) {
        String s = string.substring(iDeclare);
        String[] sa = StringUtils.split(s, "$");
        UleParameter pa = new UleParameter();
        pa.setName(getDeclareValue("name",sa));
        pa.setType(getDeclareValue("type",sa));
        pa.setLabel(getDeclareValue("label",sa));
        try {
          // A missing min makes parseInt(null) throw NumberFormatException, and a non-numeric min
          // does the same; both are caught, so min keeps 0. The same holds for max and
          // Integer.MAX_VALUE.
          pa.setMin(Integer.parseInt(getDeclareValue("min",sa)));
        } catch (NumberFormatException ex) {
        }
        try {
          pa.setMax(Integer.parseInt(getDeclareValue("max",sa)));
        } catch (NumberFormatException ex) {
        }
        pa.setSize(getDeclareValue("size",sa));
        pa.setTip(getDeclareValue("tip",sa));
        pa.setValueList(getDeclareValue("list",sa));
        String defaultValue = getDeclareValue("default",sa);
        // Type and max must already be set here, because setDefaultValue pads TxOrder values to
        // max.
        pa.setDefaultValue(defaultValue);
        // The actual and device values both start as the padded default, and each setter fires a
        // "value" event.
        pa.setActualValue(pa.getDefaultValue());
        pa.setDeviceValue(pa.getDefaultValue());
        paramList.add(pa);
      }
    }
    return paramList;
  }

  /**
   * The first token that starts with the key wins, so the key "name" would also match a token
   * "names=x". Without an '=' sign, indexOf returns -1 and the whole trimmed token is returned.
   */
  private static String getDeclareValue(String name, String[] sa) {
    String ret = null;
    for (int i = 0; i < sa.length; i++) {
      String l = sa[i];
      if (l.startsWith(name)) {
        return l.substring(l.indexOf("=") + 1).trim();
      }
    }
    return ret;
  }

  /**
   * Opens a serial connection, sends the setup commands, and switches the line to 115200. It then
   * asks for the ULE with "$u", decodes a reply that starts with "$>" through cmdToString,
   * rebuilds the command list, and finally sends the service-mode exit command.
   */
  public static void readUleTest() throws Exception {
    Connection connection = Connection.get("RS232:COM1:9600:N:8:1");
    connection.setMuseo(true);
    String tx = "$*$!";
    String respone = connection.sendReceive(tx);
    connection.clearRx();
    tx = "$S";
    respone = connection.sendReceive(tx);
    String newConLine = ConnectionLine.setSpeed(connection.getConnectionLine(), "115200");
    connection.setConnectionLine(newConLine);

    String uleCmd = "";
    String response = connection.sendReceive("$u");
    if (response.startsWith("$>")) {
      uleCmd = response.substring(2);
      String ule = cmdToString(uleCmd);
      List cmdUleList = getUleCmdList(ule);
      for (Iterator it = cmdUleList.iterator(); it.hasNext(); ) {
        String elem = (String)it.next();
      }
    }
    connection.sendReceive(DeviceMuseo.serviceModeExtit);
  }

  /**
   * For each named file, builds the command list joined by CR LF and compares it with the file's
   * ".txt" sibling. On a length mismatch it echoes characters, prints both lists and the stripped
   * source, and exits at the first differing character; otherwise it writes the source to a new
   * sibling file. Afterwards it runs _main.
   */
  public static void main(String[] args) throws Exception {
    String dirF = "c:\\documents and settings\\user\\documenti\\aladdin\\ule\\11_giugno-2009\\";

    String[] ules = new String[] {
    };

    for (String u : ules) {
      String ule = FileUtil.readFully(dirF + u);

      List cmdUleList = getUleCmdList(ule);
      StringBuffer smartCmdList = new StringBuffer();
      for (Iterator it = cmdUleList.iterator(); it.hasNext(); ) {
        String elem = (String)it.next();
        smartCmdList.append(elem).append(carriageReturn).append(lineFeed);
      }
      System.out.println("read " + dirF + u + ".txt");
      String dlCmdList = FileUtil.readFully(dirF + u + ".txt");

      if (dlCmdList.length() != smartCmdList.length()) {
        for (int i=0; i < smartCmdList.length(); i++) {
          char cSmart = smartCmdList.charAt(i);
          char cDL = dlCmdList.charAt(i);
          System.out.print(cDL);

          if (cSmart != cDL) {
            System.out.println("\n" + u + " diverso at " + i + ": " +
              Integer.toHexString(cSmart) + "-" + Integer.toHexString(cDL));
            System.out.println("dlCmdList:\n" + dlCmdList);
            System.out.println("smartCmdList:\n" + smartCmdList);
            String uleComment = stripComment(ule);
            System.out.println("uleComment:\n" + uleComment);
            System.exit(1);
          }
        }
        FileUtil.writeEntireFile(dirF + u + ".aladdin.txt", ule);
      }
    }

    _main(args);
  }

  /**
   * Runs the same comparison against the ".txt" sibling of each listed ULE file, without writing
   * any output file.
   */
  public static void _main(String[] args) throws Exception {
    String[] ules = new String[] {
      "c:\\documents and settings\\user\\documenti\\aladdin\\ule\\11_giugno-2009\\ecrs2.ule",
      "c:\\documents and settings\\user\\documenti\\aladdin\\ule\\11_giugno-2009\\checksum4.ule",
      "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\ule\\customer1.ule",
      "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\ule\\customer2.ule",
      "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\ule\\customer3.ule",
      "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\ule\\toss_label.ule",
      "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\ule\\customer4.ule",
      "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\ule\\customer5.test.smart.ule",
      "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\ule\\customer5.ule",
  };

    for (String uleFile: ules) {
      String ule = FileUtil.readFully(uleFile);

      List cmdUleList = getUleCmdList(ule);
      StringBuffer smartCmdList = new StringBuffer();
      for (Iterator it = cmdUleList.iterator(); it.hasNext(); ) {
        String elem = (String)it.next();
        smartCmdList.append(elem).append(carriageReturn).append(lineFeed);
      }

      System.out.println("read " + uleFile + ".txt");
      String dlCmdList = FileUtil.readFully(uleFile + ".txt");

      if (dlCmdList.length() != smartCmdList.length()) {
        for (int i=0; i < smartCmdList.length(); i++) {
          char cSmart = smartCmdList.charAt(i);
          char cDL = dlCmdList.charAt(i);
          System.out.print(cDL);
          if (cSmart != cDL) {
            System.out.println("\n" + uleFile + " diverso at " + i + ": " +
                               Integer.toHexString(cSmart) + "-" +
                               Integer.toHexString(cDL));
            System.out.println("dlCmdList:\n" + dlCmdList);
            System.out.println("smartCmdList:\n" + smartCmdList);
            String uleComment = stripComment(ule);
            System.out.println("uleComment:\n" + uleComment);
            System.exit(1);
          }
        }
      }
    }
  }

}
