/*
 * Builds a Configuration object from a device XML description and keeps one per path so later
 * requests reuse it. One public entry point parses the document into static working state: the
 * current configuration, three code-name lookup maps and the parsed document. A fixed sequence of
 * private steps then reads that state, each step resolving names against what earlier steps
 * registered. Tables come first, then parameters, messages, pages, rules and print settings. The
 * state is reset when a load succeeds, and both public entry points are synchronized on the class
 * so only one load uses it at a time.
 */
package it.smart.hhr.configuration;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.parametertype.FieldProperty;
import it.smart.hhr.configuration.parametertype.ParameterADV;
import it.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import it.smart.hhr.configuration.parametertype.ParameterCharHex;
import it.smart.hhr.configuration.parametertype.ParameterCommand;
import it.smart.hhr.configuration.parametertype.ParameterDriverLicense;
import it.smart.hhr.configuration.parametertype.ParameterDriverLicenseMuseo;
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
import it.smart.util.ARes;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Every member is static, so loads share the working fields below; callers go through
 * elabConfigCache or elabConfig, whose class-level lock keeps two loads from overwriting each
 * other's state.
 */
public class ConfigurationFactory {

	static Category log = Category.getInstance(ConfigurationFactory.class.getName());

	/**
	 * Configuration being filled by the current load; every elab and create method writes into it,
	 * and it is nulled once the load finishes.
	 */
	private static Configuration conf;
	/**
	 * Maps each codeTable element's name attribute to its untrimmed text, merged across all
	 * codeTable nodes, so a name repeated in a later table replaces the earlier text. Parameters,
	 * multi and pack parameters and messages resolve their postCode attribute through it.
	 */
	private static Map<String, String> theCodeTable = new LinkedHashMap<String, String>();
	/**
	 * Name-to-text map from driverLicenseTable elements; the LinkedHashMap keeps document order,
	 * which is the order driver-license parameters list their entries in.
	 */
	private static Map<String, String> driveLicenseCodeTable = new LinkedHashMap<String, String>();
	/**
	 * Same as the map above, filled from driverLicenseTable2 and read only by the museo
	 * driver-license parameter.
	 */
	private static Map<String, String> driveLicenseCodeTable2 = new LinkedHashMap<String, String>();

	/**
	 * Document parsed for the current load; all private steps query it and it is released when the
	 * load ends.
	 */
	private static Document document;

	/**
	 * Finished configurations keyed by the exact path string passed in, so two spellings of the
	 * same file give two separate entries.
	 */
	private static Map cacheConfig = new HashMap();

	/**
	 * Returns the cached configuration for this path or builds it; the store happens inside
	 * elabConfig, so a failed build leaves nothing cached and the next call parses again.
	 */
	public synchronized static Configuration elabConfigCache(String xml) throws Exception {
		Configuration conf = (Configuration) cacheConfig.get(xml);
		if (conf == null) {
			conf = elabConfig(xml);
		}
		return conf;
	}

	/**
	 * Parses the file at the given path (classpath resource first, then file system), fills a new
	 * Configuration step by step, caches it and clears the working state. Any parse or validation
	 * error, including unsatisfied rule tests, propagates to the caller.
	 */
	public synchronized static Configuration elabConfig(String xml) throws Exception {
		log.debug("read conf from: " + xml);

		conf = new Configuration();
		conf.setXml(xml);
		// The Configuration is cached only after parsing completes, so a failed load is retried on
		// the next request for the same path.

		document = getDocument(xml);

		// Takes the first device element anywhere in the document; its attributes give the model
		// name, software release and device flags read below.
		Node device = document.selectSingleNode("//device");

		conf.model = device.valueOf("@name");
		conf.releaseSW = device.valueOf("@releaseSW");

		// The museo flag is set before elabCodeList because hex range tables, parameter factories
		// and HexTextField lookups choose their behaviour from it.
		String museo = device.valueOf("@type");
		if (museo != null && museo.equals("museo")) {
			conf.museo = true;
		}

		String museoSubType = device.valueOf("@subtype");
		if (museoSubType != null && museoSubType.equals("2D")) {
			conf.museo2D = true;
		}

		// defaultString keeps the equals call from failing if valueOf returns null; only the exact
		// lowercase text "true" turns the flag on.
		String disableImageCapture = StringUtils.defaultString(device.valueOf("@disableImageCapture"));
		if (disableImageCapture.equals("true")) {
			conf.disableImageCapture = true;
		}

		String disableOnDecodeLabel = StringUtils.defaultString(device.valueOf("@disableOnDecodeLabel"));
		if (disableOnDecodeLabel.equals("true")) {
			conf.disableOnDecodeLabel = true;
		}
		
		String disableOnTrigger = StringUtils.defaultString(device.valueOf("@disableOnTrigger"));
		if (disableOnTrigger.equals("true")) {
			conf.disableOnTrigger = true;
		}
		
		
		// Missing or non-numeric values make parseInt throw, so the limit then comes from the ARes
		// setting of the same name, or 0 if that is absent too.
		String concatenateMatrixLabelUleByteMaxLabel = device.valueOf("@concatenateMatrixLabelUleByteMax");
		try {
			conf.concatenateMatrixLabelUleByteMax = Integer.parseInt(concatenateMatrixLabelUleByteMaxLabel);
		} catch (Exception x) {
			conf.concatenateMatrixLabelUleByteMax = ARes.getInt("concatenateMatrixLabelUleByteMax", 0);
		}
		

		// Order matters: tables and code maps must exist before parameters are built, parameters
		// before messages, pages and rules look them up by name, messages before pages that
		// reference them, and rule tests run last on the finished rules with default values.
		elabCodeList();
		elabParameter();
		elabMessages();
		elabPages();
		elabBasicPages();
		elabRules();
		elabRuleSet();
		elabRuleTest();
		elabPrintConf();
		elabImageCaptureParamas();

		// The optional ReadMemoryMap node gives the RS232 read commands; blank txCmd or rxCmd
		// attributes fall back to fixed default command strings.
		Node readConfNode = document.selectSingleNode("/device/memoryMap/ReadMemoryMap");
		if (readConfNode != null) {
			ReadMemoryMapSet rmm = new ReadMemoryMapSet();
			rmm.rs232 = readConfNode.valueOf("@RS232");
			rmm.txCmd = readConfNode.valueOf("@txCmd");
			if (StringUtils.isBlank(rmm.txCmd)) {
				rmm.txCmd = "$+ZZ0$-";
			}
			rmm.rxCmd = readConfNode.valueOf("@rxCmd");
			if (StringUtils.isBlank(rmm.rxCmd)) {
				rmm.rxCmd = "$+ZZ1";
			}
			try {
				// parseBoolean yields false for anything other than a case-insensitive "true",
				// including an empty attribute.
				rmm.waitRxCmd = Boolean.parseBoolean(readConfNode.valueOf("@waitRxCmd"));
			} catch (Exception x) {

			}
			conf.readConfRS232 = rmm;
		}
		
		// Optional node; without it codeSelectionSlots keeps whatever Configuration sets by
		// default.
		readConfNode = document.selectSingleNode("/device/memoryMap/codeSelectionSlots");
		if (readConfNode != null) {
			conf.codeSelectionSlots = readConfNode.valueOf("@value");
		}

		Configuration confRet = conf;
		// Copies the device-level museo flag onto every registered parameter, including children
		// of multi parameters and pack parameters, after all of them exist.
		Iterator i = conf.getParameterList().iterator();

		while (i.hasNext()) {
			Parameter p = (Parameter) i.next();
			p.museo = conf.museo;
		}

		cacheConfig.put(xml, confRet);

		// end() runs only after a successful load; when a step throws, the working fields stay set
		// until the next elabConfig overwrites conf and document and elabCodeList clears the maps.
		end();

		return confRet;
	}

