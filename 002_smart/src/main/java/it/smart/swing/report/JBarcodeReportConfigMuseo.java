/*
 * Builds a previewable, printable sheet of configuration barcodes for a device. getText gathers
 * commands from the device configuration into pre, main, ULE and post lists, turns each into a
 * prefixed barcode value, and merges them into the printconfMuseo Velocity template. makeText
 * writes that HTML to a temp file and shows it in the XHTML panel. The toolbar buttons and combo
 * boxes change the shared layout fields, save them as preferences and call makeTextWorker, which
 * reruns makeText off the event thread under a modal progress monitor. In concatenate mode the
 * main and ULE entries are joined into combined barcodes, framed by the enter and exit
 * configuration codes, and the print and PDF actions render the last written HTML file.
 */
package it.smart.swing.report;

import com.lowagie.tools.Executable;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.PackParameter;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.parametertype.ParameterUle;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.ule.UleParameter;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.util.ARes;
import it.smart.util.BarCodeInfo;
import it.smart.util.CharsUtil;
import it.smart.util.EntitiesUtil;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.VelocityHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.PDFRenderer;
import org.xhtmlrenderer.simple.XHTMLPanel;

public class JBarcodeReportConfigMuseo extends JBarcodeReport {

	XHTMLPanel panel;
	FSScrollPane scroll;
	private File html;
	Component parent;
	boolean concatenate = false;
	boolean hidetext = false;
	boolean barcode2D = false;
	public static String PROG_CTLR_LINEAR = "\u0082"; // ESC comnd
	public static String PROG_CTLR_2D = "~rp"; // ESC comnd
	/**
	 * Prefix that makeForMuseo puts before every barcode value; the three-argument constructor
	 * switches it to the 2D prefix when barcode2D is set.
	 */
	private String PROG_CTLR = PROG_CTLR_LINEAR;
	/**
	 * Layout settings, overwritten from stored preferences in the constructor; height and margin
	 * are multiplied by 5 when passed to the template, so the default height 10 becomes 50.
	 */
	int height = 10;
	int margin = 20;
	int narrowestBarWidth = 2;
	/**
	 * Maximum width in pixels of each numeric combo box in the toolbar.
	 */
	int sizeIntList = 40;

	String menuSep = "  ";

	/**
	 * Rebuilt by getBarcodeInfoList on every getText call: entries before the parameters, the
	 * parameter commands, the ULE command lines, and entries after them.
	 */
	List<BarCodeInfo> barcodeListPre = new ArrayList<BarCodeInfo>();
	List<BarCodeInfo> barcodeList = new ArrayList<BarCodeInfo>();
	List<BarCodeInfo> barcodeListUle = new ArrayList<BarCodeInfo>();
	List<BarCodeInfo> barcodeListPost = new ArrayList<BarCodeInfo>();
	/**
	 * Parameters already handled by addParam during the current rebuild, used to skip duplicates
	 * across all four lists.
	 */
	List parameterList = new ArrayList();

	private DeviceManager deviceManager;

	public JBarcodeReportConfigMuseo(Component _parent, DeviceManager deviceManager) throws Exception {
	}

