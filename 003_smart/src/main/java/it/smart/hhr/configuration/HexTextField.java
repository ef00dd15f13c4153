/*
 * Maps each of the 256 byte codes to a short display label, built once by the constructor into the
 * exe table. Control codes and keypad keys get bracketed names, printable ASCII gets the character
 * itself, and the upper range gets fixed strings. getCode parses a hexadecimal code and pairs it
 * with its label in a ViewValue, optionally swapping codes 0x9C to 0xA0 for texts looked up
 * through LRes, and getViewValueList repeats that over a range of codes. Two shared instances are
 * created lazily through get(boolean), while main is a standalone helper that prints a bracketed
 * label list as quoted, comma-terminated lines.
 */
package it.smart.hhr.configuration;

import it.smart.util.LRes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * An instance's only state is its two label arrays, and no method in this class writes them after
 * the constructor has finished.
 */
public class HexTextField {

	/**
	 * Resource keys for codes 0x9C through 0xA0, in that order; getCode indexes this array with
	 * codeInt - 0x9C, so the five entries must stay aligned with those five codes.
	 */
	String[] specialVal9CA0 = { "CHAR_SPECIAL_KEY_1", "CHAR_SPECIAL_KEY_2",
		      "CHAR_SPECIAL_KEY_3", "CHAR_SPECIAL_KEY_4", "CHAR_SPECIAL_KEY_5" };
	/**
	 * Label for each byte code, indexed by the code itself; entries 128 to 130 stay null, which is
	 * why getViewValueList leaves those codes out. Being protected, it can be changed by a
	 * subclass constructor after this class's constructor has run.
	 */
	protected String[] exe = new String[256];

	/**
	 * Base instance, created on the first call of get(); the museo instance below is a separate
	 * object built by the same constructor, so both start with identical tables.
	 */
	private static HexTextField singleton = null;
	private static HexTextField singletonMuseo = null;
	
	/**
	 * A static synchronized method locks on the class, the same lock get(boolean) takes, so two
	 * threads cannot both see null and build two instances.
	 */
	private synchronized static HexTextField get() {
        if (singleton == null) {
            singleton = new HexTextField();
        }
        return singleton;
    }

	/**
	 * Separate lazy singletons exist for the base and the museo variant, as in CharsUtil.
	 */
	public synchronized static HexTextField get(boolean museo) {
        // get() takes the class lock that is already held here; Java monitors are reentrant, so
        // this call does not block.
        if (!museo) {
            return get();
        }
        if (singletonMuseo == null) {
            singletonMuseo = new HexTextField();
        }
        return singletonMuseo;
    }
	
	
	protected HexTextField() {
		// 33 names for codes 0x00 to 0x20 in code order; the loop below writes entry i to exe[i],
		// so inserting or removing a name shifts every later label.
		String[] controlNames = { "NUL", "SOH", "STX", "ETX", "EOT", 
							"ENQ", "ACK", "BEL", "BS", "HT", 
							"LF", "VT", "FF", "CR", "SO", 
							"SI", "DLE", "DC1", "DC2", "DC3", 
							"DC4", "NACK", "SYN", "ETB", "CAN", 
							"EM", "SUB", "ESC", "FS", "GS", 
							"RS", "US", "SPACE" };
		// 25 names written to exe[131 + index], so ENTER lands on 131 and EURO on 155.
		String[] keyNames = { "ENTER", "TAB", "F1", "F2", "F3",
					  "F4", "F5", "F6", "F7", "F8", 
					  "F9", "F10", "F11", "F12", "HOME",
					  "END", "PG_UP", "PG_DOWN", "UP", "DOWN", 
					  "LEFT", "RIGHT", "ESC", "CTRL", "EURO" };

		// 98 views written from index 156 onward, so they end at 253 and the two assignments after
		// the loop cover 254 and 255; a longer array would run past index 255 and throw
		// ArrayIndexOutOfBoundsException.
		String[] cp1252Views = new String[] { 
				"oe", "\u001F", "\uFFFD", "\uFFFD", "NBSP", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "-", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "?", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD", "\uFFFD",
				"\uFFFD", "\uFFFD"
			};
		
		int x, //X-loop
			l; //Loop-length
		
		// For the 33 control names this writes exe[0] to exe[32], e.g. exe[10] = "[LF]" and
		// exe[32] = "[SPACE]".
		for(x=0, l=controlNames.length; x<l;x++) 
			// controls that can't really be displayed other then [SOH] or [LF]
			exe[x] = "[" + controlNames[x] + "]"; //0x00-0x20
		// Starts at 33 because 32 already holds [SPACE]; casting the index to char gives the
		// printable ASCII character, e.g. 65 becomes "A".
		for(x=33; x<127; x++) // displayables
			exe[x] = new String("" + (char)x);
		exe[127] = "[DEL]";
		// Codes 128 to 130 keep no label: getView returns null for them and getCode stores a null
		// view.
		exe[128] = null;
		exe[129] = null;
		exe[130] = null;
		// This index lies inside the keypad range 131 to 155, and the keypad loop runs after this
		// line, so the final label at 155 is [EURO].
		exe[155] = "\uFFFD";
		//KeyPad characters:
		for(x=0, l=keyNames.length; x<l; x++)
			exe[131+x] = "[" + keyNames[x] + "]";
		//cp1252-Characters:
		for(x=0, l=cp1252Views.length; x<l; x++)
			exe[156 + x] = cp1252Views[x];
		// With the cp1252 loop ending at 253, these two lines complete the table, so every index
		// from 0 to 255 has been assigned.
		exe[0xfe] = "[0xfe]";
		exe[0xff] = "--";
	}
	

