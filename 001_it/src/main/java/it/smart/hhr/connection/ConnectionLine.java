/*
 * Builds and parses colon-separated connection lines of six fields (name, port, baud rate, parity,
 * data bits, stop bits), for example "RS232:COM1:9600:N:8:1". readParamList loads the
 * DeviceDetection.properties resource and the serial port names into static arrays. It then stores
 * them in paramList, in the same order as the index constants CONN_NAME..STOPBIT.
 * getConnectionLines builds a list of candidate lines and expands every "?" field into one line
 * per configured value. It removes duplicates while keeping the first occurrence. changeSpeed,
 * getParamSub and the expansion all read that shared static state, so readParamList must run
 * first.
 */
package it.smart.hhr.connection;

import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.util.SmartUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Category;

public class ConnectionLine {
	static Category log = Category.getInstance(ConnectionLine.class.getName());
	/**
	 * Field positions in a split connection line; the same numbers index paramList, because
	 * readParamList adds the arrays in this order.
	 */
	public static int CONN_NAME = 0;
	public static int COM = 1;
	public static int BAUDRATE = 2;
	public static int PARITY = 3;
	public static int DATABIT = 4;
	public static int STOPBIT = 5;

	private static Properties props = null;

	private static String connections[];

	/**
	 * Entry 0 of paramList, the candidate values for the connection-name field.
	 */
	public static String connNames[] = { "USB BULK", "RS232"};
	public static String portNames[];
	public static String baudRate[];
	public static String parity[];
	public static String dataBit[];
	public static String stopBit[];

	/**
	 * Candidate value arrays per field, filled by readParamList; getParamSub(i) gives the values
	 * for field i.
	 */
	private static List paramList = new ArrayList();

	/**
	 * Ritorna la porta di comunicazione
	 * @param connectionLine
	 * @return
	 */
	public static String getPortName(String connectionLine) {
		// "OFFLINE" and "USB BULK" have no port field, so the whole line is returned as the port
		// name.
		if (connectionLine.equals("OFFLINE"))
			return connectionLine;
		
		if (connectionLine.equals("USB BULK"))
			return connectionLine;
		
		// "RS232:COM1:9600:N:8:1" splits into six fields, and field 1 gives "COM1".
		String[] lineParam = splitConnectionLine(connectionLine);
		return lineParam[COM];
	}

	/**
	 * Ritorna la velocità della porta di comunicazione
	 * @param connectionLine
	 * @return
	 */
	public static String getSpeed(String connectionLine) {
		if (connectionLine.equals("OFFLINE"))
			return connectionLine;
		
		if (connectionLine.equals("USB BULK"))
			return connectionLine;
		
		String[] lineParam = splitConnectionLine(connectionLine);
		return lineParam[BAUDRATE];
	}

	/**
	 * Returns null when the property is missing, blank, or splits into no items; otherwise returns
	 * the comma-separated items from SmartUtil.splitAndTrim.
	 */
	private static String[] getArray(String name) {
		String text = props.getProperty(name);
		String[] array = null;
		if (text != null && text.trim().length() > 0) {
			array = SmartUtil.splitAndTrim(text, ",");
			if (array.length == 0)
				array = null;
		}
		return array;
	}
	
	/**
	 * Split della stringa contenente i parametri della connessione
	 * @param connectionLine
	 * @return
	 */
	public static String[] splitConnectionLine(String connectionLine) {
		String[] param = SmartUtil.splitAndTrim(connectionLine, ":");
		return param;
	}
	

	/**
	 * ritorna un parametro della stringa di connessione
	 * @param connectionLine
	 * @param index_name -> CONN_NAME, COM, BAUDRATE, PARITY, DATABIT, STOPBIT
	 * @return
	 */
	public static String getParameter(String connectionLine, int index_name) {
		// A line with too few fields gives "" rather than an exception; for example, "USB BULK"
		// with COM gives "".
		String[] param = splitConnectionLine(connectionLine);
		if (param.length > index_name) {
			return param[index_name];
		}
		return "";
	}

	private static String makeLine(String[] param) {
		// Needs at least six fields; a shorter line throws ArrayIndexOutOfBoundsException.
		String line = param[0] + ":" + param[1] + ":" + param[2] + ":" + param[3] + ":" + param[4] + ":" + param[5];
		return line;
	}
	
	/**
	 * Elenco delle stringhe di configurazione porte di default per la ricerca del terminale
	 * @return
	 */
	public static List getConnectionLines() {
		return getConnectionLines(null);
	}

	public static String setSpeed(String connectionLine, String speed) {
		String[] lineParam = splitConnectionLine(connectionLine);
		// Field 2 is BAUDRATE; the other fields are kept as split.
		lineParam[2] = speed;
		return makeLine(lineParam);
	}
	
