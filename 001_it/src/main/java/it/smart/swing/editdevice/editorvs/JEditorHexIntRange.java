/*
 * Formatted text field that shows a parameter stored as an upper-case hex string as a decimal
 * integer and writes edits back as hex, within the parameter's min and max. Parameter changes
 * reach the field through setNum. Committed field values return through updateParamValue, which
 * rejects out-of-range numbers with a message and restores the stored value. A nested string
 * converter and a small main are also present.
 */
package it.smart.swing.editdevice.editorvs;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import it.smart.hhr.ShowMessage;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.parametertype.ParameterHexIntRange;
import it.smart.swing.editdevice.EditorInterface;
import it.smart.swing.editdevice.ParamEditorFactory;
import it.smart.swing.util.JException;
import it.smart.util.LRes;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.IntRange;

public class JEditorHexIntRange extends JFormattedTextField implements EditorInterface {

  public JEditorHexIntRange(SimpleParameter _param) {
    this();
    setParam(_param);
  }

  /**
   * Right-aligned and held to 50 pixels wide, keeping the current preferred height.
   */
  public JEditorHexIntRange() {
    super();
    setHorizontalAlignment(SwingConstants.RIGHT);
    setPreferredSize(new Dimension(50, getPreferredSize().height));
    setMaximumSize(new Dimension(50, getPreferredSize().height));
  }
  ParameterHexIntRange param = null;

  public SimpleParameter getParam() {
    return param;
  }
  NumberFormat integerFormat;
  private Integer minimum;
  private Integer maximum;
  IntRange intRange;

  /**
   * Min and max are read once here, so later changes to the limits are missed until setParam runs
   * again. The locale's integer format may show grouping separators, which updateParamValue
   * strips.
   */
  public void setParam(SimpleParameter _param) {
    param = (ParameterHexIntRange) _param;
    minimum = new Integer(((ParameterHexIntRange) param).getMin());
    maximum = new Integer(((ParameterHexIntRange) param).getMax());
    integerFormat = NumberFormat.getIntegerInstance();
    NumberFormatter intFormatter = new NumberFormatter(integerFormat);
    intFormatter.setFormat(integerFormat);
    // Both bounds are inclusive: with min 0 and max 255, 255 is accepted and 256 rejected.
    intRange = new IntRange(minimum, maximum);
    setFormatterFactory(new DefaultFormatterFactory(intFormatter));
    updateEditorValue();
    ParamEditorFactory.setCommonAction(param, this);
    param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent evt) {
        updateEditorValue();
      }
    });
    // "value" fires on every committed value, including setNum's own setValue, so a parameter
    // change writes the same hex back once.
    addPropertyChangeListener("value", new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent evt) {
        updateParamValue();
      }
    });
  }

  private void updateEditorValue() {
    String value = param.getActualValue();
     setNum(value);
  }

  private void updateParamValue() {
    // Works on the raw text, not the committed value, so grouping separators have to be removed
    // before parsing.
    String text = getText();
    if (StringUtils.isNotBlank(text)) {
      try {
        // Dots and commas are both dropped whatever the locale, so "1.234" becomes 1234.
        text = StringUtils.replace(text, ".", "");
        text = StringUtils.replace(text, ",", "");
        Integer valueI = Integer.parseInt(text,10);
        if (intRange.containsNumber(valueI)) {
            // Stored as upper-case hex: 255 becomes "FF", 10 becomes "A".
            param.setActualValue(Integer.toHexString(valueI).toUpperCase());
            return;
        }else{
          //manage value out of range
          Object[] arguments = {text, minimum, maximum,Integer.parseInt(param.getActualValue(), 16)+""};
          String text2 = MessageFormat.format(LRes.getString("PARAMETER_RANGE_MESSAGE_ERROR"), arguments);
          ShowMessage.show(param.getNameLang(), text2, 2);
          setNum(param.getActualValue());
          return;
        }
      } catch (NumberFormatException ex) {
        // Text still not a number after stripping, such as "12a", quietly restores the stored
        // value.
        setNum(param.getActualValue());
      }
    }else{
      setNum(param.getActualValue());
    }
  }

  //parse hex string and show it as decimal value
  private void setNum(String value) {
    try {
      // The value is read as base 16, so "FF" shows as 255; invalid hex is reported through
      // JException and the field keeps its old value.
      Integer valueI = Integer.parseInt(value, 16);
      setValue(valueI);
    } catch (NumberFormatException ex) {
      JException.showException(ex);
    }
  }

  /**
   * Converts between a String-valued subject and objects through the given format: reads parse the
   * string, writes format the value.
   */
  public static final class IntegerToStringConverter extends AbstractConverter {

    private final Format format;

    public IntegerToStringConverter(ValueModel subject, Format format) {
      super(subject);
      if (format == null) {
        throw new NullPointerException("The format must not be null.");
      }
      this.format = format;
    }

    /**
     * Parses the subject String with the format.
     * @param subjectValue  the String to be parsed
     * @return the parsed value, or the subject as String if parsing fails
     */
    public Object convertFromSubject(Object subjectValue) {
      try {
        // A failed parse hands back the subject as a string; a non-String subject makes the cast
        // throw uncaught.
        return format.parseObject((String) subjectValue);
      } catch (ParseException ex) {
        ex.printStackTrace();
        return subjectValue + "";
      }
    }

    public void setValue(Object value) {
      // A null value is ignored and the subject keeps its value.
      if (value == null) {
        return;
      }
      try {
        subject.setValue(format.format(value));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  //main test
  public static void main(String args[]) throws Exception {
    // Prints "A", the hex form of decimal 10, using the same conversion as updateParamValue.
    String text = "10";
    Integer i = Integer.parseInt(text,10);
    System.out.println(Integer.toHexString(i).toUpperCase());

  }
}
