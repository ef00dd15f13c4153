/*
 * Turns a string into Code 128 bars and spaces. encode walks the data and picks code set A, B or C
 * for each character. It collects symbol values that begin with a start code, then appends the
 * weighted check value and the stop code. Each value is then expanded through PATTERNS into
 * alternating bar and space elements. digitRun counts the digits ahead, and the set choice depends
 * on that count.
 */
package dalmelor;

import java.util.ArrayList;
import java.util.List;

/**
 * Code 128: ASCII 0-127 in code sets A, B and C as the data needs, with the check character, start and
 * stop. (char)130 stands for FNC3.
 */
public class Code128 implements BarcodeStrategy {

	/** The character that stands for FNC3. */
	public static final char FNC3 = (char) 130;

	/**
	 * Indexed by symbol value 0 to 106: each digit is an element width in modules, with bars at
	 * even positions and spaces at odd ones, and only the entry at STOP, index 106, has seven
	 * widths.
	 */
	private static final String[] PATTERNS = { "212222", "222122", "222221", "121223", "121322", "131222",
			"122213", "122312", "132212", "221213", "221312", "231212", "112232", "122132", "122231", "113222",
			"123122", "123221", "223211", "221132", "221231", "213212", "223112", "312131", "311222", "321122",
			"321221", "312212", "322112", "322211", "212123", "212321", "232121", "111323", "131123", "131321",
			"112313", "132113", "132311", "211313", "231113", "231311", "112133", "112331", "132131", "113123",
			"113321", "133121", "313121", "211331", "231131", "213113", "213311", "213131", "311123", "311321",
			"331121", "312113", "312311", "332111", "314111", "221411", "431111", "111224", "111422", "121124",
			"121421", "141122", "141221", "112214", "112412", "122114", "122411", "142112", "142211", "241211",
			"221114", "413111", "241112", "134111", "111242", "121142", "121241", "114212", "124112", "124211",
			"411212", "421112", "421211", "212141", "214121", "412121", "111143", "111341", "131141", "114113",
			"114311", "411113", "411311", "113141", "114131", "311141", "411131", "211412", "211214", "211232",
			"2331112" };

	private static final int CODE_A = 101, CODE_B = 100, CODE_C = 99, FNC3_VALUE = 96;
	private static final int START_A = 103, START_B = 104, START_C = 105, STOP = 106;
	private static final char SET_A = 'A', SET_B = 'B', SET_C = 'C';

	public EncodedBarcode encode(String data, boolean checksum) throws BarcodeException {
		if (data == null || data.length() == 0) {
			throw new BarcodeException("No data");
		}
		List<Integer> values = new ArrayList<Integer>();
		char set = 0;
		int i = 0;
		while (i < data.length()) {
			char c = data.charAt(i);
			if (c > 127 && c != FNC3) {
				throw new BarcodeException("Character not allowed in Code 128: " + (int) c);
			}
			int digits = digitRun(data, i);
			char want;
			// Set C is kept while two or more digits remain and is entered only for an even run of
			// four or more: "ab1234" gives start B, a, b, CODE_C, 12, 34, while "12345" puts 1 in
			// set B and then switches to C for 23 and 45.
			if (set == SET_C && digits >= 2 || digits >= 4 && digits % 2 == 0) {
				want = SET_C;
			} else if (c < 32) {
				want = SET_A;
			} else if (c >= 96 && c <= 127) {
				want = SET_B;
			} else {
				want = set == SET_A ? SET_A : SET_B;
			}
			if (want != set) {
				// On the first character set is still 0, so a start code is emitted; later
				// switches emit the matching CODE_ value instead.
				values.add(set == 0 ? (want == SET_A ? START_A : want == SET_B ? START_B : START_C)
						: (want == SET_A ? CODE_A : want == SET_B ? CODE_B : CODE_C));
				set = want;
			}
			if (set == SET_C) {
				// Two digits are always available here, because set C is only chosen or kept with
				// at least two digits ahead.
				values.add(Integer.parseInt(data.substring(i, i + 2)));
				i += 2;
			} else {
				// In set A a control character maps to c + 64 (tab, 9, gives 73); other characters
				// map to c - 32 ('A', 65, gives 33).
				values.add(c == FNC3 ? FNC3_VALUE : set == SET_A && c < 32 ? c + 64 : c - 32);
				i++;
			}
		}
		// The start value has weight 1 and each later value is weighted by its position: start B
		// 104, 'A' 33, 'B' 34 gives 104 + 33 + 68 = 205, and 205 % 103 = 102.
		int sum = values.get(0);
		for (int k = 1; k < values.size(); k++) {
			sum += k * values.get(k);
		}
		values.add(sum % 103);
		values.add(STOP);

		List<BarcodeElement> elements = new ArrayList<BarcodeElement>();
		for (int v : values) {
			String p = PATTERNS[v];
			for (int k = 0; k < p.length(); k++) {
				BarcodeElement e = new BarcodeElement();
				e.width = (byte) (p.charAt(k) - '0');
				e.bar = k % 2 == 0;
				elements.add(e);
			}
		}
		// The label shows FNC3 as a space and is then trimmed, so a leading or trailing FNC3
		// leaves no space.
		return new EncodedBarcode(elements.toArray(new BarcodeElement[0]), data.replace(FNC3, ' ').trim());
	}

	private static int digitRun(String s, int from) {
		int n = 0;
		// The < 128 test keeps non-ASCII digits, which Character.isDigit accepts, out of set C.
		while (from + n < s.length() && Character.isDigit(s.charAt(from + n)) && s.charAt(from + n) < 128) {
			n++;
		}
		return n;
	}

	public int requiresChecksum() {
		return MANDATORY_CHECKSUM;
	}
}