	/**
	 * Takes the first configured baud rate that differs from the current one. With baudRate {9600,
	 * 115200}, 9600 becomes 115200 and 115200 becomes 9600. baudRate must have been loaded by
	 * readParamList.
	 */
	public static String changeSpeed(String connectionLine) {
		String[] lineParam = splitConnectionLine(connectionLine);
		String actualSpeed = lineParam[2];
		for (int i=0;i<baudRate.length;i++) {
			if (!baudRate[i].equals(actualSpeed)) {
				lineParam[2] = baudRate[i];
				break;
			}
		}
		return makeLine(lineParam);
	}
	
	
	/**
	 * Elenco delle stringhe di configurazione porte per la ricerca del terminale
	 * @param connetionFirst
	 * @return
	 */
	public static List getConnectionLines(String connetionFirst) {	
		// Reloaded on every call, so both the properties and the detected ports are read fresh.
		readParamList();
	
		List originalLines = new ArrayList(Arrays.asList(connections));
		// Inserting at index 1 while walking the ports backwards puts these lines right after the
		// first configured line. The order is port0 at 9600, port0 at 115200, port1 at 9600, and
		// so on. Because of the insert at 1, connections needs at least one entry.
		for (int i = portNames.length - 1; i >= 0; i--) {
			String t2 = "RS232:" + portNames[i] + ":" + 115200 + ":N:8:1";
		
			originalLines.add(1, t2);
			String t1 = "RS232:" + portNames[i] + ":" + 9600 + ":N:8:1";			
			originalLines.add(1, t1);
		}
		

		// The caller's line goes first so that it is tried first, and deduplication keeps it
		// there.
		if (connetionFirst != null) {
			originalLines.add(0, connetionFirst);
		}

		// espande le linee
		List allLine = new ArrayList();
		allLine.addAll(expandLines(originalLines));

		// LinkedHashSet drops repeated lines but keeps the first occurrence of each in order.
		Set l = new LinkedHashSet(allLine);
		List returnList = new ArrayList();
		returnList.addAll(l);
		return returnList;
	}
	
	/**
	 * Legge i paramtri al di fuori dall'oggetto
	 */
	public static void readParamList() {
		// Any failure is only printed, so the static arrays can keep values from an earlier call
		// or stay null.
		try {
			props = new Properties();
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			InputStream is = loader.getResourceAsStream("resource/DeviceDetection.properties");
			props.load(is);
			
			portNames = HHRSerialUtility.getPortNames();
			
			baudRate = getArray("baudRate");
			parity = getArray("parity");
			dataBit = getArray("dataBit");
			stopBit = getArray("stopBit");
			connections = getArray("connection");
			
			// Cleared so that repeated loads do not append a second set; the add order must match
			// the index constants.
			paramList.clear();
			paramList.add(connNames);
			paramList.add(portNames);
			paramList.add(baudRate);
			paramList.add(parity);
			paramList.add(dataBit);
			paramList.add(stopBit);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Index of the first field that is exactly "?", or -1 when there is none.
	 */
	private static int getFirstReplace(String[] param) {
		for (int i = 0; i < param.length; i++) {
			if (param[i].equals("?")) {
				return i;
			}
		}
		return -1;
	}

	public static String[] getParamSub(int paramType) {
		String[] paramToSub = (String[]) paramList.get(paramType);
		return paramToSub;
	}

	/**
	 * Re-splits the line and sets field paramType to candidate number i_param, so the caller gets
	 * a fresh array.
	 */
	private static String[] replace(String line, int paramType, int i_param) {
		String[] lineParam = splitConnectionLine(line);
		String[] paramToSub = getParamSub(paramType);
		lineParam[paramType] = paramToSub[i_param];
		return lineParam;
	}

	/**
	 * Fills, in place, every remaining "?" with the first candidate value of its field.
	 */
	private static String[] finish(String[] param) {
		for (int i = 0; i < param.length; i++) {
			if (param[i].equals("?")) {
				String[] paramToSub = getParamSub(i);
				param[i] = paramToSub[0];
			}
		}
		return param;
	}

	/**
	 * Expands the first "?" field only. With baudRate {9600, 19200} and parity {N, E}, the line
	 * "RS232:COM1:?:?:8:1" gives COM1:9600:N:8:1 and COM1:19200:N:8:1 as default-filled lines. It
	 * also keeps COM1:9600:?:8:1 and COM1:19200:?:8:1 for the next round, so the default-filled
	 * lines come first.
	 */
	private static List expandLine(String line) {
		List lines = new ArrayList();
		String[] param = splitConnectionLine(line);
		int i = getFirstReplace(param);
		if (i > 0) {
			List otherLines = new ArrayList();
			String[] paramToSub = getParamSub(i);
			for (int j = 0; j < paramToSub.length; j++) {
				String[] newParam = replace(line, i, j);
				String otherLineS = makeLine(newParam);
				if (otherLineS.indexOf("?") > 0) {
					otherLines.add(otherLineS);
				}

				newParam = finish(newParam);
				String newLine = makeLine(newParam);
				lines.add(newLine);
			}
			lines.addAll(otherLines);
		} else {
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Expands lines round after round until no line has a "?" after its first character. Each
	 * round resolves one "?" field per line, and the caller later removes the duplicates that the
	 * rounds produce.
	 */
	private static List expandLines(List lines) {
		List returnLine = new ArrayList();
		Iterator it = lines.iterator();
		while (it.hasNext()) {
			String line = (String) it.next();
			if (line.indexOf("?") > 0) {
				returnLine.addAll(expandLine(line));
			} else {
				returnLine.add(line);
			}
		}
		boolean toExpand = false;
		it = returnLine.iterator();
		while (it.hasNext()) {
			String line = (String) it.next();
			if (line.indexOf("?") > 0) {
				toExpand = true;
				break;
			}
		}
		if (toExpand)
			return expandLines(returnLine);
		else
			return returnLine;

	}

	public static void main(String[] args) throws Exception {
		// Prints each candidate line on its own line.
		List originalLines = getConnectionLines();
		Iterator it = originalLines.iterator();
		while (it.hasNext()) {
			String line = (String) it.next();
			System.out.println(line);
		}
	}
}