	/**
	 * Plain array lookup with no range check: codes outside 0 to 255 throw
	 * ArrayIndexOutOfBoundsException, and 128 to 130 return null.
	 */
	public String getView(int codeInt) {
		return exe[codeInt];
	}

	/**
	 * Same as the two-argument form with special keys off, so codes 0x9C to 0xA0 keep their table
	 * labels.
	 */
	public ViewValue getCode(String value) {
		return getCode(value, false);
	}

    /**
     * The ViewValue keeps the caller's string as its value, so "0A" and "a" get the same view but
     * different values.
     */
    public ViewValue getCode(String value, boolean addSpecialKeys) {
    	ViewValue code = new ViewValue();
		code.setValue(value);
		// Parsed as base 16: a null, empty or non-hex string throws NumberFormatException, and a
		// result outside 0 to 255, such as from "-1" or "100", throws when exe is indexed.
		int codeInt = Integer.parseInt(value, 16);
		// Example: "9e" parses to 158, so with the flag LRes is asked for specialVal9CA0[158 -
		// 156], which is CHAR_SPECIAL_KEY_3; without the flag the view is exe[158], the third of
		// the cp1252 views.
		if (addSpecialKeys && codeInt >= 0x9C && codeInt <= 0xA0)
			code.setView(LRes.getString(specialVal9CA0[codeInt - 0x9C]));
		else
			code.setView(exe[codeInt]);
		return code;
	}
	
	/**
	 * Builds entries for min inclusive to max exclusive, so (0, 256) covers every byte, and min >=
	 * max gives an empty list. Codes with a null view are skipped. Special keys are never applied. Values outside 0..255
	 * throw, as in getCode.
	 */
	public List getViewValueList(int min, int max){
		// Raw List holding ViewValue objects in ascending code order.
		List list = new ArrayList();
		for (int i = min; i < max; i++) {
			// toHexString gives lowercase digits with no padding, e.g. 10 becomes "a", and that
			// string becomes the entry's value.
			String hex = Integer.toHexString(i);
			ViewValue code = this.getCode(hex);
			// Over (0, 256) this drops the three null codes 128 to 130, leaving 253 entries.
			if (code.getView() != null)
				list.add(code);
		}
		return list;
	}
	
