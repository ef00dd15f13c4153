/*
 * Holds a device's parameter set and its side tables (messages, parameter groups, table
 * references, ULE parameter lists). It also turns every parameter value or enable change into a
 * single PARAM_CHANGE event for its own listeners. addParameter registers each parameter three
 * ways: by command code, by name, and in insertion order. The lookup, filter and expand methods
 * then read those collections. Page methods delegate to rootPage, so rootPage must be set before
 * getAllParameters or getPageForParameter runs. Developer-only messages and parameters are dropped
 * unless the application is in developer mode.
 */
package it.smart.hhr.configuration;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.parametertype.ParameterADV;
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

public class Configuration  extends Model
{	
	static Category log = Category.getInstance(Configuration.class.getName());

	public String xml;

	//Property
	public static final String PARAM_CHANGE = "PARAM_CHANGE";
	/**
	 * ConfigurationRW.load sets this to true while it writes each loaded value into a parameter,
	 * and clears it again in a finally block.
	 */
	public boolean supendTest = false;
	public String model = "";
	public String releaseSW = "";
	public boolean museo = false;

	/**
	 * In this class, the three collections below are filled only by addParameter and share the
	 * same Parameter objects. A duplicate code or name replaces the earlier map entry, but
	 * paramList keeps both parameters.
	 */
	protected List paramList = new ArrayList(); //list of parameters
	protected Map paramMapByCode = new HashMap(); //key=code value=parameter
	protected Map paramMapByName = new HashMap(); //key=name value=parameter
	public List prePrintConf = new ArrayList();
	public List postPrintConf = new ArrayList();
	/**
	 * resetListUleParameter replaces this whole map rather than clearing it.
	 */
	private Map<String, List<UleParameter>> listUleParameterMap = new HashMap<String, List<UleParameter>>();//key=ule template

	protected Map messageMap = new HashMap();
	protected Map parameterGroupMap = new HashMap();
	protected Map tablerefMap = new HashMap();
	protected Hashtable theCodeTable = new Hashtable();

	public Page rootPage;
	public Page rootBasicPage;
	public ReadMemoryMapSet readConfRS232 = null;
	public String codeSelectionSlots;

	public void addMessage(Message message) {
		// Messages are keyed by name, so a later message with the same name replaces the earlier
		// one. Developer-only messages are kept only in developer mode.
		if (ApplicationStatus.isDeveloper() || !message.isDeveloper()) {
			messageMap.put(message.getName(), message);
		}
	}

	public Message getMessage(String name) {
		return (Message) messageMap.get(name);
	}

	public void addParameterGroup(String groupName, List parametersName) {
		parameterGroupMap.put(groupName, parametersName);
	}

	public List getParameterGroup(String groupName) {
		return (List) parameterGroupMap.get(groupName);
	}

	public void addTabelRef(TableRef tableref) {
		tablerefMap.put(tableref.name, tableref);
	}

	public TableRef getTableRef(String name) {
		return (TableRef) tablerefMap.get(name);
	}

