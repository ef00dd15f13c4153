/*
 * Holds one configurable parameter declared in a template, as a bindable bean whose value setters
 * fire a "value" property event, and converts between its stored string and the ViewValue lists
 * shown in a view. The stored format depends on the type: an enum index, a string of field-order
 * digits, or \xHH groups for the char types. Static helpers parse template $Declare lines into
 * parameters and strip ; and # comments. Others split a configuration text into addressed hex $U
 * write commands and decode a hex reply back to text. The last two convert between \xHH token
 * strings and a C-style escaped form.
 */
package it.smart.hhr.ule;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.configuration.HexTextField;
import it.smart.hhr.configuration.ViewValue;
import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UleParameter extends Model
{
	public static final String ULE_INTEGER = "Integer";
	public static final String ULE_STRING = "String";
	public static final String ULE_ENUM = "Enum";
	public static final String ULE_BOOLEAN = "Boolean";
	
	public static final String ULE_CHAR = "Char"; 
	public static final String ULE_ARRAYOFCHAR = "ArrayOfChar";
	public static final String ULE_TXORDER = "TxOrder";
	
	/**
	 * A reply equal to this makes readUle return an empty string.
	 */
	final public static String NO_ULE ="4E6F53630000";
	/**
	 * Always the first command that getUleCmdList emits.
	 */
	final public static String ULE_CLEAR="$U000000084E6F536300002020";
	
	private String name = "";
	private String label = "";
	private String tip = "";
	private String valueList = "";
	private String type = "";
	private int min = 0;
	/**
	 * Upper bound; for TxOrder it is also the length that values are padded to.
	 */
	private int max = Integer.MAX_VALUE;
	private String actualValue = "";
	private String defaultValue = "";
	private String deviceValue = "";
	private String size = "";
	
	/**
	 * Keys are x plus two uppercase hex digits, as they appear in \xHH tokens, and values are the
	 * matching escape text; normalize reads the map in one direction and denormalize in the other.
	 */
	private static Map escapeMap = new HashMap();
	static
		{
			escapeMap.put("x07", "\\a");
			escapeMap.put("x08", "\\b");
			escapeMap.put("x0C", "\\f");
			escapeMap.put("x0A", "\\n");
			escapeMap.put("x0D", "\\r");
			escapeMap.put("x09", "\\t");
			escapeMap.put("x22", "\\\"");
			escapeMap.put("x5C", "\\\\");
			escapeMap.put("x00", "\\0");
		}
	
	public String getLabel()
		{
			return label;
		}

	public void setLabel(String label)
		{
			this.label = label;
		}

	public String getNameLang()
		{
			return LRes.getString(getLabel(), getLabel());
		}
		
	public String getType()
		{
			return type;
		}
	
	public void setType(String type)
		{
			this.type = type;
		}
		
	/**
	 * Case-insensitive comparison against the stored type; the argument must not be null.
	 */
	public boolean isType(String _type)
		{
			return _type.equalsIgnoreCase(type);
		}
	
	public int getMin()
		{
			return min;
		}
	public void setMin(int min)
		{
			this.min = min;
		}
	public int getMax()
		{
			return max;
		}
	public void setMax(int max)
		{
			this.max = max;
		}
	public String getActualValue()
		{
			return actualValue;
		}
	
	/**
	 * TxOrder values are right-padded with '0' to max characters, so with max 4 the value "31"
	 * becomes "3100". The event carries a null old value, so it is not suppressed as an unchanged
	 * value.
	 */
	public void setActualValue(String value)
		{

			if (isType(ULE_TXORDER))
				{
					value = StringUtils.rightPad(value, getMax(), "0");
				}
			this.actualValue = value;
			firePropertyChange("value", null, actualValue);
		}
	
  public void setActualValue(Integer value)
  	{
  		// A null Integer fails here on toString.
  		setActualValue(value.toString());
  	}
	
	public String getName()
		{
			return name;
		}
	
	public void setName(String name)
		{
			this.name = name;
		}
	
	public String getTip()
		{
			return tip;
		}
	
	public void setTip(String tip)
		{
			this.tip = tip;
		}
		
	public String getTipLang()
	{
		return LRes.getString(getTip(), getTip());
	}
	
	public String getDefaultValue()
		{
			return defaultValue;
		}
	
	/**
	 * Pads like setActualValue but fires no event; type and max must be set first, since both
	 * drive the padding.
	 */
	public void setDefaultValue(String value)
		{
			if (isType(ULE_TXORDER))
				{
					value = StringUtils.rightPad(value, getMax(), "0");
				}
			this.defaultValue = value;
		}

	public String getDeviceValue()
		{
			return deviceValue;
		}
	
	public void setDeviceValue(String deviceValue)
		{
			// Fires the same "value" property as setActualValue, so listeners cannot tell the two
			// apart by name.
			this.deviceValue = deviceValue;
			firePropertyChange("value", null, this.deviceValue);
		}

	public String toString()
	{
		String v = name+" name, "+" ";
		v += label+"label," + "  ";
		v += tip +" tip"+", ";
		v += type +" type"+", ";
		v += min +" min"+", ";
		v += max+" max"+" ";
		
		return (v);
	}

	
	/**
		@return Returns the valueList.
	*/
	public String getValueList()
		{
			return valueList;
		}
	
	/**
		@param valueList The valueList to set.
	*/
	public void setValueList(String valueList)
		{
			this.valueList = valueList;
		}
	
	/**
		@return Returns the list of values selectable in the view.
	*/
	public List getListForView()
		{
			List list = new ArrayList();
			// Enum gives one entry per comma-separated item, valued by its zero-based index; for
			// example, the list "Off, On" gives 0 for Off and 1 for On, with localized text.
			if (isType(ULE_ENUM))
				{
					String[] values = StringUtils.split(valueList, ",");
					for (int i = 0; i < values.length; i++)
						{
							ViewValue vv = new ViewValue(i+"", LRes.getString(values[i].trim(), values[i].trim()));
							list.add(vv);
						}
				}
			else if (isType(ULE_TXORDER))
				{
					// For TxOrder, size must parse as an integer; entries are valued 1 to size, so
					// a padding '0' in the value matches none of them.
					int size = Integer.parseInt(getSize()); 
					for (int i = 1; i <= size; i++)
						{
							ViewValue vv = new ViewValue(i+"",LRes.getString("AdvancedFormatting.field.label", "Field")+ " "+i);
							list.add(vv);
						}
				}
			else if (isType(ULE_CHAR) || isType(ULE_ARRAYOFCHAR))
				{
					// For the char types, each entry from HexTextField for 0 to 255 has its value
					// upper-cased and rewritten as \xHH, the 4-character form that
					// actualValueToViewValueList reads.
					List listViewValue = HexTextField.get(true).getViewValueList(0, 255);
					for (Iterator it = listViewValue.iterator(); it.hasNext();)
						{
							ViewValue elem = (ViewValue) it.next();
							String h = elem.getValue().toUpperCase();
							h = "\\x"+StringUtils.leftPad(h, 2, "0");
							elem.setValue(h);
							list.add(elem);
						}
				}
			// Any other type yields an empty list.
			return list;
		}
	
	public List actualValueToViewValueList()
		{
			String value = getActualValue();
			return actualValueToViewValueList(value);
		}
	
	private List actualValueToViewValueList(String value)
		{
			// Entries are found by List.indexOf with a probe ViewValue that holds only the value,
			// so a match depends on ViewValue.equals; pieces that match nothing are dropped.
			List viewValues = new ArrayList();
			List listForView = getListForView();
			if (isType(ULE_ENUM))
				{
					ViewValue vv = new ViewValue(value, "");
					int index = listForView.indexOf(vv);
					if (index >= 0)
						{
							vv = (ViewValue) listForView.get(index);
							viewValues.add(vv);
						}
				}
			else if (isType(UleParameter.ULE_TXORDER))
				{
					// Makes one lookup per character; for example, "3100" with size 4 yields Field
					// 3 and Field 1, because the '0' padding matches nothing.
					for (int i = 0; i < value.length(); i++)
						{
							String v = value.substring(i, i + 1);
							ViewValue vv = new ViewValue(v, "");
							int index = listForView.indexOf(vv);
							if (index >= 0)
								{
									vv = (ViewValue) listForView.get(index);
									viewValues.add(vv);
								}
						}
				}
			else
				{
					// Values are read as 4-character "\xHH" groups; a trailing partial
					// group is ignored.
					if (value.length() < 4)
						{
							return viewValues;
						}
					for (int i = 0; i + 4 <= value.length(); i+=4)
						{
							String v = value.substring(i, i + 4);
							ViewValue vv = new ViewValue(v, "");
							int index = listForView.indexOf(vv);
							if (index >= 0)
								{
									vv = (ViewValue) listForView.get(index);
									viewValues.add(vv);
								}
						}
				}
			return viewValues;
		}
	
	/**
		@param viewValues list of ViewValue
		@return the concatenated values
	*/
	public String viewValueToActualValue(List viewValues)
		{
		
			// Null is treated as an empty list, which gives an empty string; the concatenation
			// produces the formats that actualValueToViewValueList splits.
			if (viewValues == null)viewValues = new ArrayList();
			String valueFormat = "";
			for (int i = 0; i < viewValues.size(); i++)
				{
					ViewValue vv = (ViewValue) viewValues.get(i);
					valueFormat += vv.getValue();
				}
			return valueFormat;
		}
	
	private ViewValue getViewValue(String value, List list)
		{
			// The text is each matched entry's toString joined by spaces, while the value stays
			// the raw actual value.
			String text = StringUtils.join(list.iterator(), " ");
				return new ViewValue(value, text);
		}
	
	public ViewValue getActualViewValue()
		{
			return getViewValue(getActualValue(), actualValueToViewValueList(getActualValue()));
		}
	
	/**
	 * @return Ritorna size.
	 */
	public String getSize()
		{
			return size;
		}
	
	/**
	 * @param size The size da impostare.
	 */
	public void setSize(String size)
		{
			this.size = size;
		}
	
	static public String normalize(String arrayOfChar)
		{
			// Splits on backslash into tokens such as x41, then appends the escapeMap text, the
			// character itself for codes 32 to 126, or \xHH otherwise; \x41\x07\x02 gives A\a\x02.
			// A token that is not x plus hex throws NumberFormatException, and lowercase hex such
			// as x0c misses the map.
			StringBuffer sb = new StringBuffer();
			
			String[] tokens = StringUtils.split(arrayOfChar, "\\");
			for (int i = 0; i < tokens.length; i++)
				{
					String token = tokens[i];
					int ia = Integer.parseInt(token.substring(1), 16);
					String escape = (String) escapeMap.get(token);
					if (escape != null)
						{
							sb.append(escape);
						}
					else 
						{
							if (( 32 <= ia) && ( ia <= 126)) 
								{
									String cs = new Character((char)ia).toString();
									sb.append(cs); 
								}
							else
								{
									sb.append("\\").append(token);
								}
						}
				}
			return sb.toString();
		}

	static public String denormalize(String arrayOfChar)
		{
			// Replaces each escape text with a backslash plus its key, so \n becomes \x0A;
			// printable characters are left unchanged.
			for (Iterator it = escapeMap.keySet().iterator(); it.hasNext();)
				{
					String key = (String) it.next();
					String value = (String) escapeMap.get(key);

					arrayOfChar = StringUtils.replace(arrayOfChar, value, "\\"+key);
				}
			return arrayOfChar;
		}
	
public static String readUle(String ule) throws Exception
	{
		// Decodes hex pairs into characters until an FF pair, so 4142FF43 gives AB; a trailing odd
		// digit is ignored, and a non-hex pair throws NumberFormatException.
		if (ule.equals(NO_ULE)) return "";
		StringBuffer sb = new StringBuffer(1024);
		for (int j = 0; j < ule.length() - 1; j += 2)
			{
				String ch = ule.substring(j, j + 2);
				if (ch.equalsIgnoreCase("FF"))
					break;
				int ci = Integer.parseInt("" + ch, 16);

				String cs = new Character((char)ci).toString();
				
				sb.append(cs);
			}
		return (sb.toString());
	}

public static String stripComment(String ule)
	{
		// Keeps each line's text before the first ; and then before the first #, trimmed, one per
		// output line. A line whose first character is a mark is dropped, and empty lines vanish
		// because split merges adjacent newlines.
		String[] linee = StringUtils.split(ule, "\n");
		StringBuffer sb = new StringBuffer();
		List cmdList = new ArrayList();
		for (int i = 0; i < linee.length; i++)
			{
				String string = linee[i];

				String cmd = stripComment(string, ";");
				cmd = stripComment(cmd, "#");

				if (cmd != null)sb.append(cmd).append("\n");
			}
		return sb.toString();
	}

private static String stripComment(String string, String comment)
		{
			String ret = null;
			if (string == null)
				{
					return ret;
				}
			int index = string.indexOf(comment);
			if (index == -1)
				{
					ret = string.trim();
				}
			else if (index > 0)
				{
					ret = string.substring(0, index).trim();
				}
			return ( ret);
		}

	/**
		Genera il comando di scrittura di un blocco
		$U addresshex(4)	length(4)		value
	*/
	private static String getUleCmd(String ule, int addr, int maxlen)
		{
			// Takes at most maxlen characters from the start of ule, writes address and length as
			// 4 uppercase hex digits each, then each character as 2 hex digits; "AB" at address 0
			// with maxlen 8 gives $U000000024142. Empty input returns an empty string.
			String cmd = "$U";
			if (ule.length() < maxlen) maxlen = ule.length();
			if (maxlen == 0) return "";
			
			cmd += StringUtils.leftPad(Integer.toHexString(addr), 4, "0").toUpperCase();
			
			cmd += StringUtils.leftPad(Integer.toHexString(maxlen), 4, "0").toUpperCase();
			
			for (int i = 0; i < maxlen; i++)
				{
					char c = ule.charAt(i);
					String h = Integer.toHexString((int) c);
					h = StringUtils.leftPad(h, 2, "0").toUpperCase();
					cmd += h;
				}
			return cmd;
		}
	
	public static List getUleCmdList(String ule)
		{
			// Writes the first 8 characters at address 0, then the rest in 32-character blocks at
			// addresses 8, 40, 72 and so on; 50 characters give blocks of 8, 32 and 10. The
			// newlines kept by stripComment are encoded like any other character.
			ule = stripComment(ule);
			
			List cmdList = new ArrayList();
			
			cmdList.add(UleParameter.ULE_CLEAR);
			int addr = 0;
			int len = 8;
			String cmd = "";
			cmd = getUleCmd(ule, addr, len);
			if (StringUtils.isNotBlank(cmd)) cmdList.add(cmd);
			addr += len;
			if (ule.length() > len)
				{
					ule = ule.substring(len);
					len = 32;
					while (true)
						{
							cmd = getUleCmd(ule, addr, len);
							if (StringUtils.isNotBlank(cmd)) cmdList.add(cmd);
							addr += len;
							if (ule.length() > len)
								{
									ule = ule.substring(len);
								}
							else
								{
									break;
								}
						}
				}

			return cmdList;
		}
	
	public static List<UleParameter> readListUleParameter(String template)
	{
			String[] linee = StringUtils.split(template, "\n");
			
			List<UleParameter> paramList = new ArrayList<UleParameter>();
			for (int i = 0; i < linee.length; i++)
				{
					String string = linee[i];
					int iDeclare = string.indexOf("$Declare");
					if (iDeclare >= 0)
						{
							System.out.println("---------");
							// Only the text from $Declare on is parsed; it is split on $ into
							// key=value parts, as in $Declare $name=speed $type=Integer $min=0.
							String s = string.substring(iDeclare);
							String[] parts = StringUtils.split(s, "$");
							UleParameter param = new UleParameter();
							param.setName(getDeclareValue("name", parts));
							param.setType(getDeclareValue("type", parts));
							param.setLabel(getDeclareValue("label", parts));
							// A missing or non-numeric min or max throws NumberFormatException,
							// which leaves the defaults 0 and Integer.MAX_VALUE in place.
							try {
								param.setMin(Integer.parseInt(getDeclareValue("min", parts)));
							} catch (NumberFormatException ex){}
							try {
								param.setMax(Integer.parseInt(getDeclareValue("max", parts)));
							} catch (NumberFormatException ex){}
							
							param.setSize(getDeclareValue("size", parts));
							
							param.setTip(getDeclareValue("tip", parts));
							param.setValueList(getDeclareValue("list", parts));
							// Type and max are set before this because setDefaultValue pads
							// TxOrder values by them; the padded default then seeds both the
							// actual and the device value.
							String defaultValue = getDeclareValue("default", parts);
							param.setDefaultValue(defaultValue);
							param.setActualValue(param.getDefaultValue());
							param.setDeviceValue(param.getDefaultValue());
							paramList.add(param);
						}
				}
			return paramList;
		}

	private static String getDeclareValue(String name, String[] parts)
		{
			// Matching is by prefix: the first part whose text starts with name wins, and its
			// trimmed text after = is returned, or null when no part matches.
			String ret = null;
			for (int i = 0; i < parts.length; i++)
				{
					String entry = parts[i];
					if (entry.startsWith(name))
						{
							return entry.substring(entry.indexOf("=")+1).trim();
						}
				}
			return ret;
		}
	
	public static void main(String[] args) throws Exception
	{
		// Sample run: parses a template file read from disk, then prints the normalized form of a
		// fixed escape sequence.
		String file = "C:\\j\\Vendor\\Tool\\src\\resource\\ConfigRepository\\DEVICE X100_1.0.0-00\\template.ule.txt";

		String template = FileUtil.readFully(file);
		
		List<UleParameter> list = readListUleParameter(template);
		
		String arrayOfChar = "\\x00\\x41\\x07\\x08\\x0C\\x0A\\x0D\\x09\\x22\\x5C\\x00\\x42\\x02\\x01"; 
		
		String s = UleParameter.normalize(arrayOfChar);
		System.out.println(s);
	}
}
