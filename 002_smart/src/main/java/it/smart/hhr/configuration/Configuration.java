package it.smart.hhr.configuration;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.parametertype.ParameterADV;
import it.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import it.smart.hhr.configuration.tableref.TableRef;
import it.smart.hhr.ule.UleParameter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

/**
 * <p>
 * Classe che contiene la configuraione del device.
 * Contiene tutti i parametri primari e derivati.
 * </p>
 * 
 */
public class Configuration extends Model
{
	
	static Category log = Category.getInstance(Configuration.class.getName());

	/**
	 * Configurazione come XML.
	 */
	public String xml;
	
	
	
	/**
	 * Evento generato quando viene modificato un valore di un parametro primario
	 */
	public static final String PARAM_CHANGE = "PARAM_CHANGE";
	
	/**
	 * Flag utilizzato nella generazione della configurazione.
	 * Blocca il test di abilitazione del parametro.
	 * Da disabilitare al termine della generazione della configurazione.
	 */
	public boolean supendTest = false;

	/**
	 * Modello del device.
	 * Es  "ECS9350"
	 * 
	 */
	public String model = "";

	/**
	 * Versione del software (fw) del device
	 */
	public String releaseSW = "";
	
	/**
	 * Device museo
	 */
	public boolean museo = false;
	
	/**
	 * Device museo 2D
	 */
	public boolean museo2D = false;
	
	
	/**
	 * Disabilita l'acquisizione immagine
	 */
	public boolean disableImageCapture = false;

	/**
	 * Disabilita la gestione on decode label
	 */
	public boolean disableOnDecodeLabel = false;

	public boolean disableOnTrigger = false;

	public int concatenateMatrixLabelUleByteMax = 0;
	
	/**
	 * Template della ULE per file configurazione
	 * Solo per device museo
	 */
	public String ule = null;
	
	/**
	 * List dei parametri primari 
	 * Contiene oggetti costituti da:
	 * <ul>
	 * <li>basic: <b>it.smart.hhr.configuration.SimpleParameter</b>
	 * <li>advanced: <b>it.smart.hhr.configuration.parametertype.ParameterADV</b> (museo)
	 * <li>advanced: <b>it.smart.hhr.configuration.parametertype.ParameterADVMuseo</b> (museo)
	 * <li>advanced: <b>it.smart.hhr.configuration.MultiParameter</b> (Es. Min,Max Lenght)
	 * <li>advanced: <b>it.smart.hhr.configuration.PackParameter</b> (museo)
	 * </ul>
	 * 
	 */
	protected List paramList = new ArrayList();

	
	/**
	 * Hashmap dei parametri primari con chiave
	 * il codice di comando del parametro (cmdCode)
	 */
	protected Map paramMapByCode = new HashMap();

	/**
	 * Hashmap dei parametri primari con chiave
	 * il nome del parametro
	 */
	protected Map paramMapByName = new HashMap();
	
	
	/**
	 * List dei comandi per abilitare la finestra di configurazione
	 * del device
	 */
	public List prePrintConf = new ArrayList();
	
	/**
	 * List dei comandi per disabilitare la finestra di configurazione
	 * del device
	 */
	public List    postPrintConf = new ArrayList();
	
	
	/**
	 * Liste dei parametri ULE
	 */
	private Map<String, List<UleParameter>> listUleParameterMap = new HashMap<String, List<UleParameter>>();


	
	/**
	 * HashMap degli oggetti it.smart.hhr.configuration.Message
	 */
	protected Map messageMap = new HashMap();

	/**
	 * HashMap list dei gruppi di parametri primari definiti nel file di configurazione
	 */
	protected Map parameterGroupMap = new HashMap();

	/**
	 * Ref
	 */
	protected Map tablerefMap = new HashMap();

	/**
	 * ref this is list of conf of codes
	 * 
	 */
	protected Map theCodeTable = new Hashtable();

	private Map driverLicenseCodeTable = new Hashtable();

	private Map driverLicenseCodeTable2 = new Hashtable();

	
	/**
	 * Root del menu advanced
	 */
	public Page rootPage;

	/**
	 * Root del menu basic
	 */
	public Page rootBasicPage;
	
	/**
	 * Lista dei comandi per la lettura della configurazione
	 * Specific per linear (it.smart.hhr.configuration.ReadMemoryMapSet)
	 */
	public ReadMemoryMapSet readConfRS232 = null;

	public String codeSelectionSlots;
	
	
	
