/*
 * Edits an integer parameter, held as a string, in a right-aligned formatted field that enforces
 * the parameter's min and max. setParam reads the bounds, installs a locale integer formatter and
 * shows the current value. After that, a change to the field's own "value" property validates and
 * writes the text to the parameter, and a parameter "value" event reloads the field. Invalid or
 * out-of-range input is replaced by the parameter's current value. The nested converter maps
 * between a string subject and values formatted with a given Format.
 */
package it.smart.swing.specialpanel.uleeditor;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import it.smart.hhr.ShowMessage;
import it.smart.hhr.ule.UleParameter;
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
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.IntRange;

public class JEditorUleInt extends JFormattedTextField {

    UleParameter param;

    NumberFormat integerFormat;
    private Integer minimum;
    private Integer maximum;
    IntRange intRange;

    public JEditorUleInt(UleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorUleInt() {
        setHorizontalAlignment(JTextField.RIGHT);
        // Keeps the current preferred height but fixes the width at 50 pixels, both as preferred
        // and as maximum size.
        setPreferredSize(new Dimension(50, (int) getPreferredSize().height));
        setMaximumSize(new Dimension(50, (int) getPreferredSize().height));
    }

    public UleParameter getParam() {
        return param;
    }

    /**
     * The bounds and range are read once here, so later changes to the parameter's min or max are
     * not seen.
     */
    public void setParam(UleParameter _param) {
        this.param = _param;
        minimum = new Integer(param.getMin());
        maximum = new Integer(param.getMax());

        // The default-locale integer format, which may add grouping separators when displaying.
        integerFormat = NumberFormat.getIntegerInstance();

        NumberFormatter intFormatter = new NumberFormatter(integerFormat);
        intFormatter.setFormat(integerFormat);

        intRange = new IntRange(minimum, maximum);

        this.setFormatterFactory(new DefaultFormatterFactory(intFormatter));

        // Runs before the field's "value" listener is added, so the initial display is not
        // validated and written back.
        updateEditorValue();

        // JFormattedTextField fires "value" when its value is set or an edit is committed.
        addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateParamValue();
            }
        });

        this.param.addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
    }

    private void updateEditorValue() {
        String v = param.getActualValue();
        setNum(v);
    }

    private void updateParamValue() {
        String text = getText();
        // Blank text is not accepted; the field falls back to the parameter's value.
        if (StringUtils.isNotBlank(text)) {
            try {
                // Removes both "." and "," as grouping marks; for example "1.234" becomes "1234",
                // and "1,5" becomes 15.
                text = StringUtils.replace(text, ".", "");
                text = StringUtils.replace(text, ",", "");
                Integer valueI = new Integer(text);
                // With min 0 and max 100, text "1234" fails this check, so a warning shows and the
                // field is reset to the stored value.
                if (intRange.containsNumber(valueI)) {
                    param.setActualValue(text);
                } else {
                    // The message receives the entered text, the bounds and the value that will be
                    // restored, in that order.
                    Object arguments[] = {text, minimum, maximum, param.getActualValue()};
                    String text2 = MessageFormat.format(LRes.getString("PARAMETER_RANGE_MESSAGE_ERROR"), arguments);
                    ShowMessage.show(param.getNameLang(), text2, JOptionPane.WARNING_MESSAGE);
                    setNum(param.getActualValue());
                }
            } catch (NumberFormatException ex) {
                this.setNum(param.getActualValue());
            }
        } else {
            this.setNum(param.getActualValue());
        }
    }

    private void setNum(String value) {
        try {
            // A null or non-numeric stored value throws here; the exception is shown and the field
            // keeps its old value.
            Integer valueI = new Integer(value);
            setValue(valueI);
        } catch (NumberFormatException ex) {
            JException.showException(ex);
        }
    }

    /**
     * Wraps a ValueModel whose subject holds a string: reads parse that string with the format,
     * and writes store the formatted text. The constructor rejects a null format.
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
         * Parses the subject's {@code String} value with this converter's
         * format.
         *
         * @return the parsed value, or the subject value as a string if it
         *         cannot be parsed
         */
        public Object convertFromSubject(Object subjectValue) {
            try {
                return format.parseObject((String) subjectValue);
            } catch (ParseException ex) {
                ex.printStackTrace();
                return subjectValue + "";
            }
        }

        /**
         * Formats the given value with this converter's format and sets it as
         * the subject's value. A {@code null} value is ignored.
         *
         * @see #convertFromSubject(Object)
         */
        public void setValue(Object value) {
            if (value == null) {
                return;
            }
            try {
                // Format.format throws IllegalArgumentException for a type it cannot format; the
                // exception is printed and the subject is not changed.
                subject.setValue(format.format(value));
            } catch (java.lang.Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