	/**
	 * Drops the per-load working state so the parsed document and lookup maps are not kept between
	 * loads.
	 */
	private static void end() {
		conf = null;
		theCodeTable.clear();
		driveLicenseCodeTable.clear();
		driveLicenseCodeTable2.clear();
		document = null;
	}

	/**
	 * Builds the page tree under rootPage from each top-level page element; a missing rootPage
	 * node makes selectNodes fail, so the element is required.
	 */
	private static void elabPages() throws NumberFormatException {
		Node nodeRoot = document.selectSingleNode("/device/rootPage");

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
	 * Fills one page from its element and recurses into child pages, keeping document order for
	 * labels, fields and child pages. A tocId attribute sets the help id; without it the page name
	 * is used.
	 */
	private static void elabPage(Page page, Node node) {
		String name = node.valueOf("@name");
		page.setName(name);
		page.setTitle(node.valueOf("@title"));
		page.setPanel(node.valueOf("@panel"));
		page.setFileUleTemplate(node.valueOf("@file"));
		String protection = node.valueOf("@protection");
		if (StringUtils.isNotBlank(protection)) {
			page.setProtection(protection);
		}
		
		String tocId = node.valueOf("@tocId");
		if(StringUtils.isBlank(tocId)) {
			tocId=name;
		}
		page.setHelpId(tocId);

		List nodes = node.selectNodes("*");

		Iterator it1 = nodes.iterator();
		while (it1.hasNext()) {
			Node subNode = (Node) it1.next();
			String nodeName = subNode.getName();

			// The child page is attached before recursion and removed afterwards if it turns out
			// to be a developer page while the application is not in developer mode, so its whole
			// subtree disappears.
			if (nodeName.equals("page")) {
				Page subPage = new Page();
				page.pages.add(subPage);
				elabPage(subPage, subNode);
				if (subPage.isDeveloper() && !ApplicationStatus.isDeveloper()) {
					page.pages.remove(subPage);
				}
			} else if (nodeName.equals("label")) {
				String title = subNode.valueOf("@text");
				page.add(title);
			} else if (nodeName.equals("field")) {
				String field = subNode.valueOf("@name");
				// Field names with no registered parameter are skipped silently, so a page may
				// list fields that exist only on some device models.
				Parameter parameter = conf.getParameterByName(field);
				if(parameter != null) {
					page.add(parameter);
				}
			} else if (nodeName.equals("pageMessage")) {
				String message = subNode.valueOf("@name");
				// The message is looked up by name in the messages elabMessages registered, so
				// pages must be built after messages.
				page.pageMessages.add(conf.getMessage(message));
			}
		}
	}

	/**
	 * Same tree building as elabPages but for the optional rootBasicPage; without that node
	 * rootBasicPage is left unset.
	 */
	private static void elabBasicPages() throws NumberFormatException {
		Node nodeRoot = document.selectSingleNode("/device/rootBasicPage");
		if(nodeRoot!=null) {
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
	 * Mirrors elabPage but recurses through itself so the basic tree is built with the same rules:
	 * developer pages are pruned, unknown fields are skipped and tocId defaults to the page name.
	 */
	private static void elabBasicPage(Page page, Node node) {
		String name = node.valueOf("@name");
		page.setName(name);
		page.setTitle(node.valueOf("@title"));
		page.setPanel(node.valueOf("@panel"));
		page.setFileUleTemplate(node.valueOf("@file"));
		String protection = node.valueOf("@protection");
		if (StringUtils.isNotBlank(protection)) {
			page.setProtection(protection);
		}
		
		String tocId = node.valueOf("@tocId");
		if(StringUtils.isBlank(tocId)) {
			tocId=name;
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
				if (subPage.isDeveloper() && !ApplicationStatus.isDeveloper()) {
					page.pages.remove(subPage);
				}
			} else if (nodeName.equals("label")) {
				String title = subNode.valueOf("@text");
				page.add(title);
			} else if (nodeName.equals("field")) {
				String field = subNode.valueOf("@name");
				Parameter parameter = conf.getParameterByName(field);
				if(parameter != null) {
					page.add(parameter);
				}
			} else if (nodeName.equals("pageMessage")) {
				String message = subNode.valueOf("@name");
				page.pageMessages.add(conf.getMessage(message));
			}
		}
	}

	/**
	 * Builds the lists of barcodes printed before and after the parameter barcodes. When the
	 * document has no pre or post section, fixed defaults are used: a restore-defaults and an
	 * enter-config command before, an exit-config command after.
	 */
	private static void elabPrintConf() {

		Node nodePre = document.selectSingleNode("//printConf/pre");
		if (nodePre == null) {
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

				// A value entry needs a non-blank name; its label comes from LRes under that name
				// with the title attribute as fallback, and the raw name is kept alongside.
				if ("value".equals(nodeName)) {
					String name = nodeR.valueOf("@name");
					if (StringUtils.isNotBlank(name)) {
						String title = nodeR.valueOf("@title");
						String value = nodeR.valueOf("@value");

						BarCodeInfo b = new BarCodeInfo();

						String protection = nodeR.valueOf("@protection");
						if (StringUtils.isNotBlank(protection)) {
							b.setProtection(protection);
						}

						b.setName(LRes.getString(name, title));
						b.setNameOriginal(name);
						b.setValue(value);
						conf.prePrintConf.add(b);
					}
				} else if ("parameterRef".equals(nodeName)) {
					String name = nodeR.valueOf("@name");
					Parameter p = conf.getParameterByName(name);
					conf.prePrintConf.add(p);
				}

			}

		}

		// Post section handled the same way as pre, with a single exit-config barcode as default.
		Node nodePost = document.selectSingleNode("//printConf/post");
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
						if (StringUtils.isNotBlank(protection)) {
							b.setProtection(protection);
						}

						b.setName(LRes.getString(name, title));
						b.setNameOriginal(name);
						b.setValue(value);
						conf.postPrintConf.add(b);
					}
				} else if ("parameterRef".equals(nodeName)) {
					String name = nodeR.valueOf("@name");
					Parameter p = conf.getParameterByName(name);
					conf.postPrintConf.add(p);
				}
			}
		}

	}

	/**
	 * Reads a comma-separated list of parameter names from the element's text; each name is
	 * trimmed and kept only if a parameter of that name exists. For example, " A, B ,X" with only
	 * A and B defined stores "A" and "B".
	 */
	private static void elabImageCaptureParamas() throws Exception {
		Node nodeImageCapture = document.selectSingleNode("/device/ImageCaptureParamas");
		if (nodeImageCapture != null) {
			String s = nodeImageCapture.getText();
			if (s != null) {
				String sa[] = s.split(",");

				if (sa != null) {
					for (String pName : sa) {
						if (pName != null) {
							pName = pName.trim();
							Parameter p = conf.getParameterByName(pName);
							if (p != null) {
								conf.getImageCaptureParamas().add(pName);
							}
						}
					}
				}

			}
		}

	}

	/**
	 * Evaluates every ruleTest against the parameters' current values, which at this point are
	 * their defaults. All failures are collected first so a single exception lists every one.
	 */
	private static void elabRuleTest() throws Exception {
		List ruleList = document.selectNodes("//ruleTest");

		List rulesUnsatisfied = new ArrayList();

		Iterator it2 = ruleList.iterator();
		while (it2.hasNext()) {
			Node nodeR = (Node) it2.next();

			String left = nodeR.valueOf("@left");
			// The attribute is spelled rigth in the XML and in RuleTest, so the spelling must
			// match in both places.
			String rigth = nodeR.valueOf("@rigth");
			String condition = nodeR.valueOf("@condition");

			Parameter leftP = conf.getParameterByName(left);
			Parameter rigthP = conf.getParameterByName(rigth);

			RuleTest rt = new RuleTest();
			rt.setCondition(condition);
			rt.setLeft(leftP);
			rt.setRigth(rigthP);

			if (rt.test() == false) {
				// Each failure is described as left, condition and right names, e.g. "A equalTo
				// B".
				String text = left + " " + condition + " " + rigth;
				rulesUnsatisfied.add(text);
			}
		}

		if (rulesUnsatisfied.size() > 0) {
			// The message uses <br> separators, so it is meant for an HTML-capable display; for
			// two failures it reads "RuleSet <br>- A equalTo B<br>- C notEqualTo D<br>is
			// unsatisfied with default value".
			String text = "RuleSet <br>- ";
			text += StringUtils.join(rulesUnsatisfied.iterator(), "<br>- ");
			text += "<br>is unsatisfied with default value";
			throw new SmartException(text);
		}

	}

	/**
	 * Builds rules from ruleSet nodes: one condition and a list of targets, each target with its
	 * own SetValue action, attached to every sender listed in the semicolon-separated sender
	 * attribute.
	 */
	private static void elabRuleSet() {

		List ruleList = document.selectNodes("//ruleSet");

		Iterator it2 = ruleList.iterator();
		while (it2.hasNext()) {
			Node nodeR = (Node) it2.next();

			String strCondition = nodeR.valueOf("@condition");

			String sender = nodeR.valueOf("@sender");

			Condition conditionRule = null;
			// equalTo and notEqualTo take their comparison values from trimmed value children; any
			// other condition name except multiEqualTo leaves conditionRule null and skips the
			// whole node.
			if (strCondition.equals("equalTo")) {

				conditionRule = new EqualTo();

				List valueList = nodeR.selectNodes("value");

				Iterator it3 = valueList.iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();
					String value = nodeV.getText();
					value = value.trim();
					conditionRule.addValue(value);
				}
			} else if (strCondition.equals("notEqualTo")) {

				conditionRule = new NotEqualTo();

				List valueList = nodeR.selectNodes("value");

				Iterator it3 = valueList.iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();
					String value = nodeV.getText();
					value = value.trim();
					conditionRule.addValue(value);
				}
			} else if (strCondition.equals("multiEqualTo")) {
				// For multiEqualTo each value child names, in its read attribute, the parameter
				// whose value it must equal; params and vals are keyed by that same name, so a
				// name repeated in two children keeps only its last value.
				conditionRule = new MultiEqualTo();

				HashMap params = new HashMap();
				HashMap vals = new HashMap();

				Iterator it3 = nodeR.selectNodes("value").iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();
					String value = nodeV.getText();
					value = value.trim();
					String paramName = nodeV.valueOf("@read");

					params.put(paramName, conf.getParameterByName(paramName));
					vals.put(paramName, value);
				}
				conditionRule.addValueParamList(params, vals);

			}

			if (conditionRule != null) {

				List targetList = nodeR.selectNodes("target");
				Iterator it3 = targetList.iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();

					SetActualValueTo actionRule = null;

					String targetName = nodeV.valueOf("@name");
					String valueTo = nodeV.valueOf("@value");
					String action = nodeV.valueOf("@action");
					// SetValue is the only action understood here; targets with any other action
					// are skipped.
					if (action.equals("SetValue")) {
						actionRule = new SetActualValueTo();
						actionRule.setActualValueTo(valueTo);
					}

					if (actionRule == null) {
						continue;
					}

					// Sender names are matched exactly, without wildcards, and every sender gets
					// its own Rule object, though all share the same condition and action
					// instances.
					String[] senders = SmartUtil.splitAndTrim(sender, ";");
					Parameter paramTarget = conf.getParameterByName(targetName);

					for (String senderName : senders) {
						Parameter paramSender = conf.getParameterByName(senderName);

						Rule rule = new Rule(paramSender, paramTarget, conditionRule, actionRule);
						paramSender.addRule(rule);

					}
				}

			}

		}

	}

	/**
	 * Builds rules from rule nodes, where sender and target may be semicolon-separated lists with
	 * prefix wildcards and the action is looked up by name in ActionRule.actions. The equation
	 * condition derives its sender list from the parameter names in the equation text.
	 */
	private static void elabRules() {

		List ruleList = document.selectNodes("//rule");

		Iterator it2 = ruleList.iterator();
		while (it2.hasNext()) {
			Node nodeR = (Node) it2.next();

			String strCondition = nodeR.valueOf("@condition");

			String strAction = nodeR.valueOf("@action");

			String sender = nodeR.valueOf("@sender");
			String target = nodeR.valueOf("@target");

			Condition conditionRule = null;
			if (strCondition.equals("equalTo")) {

				conditionRule = new EqualTo();

				List valueList = nodeR.selectNodes("value");

				Iterator it3 = valueList.iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();
					String value = nodeV.getText();
					value = value.trim();
					conditionRule.addValue(value);
				}
			} else if (strCondition.equals("notEqualTo")) {

				conditionRule = new NotEqualTo();

				List valueList = nodeR.selectNodes("value");

				Iterator it3 = valueList.iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();
					String value = nodeV.getText();
					value = value.trim();
					conditionRule.addValue(value);
				}
			} else if (strCondition.equals("equation")) {

				// For equation the sender attribute holds the equation itself; parseEquation
				// extracts the names it uses, only names that resolve to parameters are kept, and
				// they are rejoined with ";" so the same sender loop below attaches the rule to
				// each parameter in the equation.
				conditionRule = new Equation();
				((Equation) conditionRule).setEquation(sender);
				String[] senders = (String[]) Equation.parseEquation(sender).toArray(new String[] {});
				List<String> l = new ArrayList();

				for (String senderName : senders) {
					Parameter paramSender = conf.getParameterByName(senderName);
					if (paramSender != null) {
						((Equation) conditionRule).addParameter(paramSender);
						l.add(paramSender.getName());
					}
				}
				sender = StringUtils.join(l.iterator(), ";");

			} else if (strCondition.equals("multiEqualTo")) {
				conditionRule = new MultiEqualTo();

				HashMap params = new HashMap();
				HashMap vals = new HashMap();

				Iterator it3 = nodeR.selectNodes("value").iterator();
				while (it3.hasNext()) {
					Node nodeV = (Node) it3.next();
					String value = nodeV.getText();
					value = value.trim();
					String paramName = nodeV.valueOf("@read");

					params.put(paramName, conf.getParameterByName(paramName));
					vals.put(paramName, value);
				}
				conditionRule.addValueParamList(params, vals);

			}

			if (conditionRule != null) {
				// A single action instance comes from the shared actions map and is reused by
				// every Rule built from this node.
				ActionRule actionRule = (ActionRule) ActionRule.actions.get(strAction);

				String[] senders = SmartUtil.splitAndTrim(sender, ";");

				for (String senderName : senders) {
					ArrayList psList;

					// A star after the first character turns the name into a prefix match: every
					// star is removed and the rest is quoted, so "KEY*" becomes "^\QKEY\E.*$" and
					// matches all parameters whose names start with KEY. A leading star (index 0)
					// does not trigger this and is looked up literally.
					if (senderName.indexOf("*") > 0) {// sorgente
														// multipla
						senderName = senderName.replaceAll("\\*", "");
						psList = conf.getParameterListByPattern("^" + Pattern.quote(senderName) + ".*$");
					} else {
						Parameter paramSender = conf.getParameterByName(senderName);
						psList = new ArrayList();
						psList.add(paramSender);

					}

					String[] targets = SmartUtil.splitAndTrim(target, ";");

					for (String targetName : targets) {
						ArrayList ptList;

						// The same prefix wildcard rule applies to targets; wildTarget is kept
						// because it decides below whether a sender may target itself.
						boolean wildTarget = targetName.indexOf("*") > 0;
						if (wildTarget) {// target multiplo
							targetName = targetName.replaceAll("\\*", "");
							ptList = conf.getParameterListByPattern("^" + Pattern.quote(targetName) + ".*$");
						} else {
							Parameter paramTarget = conf.getParameterByName(targetName);
							ptList = new ArrayList();
							ptList.add(paramTarget);
						}

						// Every pair of target and non-null sender gets its own Rule, attached to
						// the sender; a null target is not filtered out. With a wildcard target a
						// sender is never its own target.
						for (Parameter pt : (ArrayList<Parameter>) ptList) {
							for (Parameter ps : (ArrayList<Parameter>) psList) {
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
	 * Registers every lookup table named in tableList and fills the code maps; all later steps
	 * depend on these, so it runs first. The maps are cleared here as well as in end(), so a
	 * previous failed load leaves nothing behind.
	 */
	private static void elabCodeList() throws NumberFormatException {

		theCodeTable.clear();
		driveLicenseCodeTable.clear();
		driveLicenseCodeTable2.clear();

		List nodeList = document.selectNodes("/device/tableList/codeTable");
		Iterator it1 = nodeList.iterator();
		while (it1.hasNext()) {
			Node node = (Node) it1.next();
			String name = node.valueOf("@name");

			TableRefEnum tableref;
			tableref = new TableRefEnum();
			tableref.name = name;
			conf.addTabelRef(tableref);

			List element = node.selectNodes("element");
			Iterator it2 = element.iterator();
			while (it2.hasNext()) {
				Node node2 = (Node) it2.next();

				// The table's value list gets the trimmed text, while the code map stores the text
				// untrimmed under the element's name.
				String text = node2.getText();
				tableref.valueList.add(text.trim());

				String nameCD = node2.valueOf("@name");
				theCodeTable.put(nameCD, text);
			}

			// The same static map is handed to the configuration after each codeTable, so all
			// codeTables end up in one shared name-to-code map.
			conf.setTheCodeTable(theCodeTable);

		}

		nodeList = document.selectNodes("/device/tableList/driverLicenseTable");

		it1 = nodeList.iterator();
		while (it1.hasNext()) {
			Node node = (Node) it1.next();
			String name = node.valueOf("@name");

			TableRefEnum tableref;
			tableref = new TableRefEnum();
			tableref.name = name;
			conf.addTabelRef(tableref);

			List element = node.selectNodes("element");
			Iterator it2 = element.iterator();
			while (it2.hasNext()) {
				Node node2 = (Node) it2.next();

				String text = node2.getText();
				tableref.valueList.add(text.trim());

				String nameCD = node2.valueOf("@name");
				driveLicenseCodeTable.put(nameCD, text);
			}

			conf.setDriverLicenseCodeTable(driveLicenseCodeTable);

		}

		nodeList = document.selectNodes("/device/tableList/driverLicenseTable2");

		Iterator it3 = nodeList.iterator();
		while (it3.hasNext()) {
			Node node = (Node) it3.next();
			String name = node.valueOf("@name");

			TableRefEnum tableref;
			tableref = new TableRefEnum();
			tableref.name = name;
			conf.addTabelRef(tableref);

			List element = node.selectNodes("element");
			Iterator it21 = element.iterator();
			while (it21.hasNext()) {
				Node node2 = (Node) it21.next();

				String text = node2.getText();
				tableref.valueList.add(text.trim());

				String nameCD = node2.valueOf("@name");
				driveLicenseCodeTable2.put(nameCD, text);
			}

			conf.setDriverLicenseCodeTable2(driveLicenseCodeTable2);

		}

		// Plain tables also record each element's name attribute as its display label in viewList,
		// at the same index as its value; enum and adv parameters read both lists in parallel.
		nodeList = document.selectNodes("/device/tableList/table");

		it1 = nodeList.iterator();
		while (it1.hasNext()) {
			Node node = (Node) it1.next();
			String name = node.valueOf("@name");

			TableRefEnum tableref;
			tableref = new TableRefEnum();
			tableref.name = name;
			conf.addTabelRef(tableref);

			List element = node.selectNodes("element");
			Iterator it21 = element.iterator();
			while (it21.hasNext()) {
				Node node2 = (Node) it21.next();

				String text = node2.getText();
				tableref.valueList.add(text.trim());
				tableref.viewList.add(node2.valueOf("@name"));
			}

		}

		// min and max must be decimal integers; a missing or non-numeric attribute makes parseInt
		// throw and aborts the load.
		nodeList = document.selectNodes("/device/tableList/integerRangeTable");

		Iterator it5 = nodeList.iterator();
		while (it5.hasNext()) {
			Node node = (Node) it5.next();
			String name = node.valueOf("@name");

			TableRefIntRange tableref;
			tableref = new TableRefIntRange();
			tableref.name = name;
			conf.addTabelRef(tableref);

			String minS = node.valueOf("@min");
			String maxS = node.valueOf("@max");

			tableref.setMin(Integer.parseInt(minS));
			tableref.setMax(Integer.parseInt(maxS));
		}

		// Expands a hex range into every value it contains; the table's museo flag is passed on
		// construction.
		nodeList = document.selectNodes("/device/tableList/exeNumericRange");

		Iterator it6 = nodeList.iterator();
		while (it6.hasNext()) {
			Node node = (Node) it6.next();
			String name = node.valueOf("@name");

			TableRefHexRange tableref;
			tableref = new TableRefHexRange(conf.museo);
			tableref.name = name;
			conf.addTabelRef(tableref);

			String minS = node.valueOf("@min");
			String maxS = node.valueOf("@max");

			// values are zero-padded to the width of the max attribute
			int maxLen = maxS.length();
			// min and max are parsed as hex, e.g. min "0" and max "1F" give 32 entries "00", "01"
			// … "1F", uppercase and padded to two characters.
			int min = Integer.valueOf(minS, 16);
			int max = Integer.valueOf(maxS, 16);
			for (int i = min; i <= max; i++) {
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
	 * Registers parameters in three passes: plain parameters, then multi parameters with their
	 * children, then pack parameters that reference already registered parameters by name.
	 */
	private static void elabParameter() throws Exception {

		List<String> parList = new ArrayList();

		List nodeList = document.selectNodes("/device/parameters/parameter");
		Iterator it1 = nodeList.iterator();
		while (it1.hasNext()) {
			Node node = (Node) it1.next();
			String nameP = node.valueOf("@name");
			// A duplicate name only prints a warning; the parameter is still built and added.
			if (parList.contains(nameP)) {
				System.out.println("!!! Parametro di configirazione duplicato: " + nameP + ", code:" + node.valueOf("@code"));
			} else {
				parList.add(nameP);
			}
			SimpleParameter vsp = createSimpleParameter(node);

			conf.addParameter(vsp);
		}

		nodeList = document.selectNodes("/device/parameters/multiParameter");
		Iterator it2 = nodeList.iterator();
		while (it2.hasNext()) {
			Node node = (Node) it2.next();

			MultiParameter mvsp = createMultiParameter(node);
			// Each singleParameter is built like a plain parameter and registered both as a child
			// of the multi parameter and on its own, so it can also be found by name.
			List nodeList2 = node.selectNodes("singleParameter");
			Iterator its = nodeList2.iterator();
			while (its.hasNext()) {
				Node nodesingol = (Node) its.next();
				SimpleParameter vsp = createSimpleParameter(nodesingol);
				mvsp.addChildParameter(vsp);
				conf.addParameter(vsp);
			}
			conf.addParameter(mvsp);
		}

		nodeList = document.selectNodes("/device/parameters/packParameter");
		Iterator it3 = nodeList.iterator();
		while (it3.hasNext()) {
			Node node = (Node) it3.next();
			PackParameter packParam = createPackParameter(node);

			List nodeList2 = node.selectNodes("parameterRef");
			Iterator its = nodeList2.iterator();
			while (its.hasNext()) {
				Node nodesingol = (Node) its.next();

				String nameP = nodesingol.valueOf("@name");

				// Pack members must already be registered; names that do not resolve, including
				// packs declared later, are skipped silently.
				Parameter p = conf.getParameterByName(nameP);
				if (p != null) {
					packParam.addChildParameter(p);
				}

			}
			conf.addParameter(packParam);
		}
	}

	/**
	 * Chooses the parameter class from the type prefix and, for some types, the tableRef prefix,
	 * then applies the attributes common to all types. Combinations with no match, such as an int
	 * type with another table kind, fall back to a plain SimpleParameter.
	 */
	private static SimpleParameter createSimpleParameter(Node node) throws Exception {
		String type = node.valueOf("@type");
		String tableRefName = node.valueOf("@tableRef");
		SimpleParameter vsp = null;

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

			// DriverLicense and adv types have separate museo variants; the device flag read in
			// elabConfig decides which one is built.
			if (conf.museo) {
				vsp = createDriverLicenseParameterMuseo(node);
			} else {
				vsp = createDriverLicenseParameter(node);
			}

		} else if (type.startsWith("adv")) {
			if (conf.museo) {
				vsp = createSimpleParameterADVMuseo(node);
			} else {
				vsp = createSimpleParameterADV(node);
			}

		} else if (type.startsWith("scancode")) {
			vsp = createSimpleParameterScanCode(node);
		}

		if (vsp == null) {
			vsp = createSimpleParameterDefault(node);
		}

		// The common settings run after the type-specific construction, because they set name,
		// values and code on whichever subclass was chosen and then call init2.
		vsp = setSimpleParameterCommon(vsp, node);

		return vsp;
	}

	/**
	 * Builds the container for singleParameter children from its own attributes; the children are
	 * added by elabParameter. sendToDevice is turned off only by a case-insensitive "false".
	 */
	private static MultiParameter createMultiParameter(Node node) {

		MultiParameter p = new MultiParameter();

		SimpleParameter vsp = null;

		String sendToDevice = node.valueOf("@sendToDevice");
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
		if (writeCode != null && writeCode.trim().length() > 0) {
			p.setWriteCode(writeCode.trim());
		}

		String context = node.valueOf("@context");
		if (context == null) {
			context = "";
		}

		p.setContext(context);

		// postCode names an entry in the code table and is replaced by that entry's text; a name
		// not in the table leaves null.
		String postCode = node.valueOf("@postCode");
		if (postCode != null) {
			postCode = theCodeTable.get(postCode);
		} else {
			postCode = "";
		}
		p.setPostCode(postCode);

		return p;

	}

	/**
	 * Like createMultiParameter but with no write code or context, and with preCmd and postCmd
	 * strings stored as given.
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
			postCode = theCodeTable.get(postCode);
		} else {
			postCode = "";
		}
		p.setPostCode(postCode);

		String preCmd = node.valueOf("@preCmd");
		p.setPreCmd(preCmd);

		String postCmd = node.valueOf("@postCmd");
		p.setPostCmd(postCmd);

		return p;

	}

	/**
	 * Registers named parameter groups, then builds each message. A message collects the names of
	 * the parameters it resets to defaults, the names it excludes from that set, and fixed
	 * name-value pairs to send.
	 */
	private static void elabMessages() {

		List nodeList = document.selectNodes("/device/groupParameters/groupParameter");

		Iterator it1 = nodeList.iterator();
		while (it1.hasNext()) {
			Node node = (Node) it1.next();

			String groupName = node.valueOf("@name");

			List paramaNameList = new ArrayList();

			List paramList = node.selectNodes("parameterRef");
			Iterator it2 = paramList.iterator();
			while (it2.hasNext()) {
				Node node2 = (Node) it2.next();

				String name = node2.valueOf("@name");
				paramaNameList.add(name);
			}

			// Groups are registered before any message, since groupParameterRef entries below
			// resolve against them.
			conf.addParameterGroup(groupName, paramaNameList);

		}

		nodeList = document.selectNodes("/device/messages/message");

		Iterator it2 = nodeList.iterator();
		while (it2.hasNext()) {
			Node node = (Node) it2.next();

			Message message = new Message();
			message.setName(node.valueOf("@name"));
			message.setHeader(node.valueOf("@header"));
			message.setProtection(node.valueOf("@protection"));
			message.setTerminator(node.valueOf("@terminator"));
			message.setReadBack(StringUtils.equalsIgnoreCase("true", node.valueOf("@readBack")));
			// Every message element must have a context child; selectSingleNode returns null
			// without one and getText then fails.
			message.setContext(node.selectSingleNode("context").getText());

			String context = node.selectSingleNode("context").getText();
			if (context == null) {
				context = "";
			}

			String postCode = node.valueOf("@postCode");
			message.setPostCode(theCodeTable.get(postCode));

			// Recupero dei parametri chiamati direttamente
			List paramList = node.selectNodes("parameterSetDefault/parameterRef");
			Iterator it21 = paramList.iterator();
			while (it21.hasNext()) {
				Node node2 = (Node) it21.next();

				String name = node2.valueOf("@name");

				// A name starting with a star is stored unchanged rather than expanded to
				// parameter names here.
				if (name.indexOf("*") == 0) { // all dopo
					message.addParameterSetDefaultName(name);

				} else {

					ArrayList prList;

					if (name.indexOf("*") > 0) {// tutti prima

						// The trailing space keeps a final empty part after split, which drops
						// trailing empty strings. "AB*" becomes "AB* ", splits to "AB" and " ",
						// and joins as "\QAB\E.* " which trims to "\QAB\E.*": a prefix match.
						// Without the space it would match only "AB" exactly. "A*B" gives
						// "\QA\E.*\QB\E": names starting with A and ending with B.
						name += " "; // se dopo * ce stringa
						String pregParts[] = name.split("\\*");

						for (int i = 0; i < pregParts.length; i++) {
							if (!pregParts[i].equals(" ")) {
								pregParts[i] = Pattern.quote(pregParts[i].trim());
							}
						}

						String pattName = StringUtils.join(pregParts, ".*").trim();

						prList = conf.getParameterListByPattern("^" + pattName + "$");

					} else {// nessun star
						prList = new ArrayList();
						prList.add(conf.getParameterByName(name));
					}

					// Each matched parameter contributes its own name, so the message stores
					// concrete names rather than patterns.
					for (Parameter pr : (ArrayList<Parameter>) prList) {
						message.addParameterSetDefaultName(pr.getName());
					}

				}
			}

			// Controllo per i parametri all'interno di gruppi
			List groupList = node.selectNodes("parameterSetDefault/groupParameterRef");
			Iterator it22 = groupList.iterator();
			while (it22.hasNext()) {
				Node node2 = (Node) it22.next();

				String nameGroup = node2.valueOf("@name");

				// Adds every parameter name listed in the referenced group, as registered by the
				// first loop of this method.
				List paramsNames = conf.getParameterGroup(nameGroup);
				Iterator it3 = paramsNames.iterator();
				while (it3.hasNext()) {
					String paramName = (String) it3.next();
					message.addParameterSetDefaultName(paramName);
				}
			}

			paramList = node.selectNodes("parameterSetDefault/excludeParameterName");
			Iterator it23 = paramList.iterator();
			while (it23.hasNext()) {
				Node node2 = (Node) it23.next();

				String name = node2.valueOf("@name");

				ArrayList prList;
				// Exclusions use the simpler prefix rule: all stars removed and the rest matched
				// as a prefix; names that resolve to nothing are ignored.
				if (name.indexOf("*") > 0) {// nodo multiplo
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

			// Fixed values are stored by name as given, without checking that the parameter
			// exists.
			paramList = node.selectNodes("parameterSetValue/parameterRef");
			Iterator it24 = paramList.iterator();
			while (it24.hasNext()) {
				Node node2 = (Node) it24.next();

				String name = node2.valueOf("@name");
				String value = node2.valueOf("@value");

				message.addParameterSetValueName(name, value);
			}

			conf.addMessage(message);
		}
	}

	/**
	 * Applies the attributes shared by all simple parameters to an already constructed instance
	 * and finishes it with init2, which therefore sees every field set. Each parameter and each
	 * specialValue child must have a context child element.
	 */
	private static SimpleParameter setSimpleParameterCommon(SimpleParameter vsp, Node node) {
		String sendToDevice = node.valueOf("@sendToDevice");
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

		String defaultValue = "";

		// valueEncoded, when present, is URL-decoded as UTF-8 and takes priority over the plain
		// value attribute; for example "%24%2B" becomes "$+".
		defaultValue = node.valueOf("@valueEncoded");

		if (defaultValue != "") {
			try {
				defaultValue = URLDecoder.decode(defaultValue, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		} else {
			defaultValue = node.valueOf("@value");
		}

		String code = node.valueOf("@code");
		vsp.setCode(code);

		String hideValueS = node.valueOf("@hideValue");
		vsp.setHideValue(StringUtils.equalsIgnoreCase("true", hideValueS));

		vsp.setCode(code);
		// Actual, default and device values all start out equal to the configured value, so a
		// fresh configuration matches the defaults.
		vsp.setActualValue(defaultValue);
		vsp.setDefaultValue(vsp.getActualValue());
		vsp.setDeviceValue(vsp.getActualValue());

		String tableRefName = node.valueOf("@tableRef");
		vsp.setTableRefName(tableRefName);

		String postCode = node.valueOf("@postCode");
		if (postCode != null) {
			postCode = theCodeTable.get(postCode);
		} else {
			postCode = "";
		}
		vsp.setPostCode(postCode);

		String mark = node.valueOf("@mark");
		if (mark != null && mark.length() > 0) {
			vsp.setMark(mark);
		}

		// SpecialValue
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
			vsp.addSecialValue(siv);

		}

		vsp.setReadBack(StringUtils.equalsIgnoreCase("true", node.valueOf("@readBack")));

		vsp.init2();
		return vsp;
	}

	/**
	 * Fallback for unrecognised types: an unconfigured SimpleParameter that only receives the
	 * common settings.
	 */
	private static SimpleParameter createSimpleParameterDefault(Node node) {

		String tableRefName = node.valueOf("@tableRef");
		String type = node.valueOf("@type");

		SimpleParameter vsp = new SimpleParameter();

		return vsp;
	}

	private static SimpleParameter createSimpleParameterStringETX(Node node) throws Exception {
		ParameterStringETX vsp = new ParameterStringETX();

		return vsp;
	}

	/**
	 * Builds a string parameter with a length range and a list of allowed characters. For
	 * exeNumericRange tables each hex value becomes a character entry, and for CodeIdOMNIPLANAR
	 * the value children name code table entries. minLen and maxLen must be decimal integers.
	 */
	private static SimpleParameter createSimpleParameterStringHexRange(Node node) throws Exception {
		ParameterStringHexRange vsp = new ParameterStringHexRange();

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
		// Only the exact text "HEX" makes the length hexadecimal; anything else, including a
		// missing attribute, means decimal.
		boolean lenHex = "HEX".equals(asciiS) ? true : false;
		vsp.setLenHex(lenHex);

		if (tableRefName.startsWith("exeNumericRange")) {

			TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefName);

			Iterator it1 = vsTable.valueList.iterator();
			while (it1.hasNext()) {
				String value = (String) it1.next();

				// HexTextField converts each hex value from the range into a displayable entry;
				// values whose view is null are left out of the list.
				ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
				if (vv.getView() != null) {
					vsp.listForView.add(vv);
				}
			}

		} else if (tableRefName.startsWith("CodeIdOMNIPLANAR")) {
			List nodeValueList = node.selectNodes("value");
			Iterator it2;
			{

				// A CodeIdOMNIPLANAR parameter must list at least one value, otherwise the load
				// fails with the parameter name.
				if (nodeValueList.isEmpty()) {
					throw new SmartException("parameter without value:" + node.valueOf("@name"));
				}

				int i = 0;
				it2 = nodeValueList.iterator();
				while (it2.hasNext()) {
					Node node2 = (Node) it2.next();

					String viewValue = node2.getText();

					// Each value text is looked up as an element name in the merged code table;
					// unknown names are skipped, and the code becomes the value while the name is
					// shown.
					String value = (String) theCodeTable.get(viewValue);
					if (value == null) {
						continue;
					}

					ViewValue vv = new ViewValue();
					vv.setValue(value);
					vv.setView(viewValue);
					vsp.listForView.add(vv);
				} // while
			}
		} // if

		// This last assignment sets the size length to the digit count of maxLen in the chosen
		// base: maxLen 255 gives 3 in decimal and 2 in hex ("ff").
		if (lenHex == false) {
			vsp.setSizeLen(Integer.toString(maxLen).length());
		} else {
			vsp.setSizeLen(Integer.toHexString(maxLen).length());
		}

		return vsp;
	}

	/**
	 * Like the hex-range string parameter but with an optional fill character and only
	 * exeNumericRange tables for the allowed characters.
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
		if (filler != "") {
			vsp.setFiller(filler);
		}

		String tableRefName = node.valueOf("@tableRef");

		if (tableRefName.startsWith("exeNumericRange")) {

			TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefName);

			Iterator it1 = vsTable.valueList.iterator();
			while (it1.hasNext()) {
				String value = (String) it1.next();

				ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
				if (vv.getView() != null) {
					vsp.listForView.add(vv);
				}
			}

		}

		return vsp;
	}

	/**
	 * Each value child gives a read code, a write command and a label. The label comes from LRes
	 * under "name.read" with the context attribute as fallback, and both maps are keyed by the
	 * read code, so a repeated read code keeps its last entry.
	 */
	private static SimpleParameter createSimpleParameterCommand(Node node) {
		ParameterCommand vsp = new ParameterCommand();

		String nameP = node.valueOf("@name");

		List nodeValueList = node.selectNodes("value");

		Iterator it2 = nodeValueList.iterator();
		while (it2.hasNext()) {
			Node node2 = (Node) it2.next();

			String viewValue = node2.valueOf("@context");
			String read = node2.valueOf("@read");
			String write = node2.valueOf("@write");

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
	 * Pairs value children with table entries by position: the n-th value child labels the n-th
	 * entry of the code table. There must be at least one value child and no more of them than
	 * table entries, or get(i) fails.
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
		Iterator it2 = nodeValueList.iterator();
		while (it2.hasNext()) {
			Node node2 = (Node) it2.next();

			String value = (String) vsTable.valueList.get(i++);
			String viewValue = node2.getText();
			// LRes may override the label under "name.value", with the value child's text as
			// fallback.
			viewValue = LRes.getString(nameP + "." + value, viewValue);

			ViewValue vv = new ViewValue();
			vv.setValue(value);
			vv.setView(viewValue);
			vsp.listForView.put(value, vv);
		}

		// The size is the digit count of the highest index, e.g. a 12-entry table gives "11" and a
		// size length of 2.
		String s = (vsTable.valueList.size() - 1) + "";
		vsp.setSizeLen(s.length());

		return vsp;
	}

	private static SimpleParameter createSimpleParameterCharHex(Node node) {

		ParameterCharHex vsp = new ParameterCharHex();

		String addSpecialKeys = node.valueOf("@addSpecialKeys");
		if (addSpecialKeys != "") {
			vsp.addSpecialKeys = true;
		}

		String tableRefName = node.valueOf("@tableRef");

		TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefName);

		Iterator it1 = vsTable.valueList.iterator();
		while (it1.hasNext()) {
			String value = (String) it1.next();

			ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
			if (vv.getView() != null) {
				vsp.listForView.add(vv);
			}
		}

		return vsp;
	}

	/**
	 * Labels come from the table's viewList at the same index as each value, so the referenced
	 * table must be a plain table with name attributes; sizeLen defaults to 1 when the attribute
	 * is empty.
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

		if (node.valueOf("@sizeLen") != "") {
			vsp.setSizeLen(Integer.parseInt(node.valueOf("@sizeLen")));
		} else {
			vsp.setSizeLen(1);
		}

		for (int i = 0; i < vsTable.valueList.size(); i++) {
			String value = (String) vsTable.valueList.get(i);
			String viewValue = (String) vsTable.viewList.get(i);
			viewValue = LRes.getString(nameP + "." + value, viewValue);

			ViewValue vv = new ViewValue();
			vv.setValue(value);
			vv.setView(viewValue);
			vsp.listForView.put(value, vv);
		}

		return vsp;
	}

	/**
	 * Builds the museo adv parameter: numField and numAddField must be integers, begin and end are
	 * stored as given, and fpTypes is a comma list. Options come from a plain table's values and
	 * names, and init1 runs only after all of them are set.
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
		if (StringUtils.isNotBlank(fpTypes)) {
			vsp.setFpTypes(SmartUtil.splitAndTrim(fpTypes, ","));
		}
		String txOrderType = node.valueOf("@ordTxType");
		if (StringUtils.isNotBlank(txOrderType)) {
			// Only the exact text "order" turns on ordered duplication; any other non-blank value
			// turns it off.
			vsp.setOrdTxTypeDuplication(txOrderType.equals("order"));
		}
		FieldProperty fpa[] = new FieldProperty[Integer.parseInt(numField)];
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

		vsp.init1();

		return vsp;
	}

	/**
	 * Same construction as the museo adv variant but for the ParameterADV class; init1 again runs
	 * last.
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
		if (StringUtils.isNotBlank(fpTypes)) {
			vsp.setFpTypes(SmartUtil.splitAndTrim(fpTypes, ","));
		}
		String txOrderType = node.valueOf("@ordTxType");
		if (StringUtils.isNotBlank(txOrderType)) {
			vsp.setOrdTxTypeDuplication(txOrderType.equals("order"));
		}
		FieldProperty fpa[] = new FieldProperty[Integer.parseInt(numField)];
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

		vsp.init1();

		return vsp;
	}

	/**
	 * Builds the museo driver-license parameter from a separator character list taken from a hex
	 * range table, typed "01", and both driver-license code tables, typed "02". Table entries use
	 * the element name as label and the text as value, in document order, keyed by value.
	 */
	private static SimpleParameter createDriverLicenseParameterMuseo(Node node) throws Exception {

		ParameterDriverLicenseMuseo vsp = new ParameterDriverLicenseMuseo();

		String minS = node.valueOf("@minLen");
		String maxS = node.valueOf("@maxLen");
		int minLen = Integer.valueOf(minS).intValue();
		int maxLen = Integer.valueOf(maxS).intValue();
		vsp.setMinLen(minLen);
		vsp.setMaxLen(maxLen);

		String tableRefSepName = node.valueOf("@tableRefSep");

		{
			TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefSepName);
			Iterator it1 = vsTable.valueList.iterator();
			while (it1.hasNext()) {
				String value = (String) it1.next();
				ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
				vv.setType("01");
				if (vv.getView() != null) {
					vsp.listForViewCharField.add(vv);
				}
			}
		}

		{
			for (String key : driveLicenseCodeTable.keySet()) {
				String value = driveLicenseCodeTable.get(key);
				ViewValue vv = new ViewValue();
				vv.setValue(value);
				vv.setView(key);
				vv.setType("02");

				vsp.listForViewDriverFieldField1.put(value, vv);
			}
		}
		{

			for (String key : driveLicenseCodeTable2.keySet()) {
				String value = driveLicenseCodeTable2.get(key);
				ViewValue vv = new ViewValue();
				vv.setValue(value);
				vv.setView(key);
				vv.setType("02");
				vsp.listForViewDriverFieldField2.put(value, vv);
			}
		}

		// Size length is the decimal digit count of maxLen, e.g. 40 gives 2.
		vsp.setSizeLen(Integer.toString(maxLen).length());

		return vsp;
	}

	/**
	 * Non-museo variant: separators are typed "DLX" and only the first driver-license table is
	 * used, typed "DLB"; the rest follows the museo version.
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

		{
			TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefSepName);
			Iterator it1 = vsTable.valueList.iterator();
			while (it1.hasNext()) {
				String value = (String) it1.next();
				ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
				vv.setType("DLX");
				if (vv.getView() != null) {
					vsp.listForViewSeparatorField.add(vv);
				}
			}
		}

		{
			for (String key : driveLicenseCodeTable.keySet()) {
				String value = driveLicenseCodeTable.get(key);
				ViewValue vv = new ViewValue();
				vv.setValue(value);
				vv.setView(key);
				vv.setType("DLB");
				vsp.listForViewDataField.put(value, vv);
			}
		}

		vsp.setSizeLen(Integer.toString(maxLen).length());

		return vsp;
	}

	/**
	 * Range comes from an integerRangeTable; an empty viewScale gives scale 0 and toHex is true
	 * only for the exact text "true".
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
	 * min and max are hex strings, e.g. "FF" gives 255; sizeLen is optional and decimal.
	 */
	private static SimpleParameter createSimpleParameterHexIntRange(Node node) {
		ParameterHexIntRange vsp = new ParameterHexIntRange();

		String max = node.valueOf("@max");
		String min = node.valueOf("@min");
		vsp.setMax(Integer.parseInt(max, 16));
		vsp.setMin(Integer.parseInt(min, 16));

		String sizeLen = node.valueOf("@sizeLen");
		if (StringUtils.isNotBlank(sizeLen)) {
			vsp.setLenStringValue(Integer.parseInt(sizeLen));
		}

		return vsp;
	}

	/**
	 * The modPar and keybNaz attributes name other parameters that must already be registered,
	 * since they are resolved while parameters are still being added. The shared scan code
	 * document is loaded once and kept in a static field for every later configuration.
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
			if (ParameterScanCode.scXml == null) {
				ParameterScanCode.scXml = getDocument("resource/scancodes.xml");
			}
			vsp.updateKeyboard();
		} catch (Exception ex) {
			// A failure loading scan codes or updating the keyboard is only printed; the parameter
			// is still returned.
			ex.printStackTrace();
		}

		return vsp;
	}

	/**
	 * Resolves the path through the context class loader first and falls back to treating it as a
	 * file path, then parses it with a dom4j SAXReader.
	 */
	private static Document getDocument(String xml) throws Exception {

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader.getResource(xml);
		if (url == null) {
			File f = new File(xml);
			url = f.toURI().toURL();

		}

		SAXReader reader = new SAXReader();
		Document document = reader.read(url);

		return document;
	}

	/**
	 * Loads one configuration from a source-tree path and prints "end" when parsing finishes
	 * without an exception.
	 */
	public static void main(String[] args) throws Exception {

		String xml = "src/resource/ConfigRepository/HERON D130_1.0.1/config_HERON D130_1.0.1.xml";

		ConfigurationFactory.elabConfig(xml);

		System.out.println("end");

	}
}
