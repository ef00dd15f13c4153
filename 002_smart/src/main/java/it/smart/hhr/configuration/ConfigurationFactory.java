/*
 * Builds a Configuration object for a device model from an XML description, loaded from the
 * classpath or from a file path. elabConfig is the only entry point that parses: it fills the
 * configuration in a fixed order (code tables, parameters, groups and messages, pages, rules,
 * print and image-capture settings, memory-map options), because each later step looks up names
 * the earlier steps registered. The steps share the static fields conf, document, theCodeTable and
 * driveLicenseCodeTable as working state for one build, and end() resets them afterwards. Both
 * public builders are synchronized on the class, so only one build uses that state at a time.
 * Finished configurations are kept in cacheConfig, keyed by the XML path string.
 */
package it.smart.hhr.configuration;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.parametertype.FieldProperty;
import it.smart.hhr.configuration.parametertype.ParameterADV;
import it.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import it.smart.hhr.configuration.parametertype.ParameterCharHex;
import it.smart.hhr.configuration.parametertype.ParameterCommand;
import it.smart.hhr.configuration.parametertype.ParameterDriverLicense;
import it.smart.hhr.configuration.parametertype.ParameterHexIntRange;
import it.smart.hhr.configuration.parametertype.ParameterIntEnum;
import it.smart.hhr.configuration.parametertype.ParameterIntRange;
import it.smart.hhr.configuration.parametertype.ParameterScanCode;
import it.smart.hhr.configuration.parametertype.ParameterStringETX;
import it.smart.hhr.configuration.parametertype.ParameterStringFilledHexRange;
import it.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import it.smart.hhr.configuration.parametertype.SpecialValue;
import it.smart.hhr.configuration.rules.Actions.ActionRule;
import it.smart.hhr.configuration.rules.Actions.SetActualValueTo;
import it.smart.hhr.configuration.rules.Conditions.Condition;
import it.smart.hhr.configuration.rules.Conditions.EqualTo;
import it.smart.hhr.configuration.rules.Conditions.Equation;
import it.smart.hhr.configuration.rules.Conditions.MultiEqualTo;
import it.smart.hhr.configuration.rules.Conditions.NotEqualTo;
import it.smart.hhr.configuration.rules.Rule;
import it.smart.hhr.configuration.rules.RuleTest;
import it.smart.hhr.configuration.tableref.TableRefEnum;
import it.smart.hhr.configuration.tableref.TableRefHexRange;
import it.smart.hhr.configuration.tableref.TableRefIntRange;
import it.smart.util.BarCodeInfo;
import it.smart.util.LRes;
import it.smart.util.SmartException;
import it.smart.util.SmartUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ConfigurationFactory {

	/**
	 * Log4j category for this class.
	 */
	static Category log = Category.getInstance(ConfigurationFactory.class.getName());
	/**
	 * Configuration under construction; set at the start of elabConfig and cleared by end(), so it
	 * is only meaningful during a build.
	 */
	private static Configuration conf;
	/**
	 * Maps an element's name attribute to its untrimmed text for every codeTable element; postCode
	 * attributes and CodeIdOMNIPLANAR values are resolved through it.
	 */
	private static Hashtable theCodeTable = new Hashtable();
	/**
	 * Maps the element name to its untrimmed text for every driverLicenseTable element; read by
	 * createDriverLicenseParameter.
	 */
	private static Hashtable<String, String> driveLicenseCodeTable = new Hashtable<>();
	/**
	 * Parsed XML of the configuration being built; every elab step queries it with XPath.
	 */
	private static Document document;
	/**
	 * Built configurations keyed by the exact path string given to elabConfig; two spellings of
	 * the same file count as different keys.
	 */
	private static Map cacheConfig = new HashMap<>();

	/**
	 * Returns the cached configuration for this path, or parses it with elabConfig, which stores
	 * the new object in cacheConfig itself. The local conf shadows the static field of the same
	 * name.
	 */
	public static synchronized Configuration elabConfigCache(String xml) throws Exception {
		Configuration conf = (Configuration) cacheConfig.get(xml);
		if (conf == null) {
			conf = elabConfig(xml);
		}
		return conf;
	}

	/**
	 * Parses the XML at the given path into a new Configuration. The order of the elab calls
	 * matters: parameters need the tables, messages and pages need the parameters, and pages need
	 * the messages.
	 */
	public static synchronized Configuration elabConfig(String xml) throws Exception {
		conf = new Configuration();
		conf.setXml(xml);
		// The object goes into the cache before any parsing, so a later elabConfigCache call with
		// the same path returns this instance.
		cacheConfig.put(xml, conf);

		document = getDocument(xml);

		/*------------------get the name of the device---------------------*/
		Node device = document.selectSingleNode("//device");
		conf.model = device.valueOf("@name");
		conf.releaseSW = device.valueOf("@releaseSW");
		String museo = device.valueOf("@type");
		// Only the exact, case-sensitive value "museo" switches museo mode; the flag must be set
		// before elabParameter, because "adv" parameters and hex tables read conf.museo.
		if (museo != null && museo.equals("museo"))
			conf.museo = true;
		String museoSubType = device.valueOf("@subtype");
		if (museoSubType != null && museoSubType.equals("2D"))
			conf.museo2D = true;

		// defaultString turns a null attribute value into "", so the equals call below cannot
		// fail; only the exact text "true" sets the flag.
		String disableImageCapture = StringUtils.defaultString(device.valueOf("@disableImageCapture"));
		if (disableImageCapture.equals("true"))
			conf.disableImageCapture = true;

		String disableOnDecodeLabel = StringUtils.defaultString(device.valueOf("@disableOnDecodeLabel"));
		if (disableOnDecodeLabel.equals("true"))
			conf.disableOnDecodeLabel = true;

		/*------------------get the tables---------------------*/
		elabCodeList();

		/*------------------get the parameters---------------------*/
		elabParameter();

		/*------------------get the message---------------------*/
		elabMessages();

		/*------------------get the pages---------------------*/
		elabPages();
		// The basic page tree is optional; elabBasicPages does nothing when rootBasicPage is
		// absent.
		elabBasicPages();

		/*------------------get the rules---------------------*/
		elabRules();
		elabRuleSet();
		// Runs after all rules are attached and raises a SmartException if any ruleTest fails on
		// the default values, which aborts the build.
		elabRuleTest();

		/*---------------print configuration---------------------*/
		elabPrintConf();
		// Reads a comma-separated list of parameter names and keeps only those that are defined.
		elabImageCaptureParamas();

		/*---------------------read memory RS232 ---------*/
		Node readConfNode = document.selectSingleNode("/device/memoryMap/ReadMemoryMap");
		if (readConfNode != null) {
			ReadMemoryMapSet rmm = new ReadMemoryMapSet();
			rmm.rs232 = readConfNode.valueOf("@RS232");
			rmm.txCmd = readConfNode.valueOf("@txCmd");
			// Blank or missing command attributes fall back to the fixed defaults "$+ZZ0$-" for
			// transmit and "$+ZZ1" for receive.
			if (StringUtils.isBlank(rmm.txCmd)) {
				rmm.txCmd = "$+ZZ0$-";
			}
			rmm.rxCmd = readConfNode.valueOf("@rxCmd");
			if (StringUtils.isBlank(rmm.rxCmd)) {
				rmm.rxCmd = "$+ZZ1";
			}
			try {
				// parseBoolean yields true only for "true" in any letter case and false for
				// anything else, including an empty value.
				rmm.waitRxCmd = Boolean.parseBoolean(readConfNode.valueOf("@waitRxCmd"));
			} catch (Exception x) {
			}
			conf.readConfRS232 = rmm;
		}

		readConfNode = document.selectSingleNode("/device/memoryMap/codeSelectionSlots");
		if (readConfNode != null) {
			conf.codeSelectionSlots = readConfNode.valueOf("@value");
		}

		// The result is held in a local because end() sets the static conf to null before the
		// method returns.
		Configuration confRet = conf;
		Iterator i = conf.getParameterList().iterator();
		while (i.hasNext()) {
			Parameter p = (Parameter) i.next();
			// Copies the device-wide museo flag into every parameter, including the children of
			// multi parameters and the pack parameters.
			p.museo = conf.museo;
		}

		end();
		return confRet;
	}

	/**
	 * Resets the shared build state. The code tables are replaced with new objects instead of
	 * being cleared, so the tables handed to the finished configuration through its setters are
	 * not emptied by the next build.
	 */
	private static void end() {
		conf = null;
		theCodeTable = new Hashtable();
		driveLicenseCodeTable = new Hashtable<>();
		document = null;
	}

	/**
	 * Builds the main page tree from the page children of rootPage. A document without rootPage
	 * fails here with a NullPointerException, unlike rootBasicPage, which is optional.
	 */
	private static void elabPages() throws NumberFormatException {
		Node nodeRoot = (Node) document.selectSingleNode("/device/rootPage");
		Page rootPage = new Page();
		conf.rootPage = rootPage;
		List pagesNodes = nodeRoot.selectNodes("page");
		Iterator it1 = pagesNodes.iterator();
		while (it1.hasNext()) {
			Node node = (Node) it1.next();
			elabPage(rootPage, node);
		}
	}

	/**
	 * Fills one page from its node and recurses into nested page elements, so the tree has the
	 * same depth as the XML. Child elements are handled in document order, which sets the order of
	 * labels, fields and subpages inside the page.
	 */
	private static void elabPage(Page page, Node node) {
		String name = node.valueOf("@name");
		page.setName(name);
		page.setTitle(node.valueOf("@title"));
		page.setPanel(node.valueOf("@panel"));
		page.setFileUleTemplate(node.valueOf("@file"));
		String protection = node.valueOf("@protection");
		if (StringUtils.isNotBlank(protection))
			page.setProtection(protection);

		String tocId = node.valueOf("@tocId");
		// Without a tocId the page name doubles as help id, e.g. name "Symbologies" gives help id
		// "Symbologies".
		if (StringUtils.isBlank(tocId)) {
			tocId = name;
		}
		page.setHelpId(tocId);

		List nodes = node.selectNodes("*");
		Iterator it1 = nodes.iterator();
		while (it1.hasNext()) {
			Node subNode = (Node) it1.next();
			String nodeName = subNode.getName();
			if (nodeName.equals("page")) {
				Page subPage = new Page();
				// The subpage is attached first and built afterwards; a developer-only subpage is
				// removed again once its own attributes are known, unless the application runs in
				// developer mode.
				page.pages.add(subPage);
				elabPage(subPage, subNode);
				if (subPage.isDeveloper() && !ApplicationStatus.isDeveloper())
					page.pages.remove(subPage);
				continue;
			}
			if (nodeName.equals("label")) {
				String title = subNode.valueOf("@text");
				page.add(title);
				continue;
			}
			if (nodeName.equals("field")) {
				String field = subNode.valueOf("@name");
				Parameter parameter = conf.getParameterByName(field);
				// A field naming an unknown parameter is skipped instead of adding an empty entry.
				if (parameter != null)
					page.add(parameter);
				continue;
			}
			if (nodeName.equals("pageMessage")) {
				String message = subNode.valueOf("@name");
				// Messages must already be loaded by elabMessages, which runs before the pages.
				page.pageMessages.add(conf.getMessage(message));
				continue;
			}
		}
	}

	/**
	 * Builds the optional basic page tree with the same rules as elabPages; when rootBasicPage is
	 * missing, rootBasicPage of the configuration stays unset.
	 */
	private static void elabBasicPages() throws NumberFormatException {
		Node nodeRoot = (Node) document.selectSingleNode("/device/rootBasicPage");
		if (nodeRoot != null) {
			Page rootBasicPage = new Page();
			conf.rootBasicPage = rootBasicPage;
			List pagesNodes = nodeRoot.selectNodes("page");
			Iterator it1 = pagesNodes.iterator();
			while (it1.hasNext()) {
				Node node = (Node) it1.next();
				elabBasicPage(rootBasicPage, node);
			}
		}
	}

	/**
	 * Same per-page logic as elabPage, recursing through elabBasicPage so that nested pages of the
	 * basic tree stay in this method.
	 */
	private static void elabBasicPage(Page page, Node node) {
		String name = node.valueOf("@name");
		page.setName(name);
		page.setTitle(node.valueOf("@title"));
		page.setPanel(node.valueOf("@panel"));
		page.setFileUleTemplate(node.valueOf("@file"));
		String protection = node.valueOf("@protection");
		if (StringUtils.isNotBlank(protection))
			page.setProtection(protection);

		String tocId = node.valueOf("@tocId");
		if (StringUtils.isBlank(tocId)) {
			tocId = name;
		}
		page.setHelpId(tocId);

		List nodes = node.selectNodes("*");
		Iterator it1 = nodes.iterator();
		while (it1.hasNext()) {
			Node subNode = (Node) it1.next();
			String nodeName = subNode.getName();
			if (nodeName.equals("page")) {
				Page subPage = new Page();
				page.pages.add(subPage);
				elabBasicPage(subPage, subNode);
				if (subPage.isDeveloper() && !ApplicationStatus.isDeveloper())
					page.pages.remove(subPage);
				continue;
			}
			if (nodeName.equals("label")) {
				String title = subNode.valueOf("@text");
				page.add(title);
				continue;
			}
			if (nodeName.equals("field")) {
				String field = subNode.valueOf("@name");
				Parameter parameter = conf.getParameterByName(field);
				if (parameter != null)
					page.add(parameter);
				continue;
			}
			if (nodeName.equals("pageMessage")) {
				String message = subNode.valueOf("@name");
				page.pageMessages.add(conf.getMessage(message));
				continue;
			}
		}
	}

	/**
	 * Fills the barcode lists printed before and after a configuration sheet. A missing pre or
	 * post section gives default entries; a present one is read child by child in document order.
	 */
	private static void elabPrintConf() {
		Node nodePre = (Node) document.selectSingleNode("//printConf/pre");
		if (nodePre == null) {
			// Default pre list: a restore-defaults code "$+$*" followed by an enter-configuration
			// code "$+", each named with a localized resource string.
			BarCodeInfo b = new BarCodeInfo();
			b.setName(LRes.getString("RESTORE_DEFAULT"));
			b.setValue("$+$*");
			conf.prePrintConf.add(b);
			b = new BarCodeInfo();
			b.setName(LRes.getString("ENTER_CONFIG"));
			b.setValue("$+");
			conf.prePrintConf.add(b);
		} else {
			List nodeList = nodePre.selectNodes("*");
			Iterator it2 = nodeList.iterator();
			while (it2.hasNext()) {
				Node nodeR = (Node) it2.next();
				String nodeName = nodeR.getName();
				// A value element yields a fixed barcode; its name is both the resource key for
				// the shown label and the original name kept on the barcode. Elements with a blank
				// name are skipped.
				if ("value".equals(nodeName)) {
					String name = nodeR.valueOf("@name");
					if (StringUtils.isNotBlank(name)) {
						String title = nodeR.valueOf("@title");
						String value = nodeR.valueOf("@value");
						BarCodeInfo b = new BarCodeInfo();
						String protection = nodeR.valueOf("@protection");
						if (StringUtils.isNotBlank(protection))
							b.setProtection(protection);
						b.setName(LRes.getString(name, title));
						b.setNameOriginal(name);
						b.setValue(value);
						conf.prePrintConf.add(b);
					}
					;
				} else if ("parameterRef".equals(nodeName)) {
					String name = nodeR.valueOf("@name");
					Parameter p = conf.getParameterByName(name);
					conf.prePrintConf.add(p);
				}
			}
		}
		Node nodePost = (Node) document.selectSingleNode("//printConf/post");
		// Default post list: a single exit-configuration code "$-".
		if (nodePost == null) {
			BarCodeInfo b = new BarCodeInfo();
			b = new BarCodeInfo();
			b.setName(LRes.getString("EXIT_CONFIG"));
			b.setValue("$-");
			conf.postPrintConf.add(b);
		} else {
			List nodeList = nodePost.selectNodes("*");
			Iterator it2 = nodeList.iterator();
			while (it2.hasNext()) {
				Node nodeR = (Node) it2.next();
				String nodeName = nodeR.getName();
				if ("value".equals(nodeName)) {
					String name = nodeR.valueOf("@name");
					if (StringUtils.isNotBlank(name)) {
						String title = nodeR.valueOf("@title");
						String value = nodeR.valueOf("@value");
						BarCodeInfo b = new BarCodeInfo();
						String protection = nodeR.valueOf("@protection");
						if (StringUtils.isNotBlank(protection))
							b.setProtection(protection);
						b.setName(LRes.getString(name, title));
						b.setNameOriginal(name);
						b.setValue(value);
						conf.postPrintConf.add(b);
					}
					;
				} else if ("parameterRef".equals(nodeName)) {
					String name = nodeR.valueOf("@name");
					Parameter p = conf.getParameterByName(name);
					conf.postPrintConf.add(p);
				}
			}
		}
	}

	/**
	 * Reads a comma-separated list of names, e.g. " gain, exposure" gives "gain" and "exposure"
	 * after trimming, and stores only the names that resolve to a defined parameter, not the
	 * parameter objects.
	 */
	private static void elabImageCaptureParamas() throws Exception {
		Node nodeImageCapture = document.selectSingleNode("/device/ImageCaptureParamas");
		if (nodeImageCapture != null) {
			String s = nodeImageCapture.getText();
			if (s != null) {
				String[] sa = s.split(",");
				if (sa != null) {
					for (String pName : sa) {
						if (pName != null) {
							pName = pName.trim();
							Parameter p = conf.getParameterByName(pName);
							if (p != null)
								conf.getImageCaptureParamas().add(pName);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks every ruleTest element against the parameters' default values and collects all
	 * failures before reporting, so a single exception names every unsatisfied test.
	 */
	private static void elabRuleTest() throws Exception {
		Node nodeRule;

		List ruleList, rulesUnsatisfied = new ArrayList();
		ruleList = document.selectNodes("//ruleTest");
		Iterator it2 = ruleList.iterator();
		while (it2.hasNext()) {
			nodeRule = (Node) it2.next();

			String left = nodeRule.valueOf("@left");
			// The attribute is spelled rigth in the XML and must be written that way in
			// configuration files.
			String rigth = nodeRule.valueOf("@rigth");
			String condition = nodeRule.valueOf("@condition");

			Parameter leftP = conf.getParameterByName(left);
			Parameter rigthP = conf.getParameterByName(rigth);

			RuleTest rt = new RuleTest();
			rt.setCondition(condition);
			rt.setLeft(leftP);
			rt.setRigth(rigthP);
			// A failing test is recorded as its raw text, e.g. left "A", condition "lessThan",
			// rigth "B" gives "A lessThan B".
			if (!rt.test()) {
				String text = left + " " + condition + " " + rigth;
				rulesUnsatisfied.add(text);
			}
		}
		if(rulesUnsatisfied.size() > 0) {
			// Joins the failures with HTML line breaks, e.g. two failures give "RuleSet <br>- A
			// lessThan B<br>- C equalTo D<br>is unsatisfied with default value".
			String text = "RuleSet <br>- ";
			text += StringUtils.join(rulesUnsatisfied.iterator(), "<br>- ");
			text += "<br>is unsatisfied with default value";
			throw new SmartException(text);
		}
	}

	/**
	 * Turns each ruleSet element into rules that set target parameters to fixed values. One
	 * condition object is built per ruleSet and shared by every rule made from it; conditions
	 * other than equalTo, notEqualTo and multiEqualTo leave conditionRule null, and the element is
	 * ignored.
	 */
	private static void elabRuleSet() {
		Node nodeRule;
		Iterator it2;
		List ruleList, valueList;
		Iterator it3;

		ruleList = document.selectNodes("//ruleSet");
		it2 = ruleList.iterator();
		while (it2.hasNext()) {
			// Condition nodes
			nodeRule = (Node) it2.next();
			String strCondition = nodeRule.valueOf("@condition");
			String sender = nodeRule.valueOf("@sender");

			Condition conditionRule = null;

			/*------------------get the value Condition---------------------*/
			if (strCondition.equals("equalTo")) {
				conditionRule = new EqualTo();
				valueList = nodeRule.selectNodes("value");
				it3 = valueList.iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();
					// Values are trimmed, so whitespace around the text of a value element does
					// not take part in the comparison.
					String value = nodeV.getText().trim();
					conditionRule.addValue(value);
				}
			} else if (strCondition.equals("notEqualTo")) {
				conditionRule = new NotEqualTo();
				valueList = nodeRule.selectNodes("value");
				it3 = valueList.iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();
					String value = nodeV.getText().trim();
					conditionRule.addValue(value);
				}
			} else if (strCondition.equals("multiEqualTo")) {
				conditionRule = new MultiEqualTo();
				// Both maps are keyed by the read attribute: params holds the parameter to watch,
				// vals the value it must have; a repeated read name keeps only the last value.
				HashMap params = new HashMap();
				HashMap vals = new HashMap();
				// get attribut of condition
				for (Node nodeV : (List<Node>) nodeRule.selectNodes("value")) {
					String value = nodeV.getText().trim();
					String paramName = nodeV.valueOf("@read");
					params.put(paramName, conf.getParameterByName(paramName));
					vals.put(paramName, value);
				}
				conditionRule.addValueParamList(params, vals);
			}

			if (conditionRule != null) {
				for (Node nodeV : (List<Node>) nodeRule.selectNodes("target")) {
					SetActualValueTo actionRule = null;
					String targetName = nodeV.valueOf("@name");
					String valueTo = nodeV.valueOf("@value");
					String action = nodeV.valueOf("@action");
					// Only action "SetValue" is supported; a target with any other action is
					// skipped. The action object is shared by all senders of that target.
					if (action.equals("SetValue")) {
						actionRule = new SetActualValueTo();
						actionRule.setActualValueTo(valueTo);
					}
					if (actionRule == null) {
						continue;
					}
					// The sender attribute may list several names separated by ";"; each sender
					// gets its own Rule for the same target, condition and action.
					String senders[] = SmartUtil.splitAndTrim(sender, ";");
					Parameter paramTarget = conf.getParameterByName(targetName);
					for (String senderName : senders) {
						Parameter paramSender = conf.getParameterByName(senderName);
						Rule rule = new Rule(paramSender, paramTarget, conditionRule, actionRule);
						// Each sender name must resolve to a parameter, since addRule is called on
						// the lookup result without a check.
						paramSender.addRule(rule);
					}
				}
			}

		}
	}

	/**
	 * Turns each rule element into Rule objects attached to the sending parameters. The action
	 * comes from the static ActionRule.actions map keyed by the action attribute, and one
	 * condition object is shared by all rules built from the element.
	 */
	private static void elabRules() {
		Node nodeRule;
		Iterator it2;
		List ruleList, valueList;

		ruleList = document.selectNodes("//rule");
		it2 = ruleList.iterator();
		while (it2.hasNext()) {
			nodeRule = (Node) it2.next();
			String strCondition = nodeRule.valueOf("@condition");
			String strAction = nodeRule.valueOf("@action");
			String sender = nodeRule.valueOf("@sender");
			String target = nodeRule.valueOf("@target");

			Condition conditionRule = null;
			ActionRule actionRule;

			/*------------------get the value Condition---------------------*/
			if (strCondition.equals("equalTo")) {
				conditionRule = new EqualTo();
				valueList = nodeRule.selectNodes("value");
				Iterator it3 = valueList.iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();
					String value = nodeV.getText().trim();
					conditionRule.addValue(value);
				}
			} else if (strCondition.equals("notEqualTo")) {
				conditionRule = new NotEqualTo();
				valueList = nodeRule.selectNodes("value");
				Iterator it3 = valueList.iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();
					String value = nodeV.getText().trim();
					conditionRule.addValue(value);
				}
			} else if (strCondition.equals("equation")) {
				// For an equation the sender attribute holds the expression; the parameter names
				// parsed from it become the senders, and names that match no parameter are
				// dropped. Example: an expression using A and an unknown X rebuilds sender as "A".
				conditionRule = new Equation();
				((Equation) conditionRule).setEquation(sender);
				String[] senders = (String[]) Equation.parseEquation(sender).toArray(new String[0]);
				List<String> l = new ArrayList<>();
				for (String senderName : senders) {
					Parameter paramSender = conf.getParameterByName(senderName);
					if (paramSender != null) {
						((Equation) conditionRule).addParameter(paramSender);
						l.add(paramSender.getName());
					}
				}
				// After this line sender is a ";"-separated list of parameter names, the same
				// shape as for the other conditions, so the code below treats all condition kinds
				// alike.
				sender = StringUtils.join(l.iterator(), ";");
			} else if (strCondition.equals("multiEqualTo")) {
				conditionRule = new MultiEqualTo();
				HashMap params = new HashMap();
				HashMap vals = new HashMap();
				// get attribut of condition
				List nodeValueList = nodeRule.selectNodes("value");
				Iterator it3 = nodeValueList.iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();
					String value = nodeV.getText().trim();
					String paramName = nodeV.valueOf("@read");
					params.put(paramName, conf.getParameterByName(paramName));
					vals.put(paramName, value);
				}
				conditionRule.addValueParamList(params, vals);
			}

			if (conditionRule != null) {
				actionRule = (ActionRule) ActionRule.actions.get(strAction);
				String senders[] = SmartUtil.splitAndTrim(sender, ";");
				for (String senderName : senders) {
					ArrayList psList;
					// A "*" after the first character makes the name a prefix: all stars are
					// removed and the rest is matched literally, e.g. "Code*" becomes the pattern
					// ^\QCode\E.*$. A name that starts with "*" is looked up as a plain name.
					if (senderName.indexOf("*") > 0) {
						senderName = senderName.replaceAll("\\*", "");
						psList = conf.getParameterListByPattern("^" + Pattern.quote(senderName) + ".*$");
					} else {
						Parameter paramSender = conf.getParameterByName(senderName);
						psList = new ArrayList();
						psList.add(paramSender);
					}
					// Targets are split again for each sender, and every sender in psList is
					// paired with every target in ptList, so "A;B" and "X;Y" give four rules.
					String targets[] = SmartUtil.splitAndTrim(target, ";");
					for (String targetName : targets) {
						ArrayList ptList;
						boolean wildTarget = targetName.indexOf("*") > 0;
						if (wildTarget) {
							targetName = targetName.replaceAll("\\*", "");
							ptList = conf.getParameterListByPattern("^" + Pattern.quote(targetName) + ".*$");
						} else {
							Parameter paramTarget = conf.getParameterByName(targetName);
							ptList = new ArrayList();
							ptList.add(paramTarget);
						}
						for (Parameter pt : (ArrayList<Parameter>) ptList) {
							for (Parameter ps : (ArrayList<Parameter>) psList) {
								// Null senders are skipped. A null target from an unknown plain
								// name still gets a rule. With a wildcard target a sender is never
								// its own target.
								if (ps != null && !(wildTarget && ps == pt)) {
									Rule rule = new Rule(ps, pt, conditionRule, actionRule);
									ps.addRule(rule);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the tables of the tableList section into TableRef objects, registered in conf by name
	 * and looked up later by the parameter builders. Because it runs first in elabConfig, the code
	 * tables are complete before any parameter or postCode is resolved.
	 */
	private static void elabCodeList() throws NumberFormatException {
		Node node, node2;
		Iterator it1, it2, it21, it3, it4;
		List nodeList, element;
		// Clearing is needed when the tables still hold entries; after end() they are new and
		// empty.
		theCodeTable.clear();
		driveLicenseCodeTable.clear();

		nodeList = document.selectNodes("/device/tableList/codeTable");
		it1 = nodeList.iterator();
		while (it1.hasNext()) {
			node = (Node) it1.next();
			String name = node.valueOf("@name");
			TableRefEnum tableref = new TableRefEnum();
			tableref.name = name;

			conf.addTabelRef(tableref);
			element = node.selectNodes("element");
			it2 = element.iterator();
			while (it2.hasNext()) {
				node2 = (Node) it2.next();
				String text = node2.getText();
				// The table keeps the trimmed text while theCodeTable keeps the raw text, so
				// surrounding whitespace survives in postCode values taken from the map.
				tableref.valueList.add(text.trim());
				String nameCD = node2.valueOf("@name");
				theCodeTable.put(nameCD, text);
			}
			// The same shared map is handed over once per codeTable element, so it ends up holding
			// the codes of all codeTable elements together; a name repeated across tables keeps
			// the last text.
			conf.setTheCodeTable(theCodeTable);
		}

		// adding code Table for DriverLicense
		nodeList = document.selectNodes("/device/tableList/driverLicenseTable");
		it2 = nodeList.iterator();
		while (it2.hasNext()) {
			node = (Node) it2.next();
			String name = node.valueOf("@name");
			TableRefEnum tableref = new TableRefEnum();
			tableref.name = name;

			conf.addTabelRef(tableref);
			element = node.selectNodes("element");
			it21 = element.iterator();
			while (it21.hasNext()) {
				node2 = (Node) it21.next();
				String text = node2.getText();
				tableref.valueList.add(text.trim());
				String nameCD = node2.valueOf("@name");
				// Driver-license codes go to their own map, kept apart from theCodeTable.
				driveLicenseCodeTable.put(nameCD, text);
			}
			conf.setDriverLicenseCodeTable(driveLicenseCodeTable);
		}

		nodeList = document.selectNodes("/device/tableList/table");
		it3 = nodeList.iterator();
		while (it3.hasNext()) {
			node = (Node) it3.next();
			String name = node.valueOf("@name");
			TableRefEnum tableref = new TableRefEnum();
			tableref.name = name;

			conf.addTabelRef(tableref);
			element = node.selectNodes("element");
			it21 = element.iterator();
			while (it21.hasNext()) {
				node2 = (Node) it21.next();
				String text = node2.getText();
				// Plain tables keep value and display name in two parallel lists with the same
				// index; the enum parameter builders read both lists by index.
				tableref.valueList.add(text.trim());
				tableref.viewList.add(node2.valueOf("@name"));
			}
		}
		nodeList = document.selectNodes("/device/tableList/integerRangeTable");
		it4 = nodeList.iterator();
		while (it4.hasNext()) {
			node = (Node) it4.next();
			String name = node.valueOf("@name");
			TableRefIntRange tableref = new TableRefIntRange();
			tableref.name = name;

			conf.addTabelRef(tableref);
			String minS = node.valueOf("@min");
			String maxS = node.valueOf("@max");
			// Integer range bounds are decimal, e.g. min "0" and max "255"; a missing or
			// non-numeric bound throws NumberFormatException.
			tableref.setMin(Integer.parseInt(minS));
			tableref.setMax(Integer.parseInt(maxS));
		}

		nodeList = document.selectNodes("/device/tableList/exeNumericRange");
		Iterator it5 = nodeList.iterator();
		while (it5.hasNext()) {
			node = (Node) it5.next();
			String name = node.valueOf("@name");
			// The museo flag is passed in, so it must be set before elabCodeList runs.
			TableRefHexRange tableref = new TableRefHexRange(conf.museo);

			tableref.name = name;

			conf.addTabelRef(tableref);
			String minS = node.valueOf("@min");
			String maxS = node.valueOf("@max");

			// Bounds are hex text, and the width of the generated values is the number of
			// characters of max as written. Example: min "20" max "7E" gives 95 values from "20"
			// to "7E"; min "0" max "0FF" gives width 3, so 10 becomes "00A".
			int maxLen = maxS.length();
			int min = Integer.valueOf(minS, 16);
			int max = Integer.valueOf(maxS, 16);
			// hex values, left-padded with zeros to the length of max
			for (int i = min; i <= max; i++) {
				// Integer.toString with radix 16 gives lower-case digits, so values are turned to
				// upper case to match the hex text of the XML.
				String val = Integer.toString(i, 16).toUpperCase();

				StringBuffer zeri = new StringBuffer();

				for (int j = val.length(); j < maxLen; j++) {
					zeri.append('0');
				}
				tableref.valueList.add(zeri.toString() + val);
			}
		}
	}

	/**
	 * Creates all parameters and registers them in conf in document order: simple ones first, then
	 * multi parameters with their children, then pack parameters. Pack parameters can therefore
	 * refer to any simple, child or multi parameter and to packs declared before them.
	 */
	private static void elabParameter() throws Exception {
		Node node, nodesingol;
		Iterator it1, its, it2, it3;
		List nodeList;
		SimpleParameter vsp;

		nodeList = document.selectNodes("/device/parameters/parameter");
		it1 = nodeList.iterator();
		while (it1.hasNext()) {
			node = (Node) it1.next();

			vsp = createSimpleParameter(node);
			conf.addParameter(vsp);
		}

		nodeList = document.selectNodes("/device/parameters/multiParameter");
		it2 = nodeList.iterator();
		while (it2.hasNext()) {
			node = (Node) it2.next();
			MultiParameter mvsp = createMultiParameter(node);

			List nodeList2 = node.selectNodes("singleParameter");

			its = nodeList2.iterator();
			while (its.hasNext()) {
				nodesingol = (Node) its.next();
				vsp = createSimpleParameter(nodesingol);

				mvsp.addChildParameter(vsp);
				// Children are registered as ordinary parameters as well, so they can be found by
				// name, and before their parent, which is added once all children are attached.
				conf.addParameter(vsp);
			}

			conf.addParameter(mvsp);
		}

		nodeList = document.selectNodes("/device/parameters/packParameter");
		it3 = nodeList.iterator();
		while (it3.hasNext()) {
			node = (Node) it3.next();
			PackParameter packParam = createPackParameter(node);

			List nodeList2 = node.selectNodes("parameterRef");

			its = nodeList2.iterator();
			while (its.hasNext()) {
				nodesingol = (Node) its.next();
				String nameP = nodesingol.valueOf("@name");
				Parameter p = conf.getParameterByName(nameP);
				// A parameterRef naming an unknown parameter is skipped without error.
				if (p != null) {
					packParam.addChildParameter(p);
				}
			}
			conf.addParameter(packParam);
		}

	}

	/**
	 * Chooses the subclass from the type attribute prefix, sometimes refined by the tableRef
	 * prefix, then lets setSimpleParameterCommon fill the fields shared by all types. Example:
	 * type "int" with tableRef "CodeTable5" gives a ParameterIntEnum, type "int" with tableRef
	 * "IntegerRange1" a ParameterIntRange.
	 */
	private static SimpleParameter createSimpleParameter(Node node) throws Exception {
		String type = node.valueOf("@type");
		String tableRefName = node.valueOf("@tableRef");
		SimpleParameter vsp = null;

		// The prefixes are tested in this order; "hexInt" does not start with "int", so it reaches
		// its own branch.
		if (type.startsWith("int")) {
			if (tableRefName.startsWith("CodeTable")) {
				vsp = createSimpleParameterIntEnum(node);
			} else if (tableRefName.startsWith("IntegerRange")) {
				vsp = createSimpleParameterIntRange(node);
			}
		} else if (type.startsWith("hexInt")) {
			vsp = createSimpleParameterHexIntRange(node);
		} else if (type.startsWith("string")) {
			if (type.equals("stringETX")) {
				vsp = createSimpleParameterStringETX(node);
			} else if (type.equals("stringFilled")) {
				vsp = createSimpleParameterStringFilledHexRange(node);
			} else if (tableRefName.startsWith("exeNumericRange") || tableRefName.startsWith("CodeIdOMNIPLANAR")) {
				vsp = createSimpleParameterStringHexRange(node);
			}
		} else if (type.startsWith("char")) {
			if (tableRefName.startsWith("exeNumericRange")) {
				vsp = createSimpleParameterCharHex(node);
			}
		} else if (type.startsWith("command")) {
			vsp = createSimpleParameterCommand(node);
		} else if (type.startsWith("enum")) {
			vsp = createSimpleParameterIntEnumCodeTable(node);
		} else if (type.startsWith("DriverLicense")) {
			vsp = createDriverLicenseParameter(node);
		} else if (type.startsWith("adv")) {
			// The adv type has two implementations chosen by the device-wide museo flag read
			// earlier from the device element.
			if (conf.museo) {
				vsp = createSimpleParameterADVMuseo(node);
			} else {
				vsp = createSimpleParameterADV(node);
			}
		} else if (type.startsWith("scancode")) {
			vsp = createSimpleParameterScanCode(node);
		}
		// unknown type or table
		if (vsp == null) {
			// Any type or table combination without a branch, e.g. type "int" with an unrecognised
			// table, becomes a plain SimpleParameter.
			vsp = createSimpleParameterDefault(node);
		}
		vsp = setSimpleParameterCommon(vsp, node);

		return vsp;

	}

	/**
	 * Builds the parent of a multiParameter from its own attributes; children are attached by
	 * elabParameter.
	 */
	private static MultiParameter createMultiParameter(Node node) {
		MultiParameter p = new MultiParameter();

		String sendToDevice = node.valueOf("@sendToDevice");

		SimpleParameter vsp = null;
		// Only the text "false", in any letter case, turns sending off; a missing attribute leaves
		// the default of MultiParameter.
		if ("false".equalsIgnoreCase(sendToDevice)) {
			p.setSendToDevice(false);
		}

		String name = node.valueOf("@name");
		p.setName(name);

		String protection = node.valueOf("@protection");

		p.setProtection(protection);

		String code = node.valueOf("@code");
		p.setCode(code);

		String writeCode = node.valueOf("@write");
		// A write code is stored only when it contains non-blank text, and then trimmed.
		if (writeCode != null && writeCode.trim().length() > 0) {
			p.setWriteCode(writeCode.trim());
		}

		String context = node.valueOf("@context");
		if (context == null) {
			context = "";
		}
		p.setContext(context);

		String postCode = node.valueOf("@postCode");
		if (postCode != null) {
			// The attribute holds a code name, replaced here by the code text from theCodeTable; a
			// name not in the table gives null.
			postCode = (String) theCodeTable.get(postCode);
		} else {
			postCode = "";
		}
		p.setPostCode(postCode);
		return p;
	}

	/**
	 * Builds a packParameter from its attributes; elabParameter attaches the referenced members
	 * afterwards.
	 */
	private static PackParameter createPackParameter(Node node) {
		PackParameter p = new PackParameter();

		String name = node.valueOf("@name");
		p.setName(name);

		String sendToDevice = node.valueOf("@sendToDevice");
		if ("false".equalsIgnoreCase(sendToDevice)) {
			p.setSendToDevice(false);
		}

		String protection = node.valueOf("@protection");

		p.setProtection(protection);

		String code = node.valueOf("@code");
		p.setCode(code);

		String postCode = node.valueOf("@postCode");
		if (postCode != null) {
			postCode = (String) theCodeTable.get(postCode);
		} else {
			postCode = "";
		}
		p.setPostCode(postCode);
		// preCmd and postCmd are passed through as read from the XML.
		String preCmd = node.valueOf("@preCmd");
		p.setPreCmd(preCmd);
		String postCmd = node.valueOf("@postCmd");
		p.setPostCmd(postCmd);
		return p;
	}

	/**
	 * Loads parameter groups and then messages. Groups hold only names and are stored unvalidated;
	 * they must be loaded first because messages expand groupParameterRef through them.
	 */
	private static void elabMessages() {

		Node node, node2;
		Iterator it1, it2;
		List nodeList, paramList;
		nodeList = document.selectNodes("/device/groupParameters/groupParameter");
		it1 = nodeList.iterator();
		while (it1.hasNext()) {
			node = (Node) it1.next();
			String groupName = node.valueOf("@name");
			List paramaNameList = new ArrayList();
			paramList = node.selectNodes("parameterRef");
			it2 = paramList.iterator();
			while (it2.hasNext()) {
				node2 = (Node) it2.next();
				String name = node2.valueOf("@name");
				paramaNameList.add(name);
			}
			conf.addParameterGroup(groupName, paramaNameList);
		}

		nodeList = document.selectNodes("/device/messages/message");
		it2 = nodeList.iterator();
		while (it2.hasNext()) {
			node = (Node) it2.next();
			Message message = new Message();

			message.setName(node.valueOf("@name"));
			message.setHeader(node.valueOf("@header"));
			message.setProtection(node.valueOf("@protection"));
			message.setTerminator(node.valueOf("@terminator"));
			message.setReadBack(StringUtils.equalsIgnoreCase("true", node.valueOf("@readBack")));

			// Each message needs a context child element; without one selectSingleNode returns
			// null and getText throws.
			message.setContext(node.selectSingleNode("context").getText());

			String context = node.selectSingleNode("context").getText();
			if (context == null) {
				context = "";
			}

			String postCode = node.valueOf("@postCode");
			// postCode is resolved through theCodeTable like for parameters; an unknown code name
			// gives null.
			message.setPostCode((String) theCodeTable.get(postCode));

			paramList = node.selectNodes("parameterSetDefault/parameterRef");
			it1 = paramList.iterator();
			while (it1.hasNext()) {
				node2 = (Node) it1.next();
				String name = node2.valueOf("@name");
				// a name starting with '*' is kept as it is
				if (name.indexOf("*") == 0) {
					message.addParameterSetDefaultName(name);
				} else {
					ArrayList prList;
					// A "*" after the first character turns the name into a regular expression
					// with ".*" for each star and literal parts quoted. A space is appended first
					// because String.split drops trailing empty strings, so without it "Code*"
					// would lose its final wildcard.
					if (name.indexOf("*") > 0) {
						name += " ";
						// Trace for "Code*": "Code* " splits into "Code" and " "; "Code" is quoted
						// and the lone space is kept, joining gives "\QCode\E.* ", trimmed to
						// "\QCode\E.*", and the pattern is ^\QCode\E.*$. For "A*B" the pattern is
						// ^\QA\E.*\QB\E$.
						String[] pregParts = name.split("\\*");
						for (int i = 0; i < pregParts.length; i++) {
							if (!pregParts[i].equals(" ")) {
								pregParts[i] = Pattern.quote(pregParts[i].trim());
							}
						}
						String pattName = StringUtils.join(pregParts, ".*").trim();
						prList = conf.getParameterListByPattern("^" + pattName + "$");
					} else {
						prList = new ArrayList();
						prList.add(conf.getParameterByName(name));
						;
					}
					// Only names matching a defined parameter are added, so a pattern that matches
					// nothing adds nothing.
					for (Parameter pr : (ArrayList<Parameter>) prList) {
						if (pr != null) {
							message.addParameterSetDefaultName(pr.getName());
						}
					}
				}
			}

			List groupList = node.selectNodes("parameterSetDefault/groupParameterRef");
			it2 = groupList.iterator();
			while (it2.hasNext()) {
				node2 = (Node) it2.next();
				String nameGroup = node2.valueOf("@name");
				// Expands a named group into its parameter names as stored by the group section
				// above, without checking them against the parameters.
				List paramsNames = conf.getParameterGroup(nameGroup);
				Iterator it3 = paramsNames.iterator();
				while (it3.hasNext()) {
					String paramName = (String) it3.next();
					message.addParameterSetDefaultName(paramName);
				}
			}

			paramList = node.selectNodes("parameterSetDefault/excludeParameterName");
			it1 = paramList.iterator();
			while (it1.hasNext()) {
				node2 = (Node) it1.next();
				String name = node2.valueOf("@name");
				ArrayList prList;
				// Exclusions support only the prefix form: stars are removed and the rest must
				// start the name, e.g. "Code*" excludes every parameter whose name begins with
				// "Code".
				if (name.indexOf("*") > 0) {
					name = name.replaceAll("\\*", "");
					prList = conf.getParameterListByPattern("^" + Pattern.quote(name) + ".*$");
				} else {
					prList = new ArrayList();
					prList.add(conf.getParameterByName(name));
				}
				for (Parameter pr : (ArrayList<Parameter>) prList) {
					if (pr != null) {
						message.excludeParameterSetDefaultName(pr.getName());
					}
				}
			}

			paramList = node.selectNodes("parameterSetValue/parameterRef");
			it1 = paramList.iterator();
			while (it1.hasNext()) {
				node2 = (Node) it1.next();
				String name = node2.valueOf("@name");
				String value = node2.valueOf("@value");
				// Fixed-value entries are stored as given, name and value, without resolving the
				// name to a parameter.
				message.addParameterSetValueName(name, value);
			}

			conf.addMessage(message);
		}

	}

	/**
	 * Fills the attributes common to all simple parameter types and finishes with init2, which
	 * runs only after the subtype builder and all common fields are done. A context child element
	 * is required on the parameter and on each specialValue.
	 */
	private static SimpleParameter setSimpleParameterCommon(SimpleParameter vsp, Node node) {
		String sendToDevice = node.valueOf("@sendToDevice");

		// Only "false", in any letter case, turns sending off.
		if ("false".equalsIgnoreCase(sendToDevice)) {
			vsp.setSendToDevice(false);
		}

		String name = node.valueOf("@name");
		vsp.setName(name);

		String context = node.selectSingleNode("context").getText();
		if (context == null) {
			context = "";
		}
		vsp.setContext(context);

		String type = node.valueOf("@type");
		vsp.setType(type);

		String protection = node.valueOf("@protection");

		vsp.setProtection(protection);

		String defaultValue = node.valueOf("@valueEncoded");
		if (defaultValue != "") {
			try {
				// The encoded form allows characters that are awkward in an XML attribute; URL
				// decoding turns "%24%2B" into "$+" and "+" into a space.
				defaultValue = URLDecoder.decode(defaultValue, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		} else {
			defaultValue = node.valueOf("@value");
		}

		String code = node.valueOf("@code");
		vsp.setCode(code);

		vsp.setActualValue(defaultValue);
		// Default and device values are read back from getActualValue, so all three match whatever
		// setActualValue stored, and a fresh parameter does not differ from the device.
		vsp.setDefaultValue(vsp.getActualValue());
		vsp.setDeviceValue(vsp.getActualValue());

		String tableRefName = node.valueOf("@tableRef");
		vsp.setTableRefName(tableRefName);

		String postCode = node.valueOf("@postCode");
		if (postCode != null) {
			// The code name becomes its code text from theCodeTable; an unknown name gives null.
			postCode = (String) theCodeTable.get(postCode);
		} else {
			postCode = "";
		}
		vsp.setPostCode(postCode);

		// The mark is set only when the attribute has text.
		String mark = node.valueOf("@mark");
		if (mark != null && mark.length() > 0) {

			vsp.setMark(mark);
		}
		List nodeValueList = node.selectNodes("specialValue");
		Iterator it2 = nodeValueList.iterator();
		while (it2.hasNext()) {
			Node node2 = (Node) it2.next();
			String nameSP = node2.valueOf("@name");
			String value = node2.valueOf("@value");
			String contextSP = node2.selectSingleNode("context").getText();

			SpecialValue siv = new SpecialValue();
			siv.setName(nameSP);
			siv.setValue(value);
			siv.setContext(contextSP);
			// Special values keep document order; each carries its own name, value and context
			// text.
			vsp.addSecialValue(siv);
		}

		// readBack is on only for "true", in any letter case.
		vsp.setReadBack(StringUtils.equalsIgnoreCase("true", node.valueOf("@readBack")));

		vsp.init2();
		return vsp;
	}

	/**
	 * Fallback for unknown types; the attributes read here do not affect the result, which is
	 * filled by setSimpleParameterCommon.
	 */
	private static SimpleParameter createSimpleParameterDefault(Node node) {
		String tableRefName = node.valueOf("@tableRef");
		String type = node.valueOf("@type");
		SimpleParameter vsp = new SimpleParameter();
		return vsp;
	}

	/**
	 * ETX strings need no type-specific setup; all their fields come from
	 * setSimpleParameterCommon.
	 */
	private static SimpleParameter createSimpleParameterStringETX(Node node) throws Exception {
		ParameterStringETX vsp = new ParameterStringETX();
		return vsp;
	}

	/**
	 * Builds a string parameter whose characters come from a hex code table or from named codes.
	 * minLen and maxLen are required decimal integers; a missing value throws
	 * NumberFormatException.
	 */
	private static SimpleParameter createSimpleParameterStringHexRange(Node node) throws Exception {
		ParameterStringHexRange vsp = new ParameterStringHexRange();
		String addSpecialKeys = node.valueOf("@addSpecialKeys");
		// Any non-empty addSpecialKeys value turns the option on; the text itself is not checked,
		// so "false" also enables it.
		if (addSpecialKeys != "") {
			vsp.addSpecialKeys = true;
		}

		String minS = node.valueOf("@minLen");
		String maxS = node.valueOf("@maxLen");

		int minLen = Integer.valueOf(minS).intValue();
		int maxLen = Integer.valueOf(maxS).intValue();

		vsp.setMinLen(minLen);
		vsp.setMaxLen(maxLen);
		String sizeLenS = node.valueOf("@formatStringLen");
		if (sizeLenS != null && sizeLenS.length() > 0) {
			try {
				int sizeLen = Integer.valueOf(sizeLenS).intValue();
				vsp.setSizeLen(sizeLen);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}

		String tableRefName = node.valueOf("@tableRef");

		String asciiS = node.valueOf("@formatLen");
		// Only the exact text "HEX" marks the length as hexadecimal.
		boolean lenHex = "HEX".equals(asciiS);
		vsp.setLenHex(lenHex);

		if (tableRefName.startsWith("exeNumericRange")) {
			// Each padded hex value from the table is turned into a view entry by HexTextField for
			// the current museo mode; codes whose view is null are left out of the list.
			TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefName);

			for (Iterator it1 = vsTable.valueList.iterator(); it1.hasNext();) {
				String value = (String) it1.next();
				ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
				if (vv.getView() != null)
					vsp.listForView.add(vv);
			}
		} else if (tableRefName.startsWith("CodeIdOMNIPLANAR")) {
			// For CodeIdOMNIPLANAR each value element names a code in theCodeTable; names not
			// found are skipped, and at least one value element is required.
			List nodeValueList = node.selectNodes("value");
			if (nodeValueList.isEmpty())
				throw new SmartException("parameter without value:" + node.valueOf("@name"));

			int i = 0;
			for (Iterator it2 = nodeValueList.iterator(); it2.hasNext();) {
				Node node2 = (Node) it2.next();
				String viewValue = node2.getText();
				String value = (String) theCodeTable.get(viewValue);
				if (value == null)
					continue;
				ViewValue vv = new ViewValue();
				vv.setValue(value);

				vv.setView(viewValue);
				vsp.listForView.add(vv);
			}
		}

		// The size is the number of digits of maxLen in the chosen base: maxLen 20 gives 2 both
		// ways ("20" and "14"), maxLen 255 gives 3 in decimal and 2 in hex ("ff").
		if (!lenHex)
			vsp.setSizeLen(Integer.toString(maxLen).length());
		else
			vsp.setSizeLen(Integer.toHexString(maxLen).length());

		return vsp;
	}

	/**
	 * Like the hex-range string parameter, but with an optional fill character and only the
	 * exeNumericRange table source; minLen and maxLen are required decimal integers.
	 */
	private static SimpleParameter createSimpleParameterStringFilledHexRange(Node node) throws Exception {
		ParameterStringFilledHexRange vsp = new ParameterStringFilledHexRange();

		String addSpecialKeys = node.valueOf("@addSpecialKeys");
		if (addSpecialKeys != "") {
			vsp.addSpecialKeys = true;
		}

		String minS = node.valueOf("@minLen");
		String maxS = node.valueOf("@maxLen");

		int minLen = Integer.valueOf(minS).intValue();
		int maxLen = Integer.valueOf(maxS).intValue();

		vsp.setMinLen(minLen);
		vsp.setMaxLen(maxLen);
		String filler = node.valueOf("@fillChar");
		// The filler is stored only when fillChar has text; otherwise the default of the parameter
		// class stays.
		if (filler != "") {
			vsp.setFiller(filler);
		}
		String tableRefName = node.valueOf("@tableRef");

		if (tableRefName.startsWith("exeNumericRange")) {
			TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefName);

			for (Iterator it1 = vsTable.valueList.iterator(); it1.hasNext();) {
				String value = (String) it1.next();
				ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
				if (vv.getView() != null)
					vsp.listForView.add(vv);
			}
		}
		return vsp;
	}

	/**
	 * Builds a command parameter from its value elements: read is the key of both maps,
	 * listForView holds the shown entry and listForCmd the write command sent for it.
	 */
	private static SimpleParameter createSimpleParameterCommand(Node node) {

		ParameterCommand vsp = new ParameterCommand();
		String nameP = node.valueOf("@name");

		List nodeValueList = node.selectNodes("value");

		for (Iterator it2 = nodeValueList.iterator(); it2.hasNext();) {
			Node node2 = (Node) it2.next();
			String viewValue = node2.valueOf("@context");
			String read = node2.valueOf("@read");
			String write = node2.valueOf("@write");
			// The label is looked up with the key made of parameter name, dot and read code, e.g.
			// "P.1", with the context text passed as the second argument.
			viewValue = LRes.getString(nameP + "." + read, viewValue);

			ViewValue vv = new ViewValue();
			vv.setValue(read);
			vv.setView(viewValue);
			vsp.listForView.put(read, vv);
			vsp.listForCmd.put(read, write);
		}
		return vsp;
	}

	/**
	 * Builds an enum parameter whose values come from a code table by position: the first value
	 * element gets the first table entry, the second the second, and so on. The element text
	 * supplies only the label, so the order of value elements must match the table.
	 */
	private static SimpleParameter createSimpleParameterIntEnum(Node node) throws Exception {
		ParameterIntEnum vsp = new ParameterIntEnum();
		String nameP = node.valueOf("@name");
		String tableRefName = node.valueOf("@tableRef");

		TableRefEnum vsTable = (TableRefEnum) conf.getTableRef(tableRefName);

		List nodeValueList = node.selectNodes("value");
		if (nodeValueList.size() == 0) {
			throw new SmartException("parameter intEnum without value:" + nameP);
		}
		int i = 0;
		for (Iterator it2 = nodeValueList.iterator(); it2.hasNext();) {
			Node node2 = (Node) it2.next();
			// More value elements than table entries make get throw IndexOutOfBoundsException.
			String value = (String) vsTable.valueList.get(i++);

			String viewValue = node2.getText();
			viewValue = LRes.getString(nameP + "." + value, viewValue);

			ViewValue vv = new ViewValue();
			vv.setValue(value);
			vv.setView(viewValue);

			vsp.listForView.put(value, vv);
		}
		// The size is the digit count of the largest index: a table with 10 entries gives "9" and
		// size 1, one with 11 entries gives "10" and size 2.
		String s = vsTable.valueList.size() - 1 + "";
		vsp.setSizeLen(s.length());

		return vsp;
	}

	/**
	 * Builds a single-character parameter from a hex range table, using the same HexTextField
	 * conversion as the string builders; codes with a null view are dropped.
	 */
	private static SimpleParameter createSimpleParameterCharHex(Node node) {
		ParameterCharHex vsp = new ParameterCharHex();

		String addSpecialKeys = node.valueOf("@addSpecialKeys");
		if (addSpecialKeys != "") {
			vsp.addSpecialKeys = true;
		}
		String tableRefName = node.valueOf("@tableRef");

		TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefName);

		for (Iterator it1 = vsTable.valueList.iterator(); it1.hasNext();) {
			String value = (String) it1.next();
			ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
			if (vv.getView() != null)
				vsp.listForView.add(vv);
		}

		return vsp;
	}

	/**
	 * Builds an enum parameter directly from a plain table, pairing valueList and viewList by
	 * index; only table elements fill viewList, so tableRef must name a table, not a codeTable.
	 */
	private static SimpleParameter createSimpleParameterIntEnumCodeTable(Node node) throws Exception {
		ParameterIntEnum vsp = new ParameterIntEnum();
		String nameP = node.valueOf("@name");

		String writeCode = node.valueOf("@write");
		if (writeCode != null && writeCode.trim().length() > 0) {
			vsp.setWriteCode(writeCode.trim());
		}
		String tableRefName = node.valueOf("@tableRef");

		TableRefEnum vsTable = (TableRefEnum) conf.getTableRef(tableRefName);

		// sizeLen is a decimal count of characters; without it each value is one character wide.
		if (node.valueOf("@sizeLen") != "") {
			vsp.setSizeLen(Integer.parseInt(node.valueOf("@sizeLen")));
		} else {
			vsp.setSizeLen(1);
		}

		for (int i = 0; i < vsTable.valueList.size(); i++) {
			String value = (String) vsTable.valueList.get(i);
			String viewValue = (String) vsTable.viewList.get(i);

			// The resource key is parameter name, dot and value; the table's display name goes in
			// as the second argument.
			viewValue = LRes.getString(nameP + "." + value, viewValue);

			ViewValue vv = new ViewValue();
			vv.setValue(value);
			vv.setView(viewValue);

			vsp.listForView.put(value, vv);
		}
		return vsp;
	}

	/**
	 * Builds the museo variant of an adv parameter. numField and numAddField are required decimal
	 * integers, and the table must be a plain table with view names.
	 */
	private static SimpleParameter createSimpleParameterADVMuseo(Node node) throws Exception {
		ParameterADVMuseo vsp = new ParameterADVMuseo();
		String nameP = node.valueOf("@name");

		String writeCode = node.valueOf("@write");
		if (writeCode != null && writeCode.trim().length() > 0) {
			vsp.setWriteCode(writeCode.trim());
		}

		String numField = node.valueOf("@numField");
		vsp.setNumField(Integer.parseInt(numField));

		String addField = node.valueOf("@numAddField");
		vsp.setNumAdd(Integer.parseInt(addField));

		vsp.setBegin(node.valueOf("@begin"));
		vsp.setEnd(node.valueOf("@end"));

		String fpTypes = node.valueOf("@fpTypes");
		if (StringUtils.isNotBlank(fpTypes))
			vsp.setFpTypes(SmartUtil.splitAndTrim(fpTypes, ","));
		// ordTxType: "order" or "duplication"
		String txOrderType = node.valueOf("@ordTxType");
		// setOrdTxTypeDuplication gets true only when ordTxType is exactly "order"; any other
		// non-blank value gives false, and a blank value leaves the default.
		if (StringUtils.isNotBlank(txOrderType))
			vsp.setOrdTxTypeDuplication(txOrderType.equals("order"));

		FieldProperty[] fpa = new FieldProperty[Integer.parseInt(numField)];
		for (int i = 0; i < fpa.length; i++) {
			fpa[i] = new FieldProperty();
		}

		String addSpecialKeys = node.valueOf("@addSpecialKeys");
		if (addSpecialKeys != "") {
			vsp.setAddSpecialKeys(true);
		}

		String tableRefName = node.valueOf("@tableRef");
		TableRefEnum vsTable = (TableRefEnum) conf.getTableRef(tableRefName);

		for (int i = 0; i < vsTable.valueList.size(); i++) {
			String value = (String) vsTable.valueList.get(i);
			String viewValue = (String) vsTable.viewList.get(i);

			viewValue = LRes.getString(nameP + "." + value, viewValue);

			ViewValue vv = new ViewValue();
			vv.setValue(value);
			vv.setView(viewValue);

			vsp.getListForView().put(value, vv);
		}
		// init1 runs after the view list is filled.
		vsp.init1();

		return vsp;
	}

	/**
	 * Builds the standard adv parameter for non-museo devices, with the same attributes and table
	 * rules as the museo variant.
	 */
	private static SimpleParameter createSimpleParameterADV(Node node) throws Exception {
		ParameterADV vsp = new ParameterADV();
		String nameP = node.valueOf("@name");

		String writeCode = node.valueOf("@write");
		if (writeCode != null && writeCode.trim().length() > 0) {
			vsp.setWriteCode(writeCode.trim());
		}

		String numField = node.valueOf("@numField");
		vsp.setNumField(Integer.parseInt(numField));

		String addField = node.valueOf("@numAddField");
		vsp.setNumAdd(Integer.parseInt(addField));

		vsp.setBegin(node.valueOf("@begin"));
		vsp.setEnd(node.valueOf("@end"));

		String fpTypes = node.valueOf("@fpTypes");
		if (StringUtils.isNotBlank(fpTypes))
			vsp.setFpTypes(SmartUtil.splitAndTrim(fpTypes, ","));
		// ordTxType: "order" or "duplication"
		String txOrderType = node.valueOf("@ordTxType");
		// Same as the museo variant: true only for the exact text "order".
		if (StringUtils.isNotBlank(txOrderType))
			vsp.setOrdTxTypeDuplication(txOrderType.equals("order"));

		FieldProperty[] fpa = new FieldProperty[Integer.parseInt(numField)];
		for (int i = 0; i < fpa.length; i++) {
			fpa[i] = new FieldProperty();
		}

		String addSpecialKeys = node.valueOf("@addSpecialKeys");
		if (addSpecialKeys != "") {
			vsp.setAddSpecialKeys(true);
		}

		String tableRefName = node.valueOf("@tableRef");
		TableRefEnum vsTable = (TableRefEnum) conf.getTableRef(tableRefName);

		for (int i = 0; i < vsTable.valueList.size(); i++) {
			String value = (String) vsTable.valueList.get(i);
			String viewValue = (String) vsTable.viewList.get(i);

			viewValue = LRes.getString(nameP + "." + value, viewValue);

			ViewValue vv = new ViewValue();
			vv.setValue(value);
			vv.setView(viewValue);

			vsp.getListForView().put(value, vv);
		}
		// init1 runs after the view list is filled.
		vsp.init1();

		return vsp;
	}

	/**
	 * Builds a driver-license parameter from two sources: separator characters from the hex range
	 * named by tableRefSep, tagged "DLX", and data field codes from the driverLicenseTable
	 * elements, tagged "DLB". minLen and maxLen are required decimal integers.
	 */
	private static SimpleParameter createDriverLicenseParameter(Node node) throws Exception {
		ParameterDriverLicense vsp = new ParameterDriverLicense();

		String minS = node.valueOf("@minLen");
		String maxS = node.valueOf("@maxLen");

		int minLen = Integer.valueOf(minS).intValue();
		int maxLen = Integer.valueOf(maxS).intValue();

		vsp.setMinLen(minLen);
		vsp.setMaxLen(maxLen);

		String tableRefSepName = node.valueOf("@tableRefSep");
		TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefSepName);

		for (Iterator it1 = vsTable.valueList.iterator(); it1.hasNext();) {
			String value = (String) it1.next();
			ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
			vv.setType("DLX");

			if (vv.getView() != null)
				vsp.listForViewSeparatorField.add(vv);
		}

		// Hashtable iteration order is unspecified, so entries are keyed by code value rather than
		// kept in order; two names with the same code text keep only the last one seen.
		Iterator<String> it = driveLicenseCodeTable.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = driveLicenseCodeTable.get(key);
			ViewValue vv = new ViewValue();
			vv.setValue(value);

			vv.setView(key);
			vv.setType("DLB");
			vsp.listForViewDataField.put(value, vv);
		}
		// The size is the decimal digit count of maxLen, e.g. 120 gives 3.
		vsp.setSizeLen(Integer.toString(maxLen).length());
		return vsp;
	}

	/**
	 * Takes the bounds from the integerRangeTable named by tableRef. A missing viewScale gives
	 * scale 0, and toHex is on only for the exact text "true".
	 */
	private static SimpleParameter createSimpleParameterIntRange(Node node) {
		ParameterIntRange vsp = new ParameterIntRange();
		String tableRefName = node.valueOf("@tableRef");
		String viewScale = node.valueOf("@viewScale");
		String toHex = node.valueOf("@toHex");
		TableRefIntRange vsTable = (TableRefIntRange) conf.getTableRef(tableRefName);
		vsp.setMax(vsTable.getMax());
		vsp.setMin(vsTable.getMin());
		vsp.setScale(viewScale == "" ? 0f : Float.parseFloat(viewScale));
		vsp.setToHex(toHex.equals("true"));

		return vsp;
	}

	/**
	 * Bounds are hex text, e.g. max "FF" gives 255 and min "0A" gives 10; sizeLen is optional and
	 * decimal.
	 */
	private static SimpleParameter createSimpleParameterHexIntRange(Node node) {
		ParameterHexIntRange vsp = new ParameterHexIntRange();
		String max = node.valueOf("@max");
		String min = node.valueOf("@min");
		vsp.setMax(Integer.parseInt(max, 16));
		vsp.setMin(Integer.parseInt(min, 16));
		String sizeLen = node.valueOf("@sizeLen");
		if (StringUtils.isNotBlank(sizeLen))
			vsp.setLenStringValue(Integer.parseInt(sizeLen));
		return vsp;
	}

	/**
	 * Builds a scan-code parameter linked to two other parameters named by modPar and keybNaz.
	 * Lookups only find parameters already added to conf, so those must appear earlier in the
	 * document.
	 */
	private static SimpleParameter createSimpleParameterScanCode(Node node) {
		ParameterScanCode vsp = new ParameterScanCode();
		String modPar = node.valueOf("@modPar");
		String keybNaz = node.valueOf("@keybNaz");
		String tableRefName = node.valueOf("@tableRef");

		TableRefEnum vsTable = (TableRefEnum) conf.getTableRef(tableRefName);
		vsp.HScancode = conf.getParameterByName(modPar);
		vsp.KeybNaz = conf.getParameterByName(keybNaz);
		vsp.tRef = vsTable;
		try {
			// The scan-code document is loaded once into a static field shared by every
			// ScanCodeParameter; a failure to load it or to update the keyboard is printed and the
			// parameter is still returned.
			if (ParameterScanCode.scXml == null)
				ParameterScanCode.scXml = getDocument("resource/scancodes.xml");
			vsp.updateKeyboard();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return vsp;
	}

	/**
	 * Resolves the path as a classpath resource first and, when that fails, as a file path
	 * relative to the working directory.
	 */
	private static Document getDocument(String xml) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader.getResource(xml);
		if (url == null) {
			url = new File(xml).toURI().toURL();
		}
		SAXReader reader = new SAXReader();
		// no external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		Document document = reader.read(url);
		return document;
	}

	/**
	 * Builds the configuration of one sample model from a source-tree path, which resolves through
	 * the file fallback of getDocument when the working directory is the project root.
	 */
	public static void main(String[] args) throws Exception {
		String xml = "src/resource/ConfigRepository/HERON D130_1.0.1/config_HERON D130_1.0.1.xml";
		elabConfig(xml);
		System.out.println("end");
	}
}