	public void addParameter(final Parameter _parameter) {
		if (ApplicationStatus.isDeveloper() || !_parameter.isDeveloper()) {
			// Both listeners pass null as the old value, so Model never suppresses the event as
			// "unchanged". Listeners receive the changed Parameter object itself as the new value.
			// A rejected developer-only parameter gets no listeners and is absent from every
			// lookup.
			_parameter.addPropertyChangeListener("value", new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					firePropertyChange(PARAM_CHANGE, null, _parameter);
				}

			});
			_parameter.addPropertyChangeListener("enable", new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					firePropertyChange(PARAM_CHANGE, null, _parameter);
				}

			});

			paramMapByCode.put(_parameter.getCmdCode(), _parameter);
			paramMapByName.put(_parameter.getName(), _parameter);
			paramList.add(_parameter);
		}
	}

	public void setTheCodeTable(Hashtable theCodeTable) {
		this.theCodeTable = theCodeTable;
	}

	public Parameter getParameterByCode(String code) {
		return (Parameter) paramMapByCode.get(code);
	}

	public Parameter getParameterByName(String name) {
		return (Parameter) paramMapByName.get(name);
	}

	public List getParameterList() {
		// Returns the internal list itself, so changes made by callers change the registered set.
		return paramList;
	}
	/**
	* This parameter accept parameter list and extract the input list
	* in parent parameter (multiparameter) only if any list parameter is
	* contained in input list
	*/
	public List filterParameterList(List pList) {
		// Replaces each parameter by its topmost ancestor and adds each ancestor once. For
		// example, children A1 and A2 of multiparameter A plus a parentless B give [A, B].
		// Elements that are not Parameters are skipped.
		List pList2 = new ArrayList();
		for (Iterator it1 = pList.iterator(); it1.hasNext();) {
			Object o = it1.next();
			if (o instanceof Parameter) {
				Parameter param = (Parameter) o;
				addParameter(param, pList2);
			}
		}
		return pList2;
	}

	private List addParameter(Parameter param, List pList2) {
		// Recursion climbs the parent chain until it reaches a parameter with no parent. Only that
		// top parameter is added.
		if (param.hasParent()) {
			Parameter parent = param.getParent();
			addParameter(parent, pList2);

		} else if (!pList2.contains(param)) {
			pList2.add(param);
		}
		return pList2;

	}

	/**
	* This parameter accept parameter list and extract the input list
	* to the full parameter list
	*/
	public List expandParameterList(List pList) {
		// Does the opposite of filterParameterList: each non-simple parameter is replaced, depth
		// first, by all of its SimpleParameter leaves. A package P with children S1 and multi
		// M(S2, S3) yields [S1, S2, S3]. Duplicates are not removed.
		List pList2 = new ArrayList();
		for (Iterator it1 = pList.iterator(); it1.hasNext();) {
			Object o = it1.next();
			if (o instanceof Parameter) {
				Parameter param = (Parameter) o;
				if (param instanceof SimpleParameter) {
					pList2.add(param);
				} else {
					expandParameter(param, pList2);
				}
			}
		}
		return pList2;
	}

	private List expandParameter(Parameter param, List pList2) {

		//if multiparameter or package parameter (or other)
		List list = param.getChildParameters();
		for (Iterator itp = list.iterator(); itp.hasNext();) {
			Parameter sp = (Parameter) itp.next();
			if (sp instanceof SimpleParameter) {
				pList2.add(sp);
			} else {
				expandParameter(sp, pList2);
			}
		}
		return pList2;
	}

	public Vector getParameterListByParamType(int paramType) {
		// Scans every registered parameter in insertion order and returns a new Vector with the
		// matches.
		Vector paramVector = new Vector();
		for (Iterator it1 = getParameterList().iterator(); it1.hasNext();) {
			Parameter param = (Parameter) it1.next();
			if (param.getParamType() == paramType) {
				paramVector.add(param);
			}
		}
		return paramVector;

	}

	public Vector getParameterListByType(String type) {
		Vector paramVector = new Vector();
		for (Iterator it1 = getParameterList().iterator(); it1.hasNext();) {
			Parameter param = (Parameter) it1.next();
			// Each registered parameter's getType() must be non-null, or equals throws.
			if (param.getType().equals(type)) {
				paramVector.add(param);
			}
		}
		return paramVector;
	}
	// this method find a list of parameter using a pattern (like AP*)
	public ArrayList getParameterListByPattern(String pattern) {
		ArrayList paramList = new ArrayList();
		// The argument is a Java regular expression, and matches() must cover the whole name. As a
		// regex, "AP*" means A followed by zero or more P, while "AP.*" selects every name
		// starting with AP. An invalid pattern throws PatternSyntaxException.
		Pattern preg = Pattern.compile(pattern);
		for (Parameter p : (List<Parameter>) getParameterList()) {
			if (preg.matcher(p.getName()).matches()) {
				paramList.add(p);
			}
		}
		return paramList;
	}

	//return immediate list of child parameter (simple/multi) ans string cluster
	public List getAllParameters() {
		// Builds a flat list and, as a side effect, sets pageTitle on every parameter it adds.
		// Parameters that are neither ParameterADV nor SimpleParameter are left out.
		List list = new ArrayList();
		addParamList(list, paramList);
		return list;
	}

	private void addParamList(List list, List listToExpand) {
		for (Iterator it1 = listToExpand.iterator(); it1.hasNext();) {
			Parameter elem = (Parameter) it1.next();
			// The page of the registered element is the fallback title for the parameters it
			// expands into.
			Page page = getPageForParameter(elem);
			if (elem instanceof ParameterADV) {
				ParameterADV adv = (ParameterADV) elem;
				// Internal parameters of a ParameterADV are added without a duplicate check.
				for (Iterator ita = adv.getInternalParam().iterator(); ita.hasNext();) {
					SimpleParameter pi = (SimpleParameter) ita.next();
					setPageTitle(pi, page);
					list.add(pi);
				}
			} else if (elem instanceof SimpleParameter) { //simple
				SimpleParameter param = (SimpleParameter) elem;
				setPageTitle(param, page);
				//verify is part of multi parameter
				if (param.hasParent() && param.getParent() instanceof MultiParameter) {
					MultiParameter mp = (MultiParameter) param.getParent();
					for (Iterator itm = mp.getChildParameters().iterator(); itm.hasNext();) {
						Parameter p = (Parameter) itm.next();
						setPageTitle(p, page);
						if (!list.contains(p)) {
							list.add(p);
						}
					}
				} else {
					setPageTitle(param, page);
					list.add(param);
				}
			}
		}
	}

	/**
	  * Sets the page title of the parameter; the inner page of the parameter
	  * takes precedence over the given page
	  */
	private void setPageTitle(Parameter param, Page page) {
		// The title stays empty when neither the parameter's own page nor the given page is found.
		String title = "";
		//search proper intern title page
		Page pp = getPageForParameter(param);
		if (pp != null) {
			title = pp.getTitle();
		} else if (page != null) {
			title = page.getTitle();
		}
		param.pageTitle = title;
	}

	/**
	 * Wrapper method to get the page with the parameter
	 */
	public Page getPageForParameter(Parameter param) {
		// Throws if rootPage has not been set yet.
		return rootPage.getPageForParameter(param);
	}

	public java.lang.String getXml() {
		return xml;
	}

	public void setXml(java.lang.String newXml) {
		this.xml = newXml;
	}

	public List<UleParameter> getListUleParameter(String uleTemplate) {
		return listUleParameterMap.get(uleTemplate);
	}

	public void setListUleParameter(String uleTemplate, List<UleParameter> listUleParameter) {
		listUleParameterMap.put(uleTemplate, listUleParameter);
	}

	public void resetListUleParameter() {
		// Lists already handed out stay with their callers; only this configuration's lookups
		// start empty.
		listUleParameterMap = new HashMap<String, List<UleParameter>>();
	}

	//	simple test only
	public static void main(String[] args) throws Exception {
		String xml = "config_HERON D130 MASK_1.0.0.00.xml";
		// Parses the named configuration file through ConfigurationFactory.elabConfig as a
		// standalone check.
		ConfigurationFactory.elabConfig(xml);
		System.out.println("end");

	}

}
