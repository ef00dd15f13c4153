/*
 * Builds a Swing form that edits one composite ParameterADV. The constructor calls getEditor,
 * which creates an editor for each sub-parameter (through ParamEditorFactory, or directly for the
 * boolean and sort editors), lays them out with JGoodies FormLayout in label/field rows grouped
 * under separators, and records the per-field editors in fieldsPropE and fieldsAddE. The
 * constructor then gathers every editor into editorList and, through manageLabelTip, hooks focus
 * and mouse-enter events so that the composite parameter's context follows the sub-parameter the
 * user is on. Labels made by getLabel get the same hooks and are kept in labelList, and
 * addMouseListener forwards outside listeners to both lists.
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
     * The composite parameter being edited; its context is overwritten from the sub-parameters by
     * the listeners added in manageLabelTip.
     */
    ParameterADV param;
    //inizio--parametri dell'editDevice, sempre presenti
    public JComponent codeTypeE;
    public JComponent codeLenthE;
    public JComponent firstPosE;
    public JComponent matchCharE;
    public JComponent standardE;
    public JComponent sortE;
    /**
     * Editors for the additional fields, one per getNumAdd entry, filled by getEditor in index
     * order.
     */
    public List fieldsAddE = new ArrayList();
    /**
     * Editors for the field properties, five per field in the order type, length, char, include,
     * terminator, filled by getEditor.
     */
    public List fieldsPropE = new ArrayList();    //fine--parametri dell'editDevice, sempre presenti
    /**
     * Every editor component, assembled in the constructor after getEditor; also the target of
     * addMouseListener.
     */
    private List editorList = new ArrayList();
	/**
	 * Labels created by getLabel; the length, char and include labels inside a field row are plain
	 * JLabels and are not listed here.
	 */
	private List labelList = new ArrayList();
    
    public JEditorADV(ParameterADV _param) {
        super(new BorderLayout());
        param = _param;
        // getEditor must run before the list is assembled, because it assigns the editor fields
        // and fills fieldsAddE and fieldsPropE; otherwise the list would hold nulls and empty
        // lists.
        add(getEditor(), BorderLayout.CENTER);
        editorList.add(codeTypeE); 
        editorList.add(codeLenthE); 
        editorList.add(firstPosE);
        editorList.add(matchCharE); 
        editorList.add(standardE);
        editorList.add(sortE); 
        editorList.addAll(fieldsAddE); 
        editorList.addAll(fieldsPropE); 
        // Any exception on one entry, such as a component that is not an EditorInterface, is
        // swallowed, so that entry gets no context listeners and the loop goes on.
        Iterator it = editorList.iterator();
        while(it.hasNext()){
        	try {
				EditorInterface component = (EditorInterface)it.next();
				Parameter p = component.getParam();
				manageLabelTip(p, (JComponent)component);
			} catch (Exception x) {}
        }
        
    }
	/**
	 * Copies p's context into the composite param whenever the component gains focus or the mouse
	 * enters it, so param's context is that of the last field touched.
	 */
	private void manageLabelTip(final Parameter p, JComponent component) {
		component.addFocusListener(new FocusAdapter(){
			@Override
			public void focusGained(FocusEvent e) {
				String context = p.getContext();
				param.setContext(context);
			}
		});
        component.addMouseListener(new MouseAdapter(){
        	@Override
        	public void mouseEntered(MouseEvent e) {
        		String context = p.getContext();
        		param.setContext(context);
        	}
        });
	}
	  /**
	   * Registers the listener on every editor and label instead of on the panel itself;
	   * components created after the constructor filled the lists are not reached.
	   */
	  @Override
	  public void addMouseListener(MouseListener mouseListener){
		  	Iterator it = editorList.iterator();
		  	while(it.hasNext()){
			    JComponent component = (JComponent)it.next();
			    component.addMouseListener(mouseListener);
		  	}
		  	it = labelList.iterator();
		  	while(it.hasNext()){
			    JComponent component = (JComponent)it.next();
			    component.addMouseListener(mouseListener);
		  	}
	  }
	
	/**
	 * Creates a row label with the same context listeners as its editor, so hovering the label
	 * also updates param's context; the component must implement EditorInterface or the cast
	 * throws.
	 */
	private JLabel getLabel(String text, JComponent component) {
		JLabel la = new JLabel(text);
		EditorInterface editor = (EditorInterface)component;
		Parameter pl = editor.getParam();
		manageLabelTip(pl, la);
		labelList.add(la);
		return la;
	}
    
    /**
     * Creates all editors from param on each call, appending to fieldsPropE and fieldsAddE without
     * clearing them, and returns the laid-out panel.
     */
    public JPanel getEditor() {
        JPanel jPanelAux = null;
        
        codeTypeE = ParamEditorFactory.getEditor(param.getCodeTypeP());
        codeLenthE = ParamEditorFactory.getEditor(param.getCodeLenthP());
        firstPosE = ParamEditorFactory.getEditor(param.getFirstPosP());
        matchCharE = ParamEditorFactory.getEditor(param.getMatchCharP());
        
        standardE=new JEditorBoolean(param.getStandardP());
        
        
        sortE = new JEditorStringHexRangeADVSort(param);

        //Here we define what we do with the layout
        FormLayout layout = new FormLayout("right:pref, 3dlu,  left:max(p;300px)");

        //Here we get a form builder that works with the left column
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


        // Each field gets a separator and two rows: a flow panel with the type, length, char and
        // include editors, then the terminator row; for the first field (i = 0) the separator key
        // is AdvancedFormatting.propField_1.label.
        for(int icount=0; icount<param.getNumField();icount++){
    		int i = icount;
        	
			builder.appendSeparator(LRes.getString("AdvancedFormatting.propField_" + (i+1) + ".label"));
            
			// Relies on getFieldsPropP holding at least getNumField entries, each a ParameterFP;
			// otherwise get or the cast throws.
			ParameterFP fp = (ParameterFP)param.getFieldsPropP().get(i);
        
            JPanel jpAux=new JPanel();
            jpAux.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
            
            JComponent je;
                   
            je = ParamEditorFactory.getEditor(fp.typeP);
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
            
            
            // This spacer is added after jpAux is already placed in the form, so it still ends up
            // at the end of that flow row.
            jpAux.add(new JLabel(" "));
            je = ParamEditorFactory.getEditor(fp.terminatorP);
            fieldsPropE.add(je);  
            JLabel jeL = getLabel(LRes.getString("AdvancedFormatting.propField.terminator.label"), je);
            builder.append(jeL, je);

        }

        // The whole additional-field section, separator included, is skipped when getNumAdd is
        // zero; labels are numbered from 1 as with the field separators.
        if(param.getNumAdd()>0){
            builder.appendSeparator(LRes.getString("AdvancedFormatting.addField.label"));
        
            JComponent jeu;

            for(int i=0; i<param.getNumAdd(); i++) {
                ParameterStringHexRange p = (ParameterStringHexRange)param.getFieldsAddP().get(i);
                jeu = ParamEditorFactory.getEditor(p);
                fieldsAddE.add(jeu);
                JLabel editorL = getLabel(LRes.getString("AdvancedFormatting.addField_" + (i+1) + ".label"), jeu);
                builder.append(editorL, jeu);
            }
        }
       
        
        // The sort and standard editors always come last, each under its own separator.
        builder.appendSeparator(LRes.getString("AdvancedFormatting.txOrder.label"));
  
        JLabel sortEL = getLabel(LRes.getString("AdvancedFormatting.txOrder.label"), sortE);
        builder.append(sortEL, sortE);

		builder.appendSeparator(LRes.getString("AdvancedFormatting.standard.label"));
		JLabel standardEL = getLabel(LRes.getString("AdvancedFormatting.applystandard.label"),standardE);
		builder.append(standardEL,standardE);

		//Here we get the primary panel into a local variable
        jPanelAux = builder.getPanel();

        


        return jPanelAux;

    }

    final JButton sortButton = new JButton();
    
    private void reftreshSortButtonText() {

    }   
    
    /**
     * return the SimpleParameter
     */
    public SimpleParameter getParam() {
        return param;
    }

    /**
     * set the SimpleParameter
     * @param _param e' il Parameter
     */
    public void setParam(SimpleParameter _param) {
        param =  (ParameterADV)_param;

    }
	public void buildPanel() {
		
	}
	public void addOtherParam(List<OtherParmaAdv> list) {
		throw new UnsupportedOperationException("Not supported yet.");
	}   
}
