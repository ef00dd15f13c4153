/*
 * Builds the same kind of composite form for a ParameterADVMuseo, but construction is split: the
 * constructor only stores the parameter, and buildPanel must then be called to create the editors,
 * lay them out and attach the context listeners. Before that, callers may pass a list of
 * OtherParmaAdv entries through addOtherParam; getEditor inserts them after the code-property
 * rows, each one as a separator when its editor is null or as a labelled row otherwise. Focus and
 * mouse-enter on any listed editor or label set the composite parameter's context to that of the
 * sub-parameter, and addMouseListener forwards outside listeners to all of them.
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

    ParameterADVMuseo param;
    //inizio--parametri dell'editDevice, sempre presenti
    public JComponent codeTypeE;
    public JComponent codeLenthE;
    public JComponent firstPosE;
    public JComponent matchCharE;
    public JComponent standardE;
    public JComponent sortE;
    public List fieldsAddE = new ArrayList();
    public List fieldsPropE = new ArrayList();    //fine--parametri dell'editDevice, sempre presenti
    private List editorList = new ArrayList();
	private List labelList = new ArrayList();
    
    /**
     * Only stores the parameter; until buildPanel runs the panel has no content and editorList is
     * empty.
     */
    public JEditorADVMuseo(ParameterADVMuseo _param) {
        super(new BorderLayout());
        param = _param;
    }

    /**
     * Call after addOtherParam, if that is used. getEditor runs first because it assigns the
     * editor fields and fills fieldsPropE and fieldsAddE, which the list is built from. Editors
     * taken from listOtheParam are not added to editorList, though their labels get listeners
     * through getLabel.
     */
    public void buildPanel(){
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
		// swallowed, so that entry gets no context listeners and the loop continues.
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
     * Keeps the list reference as given; it is read only when getEditor runs, so it takes effect
     * only if set before buildPanel.
     */
    public void addOtherParam(List<OtherParmaAdv> list){
    	this.listOtheParam = list; 
    }
	/**
	 * Copies p's context into the composite param whenever the component gains focus or the mouse
	 * enters it.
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
	   * Registers the listener on every editor and label instead of on the panel; calls made
	   * before buildPanel reach nothing, since both lists are still empty.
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
	 * Creates a row label carrying its editor's context listeners; the component must implement
	 * EditorInterface or the cast throws.
	 */
	private JLabel getLabel(String text, JComponent component) {
		JLabel la = new JLabel(text);
		EditorInterface editor = (EditorInterface)component;
		Parameter pl = editor.getParam();
		manageLabelTip(pl, la);
		labelList.add(la);
		return la;
	}
    
    public JPanel getEditor() {
        JPanel jPanelAux = null;
        
        codeTypeE = ParamEditorFactory.getEditor(param.getCodeTypeP());
        codeLenthE = ParamEditorFactory.getEditor(param.getCodeLenthP());
        firstPosE = ParamEditorFactory.getEditor(param.getFirstPosP());
        matchCharE = ParamEditorFactory.getEditor(param.getMatchCharP());
        
        standardE=new JEditorBoolean(param.getStandardP());
        
        
        sortE = new JEditorStringHexRangeADVSortMuseo(param);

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

        // Extra rows come after firstPos and before the field sections. An entry with a null
        // editor yields a separator whose text is op.label used as is, while an entry with an
        // editor treats op.label as a resource key for LRes.getString.
        if(listOtheParam!=null){
        	for(OtherParmaAdv op:listOtheParam){
        		if(op.editor == null)
        			builder.appendSeparator(op.label);
        		else{
        			JLabel labelO = getLabel(LRes.getString(op.label), op.editor);
        			builder.append(labelO, op.editor);
        		}
        	}
        }
        	
        // Each field gets a separator and two rows: a flow panel with the type, length, char and
        // include editors, then the terminator row; for i = 0 the separator key is
        // AdvancedFormatting.propField_1.label.
        for(int icount=0; icount<param.getNumField();icount++){
    		int i = icount;
        	
			builder.appendSeparator(LRes.getString("AdvancedFormatting.propField_" + (i+1) + ".label"));
            
			// Relies on getFieldsPropP holding at least getNumField entries, each a
			// ParameterFPMuseo; otherwise get or the cast throws.
			ParameterFPMuseo fp = (ParameterFPMuseo)param.getFieldsPropP().get(i);
        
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
            
            
            // Added after jpAux is already placed in the form, so it still lands at the end of
            // that flow row.
            jpAux.add(new JLabel(" "));
            je = ParamEditorFactory.getEditor(fp.terminatorP);
            fieldsPropE.add(je);  
            JLabel jeL = getLabel(LRes.getString("AdvancedFormatting.propField.terminator.label"), je);
            builder.append(jeL, je);

        }

        // The section is skipped when getNumAdd is zero; each entry must be a
        // ParameterStringFilledHexRange or the cast throws.
        if(param.getNumAdd()>0){
            builder.appendSeparator(LRes.getString("AdvancedFormatting.addField.label"));
        
            JComponent jeu;

            for(int i=0; i<param.getNumAdd(); i++) {
                ParameterStringFilledHexRange p = (ParameterStringFilledHexRange)param.getFieldsAddP().get(i);
                jeu = ParamEditorFactory.getEditor(p);
                fieldsAddE.add(jeu);
                JLabel editorL = getLabel(LRes.getString("AdvancedFormatting.addField_" + (i+1) + ".label"), jeu);
                builder.append(editorL, jeu);
            }
        }
       
        
        // Sort and standard editors always close the form, each under its own separator.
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
     * Extra rows supplied by addOtherParam; null means none are added.
     */
    private List<OtherParmaAdv> listOtheParam;
    private SimpleParameter charRepl1;
    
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
        param =  (ParameterADVMuseo)_param;

    }

}
