/*
 * Shows an integer parameter in a right-aligned text field and writes committed edits back,
 * enforcing the parameter's inclusive min..max range. setParam must run first: it reads min, max
 * and scale from the parameter, installs an integer formatter and shows the current value. It then
 * adds two listeners: a parameter "actualValue" change refreshes the field, and a field "value"
 * change writes back through updateParamValue. The updatingEditor flag stops a refresh from being
 * written back. Rejected input (blank, unparsable or out of range) restores the field from the
 * parameter; out-of-range input also shows a warning.
 */
package it.smart.swing.editdevice.editorvs;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import it.smart.hhr.ShowMessage;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.parametertype.ParameterIntRange;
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
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.IntRange;

public class JEditorIntRange extends JFormattedTextField implements
        EditorInterface {

    ParameterIntRange param;

    NumberFormat integerFormat;

    private Integer minimum;

    private Integer maximum;

    /**
     * When greater than zero, the field shows the actual value times this scale and edits are
     * divided by it, both rounded; e.g. scale 0.5 shows actual "10" as 5, and typing 7 stores
     * round(7 / 0.5) = 14. Zero or less means no scaling.
     */
    private float viewScale;

    /**
     * True only while updateEditorValue sets the field, so the "value" listener skips writing the
     * parameter's own value back.
     */
    private boolean updatingEditor;

    /**
     * Built from minimum and maximum; the check is inclusive and is made on the unscaled value, so
     * limits are in parameter units.
     */
    IntRange intRange;

    public JEditorIntRange(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorIntRange() {
        setHorizontalAlignment(JTextField.RIGHT);
        // Width is fixed at 50 pixels; the height keeps the look-and-feel's preferred height.
        setPreferredSize(new Dimension(50, getPreferredSize().height));
        setMaximumSize(new Dimension(50, getPreferredSize().height));
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.smart.swing.editdevice.EditorInterface#getParam()
     */
    public SimpleParameter getParam() {
        return param;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.smart.swing.editdevice.EditorInterface#setParam(it.smart.hhr.configuration.SimpleParameter)
     */
    public void setParam(SimpleParameter _param) {
        // The cast throws ClassCastException for any other parameter type; every update method
        // below relies on param being set here.
        param = (ParameterIntRange) _param;
        minimum = new Integer(param.getMin());
        maximum = new Integer(param.getMax());
        viewScale = param.getScale();

        integerFormat = NumberFormat.getIntegerInstance();
        NumberFormatter intFormatter = new NumberFormatter(integerFormat);
        intFormatter.setFormat(integerFormat);

        intRange = new IntRange(minimum, maximum);
        setFormatterFactory(new DefaultFormatterFactory(intFormatter));

        // The field is filled before the "value" listener exists, so this first fill never reaches
        // the parameter.
        updateEditorValue();
        ParamEditorFactory.setCommonAction(param, this);

        param.addPropertyChangeListener("actualValue",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        updateEditorValue();
                    }
                });
        // Every committed edit goes back to the parameter; a value set from the parameter is
        // not written back.
        addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (!updatingEditor) {
                    updateParamValue();
                }
            }
        });
    }

    private void updateEditorValue() {
        String v = param.getActualValue();
        if (viewScale > 0) {
            // The actual value must be a plain integer string; parseInt throws otherwise and
            // nothing here catches it.
            int scaled = Math.round(Integer.parseInt(v) * viewScale);
            Integer i = new Integer(scaled);
            v = i.toString();
        }
        // Cleared in finally so a failure inside setNum cannot leave write-back switched off.
        updatingEditor = true;
        try {
            setNum(v);
        } finally {
            updatingEditor = false;
        }
    }

    /**
     * valuto il nuovo valore scrivendolo nel parametro;
     */
    private void updateParamValue() {
        String text = getText();
        if (StringUtils.isNotBlank(text)) {
            try {
                // Both dot and comma are removed so grouping separators never reach the parse;
                // e.g. "1.234" becomes "1234".
                text = StringUtils.replace(text, ".", "");
                text = StringUtils.replace(text, ",", "");
                if (viewScale > 0) {
                    // Float division, then rounding; e.g. scale 2 and typed 7 gives round(3.5) =
                    // 4.
                    int scaled = Math.round(Integer.parseInt(text) / viewScale);
                    Integer i = new Integer(scaled);
                    text = i.toString();
                }
                Integer valueI = new Integer(text);
                // Inside the range the text, already in parameter units, is stored as is.
                if (intRange.containsNumber(valueI)) {
                    param.setActualValue(text);
                } else {
                    // Message arguments: {0} the rejected value in parameter units, {1} minimum,
                    // {2} maximum, {3} the value that is kept.
                    Object[] arguments = { text, minimum, maximum,
                            param.getActualValue() };
                    String message = MessageFormat.format(LRes
                            .getString("PARAMETER_RANGE_MESSAGE_ERROR"),
                            arguments);
                    ShowMessage.show(param.getNameLang(), message,
                            JOptionPane.WARNING_MESSAGE);
                    // Puts the parameter's value back in the field after the warning.
                    updateEditorValue();
                }
            } catch (NumberFormatException ex) {
                // Unparsable text is dropped without a message and the stored value is shown
                // again.
                updateEditorValue();
            }
        } else {
            // Blank text is never stored; the field returns to the parameter's value.
            updateEditorValue();
        }
    }

    /**
     * Parses the string and sets it as the field value, which fires the "value" change; a
     * non-integer string shows an exception dialog and leaves the field as it was.
     */
    private void setNum(String value) {
        try {
            Integer valueI = new Integer(value);
            setValue(valueI);
        } catch (NumberFormatException ex) {
            JException.showException(ex);
        }
    }

    /**
     * Adapts a ValueModel holding a String: reading parses the string with the given Format,
     * writing formats the value and stores the text in the subject.
     */
    public static final class IntegerToStringConverter extends
            AbstractConverter {

        private final Format format;

        public IntegerToStringConverter(ValueModel subject, Format format) {
            super(subject);
            if (format == null) {
                throw new NullPointerException(
                        "The format must not be null.");
            }
            this.format = format;
        }

        /**
         * The subject value is cast to String; on a parse failure the trace is printed and the
         * subject's text is returned unparsed.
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
         * Formats <code>value</code> using the <code>Format</code> passed
         * to the constructor and sets the result on the subject.
         * 
         * @param value
         *            the value to be formatted
         */
        public void setValue(Object value) {
            // A null value leaves the subject unchanged.
            if (value == null) {
                return;
            }
            try {
                subject.setValue(format.format(value));
            } catch (Exception ex) {
                // A value the format cannot handle is printed and the subject keeps its old text.
                ex.printStackTrace();
            }
        }
    }

}
