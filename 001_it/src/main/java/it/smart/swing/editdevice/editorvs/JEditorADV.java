/*
 * Builds one form panel that edits every sub-parameter of an advanced-formatting parameter: code
 * properties, a repeated block per property field, optional added fields, an ordering editor and a
 * standard flag. The constructor first calls getEditor, which creates each child editor with its
 * label and fills the public editor fields and lists. Only then are the editors gathered into
 * editorList, so that order must hold. Every editor and label is then wired so that focusing or
 * hovering it copies its own parameter's context onto the outer parameter. addMouseListener
 * forwards an outside listener to all of them.
 */
package it.smart.swing.editdevice.editorvs;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.parametertype.ParameterADV;
import it.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import it.smart.swing.editdevice.EditorInterface;
import it.smart.swing.editdevice.ParamEditorFactory;
import it.smart.swing.editdevice.SpecialEditor;
import it.smart.swing.util.JUtil;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Works both as a plain editor and as a special editor; getParam hands back the whole
 * ParameterADV, not a child.
 */
public class JEditorADV extends JPanel implements it.smart.swing.editdevice.EditorInterface,it.smart.swing.editdevice.SpecialEditor {
    ParameterADV param = null;

    public JEditorADV(ParameterADV _param) {
        super(new BorderLayout());
        param = _param;
        // getEditor must run before the list is filled, because it is what assigns codeTypeE and
        // the other fields; before it they are null and the two lists are empty.
        add(getEditor(), BorderLayout.CENTER);
        //add editor in list and manage tip
        editorList.add(codeTypeE);
        editorList.add(codeLenthE);
        editorList.add(firstPosE);
        editorList.add(matchCharE);
        editorList.add(standardE);
        editorList.add(sortE);
        // The added-field and property-field editors follow the six fixed ones, in the order
        // getEditor created them.
        editorList.addAll(fieldsAddE);
        editorList.addAll(fieldsPropE);
        //manage tip
        Iterator editorIt = editorList.iterator();
        while (editorIt.hasNext()) {
            // An editor whose cast or getParam throws is skipped silently, so it just gets no
            // context tip.
            try {
                EditorInterface component = (EditorInterface) editorIt.next();
                Parameter p = component.getParam();
                manageLabelTip(p, (JComponent)component);
            } catch (Exception x) {
            }
        }
    }