	public JBarcodeReportConfigMuseo(Component _parent, DeviceManager deviceManager, boolean _barcode2D) throws Exception {
		// Order matters: initComponents creates jToolBar1, which the later toolbar additions need,
		// and makeText runs last so the first preview uses the preference values loaded here.
		this.deviceManager = deviceManager;
		this.parent = _parent;
		this.barcode2D = _barcode2D;
		if (barcode2D)
			PROG_CTLR = PROG_CTLR_2D;
		initComponents();

		// leggo preferenze
		concatenate = AppPreference.getPreferences().getBoolean("BARCODE_CONCATENATE", concatenate);
		hidetext = AppPreference.getPreferences().getBoolean("BARCODE_HIDETEXT", hidetext);
		height = AppPreference.getPreferences().getInt("BARCODE_HEIGHT", height);
		margin = AppPreference.getPreferences().getInt("BARCODE_MARGIN", margin);
		narrowestBarWidth = AppPreference.getPreferences().getInt("BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);

		panel = new XHTMLPanel();
		scroll = new FSScrollPane(panel);

		final JToggleButton ufConcatenateButton = new JToggleButton(JUtil.getIcon(LRes.getString("BARCODE_CONCATENATE_IMAGE")));
		final JToggleButton ufTextButton = new JToggleButton(JUtil.getIcon(LRes.getString("BARCODE_HIDETEXT_IMAGE")));
		// Choice ranges are height 1 to 100, margin 1 to 200 and narrowest bar width 1 to 5; a
		// stored preference outside its range leaves that combo on its first entry while the field
		// keeps the stored value.
		Vector hV = new Vector();
		for (int i = 1; i <= 100; i++)
			hV.add(new Integer(i));
		final JComboBox jcHList = new JComboBox(hV);
		jcHList.setMaximumSize(new java.awt.Dimension(sizeIntList, Short.MAX_VALUE));
		Vector mV = new Vector();
		for (int i = 1; i <= 200; i++)
			mV.add(new Integer(i));
		final JComboBox jcMList = new JComboBox(mV);
		jcMList.setMaximumSize(new java.awt.Dimension(sizeIntList, Short.MAX_VALUE));
		Vector mn = new Vector();
		for (int i = 1; i <= 5; i++)
			mn.add(new Integer(i));
		final JComboBox jcNWList = new JComboBox(mn);
		jcNWList.setMaximumSize(new java.awt.Dimension(sizeIntList, Short.MAX_VALUE));

		// Stato iniziale
		jcHList.setSelectedItem(new Integer(height));
		jcMList.setSelectedItem(new Integer(margin));
		jcNWList.setSelectedItem(new Integer(narrowestBarWidth));
		ufConcatenateButton.setSelected(concatenate);
		ufTextButton.setSelected(hidetext);

		// Each control listener updates its field, saves it as a preference and rebuilds the
		// preview in the background.
		ufConcatenateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				concatenate = ufConcatenateButton.isSelected();
				AppPreference.getPreferences().putBoolean("BARCODE_CONCATENATE", concatenate);
				makeTextWorker();
			}
		});

		ufTextButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				hidetext = ufTextButton.isSelected();
				AppPreference.getPreferences().putBoolean("BARCODE_HIDETEXT", hidetext);
				makeTextWorker();
			}
		});

		jcHList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// The combo holds only Integer values; any failure while saving or rebuilding is
				// silently dropped.
				Integer i = (Integer) jcHList.getSelectedItem();
				try {
					height = i.intValue();
					AppPreference.getPreferences().putInt("BARCODE_HEIGHT", height);
					makeTextWorker();
				} catch (Exception x) {
				}
			}
		});

		jcMList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				Integer i = (Integer) jcMList.getSelectedItem();
				try {
					margin = i.intValue();
					AppPreference.getPreferences().putInt("BARCODE_MARGIN", margin);
					makeTextWorker();
				} catch (Exception x) {
				}
			}
		});

		jcNWList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				Integer i = (Integer) jcNWList.getSelectedItem();
				try {
					narrowestBarWidth = i.intValue();
					AppPreference.getPreferences().putInt("BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);
					makeTextWorker();
				} catch (Exception x) {
				}
			}
		});

		jToolBar1.add(LResAction.getJButtonToolBar(ACT_PRINT_REPORT));
		jToolBar1.add(LResAction.getJButtonToolBar(ACT_PDF_REPORT));
		jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_CONCATENATE_LABEL") + ":"));
		jToolBar1.add(ufConcatenateButton);
		jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_HIDETEXT_LABEL") + ":"));
		jToolBar1.add(ufTextButton);
		jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_HEIGHT_LABEL") + ":"));
		jToolBar1.add(jcHList);
		jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_MARGIN_LABEL") + ":"));
		jToolBar1.add(jcMList);

		// Narrowest bar width applies only to linear barcodes, so its control is hidden in 2D
		// mode; the field is still passed to the template.
		if (!barcode2D) {
			jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_NARROWESTBARWIDTH_LABEL") + ":"));
			jToolBar1.add(jcNWList);
		}

		add(this.scroll, BorderLayout.CENTER);

		// prima scritta
		makeText();
	}

	/**
	 * Rebuilds all four lists and the duplicate set from the device configuration. Developer-only
	 * entries are skipped unless the application runs in developer mode. Main entries come from
	 * the filtered parameter list and must be sent to the device, belong to a parent/child
	 * hierarchy or to a configuration page, be enabled and differ from their default.
	 */
	private void getBarcodeInfoList() {
		barcodeListPre = new ArrayList<BarCodeInfo>();
		barcodeList = new ArrayList<BarCodeInfo>();
		barcodeListUle = new ArrayList<BarCodeInfo>();
		barcodeListPost = new ArrayList<BarCodeInfo>();
		parameterList = new ArrayList();
		Configuration conf = deviceManager.getConf();

		Iterator it1 = conf.prePrintConf.iterator();
		while (it1.hasNext()) {
			Object o = it1.next();
			if (o instanceof BarCodeInfo) {
				BarCodeInfo b = (BarCodeInfo) o;
				if ((!ApplicationStatus.isDeveloper()) && b.isDeveloper()) {
					// non aggiungo quelli solo per develoer
				} else {
					barcodeListPre.add(b);
				}
			} else if (o instanceof Parameter) {
				Parameter param = (Parameter) o;
				if ((!ApplicationStatus.isDeveloper()) && param.isDeveloper()) {
					// non aggiungo quelli solo per develoer
				} else {
					addParam(param, barcodeListPre);
				}
			}
		}

		List pList = conf.getParameterList();
		List pList2 = new ArrayList();
		pList2 = conf.filterParameterList(pList);

		Iterator it2 = pList2.iterator();
		while (it2.hasNext()) {
			Object o = it2.next();
			Parameter param = (Parameter) o;
			if (!param.isSendToDevice())
				continue;
			if (param.hasParent() || param.hasChilds() || conf.rootPage.getPageForParameter(param) != null) {
				if (param.isEnableState()) {
					if (param.isActualValueNotDefault()) {
						addParam(param, barcodeList);
					}
				}
			}
		}

		if (deviceManager.isMuseo()) {
			List cmdList = UleParameter.getUleCmdList(deviceManager.getUle());
			if (cmdList.size() > 1) {
				int i = 1;
				for (Iterator it3 = cmdList.iterator(); it3.hasNext(); ) {
					String uleCmd = (String) it3.next();
					ParameterUle p = new ParameterUle();
					p.setActualValue(uleCmd);
					p.setName(p.getName() + " line " + i++);
					addParam(p, barcodeListUle);
				}
			}
		}

		// Post-print entries pass the same developer filter as the pre-print ones.
		Iterator it3 = conf.postPrintConf.iterator();
		while (it3.hasNext()) {
			Object o = it3.next();
			if (o instanceof BarCodeInfo) {
				BarCodeInfo b = (BarCodeInfo) o;
				if ((!ApplicationStatus.isDeveloper()) && b.isDeveloper()) {
					// non aggiungo quelli solo per develoer
				} else {
					barcodeListPost.add(b);
				}
			} else if (o instanceof Parameter) {
				Parameter param = (Parameter) o;
				if ((!ApplicationStatus.isDeveloper()) && param.isDeveloper()) {
				} else {
					addParam(param, barcodeListPost);
				}
			}
		}
	}

	/**
	 * Adds entries for one parameter to listToAdd, at most once per rebuild: the parameter is
	 * recorded before any other check, so a pack parameter skipped here is not retried. A pack
	 * parameter that is sent to the device with an enabled non-default value yields its pre
	 * command, one entry per enabled child that is sent to the device, then its post command; any
	 * other parameter yields one entry labelled "name: shown value".
	 */
	private void addParam(Parameter param, List listToAdd) {
		if (parameterList.contains(param))
			return;
		else
			parameterList.add(param);

		if (param instanceof PackParameter) {
			PackParameter packParam = (PackParameter) param;
			if (!param.isSendToDevice())
				return;

			if (packParam.isActualValueNotDefaultAndEnable()) {
				addParamBarCodeInfo(listToAdd, packParam.getNameLang(), packParam.getPreCmd(), packParam.getName());
				List list = packParam.getChildParameters();
				for (Iterator itp = list.iterator(); itp.hasNext(); ) {
					Parameter sp = (Parameter) itp.next();
					if (!sp.isSendToDevice())
						continue;

					if (sp.isEnableState()) {
						addParamBarCodeInfo(listToAdd, sp.getNameLang() + ": " + sp.getActualViewValue().getView(), sp.getCmdValue(), sp.getName());
					}
				}
				addParamBarCodeInfo(listToAdd, packParam.getNameLang(), packParam.getPostCmd(), packParam.getName());
			}
		} else {
			addParamBarCodeInfo(listToAdd, param.getNameLang() + ": " + param.getActualViewValue().getView(), param.getCmdValue(), param.getName());
		}
	}

	/**
	 * Runs makeText on a SwingWorker thread with a modal progress monitor over parent; the monitor
	 * is stopped in finally whatever the outcome, and an exception is shown to the user instead of
	 * propagating.
	 */
	private void makeTextWorker() {
		final SwingWorker worker = new SwingWorker() {
			public Object construct() {
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent);
				try {
					makeText();
				} catch (Exception x) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(x);
					return null;
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Resets the shared VelocityHelper state and sets its 2D flag before getText uses it, writes
	 * the HTML to a temp-dir file named after the device id, and shows it in the panel; the path
	 * stays in html for the print and PDF actions.
	 */
	private void makeText() throws Exception {
		VelocityHelper.clear(true);
		VelocityHelper.is2d = barcode2D;

		String text = getText();

		// scrive in html
		html = new File(VelocityHelper.getTempDir() + "/" + deviceManager.getDeviceId().getName() + ".html");
		getHtml().deleteOnExit();
		FileUtil.writeEntireFile(getHtml(), text);

		// render html
		showDocument(panel, getHtml());
	}

	/**
	 * Rebuilds the barcode lists and merges them into the template, returning the HTML, or "Error"
	 * after showing the exception if the merge fails. A concatenateMatrixLabelMax of zero or less
	 * means no limit on entries per combined barcode.
	 */
	public String getText() {
		getBarcodeInfoList();
		int maxItemConcatenate = ARes.getInt("concatenateMatrixLabelMax", 0);
		if (maxItemConcatenate <= 0)
			maxItemConcatenate = Integer.MAX_VALUE;
		VelocityContext context = VelocityHelper.getVelocityContext();
		context.put("deviceManager", deviceManager);
		context.put("LRes", new LRes());
		context.put("size", new Integer(Integer.MAX_VALUE));
		context.put("height", new Integer(height * 5));
		context.put("margin", new Integer(margin * 5));
		context.put("viewtext", new Boolean(!hidetext));
		context.put("narrowestBarWidth", new Integer(narrowestBarWidth));

		String template = "resource/printconfMuseo.html";
		List preMuseo = new ArrayList();
		List museo = new ArrayList();
		List postMuseo = new ArrayList();
		// Without concatenation each entry becomes its own barcode: pre and post entries are
		// wrapped as plain values, parameter and ULE entries as parameters. ULE entries are
		// appended to barcodeList, which the next call rebuilds anyway.
		if (!concatenate) {
			for (Iterator i = barcodeListPre.iterator(); i.hasNext(); ) {
				BarCodeInfo b = (BarCodeInfo) i.next();
				preMuseo.add(makeForMuseo(b, false));
			}
			barcodeList.addAll(barcodeListUle);
			for (Iterator i = barcodeList.iterator(); i.hasNext(); ) {
				BarCodeInfo b = (BarCodeInfo) i.next();
				museo.add(makeForMuseo(b, true));
			}
			for (Iterator i = barcodeListPost.iterator(); i.hasNext(); ) {
				BarCodeInfo b = (BarCodeInfo) i.next();
				postMuseo.add(makeForMuseo(b, false));
			}
		} else {
			// controllo su concatena in più matrici
			BarCodeInfo enterConfig = null;
			BarCodeInfo exitConfig = null;
			for (Iterator i = barcodeListPre.iterator(); i.hasNext(); ) {
				BarCodeInfo b = (BarCodeInfo) i.next();
				if (b.getNameOriginal().equals("ENTER_CONFIG"))
					enterConfig = b;
				else
					preMuseo.add(makeForMuseo(b, false));
			}
			for (Iterator i = barcodeListPost.iterator(); i.hasNext(); ) {
				BarCodeInfo b = (BarCodeInfo) i.next();
				if (b.getNameOriginal().equals("EXIT_CONFIG"))
					exitConfig = b;
				else
					postMuseo.add(makeForMuseo(b, false));
			}
			// Literal backslash-n sequences are removed from copies, since these codes end up
			// inside a combined value; the original entries stay unchanged.
			if (enterConfig != null) {
				BarCodeInfo clone = enterConfig.clone();
				String value = StringUtils.replace(clone.getValue(), "\\n", "");
				clone.setValue(value);
				enterConfig = clone;
			}
			if (exitConfig != null) {
				BarCodeInfo clone = exitConfig.clone();
				String value = StringUtils.replace(clone.getValue(), "\\n", "");
				clone.setValue(value);
				exitConfig = clone;
			}
			// With no main or ULE entries nothing is concatenated and the enter and exit codes are
			// left out; with ULE entries the enter code opens the first parameter group and the
			// exit code closes the last ULE group.
			if (barcodeList.isEmpty() && barcodeListUle.isEmpty()) {
			} else {
				if (barcodeListUle.isEmpty())
					split(barcodeList, museo, maxItemConcatenate, enterConfig, exitConfig);
				else {
					split(barcodeList, museo, maxItemConcatenate, enterConfig, null);
					split(barcodeListUle, museo, maxItemConcatenate, null, exitConfig);
				}
			}
		}
		context.put("barcodeListPre", preMuseo);
		context.put("barcodeList", museo);
		context.put("barcodeListPost", postMuseo);
		Template velocityTemplate = null;
		try {
			velocityTemplate = Velocity.getTemplate(template);
			StringWriter sw = new StringWriter();
			velocityTemplate.merge(context, sw);
			String text = sw.toString();
			return text;
		} catch (Exception x) {
			JException.showException(parent, x);
			return "Error";
		}
	}

	/**
	 * Cuts barList into groups of max entries, so five entries with max 2 give groups of 2, 2 and
	 * 1, puts enterConfig at the start of the first group and exitConfig at the end of the last,
	 * and adds one combined barcode per group to toList. An empty barList still yields one group
	 * holding only the framing codes when either is given.
	 */
	private void split(List<BarCodeInfo> barList, List toList, int max, BarCodeInfo enterConfig, BarCodeInfo exitConfig) {
		List<List<BarCodeInfo>> listN = new ArrayList<List<BarCodeInfo>>();
		List<BarCodeInfo> tempList = new ArrayList<BarCodeInfo>();
		for (BarCodeInfo bci : barList) {
			tempList.add(bci);
			System.out.println("tempList size: " + tempList.size() + ", max:" + max);
			if (tempList.size() == max) {
				System.out.println("raggiunto max!");
				listN.add(tempList);
				tempList = new ArrayList<BarCodeInfo>();
			}
		}
		if (!tempList.isEmpty())
			listN.add(tempList);
		if (enterConfig != null) {
			// tempList is empty here, so it becomes the single group.
			if (listN.isEmpty()) listN.add(tempList);
			listN.get(0).add(0, enterConfig);
		}
		if (exitConfig != null) {
			if (listN.isEmpty()) listN.add(tempList);
			listN.get(listN.size() - 1).add(exitConfig);
		}
		for (List<BarCodeInfo> list1 : listN) {
			toList.add(concatenate(new ArrayList<BarCodeInfo>(list1), null, null));
		}
	}

	/**
	 * Each value gets "$C" unless it already starts with "$", then loses its leading "$", and the
	 * pieces are joined with commas after one leading "$": values A1 and $B2 give $CA1,B2. Names
	 * are joined with commas too, and the result is wrapped by makeForMuseo as a parameter.
	 */
	private BarCodeInfo concatenate(List barList, BarCodeInfo enterConfig, BarCodeInfo exitConfig) {
		if (enterConfig != null) {
			barList.add(0, enterConfig);
		}
		if (exitConfig != null) {
			barList.add(exitConfig);
		}
		BarCodeInfo bOne = new BarCodeInfo();
		bOne.setValue("$");
		String sep = "";
		for (Iterator i = barList.iterator(); i.hasNext(); ) {
			BarCodeInfo b = (BarCodeInfo) i.next();
			BarCodeInfo clone = b.clone();
			System.out.println("pre: " + clone.getValue());
			if (!clone.getValue().startsWith("$"))
				clone.setValue("$C" + clone.getValue());
			if (clone.getValue().startsWith("$"))
				clone.setValue(clone.getValue().substring(1));
			bOne.setName(bOne.getName() + sep + clone.getName());
			bOne.setValue(bOne.getValue() + sep + clone.getValue());
			sep = ",";
		}
		bOne = makeForMuseo(bOne, true);
		return bOne;
	}

	/**
	 * Returns a prefixed copy and leaves b unchanged. Parameter values get "$C" unless they start
	 * with "$", then the programming prefix and a trailing carriage return, so CMD becomes prefix
	 * + $CCMD + CR. Other values only have literal backslash-n sequences turned into carriage
	 * returns and get the prefix.
	 */
	private BarCodeInfo makeForMuseo(BarCodeInfo b, boolean isParameter) {
		BarCodeInfo clone = b.clone();
		if (isParameter) {
			if (!clone.getValue().startsWith("$"))
				clone.setValue("$C" + clone.getValue());
			clone.setValue(PROG_CTLR + clone.getValue() + '\r');
		} else {
			String value = StringUtils.replace(clone.getValue(), "\\n", "\r");
			clone.setValue(PROG_CTLR + value);
		}
		return clone;
	}

	/**
	 * Adds an entry only when value is not blank. The label is made printable and HTML entities
	 * are inserted for the template; if either step throws, the label keeps whatever conversion
	 * had already succeeded. nameOriginal keeps the plain name that getText compares with
	 * ENTER_CONFIG and EXIT_CONFIG.
	 */
	private void addParamBarCodeInfo(List _barcodeList, String name, String value, String nameOriginal) {
		if (StringUtils.isNotBlank(value)) {
			BarCodeInfo b = new BarCodeInfo();
			String valueEnc = name;
			try {
				valueEnc = CharsUtil.get(true).getPrintableString(valueEnc);
				valueEnc = EntitiesUtil.insertEntities(valueEnc);
			} catch (Exception ex) {
			}
			b.setName(valueEnc);
			b.setValue(value);
			b.setNameOriginal(nameOriginal);
			_barcodeList.add(b);
		}
	}

	/**
	 * Null until the first makeText call writes the file.
	 */
	@Override
	public File getHtml() {
		return html;
	}

	/**
	 * Created in initComponents; the constructor adds the action buttons and layout controls to
	 * it.
	 */
	private javax.swing.JToolBar jToolBar1;

	// ACTION
	private LResAction ACT_PRINT_REPORT = new LResAction("ACT_PRINT_REPORT") {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			try {
				// Renders the current HTML to a PDF beside it, named by appending .pdf and deleted
				// when the JVM exits, then sends it to the printer; errors are shown over parent.
				File pdf = new File(getHtml() + ".pdf");
				pdf.deleteOnExit();
				PDFRenderer.renderToPDF(getHtml().toURI().toURL().toExternalForm(), pdf.toString());
				Executable.printDocument(pdf);
			} catch (Exception ex) {
				JException.showException(parent, ex);
			}
		}
	};
	private LResAction ACT_PDF_REPORT = new LResAction("ACT_PDF_REPORT") {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			try {
				// A null file means the user cancelled and nothing is written; otherwise the
				// current HTML is rendered there and opened.
				File pdf = JUtil.getFileSave("pdf", null);
				if (pdf != null) {
					PDFRenderer.renderToPDF(getHtml().toURI().toURL().toExternalForm(), pdf.toString());
					Executable.openDocument(pdf);
				}
			} catch (Exception ex) {
				JException.showException(parent, ex);
			}
		}
	};

	/**
	 * Puts a non-floating toolbar at the top of a BorderLayout; the constructor later places the
	 * preview scroll pane in the center.
	 */
	private void initComponents()//GEN-BEGIN:initComponents
	{
		jToolBar1 = new javax.swing.JToolBar();

		setLayout(new java.awt.BorderLayout());

		jToolBar1.setFloatable(false);
		add(jToolBar1, java.awt.BorderLayout.NORTH);

	}//GEN-END:initComponents

}
