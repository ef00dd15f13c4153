/*
 * Builds the form that edits a ParameterADV: one sub-editor per child parameter, taken from
 * ParamEditorFactory or constructed directly, laid out by a JGoodies form builder under localized
 * separators. The constructor must call getEditor first, because that call assigns the editor
 * fields and fills fieldsAddE and fieldsPropE; only then are the editors gathered into editorList.
 * Each editor, and each label made by getLabel, gets focus and mouse-enter listeners that copy its
 * own parameter's context onto the whole ParameterADV. addMouseListener forwards outside listeners
 * to the same editors and labels.
 */
package it.smart.swing.editdevice.editorvs;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.parametertype.ParameterADV;
import it.smart.hhr.configuration.parametertype.ParameterFP;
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

public class JEditorADV extends JPanel implements EditorInterface, SpecialEditor {
	
	/**
	 * Receives the context of whichever sub-editor or label was last focused or hovered.
	 */
	ParameterADV param;

	public JComponent codeTypeE;
	public JComponent codeLenthE;
	public JComponent firstPosE;
	public JComponent matchCharE;
	
	public JComponent standardE;
	
	public JComponent sortE;
	
	public List fieldsAddE = new ArrayList();
	
	/**
	 * Five editors per field, in the order type, length, char, include, terminator; two fields
	 * give ten entries.
	 */
	public List fieldsPropE = new ArrayList();
	
	private List editorList = new ArrayList();
	
	private List labelList = new ArrayList();
	
	public JEditorADV(ParameterADV _param) {
		super(new BorderLayout());
		param = _param;
        add(getEditor(), BorderLayout.CENTER);
        editorList.add(codeTypeE);
        editorList.add(codeLenthE);
        editorList.add(firstPosE);
        editorList.add(matchCharE);
        editorList.add(standardE);
        editorList.add(sortE);
        editorList.addAll(fieldsAddE);
        editorList.addAll(fieldsPropE);
        for(Iterator it = editorList.iterator(); it.hasNext();){
        	// Any exception, such as a failed cast or a null editor, skips that component, which
        	// then gets no context listeners.
        	try {
				EditorInterface component = (EditorInterface) it.next();
				Parameter p = (Parameter)component.getParam();
				manageLabelTip(p, (JComponent)component);
			} catch (Exception x) {
				continue;
			}
        }
	}
	
	/**
	 * Both listeners read p's context when the event fires and store it on whatever param holds at
	 * that moment, so after setParam the context goes to the new parameter.
	 */
	private void manageLabelTip(final Parameter p, JComponent component) {
		component.addFocusListener(new FocusAdapter() {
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
	 * Overrides the JPanel method without calling it, so the listener lands on every collected
	 * editor and label rather than on this panel.
	 */
	public void addMouseListener(MouseListener mouseListener){
		for(Iterator it = editorList.iterator(); it.hasNext();){
			JComponent component = (JComponent) it.next();
			component.addMouseListener(mouseListener);
		}
		for(Iterator it = labelList.iterator(); it.hasNext();){
			JComponent component = (JComponent) it.next();
			component.addMouseListener(mouseListener);
		}
	}
		
	/**
	 * The label reacts like its editor, using the editor's parameter; component must implement
	 * EditorInterface or the cast throws.
	 */
	private JLabel getLabel(String text, JComponent component){
    	JLabel la = new JLabel(text);
		EditorInterface editor = (EditorInterface) component;
		Parameter pl = (Parameter) editor.getParam();
		manageLabelTip(pl, la);
		labelList.add(la);
    	return la;
    }
    
    /**
     * Each call appends to fieldsAddE and fieldsPropE again, and the constructor relies on the
     * first call having filled them.
     */
    public JPanel getEditor(){
        codeTypeE = ParamEditorFactory.getEditor(param.getCodeTypeP());
        codeLenthE = ParamEditorFactory.getEditor(param.getCodeLenthP());
        firstPosE = ParamEditorFactory.getEditor(param.getFirstPosP());
        matchCharE = ParamEditorFactory.getEditor(param.getMatchCharP());
        standardE = new JEditorBoolean(param.getStandardP());
        sortE = new JEditorStringHexRangeADVSort(param);

        // Labels are right-aligned at preferred width, followed by a 3dlu gap and then an editor
        // column at least 300 pixels wide.
        FormLayout layout = new FormLayout(
                "right:pref, 3dlu,  left:max(p;300px)");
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
        
        // The resource key is one-based: i = 0 reads AdvancedFormatting.propField_1.label.
        for(int i = 0; i < param.getNumField(); i++){
        	builder.appendSeparator(LRes.getString("AdvancedFormatting.propField_"+(i+1)+".label"));
        	ParameterFP fp = (ParameterFP) param.getFieldsPropP().get(i);
        	// Type, length, char and include share this gapless left-aligned row, spaced by blank
        	// labels; they get no getLabel label, only the constructor's listeners.
        	JPanel jpAux = new JPanel();
        	jpAux.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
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
        	
        	builder.append(LRes.getString("AdvancedFormatting.propField.separator.label"), jpAux);
        	// jpAux is already in the form, so this trailing spacer still shows in the row.
        	jpAux.add(new JLabel(" "));
        	
        	
        	je = ParamEditorFactory.getEditor(fp.terminatorP);
        	fieldsPropE.add(je);
        	JLabel jeL = getLabel(LRes.getString("AdvancedFormatting.propField.terminator.label"), je);
        	builder.append(jeL, je);
        	
        }
        
        // No separator is shown when there are no additional fields; each field gets a row keyed
        // addField_1, addField_2 and so on.
        if(param.getNumAdd() > 0){
            builder.appendSeparator(LRes.getString("AdvancedFormatting.addField.label"));
        	for (int i = 0; i < param.getNumAdd(); i++){       		
        		// A list entry that is not a ParameterStringHexRange makes this cast throw and
        		// stops the form from being built.
        		ParameterStringHexRange p = (ParameterStringHexRange) param.getFieldsAddP().get(i);
            	JComponent editor =  ParamEditorFactory.getEditor(p);
            	fieldsAddE.add(editor);
            	JLabel editorL = getLabel(LRes.getString("AdvancedFormatting.addField_" + (i + 1) + ".label"), editor);
            	builder.append(editorL, editor);
        	}
        }
        
        builder.appendSeparator(LRes.getString("AdvancedFormatting.txOrder.label"));
        JLabel sortEL = getLabel(LRes.getString("AdvancedFormatting.txOrder.label"), sortE);
        builder.append(sortEL, sortE);
        
        builder.appendSeparator(LRes.getString("AdvancedFormatting.standard.label"));
        JLabel standardEL = getLabel(LRes.getString("AdvancedFormatting.applystandard.label"), standardE);
        builder.append(standardEL, standardE);
        
   
        return builder.getPanel();

    }

    final JButton sortButton = new JButton();
    
    private void reftreshSortButtonText(){
    }
    

    public SimpleParameter getParam() {
        return param;
    }

    /**
     * Only replaces the reference: sub-editors built earlier stay bound to the old child
     * parameters, while the context listeners write to the new one.
     */
    public void setParam(SimpleParameter _param) {
        param = (ParameterADV) _param;
    }

}