	/**
	 * Nothing else in this class calls it; it walks a 256-line table in which each printable line
	 * holds decimal code, hex code, character and name separated by tabs, and prints one quoted
	 * label per code.
	 */
	public static void main(String[] args) throws Exception {
		// Must hold exactly 256 lines, one per code, because the loop reads indexes 0 to 255;
		// empty strings mark codes that have no character line.
		String[] cp1252Lines =  new String[] { 
				"[NUL]", "[SOH]", "[STX]", "[ETX]", "[EOT]", "[ENQ]", "[ACK]", "[BEL]", "[BS]", "[HT]",
				"[LF]", "[VT]", "[FF]", "[CR]", "[SO]", "[SI]", "[DLE]", "[DC1]", "[DC2]", "[DC3]",
				"[DC4]", "[NACK]", "[SYN]", "[ETB]", "[CAN]", "[EM]", "[SUB]", "[ESC]", "[FS]", "[GS]",
				"[RS]", "[US]", "[SPACE]",
				"33 \t21 \t! \tEXCLAMATION MARK",
				"34 \t22 \t\" \tQUOTATION MARK",
				"35 \t23 \t# \tNUMBER SIGN",
				"36 \t24 \t$ \tDOLLAR SIGN",
				"37 \t25 \t% \tPERCENT SIGN",
				"38 \t26 \t& \tAMPERSAND",
				"39 \t27 \t' \tAPOSTROPHE",
				"40 \t28 \t( \tLEFT PARENTHESIS",
				"41 \t29 \t) \tRIGHT PARENTHESIS",
				"42 \t2A \t* \tASTERISK",
				"43 \t2B \t+ \tPLUS SIGN",
				"44 \t2C \t, \tCOMMA",
				"45 \t2D \t- \tHYPHEN-MINUS",
				"46 \t2E \t. \tFULL STOP",
				"47 \t2F \t/ \tSOLIDUS",
				"48 \t30 \t0 \tDIGIT ZERO",
				"49 \t31 \t1 \tDIGIT ONE",
				"50 \t32 \t2 \tDIGIT TWO",
				"51 \t33 \t3 \tDIGIT THREE",
				"52 \t34 \t4 \tDIGIT FOUR",
				"53 \t35 \t5 \tDIGIT FIVE",
				"54 \t36 \t6 \tDIGIT SIX",
				"55 \t37 \t7 \tDIGIT SEVEN",
				"56 \t38 \t8 \tDIGIT EIGHT",
				"57 \t39 \t9 \tDIGIT NINE",
				"58 \t3A \t: \tCOLON",
				"59 \t3B \t; \tSEMICOLON",
				"60 \t3C \t< \tLESS-THAN SIGN",
				"61 \t3D \t= \tEQUALS SIGN",
				"62 \t3E \t> \tGREATER-THAN SIGN",
				"63 \t3F \t? \tQUESTION MARK",
				"64 \t40 \t@ \tCOMMERCIAL AT",
				"65 \t41 \tA \tLATIN CAPITAL LETTER A",
				"66 \t42 \tB \tLATIN CAPITAL LETTER B",
				"67 \t43 \tC \tLATIN CAPITAL LETTER C",
				"68 \t44 \tD \tLATIN CAPITAL LETTER D",
				"69 \t45 \tE \tLATIN CAPITAL LETTER E",
				"70 \t46 \tF \tLATIN CAPITAL LETTER F",
				"71 \t47 \tG \tLATIN CAPITAL LETTER G",
				"72 \t48 \tH \tLATIN CAPITAL LETTER H",
				"73 \t49 \tI \tLATIN CAPITAL LETTER I",
				"74 \t4A \tJ \tLATIN CAPITAL LETTER J",
				"75 \t4B \tK \tLATIN CAPITAL LETTER K",
				"76 \t4C \tL \tLATIN CAPITAL LETTER L",
				"77 \t4D \tM \tLATIN CAPITAL LETTER M",
				"78 \t4E \tN \tLATIN CAPITAL LETTER N",
				"79 \t4F \tO \tLATIN CAPITAL LETTER O",
				"80 \t50 \tP \tLATIN CAPITAL LETTER P",
				"81 \t51 \tQ \tLATIN CAPITAL LETTER Q",
				"82 \t52 \tR \tLATIN CAPITAL LETTER R",
				"83 \t53 \tS \tLATIN CAPITAL LETTER S",
				"84 \t54 \tT \tLATIN CAPITAL LETTER T",
				"85 \t55 \tU \tLATIN CAPITAL LETTER U",
				"86 \t56 \tV \tLATIN CAPITAL LETTER V",
				"87 \t57 \tW \tLATIN CAPITAL LETTER W",
				"88 \t58 \tX \tLATIN CAPITAL LETTER X",
				"89 \t59 \tY \tLATIN CAPITAL LETTER Y",
				"90 \t5A \tZ \tLATIN CAPITAL LETTER Z",
				"91 \t5B \t[ \tLEFT SQUARE BRACKET",
				"92 \t5C \t\\ \tREVERSE SOLIDUS",
				"93 \t5D \t] \tRIGHT SQUARE BRACKET",
				"94 \t5E \t^ \tCIRCUMFLEX ACCENT",
				"95 \t5F \t_ \tLOW LINE",
				"96 \t60 \t` \tGRAVE ACCENT",
				"97 \t61 \ta \tLATIN SMALL LETTER A",
				"98 \t62 \tb \tLATIN SMALL LETTER B",
				"99 \t63 \tc \tLATIN SMALL LETTER C",
				"100 \t64 \td \tLATIN SMALL LETTER D",
				"101 \t65 \te \tLATIN SMALL LETTER E",
				"102 \t66 \tf \tLATIN SMALL LETTER F",
				"103 \t67 \tg \tLATIN SMALL LETTER G",
				"104 \t68 \th \tLATIN SMALL LETTER H",
				"105 \t69 \ti \tLATIN SMALL LETTER I",
				"106 \t6A \tj \tLATIN SMALL LETTER J",
				"107 \t6B \tk \tLATIN SMALL LETTER K",
				"108 \t6C \tl \tLATIN SMALL LETTER L",
				"109 \t6D \tm \tLATIN SMALL LETTER M",
				"110 \t6E \tn \tLATIN SMALL LETTER N",
				"111 \t6F \to \tLATIN SMALL LETTER O",
				"112 \t70 \tp \tLATIN SMALL LETTER P",
				"113 \t71 \tq \tLATIN SMALL LETTER Q",
				"114 \t72 \tr \tLATIN SMALL LETTER R",
				"115 \t73 \ts \tLATIN SMALL LETTER S",
				"116 \t74 \tt \tLATIN SMALL LETTER T",
				"117 \t75 \tu \tLATIN SMALL LETTER U",
				"118 \t76 \tv \tLATIN SMALL LETTER V",
				"119 \t77 \tw \tLATIN SMALL LETTER W",
				"120 \t78 \tx \tLATIN SMALL LETTER X",
				"121 \t79 \ty \tLATIN SMALL LETTER Y",
				"122 \t7A \tz \tLATIN SMALL LETTER Z",
				"123 \t7B \t{ \tLEFT CURLY BRACKET",
				"124 \t7C \t| \tVERTICAL LINE",
				"125 \t7D \t} \tRIGHT CURLY BRACKET",
				"126 \t7E \t~ \tTILDE",
				"",
				"128 \t80 \t\uFFFD \tEURO SIGN",
				"",
				"130 \t82 \t\uFFFD \tSINGLE LOW-9 QUOTATION MARK",
				"131 \t83 \t\uFFFD \tLATIN SMALL LETTER F WITH HOOK",
				"132 \t84 \t\uFFFD \tDOUBLE LOW-9 QUOTATION MARK",
				"133 \t85 \t\uFFFD \tHORIZONTAL ELLIPSIS",
				"134 \t86 \t\uFFFD \tDAGGER",
				"135 \t87 \t\uFFFD \tDOUBLE DAGGER",
				"136 \t88 \t\uFFFD \tMODIFIER LETTER CIRCUMFLEX ACCENT",
				"137 \t89 \t\uFFFD \tPER MILLE SIGN",
				"138 \t8A \t\uFFFD \tLATIN CAPITAL LETTER S WITH CARON",
				"139 \t8B \t\uFFFD \tSINGLE LEFT-POINTING ANGLE QUOTATION MARK",
				"140 \t8C \t\uFFFD \tLATIN CAPITAL LIGATURE OE",
				"",
				"142 \t8E \t\uFFFD \tLATIN CAPITAL LETTER Z WITH CARON",
				"",
				"",
				"145 \t91 \t\uFFFD \tLEFT SINGLE QUOTATION MARK",
				"146 \t92 \t\uFFFD \tRIGHT SINGLE QUOTATION MARK",
				"147 \t93 \t\uFFFD \tLEFT DOUBLE QUOTATION MARK",
				"148 \t94 \t\uFFFD \tRIGHT DOUBLE QUOTATION MARK",
				"149 \t95 \t\uFFFD \tBULLET",
				"150 \t96 \t\uFFFD \tEN DASH",
				"151 \t97 \t\uFFFD \tEM DASH",
				"152 \t98 \t\uFFFD \tSMALL TILDE",
				"153 \t99 \t\uFFFD \tTRADE MARK SIGN",
				"154 \t9A \t\uFFFD \tLATIN SMALL LETTER S WITH CARON",
				"155 \t9B \t\uFFFD \tSINGLE RIGHT-POINTING ANGLE QUOTATION MARK",
				"156 \t9C \t\uFFFD \tLATIN SMALL LIGATURE OE",
				"",
				"158 \t9E \t\uFFFD \tLATIN SMALL LETTER Z WITH CARON",
				"159 \t9F \t\uFFFD \tLATIN CAPITAL LETTER Y WITH DIAERESIS",
				"160 \tA0 \t  \tNO-BREAK SPACE",
				"161 \tA1 \t\uFFFD \tINVERTED EXCLAMATION MARK",
				"162 \tA2 \t\uFFFD \tCENT SIGN",
				"163 \tA3 \t\uFFFD \tPOUND SIGN",
				"164 \tA4 \t\uFFFD \tCURRENCY SIGN",
				"165 \tA5 \t\uFFFD \tYEN SIGN",
				"166 \tA6 \t\uFFFD \tBROKEN BAR",
				"167 \tA7 \t\uFFFD \tSECTION SIGN",
				"168 \tA8 \t\uFFFD \tDIAERESIS",
				"169 \tA9 \t\uFFFD \tCOPYRIGHT SIGN",
				"170 \tAA \t\uFFFD \tFEMININE ORDINAL INDICATOR",
				"171 \tAB \t\uFFFD \tLEFT-POINTING DOUBLE ANGLE QUOTATION MARK",
				"172 \tAC \t\uFFFD \tNOT SIGN",
				"173 \tAD \t\uFFFD \tSOFT HYPHEN",
				"174 \tAE \t\uFFFD \tREGISTERED SIGN",
				"175 \tAF \t\uFFFD \tMACRON",
				"176 \tB0 \t\uFFFD \tDEGREE SIGN",
				"177 \tB1 \t\uFFFD \tPLUS-MINUS SIGN",
				"178 \tB2 \t\uFFFD \tSUPERSCRIPT TWO",
				"179 \tB3 \t\uFFFD \tSUPERSCRIPT THREE",
				"180 \tB4 \t\uFFFD \tACUTE ACCENT",
				"181 \tB5 \t\uFFFD \tMICRO SIGN",
				"182 \tB6 \t\uFFFD \tPILCROW SIGN",
				"183 \tB7 \t\uFFFD \tMIDDLE DOT",
				"184 \tB8 \t\uFFFD \tCEDILLA",
				"185 \tB9 \t\uFFFD \tSUPERSCRIPT ONE",
				"186 \tBA \t\uFFFD \tMASCULINE ORDINAL INDICATOR",
				"187 \tBB \t\uFFFD \tRIGHT-POINTING DOUBLE ANGLE QUOTATION MARK",
				"188 \tBC \t\uFFFD \tVULGAR FRACTION ONE QUARTER",
				"189 \tBD \t\uFFFD \tVULGAR FRACTION ONE HALF",
				"190 \tBE \t\uFFFD \tVULGAR FRACTION THREE QUARTERS",
				"191 \tBF \t\uFFFD \tINVERTED QUESTION MARK",
				"192 \tC0 \t\uFFFD \tLATIN CAPITAL LETTER A WITH GRAVE",
				"193 \tC1 \t\uFFFD \tLATIN CAPITAL LETTER A WITH ACUTE",
				"194 \tC2 \t\uFFFD \tLATIN CAPITAL LETTER A WITH CIRCUMFLEX",
				"195 \tC3 \t\uFFFD \tLATIN CAPITAL LETTER A WITH TILDE",
				"196 \tC4 \t\uFFFD \tLATIN CAPITAL LETTER A WITH DIAERESIS",
				"197 \tC5 \t\uFFFD \tLATIN CAPITAL LETTER A WITH RING ABOVE",
				"198 \tC6 \t\uFFFD \tLATIN CAPITAL LETTER AE",
				"199 \tC7 \t\uFFFD \tLATIN CAPITAL LETTER C WITH CEDILLA",
				"200 \tC8 \t\uFFFD \tLATIN CAPITAL LETTER E WITH GRAVE",
				"201 \tC9 \t\uFFFD \tLATIN CAPITAL LETTER E WITH ACUTE",
				"202 \tCA \t\uFFFD \tLATIN CAPITAL LETTER E WITH CIRCUMFLEX",
				"203 \tCB \t\uFFFD \tLATIN CAPITAL LETTER E WITH DIAERESIS",
				"204 \tCC \t\uFFFD \tLATIN CAPITAL LETTER I WITH GRAVE",
				"205 \tCD \t\uFFFD \tLATIN CAPITAL LETTER I WITH ACUTE",
				"206 \tCE \t\uFFFD \tLATIN CAPITAL LETTER I WITH CIRCUMFLEX",
				"207 \tCF \t\uFFFD \tLATIN CAPITAL LETTER I WITH DIAERESIS",
				"208 \tD0 \t\uFFFD \tLATIN CAPITAL LETTER ETH",
				"209 \tD1 \t\uFFFD \tLATIN CAPITAL LETTER N WITH TILDE",
				"210 \tD2 \t\uFFFD \tLATIN CAPITAL LETTER O WITH GRAVE",
				"211 \tD3 \t\uFFFD \tLATIN CAPITAL LETTER O WITH ACUTE",
				"212 \tD4 \t\uFFFD \tLATIN CAPITAL LETTER O WITH CIRCUMFLEX",
				"213 \tD5 \t\uFFFD \tLATIN CAPITAL LETTER O WITH TILDE",
				"214 \tD6 \t\uFFFD \tLATIN CAPITAL LETTER O WITH DIAERESIS",
				"215 \tD7 \t\uFFFD \tMULTIPLICATION SIGN",
				"216 \tD8 \t\uFFFD \tLATIN CAPITAL LETTER O WITH STROKE",
				"217 \tD9 \t\uFFFD \tLATIN CAPITAL LETTER U WITH GRAVE",
				"218 \tDA \t\uFFFD \tLATIN CAPITAL LETTER U WITH ACUTE",
				"219 \tDB \t\uFFFD \tLATIN CAPITAL LETTER U WITH CIRCUMFLEX",
				"220 \tDC \t\uFFFD \tLATIN CAPITAL LETTER U WITH DIAERESIS",
				"221 \tDD \t\uFFFD \tLATIN CAPITAL LETTER Y WITH ACUTE",
				"222 \tDE \t\uFFFD \tLATIN CAPITAL LETTER THORN",
				"223 \tDF \t\uFFFD \tLATIN SMALL LETTER SHARP S",
				"224 \tE0 \t\uFFFD \tLATIN SMALL LETTER A WITH GRAVE",
				"225 \tE1 \t\uFFFD \tLATIN SMALL LETTER A WITH ACUTE",
				"226 \tE2 \t\uFFFD \tLATIN SMALL LETTER A WITH CIRCUMFLEX",
				"227 \tE3 \t\uFFFD \tLATIN SMALL LETTER A WITH TILDE",
				"228 \tE4 \t\uFFFD \tLATIN SMALL LETTER A WITH DIAERESIS",
				"229 \tE5 \t\uFFFD \tLATIN SMALL LETTER A WITH RING ABOVE",
				"230 \tE6 \t\uFFFD \tLATIN SMALL LETTER AE",
				"231 \tE7 \t\uFFFD \tLATIN SMALL LETTER C WITH CEDILLA",
				"232 \tE8 \t\uFFFD \tLATIN SMALL LETTER E WITH GRAVE",
				"233 \tE9 \t\uFFFD \tLATIN SMALL LETTER E WITH ACUTE",
				"234 \tEA \t\uFFFD \tLATIN SMALL LETTER E WITH CIRCUMFLEX",
				"235 \tEB \t\uFFFD \tLATIN SMALL LETTER E WITH DIAERESIS",
				"236 \tEC \t\uFFFD \tLATIN SMALL LETTER I WITH GRAVE",
				"237 \tED \t\uFFFD \tLATIN SMALL LETTER I WITH ACUTE",
				"238 \tEE \t\uFFFD \tLATIN SMALL LETTER I WITH CIRCUMFLEX",
				"239 \tEF \t\uFFFD \tLATIN SMALL LETTER I WITH DIAERESIS",
				"240 \tF0 \t\uFFFD \tLATIN SMALL LETTER ETH",
				"241 \tF1 \t\uFFFD \tLATIN SMALL LETTER N WITH TILDE",
				"242 \tF2 \t\uFFFD \tLATIN SMALL LETTER O WITH GRAVE",
				"243 \tF3 \t\uFFFD \tLATIN SMALL LETTER O WITH ACUTE",
				"244 \tF4 \t\uFFFD \tLATIN SMALL LETTER O WITH CIRCUMFLEX",
				"245 \tF5 \t\uFFFD \tLATIN SMALL LETTER O WITH TILDE",
				"246 \tF6 \t\uFFFD \tLATIN SMALL LETTER O WITH DIAERESIS",
				"247 \tF7 \t\uFFFD \tDIVISION SIGN",
				"248 \tF8 \t\uFFFD \tLATIN SMALL LETTER O WITH STROKE",
				"249 \tF9 \t\uFFFD \tLATIN SMALL LETTER U WITH GRAVE",
				"250 \tFA \t\uFFFD \tLATIN SMALL LETTER U WITH ACUTE",
				"251 \tFB \t\uFFFD \tLATIN SMALL LETTER U WITH CIRCUMFLEX",
				"252 \tFC \t\uFFFD \tLATIN SMALL LETTER U WITH DIAERESIS",
				"253 \tFD \t\uFFFD \tLATIN SMALL LETTER Y WITH ACUTE",
				"254 \tFE \t\uFFFD \tLATIN SMALL LETTER THORN",
				"255 \tFF \t\uFFFD \tLATIN SMALL LETTER Y WITH DIAERESIS"
			};

	    
		for(int i=0; i<256; i++) {
			String s = cp1252Lines[i];
			
			// Codes 0 to 32 already hold bracketed names: "[LF]" is stripped to "LF" and rebuilt
			// with its hex code as "[0A LF]".
			if (i <= 32) {
				String hex = getH(i);
				s = s.substring(1, s.length()-1);
				s = "[" + hex + " " + s + "]";
			}
			else if (StringUtils.isBlank(s)) {
				String hex = getH(i);
				s = "[" + hex + " " + s + "]";
			}
			else {
				// keep only the character column (third tab-separated field)
				int index = s.indexOf("\t");
				// For the line of code 65 the first cut leaves the text from "41" on, the second
				// cut leaves the text from "A" on, and keeping one character gives "A".
				if (index >= 0) {
					s = s.substring(index+1);
					index = s.indexOf("\t");
					if (index >= 0) {
						s = s.substring(index+1);
						s = s.substring(0, 1);	
					}	
				}
				// Codes 33 to 126 print bare, e.g. "A"; from 128 up the kept character is wrapped
				// with its hex code, so code 160, whose character column begins with a space,
				// prints as "[A0  ]".
				if (i >= 128) {
					String hex = getH(i);
					s = "[" + hex + " " + s + "]";
				}
			}
				
			// Each label is printed in double quotes with a trailing comma, one per line, in the
			// form of an entry in a Java array initializer.
			System.out.println("\"" + s + "\",");
		}
	}

	/**
	 * Gives two uppercase hex digits: 10 becomes "a", is padded to "0a", then becomes "0A", while
	 * 255 gives "FF"; leftPad only adds characters, so a value above 255 keeps all its digits.
	 */
	private static String getH(int i){
		String hex = StringUtils.leftPad(Integer.toHexString(i), 2, "0").toUpperCase();
		return  hex;
	}
	

}
