/*
 * Lays out the editor panel for a ParameterADVMuseo using a JGoodies form: code properties first,
 * then a block per field, optional additional fields, the order editor and the standard flag.
 * getEditor creates every sub-editor and must run before the constructor collects them into
 * editorList, since fieldsAddE and fieldsPropE are empty until then. Focus and mouse-enter
 * listeners on the editors, and on labels built by getLabel, push the focused or hovered child
 * parameter's context onto the ParameterADVMuseo. addMouseListener passes outside listeners to the
 * same set of components.
 */
package it.smart.swing.editdevice.editorvs;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;
import it.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import it.smart.hhr.configuration.parametertype.ParameterFPMuseo;
import it.smart.hhr.configuration.parametertype.ParameterStringFilledHexRange;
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

public class JEditorADVMuseo extends JPanel implements EditorInterface, SpecialEditor {
	
	/**
	 * Target of every context update coming from the sub-editors and their labels.
	 */
	ParameterADVMuseo param;

	public JComponent codeTypeE;
	public JComponent codeLenthE;
	public JComponent firstPosE;
	public JComponent matchCharE;
	
	public JComponent standardE;
	
	public JComponent sortE;
	
	/**
	 * One editor per additional field, in index order; it stays empty when getNumAdd() returns
	 * zero or less.
	 */
	public List fieldsAddE = new ArrayList();
	
	public List fieldsPropE = new ArrayList();
	
	private List editorList = new ArrayList();
	
	private List labelList = new ArrayList();
	
	public JEditorADVMuseo(ParameterADVMuseo _param) {
		super(new BorderLayout());
		param = _param;
        add(getEditor(), BorderLayout.CENTER);
        editorList.add(codeTypeE);
        editorList.add(codeLenthE);
        editorList.add(firstPosE);
        editorList.add(matchCharE);
        editorList.add(standardE);
        editorList.add(sortE);
        // Both lists were filled inside getEditor, called a few lines above.
        editorList.addAll(fieldsAddE);
        editorList.addAll(fieldsPropE);
        for(Iterator it = editorList.iterator(); it.hasNext();){
        	// A null entry, or a component that is not an EditorInterface with a Parameter,
        	// throws; the catch moves on and that component gets no context listeners.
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
	 * The listeners keep p but look up the param field at event time, so focus or a mouse entering
	 * the component sets the context of the parameter currently assigned, even after setParam.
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
	 * The listener goes to the editors and labels, not to this panel, because the JPanel version
	 * is never called.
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
	 * Also records the label in labelList; casting component to EditorInterface throws if it is
	 * not one.
	 */
	private JLabel getLabel(String text, JComponent component){
    	JLabel la = new JLabel(text);
		EditorInterface editor = (EditorInterface) component;
		Parameter pl = (Parameter) editor.getParam();
		manageLabelTip(pl, la);
		labelList.add(la);
    	return la;
    }
    
    public JPanel getEditor(){
        codeTypeE = ParamEditorFactory.getEditor(param.getCodeTypeP());
        codeLenthE = ParamEditorFactory.getEditor(param.getCodeLenthP());
        firstPosE = ParamEditorFactory.getEditor(param.getFirstPosP());
        matchCharE = ParamEditorFactory.getEditor(param.getMatchCharP());
        standardE = new JEditorBoolean(param.getStandardP());
        sortE = new JEditorStringHexRangeADVSortMuseo(param);

        FormLayout layout = new FormLayout(
                "right:pref, 3dlu,  left:max(p;300px)");
        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
        
        builder.appendSeparator(LRes.getString("AdvancedFormatting.codeProperties.label"));
        
        
        // Rows appear as code type, code length, match char, first position, which differs from
        // the order of the field declarations.
        JLabel codeTypeEL = getLabel(LRes.getString("AdvancedFormatting.codeType.label"), codeTypeE);
        builder.append(codeTypeEL, codeTypeE);
        
        JLabel codeLenthEL = getLabel(LRes.getString("AdvancedFormatting.codeLength.label"), codeLenthE);
        builder.append(codeLenthEL, codeLenthE);
        
        JLabel matchCharEL = getLabel(LRes.getString("AdvancedFormatting.matchChar.label"), matchCharE);
        builder.append(matchCharEL, matchCharE);
        
        JLabel firstPosEL = getLabel(LRes.getString("AdvancedFormatting.firstPos.label"), firstPosE);
        builder.append(firstPosEL, firstPosE);
        
        // For two fields the separators use the keys propField_1 and propField_2, and fieldsPropE
        // grows by five editors each: type, length, char, include, terminator.
        for(int i = 0; i < param.getNumField(); i++){
        	builder.appendSeparator(LRes.getString("AdvancedFormatting.propField_"+(i+1)+".label"));
        	ParameterFPMuseo fp = (ParameterFPMuseo) param.getFieldsPropP().get(i);
        	// The first four editors of the field sit side by side in this flow panel with zero
        	// gaps, separated by blank labels, and receive only the constructor's listeners.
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
        	
        	// The row is labelled with a plain string, not a getLabel label, so that label gets no
        	// context listener.
        	builder.append(LRes.getString("AdvancedFormatting.propField.separator.label"), jpAux);
        	// Added after the row is placed; it still shows because jpAux is the same panel.
        	jpAux.add(new JLabel(" "));
        	
        	
        	je = ParamEditorFactory.getEditor(fp.terminatorP);
        	fieldsPropE.add(je);
        	JLabel jeL = getLabel(LRes.getString("AdvancedFormatting.propField.terminator.label"), je);
        	builder.append(jeL, je);
        	
        }
        
        
        // Each additional field must be a ParameterStringFilledHexRange or the cast throws; its
        // row key is one-based, so i = 0 reads addField_1.
        if(param.getNumAdd() > 0){
            builder.appendSeparator(LRes.getString("AdvancedFormatting.addField.label"));
        	for (int i = 0; i < param.getNumAdd(); i++){       		
        		ParameterStringFilledHexRange p = (ParameterStringFilledHexRange) param.getFieldsAddP().get(i);
            	JComponent editor =  ParamEditorFactory.getEditor(p);
            	fieldsAddE.add(editor);
            	JLabel editorL = getLabel(LRes.getString("AdvancedFormatting.addField_" + (i + 1) + ".label"), editor);
            	builder.append(editorL, editor);
        	}
        }
        
        
        // The same key labels both the separator and the order row.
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
     * Casts to ParameterADVMuseo and keeps the existing sub-editors; they remain bound to the
     * child parameters they were created with.
     */
    public void setParam(SimpleParameter _param) {
        param = (ParameterADVMuseo) _param;
    }

}