    /**
     * Both listeners capture p, the child parameter, and write its context to param, the outer
     * one. Whatever shows param's context thus reflects the field last focused or pointed at.
     * param is read at event time, so after setParam the context goes to the new parameter.
     */
    private void manageLabelTip(final Parameter p, JComponent component) {
        //manage tip
        component.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                String context = p.getContext();
                param.setContext(context);
            }
        });
        component.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                String context = p.getContext();
                param.setContext(context);
            }
        });
    }

    /**
     * Replaces the panel's own behaviour: the listener goes to every child editor and label in the
     * two lists, not to the panel itself. Components added to the lists later do not get it.
     */
    public void addMouseListener(MouseListener mouseListener) {
        Iterator editorIt = editorList.iterator();
        while (editorIt.hasNext()) {
            JComponent component =  (JComponent)editorIt.next();
            component.addMouseListener(mouseListener);
        }
        Iterator labelIt = labelList.iterator();
        while (labelIt.hasNext()) {
            JComponent component =  (JComponent)labelIt.next();
            component.addMouseListener(mouseListener);
        }
    }

    /**
     * Casts component to EditorInterface, so anything labelled here must be an editor; the label
     * gets the same context tip as its editor and is kept so addMouseListener can reach it.
     */
    private JLabel getLabel(String text, JComponent component) {
        JLabel label = new JLabel(text);
        EditorInterface editor = (EditorInterface) component;
        Parameter pl = editor.getParam();
        manageLabelTip(pl, label);
        labelList.add(label);
        return label;
    }
    /**
     * Public so callers can reach single editors; they stay null until getEditor has run.
     */
    public JComponent codeTypeE = null;
    public JComponent codeLenthE = null;
    public JComponent firstPosE = null;
    public JComponent matchCharE = null;
    public JComponent standardE = null;
    public JComponent sortE = null;
    /**
     * Raw lists of JComponent editors, filled by getEditor in creation order; the property list
     * holds five editors per property field.
     */
    public List fieldsAddE = new ArrayList();
    public List fieldsPropE = new ArrayList();
    //tutti gli editor che posso ricevere mouseListener
    //e per i quali setto (se possibile) il parametro apposito
    private List editorList = new ArrayList();
    /**
     * Labels made by getLabel; labels created directly with new JLabel are not in this list.
     */
    private List labelList = new ArrayList();

    //generate editor to display
    public JPanel getEditor() {
        //codici
        codeTypeE = ParamEditorFactory.getEditor(param.codeTypeP);
        codeLenthE = ParamEditorFactory.getEditor(param.codeLenthP);
        firstPosE = ParamEditorFactory.getEditor(param.firstPosP);
        matchCharE = ParamEditorFactory.getEditor(param.matchCharP);
        standardE = new JEditorBoolean(param.standardP);
        sortE = new JEditorStringHexRangeADVSort(param);
        // Three columns: right-aligned labels, a 3dlu gap, and editors at the larger of their
        // preferred width and 300 pixels.
        FormLayout layout = new FormLayout("right:pref, 3dlu,  left:max(p;300px)");
        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
        builder.appendSeparator(LRes.getString("AdvancedFormatting.codeProperties.label"));
        
        JLabel codeTypeEL = getLabel(LRes.getString("AdvancedFormatting.codeType.label"), codeTypeE);
        builder.append(codeTypeEL, codeTypeE);
        JLabel codeLenthEL = getLabel(LRes.getString("AdvancedFormatting.codeLength.label"), codeLenthE);
        builder.append(codeLenthEL, codeLenthE);
        JLabel matchCharEL = getLabel(LRes.getString("AdvancedFormatting.matchChar.label"), matchCharE);
        builder.append(matchCharEL, matchCharE);
        JLabel firstPosEL = getLabel(LRes.getString("AdvancedFormatting.firstPos.label"), firstPosE);
        builder.append(firstPosEL, firstPosE);
        // One block per property field, numbered from 1 in the resource keys, so numField 2 uses
        // propField_1 and propField_2. fieldsPropP must hold at least numField ParameterFP entries
        // or the get throws.
        for (int i = 0; i < param.numField; i++) {
            builder.appendSeparator(LRes.getString("AdvancedFormatting.propField_" + (i + 1) + ".label"));
            ParameterADV.ParameterFP fp = (ParameterADV.ParameterFP) param.fieldsPropP.get(i);
            JPanel jpAux = new JPanel();
            // Type, length, char and include editors share one left-flowing row with no gaps,
            // spaced only by blank labels.
            jpAux.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            JComponent je = ParamEditorFactory.getEditor(fp.typeP);
            fieldsPropE.add(je);
            jpAux.add(je);
            jpAux.add(new JLabel("  "));
            je = ParamEditorFactory.getEditor(fp.lengthP);
            fieldsPropE.add(je);
            jpAux.add(new JLabel(LRes.getString("AdvancedFormatting.propField.length.label")));
            jpAux.add(new JLabel(" "));
            jpAux.add(je);
            jpAux.add(new JLabel("  "));
            je = ParamEditorFactory.getEditor(fp.charP);
            fieldsPropE.add(je);
            jpAux.add(new JLabel(LRes.getString("AdvancedFormatting.propField.char.label")));
            jpAux.add(new JLabel(" "));
            jpAux.add(je);
            jpAux.add(new JLabel("  "));
            je = new JEditorBoolean(fp.includeP);
            fieldsPropE.add(je);
            jpAux.add(new JLabel(LRes.getString("AdvancedFormatting.propField.include.label")));
            jpAux.add(new JLabel(" "));
            jpAux.add(je);
            jpAux.add(new JLabel("  "));
            // This row is added with a plain text label, so the row label gets no context tip;
            // only its individual editors do.
            builder.append(LRes.getString("AdvancedFormatting.propField.separator.label"), jpAux);
            jpAux.add(new JLabel(" "));
            je = ParamEditorFactory.getEditor(fp.terminatorP);
            fieldsPropE.add(je);
            // The terminator gets its own form row and a tip-managed label.
            JLabel jeL = getLabel(LRes.getString("AdvancedFormatting.propField.terminator.label"), je);
            builder.append(jeL, je);
        }
        //add
        if (param.numAdd > 0) {
            builder.appendSeparator(LRes.getString("AdvancedFormatting.addField.label"));
            for (int i = 0; i < param.numAdd; i++) {
                // Each entry must be a ParameterStringHexRange, or the cast throws.
                ParameterStringHexRange p = (ParameterStringHexRange) param.fieldsAddP.get(i);
                JComponent editor = ParamEditorFactory.getEditor(p);
                fieldsAddE.add(editor);
                JLabel editorL = getLabel(LRes.getString("AdvancedFormatting.addField_" + (i + 1) + ".label"), editor);
                builder.append(editorL, editor);
            }
        }
        builder.appendSeparator(LRes.getString("AdvancedFormatting.txOrder.label"));
        // The ordering editor wraps the whole param, not one child; getLabel uses its getParam for
        // the tip.
        JLabel sortEL = getLabel(LRes.getString("AdvancedFormatting.txOrder.label"), sortE);
        builder.append(sortEL, sortE);
        builder.appendSeparator(LRes.getString("AdvancedFormatting.standard.label"));
        JLabel standardEL = getLabel(LRes.getString("AdvancedFormatting.applystandard.label"), standardE);
        builder.append(standardEL, standardE);
        return builder.getPanel();
    }
    final JButton sortButton = new JButton();

    private void reftreshSortButtonText() {
    }

    /**
     * Returns the outer advanced parameter, not any of its children.
     */
    public SimpleParameter getParam() {
        return param;
    }

    /**
     * Only swaps the reference. Editors already built stay bound to the old parameter's children,
     * while the tip listeners write context to the new one.
     */
    public void setParam(SimpleParameter _param) {
        param = (ParameterADV) _param;

    }
}
