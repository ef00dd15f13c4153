/*
 * Driver-license parameter whose value is a space-separated list of coded tokens. A token whose
 * third character is 'X' is a separator field of hex characters, and one with 'B' is an enumerated
 * data field. getSubParams turns each token into a temporary ParameterStringHexRange or
 * ParameterIntEnum, and actualValueToViewValueList collects their view values for display. The
 * read command lists every code pair up to maxLen, and the write command sends the value with its
 * spaces removed.
 */
package it.smart.hhr.configuration.parametertype;

import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.ViewValue;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ParameterDriverLicense extends SimpleParameter {

	private int minLen = 0;
	private int maxLen;

	private int sizeLen = 2;
	private int sizeChar = 2;

	public boolean addSpecialKeys = false;
	public Map listForViewDataField = new LinkedHashMap();
	public java.util.List listForViewSeparatorField = new ArrayList();

	public ParameterIntEnum pieSample;
	public ParameterStringHexRange pStringHexSample;

	public ParameterDriverLicense() {
		super();
		this.setParamType(DRIVER_LICENSE);

		pieSample = new ParameterIntEnum();
		pieSample.setSizeLen(2);
		pieSample.setCode("DLB00");
		pieSample.setPostCode("");
		pieSample.setSizeLen(2);

		// Field initializers have already run, so this copies a still-empty map, and entries added
		// to listForViewDataField later do not reach the sample; the copy on the separator sample
		// below behaves the same way.
		pieSample.listForView = new LinkedHashMap(listForViewDataField);

		pStringHexSample = new ParameterStringHexRange();
		pStringHexSample.setSizeLen(2);
		pStringHexSample.setMinLen(0);
		pStringHexSample.setMaxLen(10);
		pStringHexSample.setCode("DLX00");
		pStringHexSample.setPostCode("");
		pStringHexSample.listForView = new ArrayList(listForViewSeparatorField);

	}// ParameterDriverLicense

	public void init2() {

	}

	/**
	 * Sends the value alone, with no code prefix and no spaces: "DLX01002C DLB0101" becomes
	 * "DLX01002CDLB0101".
	 */
	public String getCmdValue() {
		String aValue = getActualValueForCmd();
		if (aValue == null || aValue.length() == 0)
			return "";

		aValue = aValue.replaceAll(" ", "");

		return aValue;
	}// getCmdValue

	/**
	 * maxLen 2 gives "DLX01 DLB01 DLX02 DLB02 " with a trailing space, and maxLen 0 gives "".
	 * Numbers are padded to two digits, so from 100 on they take three.
	 */
	public String getCmdCode() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= maxLen; i++) {
			String countS = StringUtils.leftPad(i + "", 2, "0");
			sb.append("DLX").append(countS);
			sb.append(" ");
			sb.append("DLB").append(countS);
			sb.append(" ");
		}// for
		return sb.toString();
	}

	private List<SimpleParameter> getSubParams(String value) {
		List<SimpleParameter> _paramsChild = new ArrayList<SimpleParameter>();
		value = value.trim();
		SimpleParameter tmpSD = null;

		int _maxLen = 6;
		// Splitting on a single space leaves empty tokens between repeated spaces, and the length
		// check below drops them.
		String[] subParam = value.split(SEP);
		for (String p : subParam) {
			p = p.trim();
			// Tokens shorter than the 5-character code are skipped, as are other letters.
			if (p.length() < 5)
				continue;
			if (p.charAt(2) == 'B') {
				// Device
				ParameterIntEnum pie = new ParameterIntEnum();
				pie.setSizeLen(2);
				// The first five characters are the field code, for example "DLB01" from
				// "DLB0103", and the rest, "03", becomes the value.
				String code = p.substring(0, 5);
				pie.setCode(code);
				pie.setPostCode("");
				pie.setSizeLen(2);

				pie.listForView = new LinkedHashMap(listForViewDataField);

				pie.setActualValueByCode(p);
				// Inserire il value
				String v = p.substring(5);
				// This explicit set leaves the text after the code as the value, whatever
				// setActualValueByCode stored before it.
				pie.setActualValue(v);

				tmpSD = pie;
				_paramsChild.add(tmpSD);

			} else if (p.charAt(2) == 'X') {
				// Separator
				ParameterStringHexRange dataP = new ParameterStringHexRange();
				dataP.setSizeLen(2);
				dataP.setMinLen(0);
				dataP.setMaxLen(_maxLen);
				String code = p.substring(0, 5);
				dataP.setCode(code);
				dataP.setPostCode("");
				dataP.listForView = new ArrayList(listForViewSeparatorField);

				// SimpleParameter's version cuts off the five-character code, and
				// ParameterStringHexRange then trims and pads: "DLX01022C2D" stores "022C2D".
				dataP.setActualValueByCode(p);

				tmpSD = dataP;
				_paramsChild.add(tmpSD);
			}// else if
		}// for

		return _paramsChild;
	}// getSubParams

	public void setActualValue(String value) {
		super.setActualValue(value);
	}

	/** The reader answers the codes with their values ("DLX0100 DLB0101 ..."), which is the value itself. */
	public void setActualValueByCode(String value) {
		if (value != null && value.startsWith(getCmdCode()))
			value = value.substring(getCmdCode().length());
		setActualValue(value);
	}

	/**
	 * Builds a count padded to sizeLen digits, followed by each view value: sizeLen 2 and the
	 * values "A", "B" and "C" give "03ABC".
	 */
	public String viewValueToActualValue(List viewValues) {

		if (viewValues == null)
			viewValues = new ArrayList();

		String format = "";

		for (int i = 0; i < sizeLen; i++) {
			format = "0" + format;
		}

		DecimalFormat decimalFormat = new DecimalFormat(format);
		String valueFormat = decimalFormat.format(viewValues.size());

		ViewValue vv;
		for (int i = 0; i < viewValues.size(); i++) {
			vv = (ViewValue) viewValues.get(i);
			valueFormat = valueFormat + vv.getValue();
		}

		return valueFormat;
	}

	public java.util.List actualValueToViewValueList() {
		String value = getActualValue();
		return actualValueToViewValueList(value);
	}

	/**
	 * Token order is kept: each separator token expands into one view value per character field,
	 * and each data token adds a single view value.
	 */
	public java.util.List actualValueToViewValueList(String value) {
		java.util.List viewValues = new ArrayList();

		List<SimpleParameter> paramsChild = getSubParams(value);

		for (SimpleParameter p : paramsChild) {
			if (p instanceof ParameterStringHexRange) {
				ParameterStringHexRange phr = (ParameterStringHexRange) p;
				java.util.List viewValue = phr.actualValueToViewValueList();
				viewValues.addAll(viewValue);
			} else if (p instanceof ParameterIntEnum) {
				ParameterIntEnum pie = (ParameterIntEnum) p;
				ViewValue viewValue = pie.getViewValue(pie.getActualValue());
				viewValues.add(viewValue);
			}
		}// for
		return viewValues;
	}

	private ViewValue getViewValue(String value, List list) {
		// The display text is the string forms of the view values joined by single spaces, and the
		// raw value is kept as the value.
		String text = StringUtils.join(list.iterator(), " ");
		return new ViewValue(value, text);
	}

	public ViewValue getActualViewValue() {
		return getViewValue(getActualValue(),
				actualValueToViewValueList(getActualValue()));
	}

	public ViewValue getDeviceViewValue() {
		return getViewValue(getDeviceValue(),
				actualValueToViewValueList(getDeviceValue()));
	}

	public ViewValue getDefaultViewValue() {
		return getViewValue(getDefaultValue(),
				actualValueToViewValueList(getDefaultValue()));
	}

	// ********************************************************************************************************

	public int getMinLen() {
		return minLen;
	}

	public void setMinLen(int minLen) {
		this.minLen = minLen;
	}

	public int getMaxLen() {
		return maxLen;
	}

	public void setMaxLen(int maxLen) {
		this.maxLen = maxLen;
	}

	public int getSizeLen() {
		return sizeLen;
	}

	public void setSizeLen(int sizeLen) {
		this.sizeLen = sizeLen;
	}

	public void setSizeChar(int sizeChar) {
		this.sizeChar = sizeChar;
	}

	public static final String SEP = " ";
}