	private List<String> imageCaptureParamas = new ArrayList<String>();
	


	

	/**
	 * Aggiunte un messaggio informativo, contentuto nel file di configurazione, all'oggetto it.smart.hhr.configuration.Configuration<br>
	 * Non aggiunge il messaggio se ApplicationStatus.isDeveloper()==false e il messaggio configurato come developer
	 * 
	 * @param message
	 */
	public void addMessage(Message message)
	{
		// Developer-only messages are dropped unless the application runs in developer mode;
		// getMessage then returns null for them.
		if (ApplicationStatus.isDeveloper() || message.isDeveloper()==false)
		{
			messageMap.put(message.getName(), message);
		}
	}

	/**
	 * ritorna il messaggio informativo corrispondente al codice passato 
	 * 
	 * @param name
	 * @return
	 */
	public Message getMessage(String name)
	{
		return (Message) messageMap.get(name);
	}
	
	/**
	 * Aggiunte un gruppo di parameri primari definiti nel file di configurazione:<br>
	 *   <parametergroup name="GRUPPO 1">
     *       <parameter name="Enable All Symbologies" />
     *       <parameter name="Symb. Option" />
     *   </parametergroup>
     *   
	 * @param groupName nome del gruppo
	 * @param parametersName list dei parametri
	 */
	public void addParameterGroup(String groupName, List parametersName)
	{
		parameterGroupMap.put(groupName, parametersName);
	}

	/**
	 * ritorna la list dei codice di parametri appartenenti al groupName
	 * 
	 * @param groupName nome del gruppo
	 * @return la list dei parametri
	 */
	public List getParameterGroup(String groupName)
	{
		return (List) parameterGroupMap.get(groupName);
	}
	
	
	/**
	 * Aggiunte oggetto di riferimento
	 * 
	 * @param tableref
	 */
	public void addTabelRef(TableRef tableref)
	{

		tablerefMap.put(tableref.name, tableref);
	}
	
	
	/**
	 * ritorna tableref corrispondente a name
	 * 
	 * @param name
	 * @return
	 */
	public TableRef getTableRef(String name)
	{
		return (TableRef) tablerefMap.get(name);
	}

	
	/**
	 * Aggiunte/aggiorna il paramentro primario di configurazione <i>_parameter</i>
	 * 
	 * Non aggiunge il parametro se ApplicationStatus.isDeveloper()==false e il parametro è configurato come developer
	 * 
	 * @param _parameter
	 */
	public void addParameter(final it.smart.hhr.configuration.Parameter _parameter)
	{
		// Developer-only parameters are left out entirely, with no listeners, no map entries and
		// no list entry, so lookups by code or name return null for them.
		if (ApplicationStatus.isDeveloper() || _parameter.isDeveloper()==false)
		{
			_parameter.addPropertyChangeListener("value", new PropertyChangeListener()
			{

				public void propertyChange(PropertyChangeEvent evt)
				{
					// Any change to a parameter's "value" or "enable" property is re-fired as a
					// single PARAM_CHANGE event whose new value is the parameter itself and whose
					// old value is null, so listeners must read the parameter rather than the
					// event values.
					firePropertyChange(Configuration.PARAM_CHANGE, null, _parameter);

				}
			});

			_parameter.addPropertyChangeListener("enable", new PropertyChangeListener()
			{

				public void propertyChange(PropertyChangeEvent evt)
				{
					firePropertyChange(Configuration.PARAM_CHANGE, null, _parameter);

				}
			});

			// A later parameter with the same command code or name replaces the earlier one in the
			// two maps, but the list keeps both entries, so the list and the maps can disagree in
			// size.
			paramMapByCode.put(_parameter.getCmdCode(), _parameter);
			paramMapByName.put(_parameter.getName(), _parameter);
			paramList.add(_parameter);
		}
	}
	
	
	/**
	 * Imposta la tabella dei codici
	 * @param theCodeTable
	 */
	public void setTheCodeTable(Map theCodeTable)
	{
		this.theCodeTable = theCodeTable;
	}


	
	/**
	 * Ritorna il parametro corrispondente al codice passato
	 * 
	 * @param code
	 * @return
	 */
	public Parameter getParameterByCode(String code)
	{
		return (Parameter) paramMapByCode.get(code);
	}

	/**
	 * Ritorna il parametro corrispondente al nome passato
	 * 
	 * @param name
	 * @return
	 */
	public Parameter getParameterByName(String name)
	{
		return (Parameter) paramMapByName.get(name);
	}
	
	/**
	 * ritorna la lista dei parametri primari
	 * 
	 * @return
	 */
	public List getParameterList()
	{
		return paramList;
	}
	
	/**
	 * Ritorna una List mutabile contenete tutti i parametri primari visibili
	 * ovvero con  it.smart.hhr.configuration.Parameter#isSendToDevice()==true
	 * 
	 * @param pList - lista di partenza
	 * @return
	 */
	public List filterParameterList(List pList){
        List pList2 = new ArrayList();
        Iterator it = pList.iterator();
        while(it.hasNext()){
           Object o = it.next();
           // Items that are not Parameter instances are silently skipped; the result holds root
           // parameters only, never the children themselves.
           if (o instanceof Parameter) {
               Parameter p = (Parameter)o;
               if (p.isSendToDevice()) {
                   Parameter param = (Parameter) o;
                   addParameter(param,pList2);
               }
               
           }
        }
        return pList2;
    }
    
    /**
     * Walks up to the topmost parent and adds only that one, so a visible child contributes its
     * root parameter; contains() keeps a root from being added twice when several of its children
     * are visible.
     */
    private List addParameter(Parameter param, List pList2){
        if (param.hasParent()){
            Parameter parent = param.getParent();
            addParameter(parent,pList2);
        } else {
            if (!pList2.contains(param)){
                pList2.add(param);
            }
        }
        return pList2;
    }
    
    
    
	/**
	 * Ritorna una List mutabile contenete i parametri semplici della lista di partenza.
	 * Espande i parametri packed e multi
	 * 
	 * @param pList - lista di partenza
	 * @return
	 */
    public List expandParameterList(List pList){
        List pList2 = new ArrayList();
        Iterator it = pList.iterator();
        while(it.hasNext()) {
           Object o = it.next();
           if (o instanceof Parameter) {
               Parameter param = (Parameter)o;
               // Simple parameters are copied as they are, while every other kind is replaced by
               // its leaf children.
               if (param instanceof SimpleParameter){
                   pList2.add(param);
               } else {
                   expandParameter(param,pList2);
               }  
           }
        }
        return pList2;
    }
    
    /**
     * Recurses through nested children until only SimpleParameter leaves remain, preserving child
     * order; a cycle among children would recurse without end.
     */
    private List expandParameter(Parameter param, List pList2){
        List list = param.getChildParameters();
        Iterator itp = list.iterator();
        while (itp.hasNext()){
            Parameter sp = (Parameter) itp.next();
            if (sp instanceof SimpleParameter){
                pList2.add(sp);
            } else {
                expandParameter(sp,pList2);
            }                       
        }
        return pList2;
    }

    
	/**
	 * Ritorna una lista con i parametri primari del tipo <code>paramType</code> richiesto
	 * @param paramType it.smart.hhr.configuration.Parameter#BASIC_PARAM, it.smart.hhr.configuration.Parameter#ADVANCED_PARAM, it.smart.hhr.configuration.Parameter#CTRL_PARAM
	 * 
	 * @return
	 */
	public Vector getParameterListByParamType(int paramType)
	{
		Vector paramVector = new Vector();
		Iterator it = getParameterList().iterator();
		while (it.hasNext())
		{
			Parameter param = (Parameter) it.next();
			if (param.getParamType() == paramType)
				paramVector.add(param);
		}
		return paramVector;
	}
	
	/**
	 * ritorna la lista dei parametrti di tipo type
	 * Es.: "Barcode Parameters"
	 * 
	 * @param type
	 * @return
	 */
	public Vector getParameterListByType(String type)
	{
		Vector paramVector = new Vector();
		Iterator it = getParameterList().iterator();
		while (it.hasNext())
		{
			Parameter param = (Parameter) it.next();
			// Throws NullPointerException if a parameter has a null type.
			if (param.getType().equals(type))
				paramVector.add(param);
		}
		return paramVector;
	}

	/**
	 * ritorna la list dei parametri primari il cui nome corrisponde
	 * all'espressione regolare pattern
	 * 
	 * @param pattern
	 * @return
	 */
	public ArrayList getParameterListByPattern(String pattern)
	{
		ArrayList paramList = new ArrayList();
		// The pattern must match the whole name, because matches() is used rather than find(); an
		// invalid pattern throws PatternSyntaxException.
		Pattern preg = Pattern.compile(pattern);

		Iterator it = getParameterList().iterator();
		while (it.hasNext())
		{
			Parameter p = (Parameter) it.next();
			if (preg.matcher(p.getName()).matches())
				paramList.add(p);
		}
		return paramList;
	}

	/**
	 * Ritorna una lista di tutti i parametri primari
	 * (include anche i parametri con parent)
	 * 
	 * @return
	 */
	public List getAllParameters()
	{
		List list = new ArrayList();
		addParamList(list, paramList);

		return list;
	}

	private void addParamList(List list, List listToExpand)
	{
		Iterator it = listToExpand.iterator();
		while (it.hasNext())
		{
			Parameter elem = (Parameter) it.next();
			// The page of the enclosing parameter is the fallback title for internal or sibling
			// parameters that have no page of their own.
			Page page = getPageForParameter(elem);
			// ParameterADVMuseo is tested before ParameterADV; if it is a subtype of ParameterADV,
			// reordering these branches would route it through the wrong branch.
			if (elem instanceof ParameterADVMuseo)
			{
				ParameterADVMuseo adv = (ParameterADVMuseo) elem;
				Iterator ita = adv.getInternalParam().iterator();
				while (ita.hasNext())
				{
					SimpleParameter pi = (SimpleParameter) ita.next();
					setPageTitle(pi, page);
					list.add(pi);
				}
			} 
			else if (elem instanceof ParameterADV)
			{
				ParameterADV adv = (ParameterADV) elem;
				Iterator ita = adv.getInternalParam().iterator();
				while (ita.hasNext())
				{
					SimpleParameter pi = (SimpleParameter) ita.next();
					setPageTitle(pi, page);
					list.add(pi);
				}

			} else if (elem instanceof SimpleParameter)
			{

				SimpleParameter param = (SimpleParameter) elem;
				setPageTitle(param, page);
				// A simple parameter whose parent is a MultiParameter adds all of that parent's
				// children that the list does not hold yet, so a sibling in paramList adds none
				// again.
				if (param.hasParent() && param.getParent() instanceof MultiParameter)
				{
					MultiParameter mp = (MultiParameter) param.getParent();

					Iterator itm = mp.getChildParameters().iterator();
					while (itm.hasNext())
					{
						Parameter p = (Parameter) itm.next();
						setPageTitle(p, page);
						if (!list.contains(p))
						{
							list.add(p);
						}
					}
				} else
				{
					setPageTitle(param, page);
					list.add(param);
				}
			}
		}
	}

	
	
	
	private void setPageTitle(Parameter param, Page page) {
		String title = "";
		Page pp = getPageForParameter(param);
		// The parameter's own page wins over the enclosing page; with neither found the title is
		// the empty string.
		if (pp !=null) title = pp.getTitle(); else if (page!=null) title = page.getTitle();
		param.pageTitle = title;
	}

	public Page getPageForParameter(Parameter param)
	{

		// Throws NullPointerException while rootPage is not yet set.
		return rootPage.getPageForParameter(param);
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}
	

	public List<UleParameter> getListUleParameter(String uleTemplate) {
		return listUleParameterMap.get(uleTemplate);
	}

	public void setListUleParameter(String uleTemplate, List<UleParameter> listUleParameter) {
		this.listUleParameterMap.put(uleTemplate, listUleParameter);
	}
	
	public void resetListUleParameter() {
		// Replaces the map with a new one rather than clearing it, so lists already obtained
		// through getListUleParameter stay unchanged.
		this.listUleParameterMap = new HashMap<String, List<UleParameter>>();
	}

	
    public static void main(String[] args) throws Exception {
    	String xml = "config_HERON D130 MASK_1.0.0.00.xml"; 
    	it.smart.hhr.configuration.ConfigurationFactory.elabConfig(xml);
    	System.out.println("end");
	}

    

	public Map getDriverLicenseCodeTable() {
		return driverLicenseCodeTable;
	}

	public void setDriverLicenseCodeTable(Map driverLicenseCodeTable) {
		this.driverLicenseCodeTable = driverLicenseCodeTable;
	}

	public void setDriverLicenseCodeTable2(Map driverLicenseCodeTable2) {
		this.driverLicenseCodeTable2 = driverLicenseCodeTable2;
	}

	public List<String> getImageCaptureParamas() {
		return imageCaptureParamas;
	}

	public void setImageCaptureParamas(List<String> imageCaptureParamas) {
		this.imageCaptureParamas = imageCaptureParamas;
	}
	
	
}
