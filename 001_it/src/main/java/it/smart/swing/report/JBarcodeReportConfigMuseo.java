/*
 * Builds a printable barcode sheet from a device's configuration and shows it in an XHTML viewer.
 * The constructor calls getBarcodeInfoList once to fill three lists (pre-print entries, changed
 * parameters, post-print entries). makeText then renders those lists through a Velocity template
 * into a temporary HTML file and displays it. Toolbar controls change text visibility, bar height,
 * margin and narrowest bar width. Each change is stored in the preferences and re-renders in the
 * background. The print and PDF actions convert whatever HTML file makeText last wrote.
 */
package it.smart.swing.report;

import com.lowagie.tools.Executable;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.PackParameter;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.device.DeviceManager;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.util.BarCodeInfo;
import it.smart.util.CharsUtil;
import it.smart.util.EntitiesUtil;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.VelocityHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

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

	/**
	 * When true, getText merges every main-list entry into a single BarCodeInfo before rendering.
	 */
	boolean concatenate = false;
	boolean hidetext    = false;
	/**
	 * Height and margin are kept in toolbar units; getText multiplies them by 5 for the template,
	 * so the default height 10 becomes 50.
	 */
	int height          = 10;
	int margin          = 20;
	int narrowestBarWidth = 2;

	int sizeIntList     = 40;

	String menuSep      = "  ";


	/**
	 * Entries for the template's pre-print, parameter and post-print sections; each is filled once
	 * by getBarcodeInfoList and only read afterwards.
	 */
	List barcodeListPre = new ArrayList();
	List barcodeList = new ArrayList();
	List barcodeListPost = new ArrayList();
	/**
	 * Every parameter passed to addParam, shared by all three passes, so a parameter appearing in
	 * more than one section produces entries only the first time.
	 */
	List parameterList = new ArrayList();

	private DeviceManager deviceManager;

	private LResAction ACT_PRINT_REPORT = new LResAction("ACT_PRINT_REPORT") {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// The PDF is written beside the HTML file with ".pdf" appended, and is removed
				// when the JVM exits.
				File pdf = new File(getHtml()+".pdf");
				pdf.deleteOnExit();
				PDFRenderer.renderToPDF(getHtml().toURI().toURL().toExternalForm(), pdf.toString());
				Executable.printDocument(pdf);
			} catch (Exception ex) {
				JException.showException(parent, ex);
			}
		}
	};

	private LResAction ACT_PDF_REPORT = new LResAction("ACT_PDF_REPORT") {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// A null file means no save target was chosen, so nothing is rendered.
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
	 * Stored preferences override the field defaults before the combo boxes are built, so the
	 * initial selections reflect them.
	 */
	public JBarcodeReportConfigMuseo(Component _parent, DeviceManager deviceManager) throws Exception {
		this.deviceManager = deviceManager;
		parent = _parent;
		initComponents();
		hidetext = AppPreference.getPreferences().getBoolean("BARCODE_HIDETEXT", hidetext);
		height = AppPreference.getPreferences().getInt("BARCODE_HEIGHT", height);
		margin = AppPreference.getPreferences().getInt("BARCODE_MARGIN", margin);
		narrowestBarWidth = AppPreference.getPreferences().getInt("BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);

		panel = new XHTMLPanel();
		scroll = new FSScrollPane(panel);

		final JToggleButton ufTextButton = new JToggleButton(JUtil.getIcon(LRes.getString("BARCODE_HIDETEXT_IMAGE")));

		Vector hV = new Vector();
		// The height list offers 1 to 100, the margin list 1 to 200 and the bar width list 1 to 5.
		for (int i=1; i<=100; i++) {
			hV.add(new Integer(i));
		}

		final JComboBox jcHList = new JComboBox(hV);
		jcHList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));

		Vector mV = new Vector();
		for (int i=1; i<=200; i++) {
			mV.add(new Integer(i));
		}
		final JComboBox jcMList = new JComboBox(mV);
		jcMList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));

		Vector mn = new Vector();
		for (int i=1; i<=5; i++) {
			mn.add(new Integer(i));
		}
		final JComboBox jcNWList = new JComboBox(mn);
		jcNWList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));


		getBarcodeInfoList();

		// Selections are restored before any listener is attached, so this step neither writes
		// preferences nor starts a re-render.
		jcHList.setSelectedItem(new Integer(height));
		jcMList.setSelectedItem(new Integer(margin));
		jcNWList.setSelectedItem(new Integer(narrowestBarWidth));

		ufTextButton.setSelected(hidetext);
		ufTextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				hidetext = ufTextButton.isSelected();
				AppPreference.getPreferences().putBoolean("BARCODE_HIDETEXT", hidetext);
				makeTextWorker();
			}
		});

		jcHList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Integer i = (Integer)jcHList.getSelectedItem();
				try {
					height = i.intValue();
					AppPreference.getPreferences().putInt("BARCODE_HEIGHT", height);
					makeTextWorker();
				} catch (Exception x) {}
			}
		});

		jcMList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Integer i = (Integer)jcMList.getSelectedItem();
				try {
					margin = i.intValue();
					AppPreference.getPreferences().putInt("BARCODE_MARGIN", margin);
					makeTextWorker();
				} catch (Exception x) {}
			}
		});

		jcNWList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Integer i = (Integer)jcNWList.getSelectedItem();
				try {
					narrowestBarWidth = i.intValue();
					AppPreference.getPreferences().putInt("BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);
					makeTextWorker();
				} catch (Exception x) {}
			}
		});

		jToolBar1.add(LResAction.getJButtonToolBar(ACT_PRINT_REPORT));
		jToolBar1.add(LResAction.getJButtonToolBar(ACT_PDF_REPORT));

		jToolBar1.add(new JLabel(menuSep+LRes.getString("BARCODE_HIDETEXT_LABEL")+":"));
		jToolBar1.add(ufTextButton);

		jToolBar1.add(new JLabel(menuSep+LRes.getString("BARCODE_HEIGHT_LABEL")+":"));
		jToolBar1.add(jcHList);

		jToolBar1.add(new JLabel(menuSep+LRes.getString("BARCODE_MARGIN_LABEL")+":"));
		jToolBar1.add(jcMList);

		jToolBar1.add(new JLabel(menuSep+LRes.getString("BARCODE_NARROWESTBARWIDTH_LABEL")+":"));
		jToolBar1.add(jcNWList);

		// The first render runs synchronously here, so html is set before any toolbar action can
		// read it.
		this.add(scroll, BorderLayout.CENTER);
		makeText();
	}

	/**
	 * In the pre and post passes, BarCodeInfo objects are added as they are and Parameters are
	 * expanded through addParam. Other object types are ignored. Developer-only entries are
	 * skipped unless the application runs in developer mode.
	 */
	private void getBarcodeInfoList() {
		Configuration conf = deviceManager.getConf();

		Iterator preIt = conf.prePrintConf.iterator();

		while(preIt.hasNext()) {

			Object o = preIt.next();
			if (o instanceof BarCodeInfo) {
				BarCodeInfo b = (BarCodeInfo) o;
				if (!ApplicationStatus.isDeveloper() && b.isDeveloper())
					continue;

				barcodeListPre.add(b);
			} else {
				if (o instanceof Parameter ) {
					Parameter param  = (Parameter) o;
					if (!ApplicationStatus.isDeveloper() && param.isDeveloper())
						continue;

					addParam(param, barcodeListPre);
				}
			}
		}

		List pList = conf.getParameterList();
		List filteredList = new ArrayList();
		filteredList = conf.filterParameterList(pList);

		Iterator paramIt = filteredList.iterator();

		while(paramIt.hasNext()) {

			Object o = paramIt.next();
			Parameter param  = (Parameter) o;

			// only parameters reachable in the configuration tree, enabled and changed from default
			if (
				!(
					! param.hasParent()
					&&
					! param.hasChilds()
					&&
					conf.rootPage.getPageForParameter(param) == null
				)

				&&
				(
					param.isEnableState()
					&&
					param.isActualValueNotDefault()
				)

			) {
				// Example: an enabled, changed parameter with no parent, no children and no page
				// under rootPage is still skipped, because it fails the first test.
				addParam(param, barcodeList);
			}
		}


		Iterator postIt = conf.postPrintConf.iterator();

		while(postIt.hasNext()) {

			Object o = postIt.next();
			if (o instanceof BarCodeInfo)  {
				BarCodeInfo b = (BarCodeInfo) o;
				if (!ApplicationStatus.isDeveloper() && b.isDeveloper())
					continue;

				barcodeListPost.add(b);
			} else {
				if (o instanceof Parameter ) {
					Parameter param  = (Parameter) o;
					if (!ApplicationStatus.isDeveloper() && param.isDeveloper())
						continue;

					addParam(param, barcodeListPost);
				}
			}

		}
	}

	/**
	 * The parameter is recorded before the checks below, so a pack left at its default or disabled
	 * is also never revisited. A pack yields its pre-command, then one entry per enabled child
	 * labelled "name: shown value", then its post-command. Blank commands are dropped by
	 * addParamBarCodeInfo.
	 */
	private void addParam(Parameter param , List listToAdd) {
		if (parameterList.contains(param))
			return;

		parameterList.add(param);
		if (param instanceof PackParameter) {
			PackParameter packParam = (PackParameter) param;

			if (!packParam.isActualValueNotDefaultAndEnable())
				return;

			addParamBarCodeInfo(listToAdd, packParam.getNameLang(), packParam.getPreCmd());

			List list = packParam.getChildParameters();
			Iterator itp = list.iterator();

			while (itp.hasNext()) {
				Parameter sp = (Parameter)itp.next();
				if (sp.isEnableState())
					addParamBarCodeInfo(listToAdd, sp.getNameLang()+": "+sp.getActualViewValue().getView(), sp.getCmdValue());
			}

			addParamBarCodeInfo(listToAdd, packParam.getNameLang(), packParam.getPostCmd());
		} else {
			addParamBarCodeInfo(listToAdd, param.getNameLang()+": "+param.getActualViewValue().getView(), param.getCmdValue());
		}
	}

	/**
	 * makeText runs on a worker thread behind a modal progress monitor. The finally block stops
	 * the monitor whether rendering succeeds or fails.
	 */
	private void makeTextWorker() {
		SwingWorker worker = new SwingWorker() {
			@Override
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
	 * The output file is named after the device id in Velocity's temp directory and is overwritten
	 * on each call, so getHtml always points at the latest render.
	 */
	private void makeText() throws Exception {
		VelocityHelper.clear(true);
		String text = getText();

		// Reassigned only after getText returns, so the print and PDF actions keep using the
		// previous file until the new one is ready.
		html = new File(VelocityHelper.getTempDir()+"/"+deviceManager.getDeviceId().getName()+".html");
		html.deleteOnExit();
		FileUtil.writeEntireFile(html, text);

		showDocument(panel, html);
	}

	/**
	 * If the template fails to load or merge, the error is shown and the literal text "Error" is
	 * returned, and makeText writes and displays that text.
	 */
	public String getText() {
		List listB = new ArrayList();
		if (!concatenate)
			listB.addAll(barcodeList);
		else {
			BarCodeInfo currentB = new BarCodeInfo();

			Iterator barIt = barcodeList.iterator();

			while(barIt.hasNext()) {
				BarCodeInfo b = (BarCodeInfo) barIt.next();
				currentB.addBarCodeInfo(b);
			}
			listB.add(currentB);
		}
		VelocityContext context = VelocityHelper.getVelocityContext();
		context.put("deviceManager", deviceManager);
		context.put("LRes",new LRes());
		context.put("size", new Integer(Integer.MAX_VALUE));
		// Example: margin 20 is passed as 100.
		context.put("height", new Integer(height*5));
		context.put("margin", new Integer(margin*5));
		context.put("viewtext", new Boolean(!hidetext));
		context.put("narrowestBarWidth", new Integer(narrowestBarWidth));

		String template = "resource/printconfMuseo.html";


		List preMuseo = new ArrayList();

		List museo = new ArrayList();
		List postMuseo = new ArrayList();

		// Pre- and post-print entries go through makeForMuseo with isParameter false, and
		// main-list entries with true, so only parameter values receive the prefix and trailing
		// carriage return.
		Iterator preIt = barcodeListPre.iterator();
		while(preIt.hasNext()) {
			BarCodeInfo b = (BarCodeInfo)preIt.next();
			preMuseo.add(makeForMuseo(b, false));
		}

		Iterator listIt = listB.iterator();
		while(listIt.hasNext()) {
			BarCodeInfo b = (BarCodeInfo)listIt.next();
			museo.add(makeForMuseo(b, true));
		}

		Iterator postIt = barcodeListPost.iterator();
		while(postIt.hasNext()) {
			BarCodeInfo b = (BarCodeInfo)postIt.next();
			postMuseo.add(makeForMuseo(b, false));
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
		} catch(Exception x) {
			JException.showException(parent, x);
			return "Error";
		}
	}

	private BarCodeInfo makeForMuseo(BarCodeInfo b, boolean isParameter) {
		BarCodeInfo clone = (BarCodeInfo)b.clone();

		if (isParameter) {
			if (!clone.getValue().startsWith("$"))
				clone.setValue("$C"+clone.getValue());

			clone.setValue('\u0082'+clone.getValue()+'\r');
		} else {
			String value = StringUtils.replace(clone.getValue(), "\\n", "\r");
			clone.setValue('\u0082'+value);
		}

		return clone;
	}


	/**
	 * Entries with a blank command are not added. The display name is made printable and then
	 * entity-encoded. If either step throws, the name from the last successful step is kept.
	 */
	private void addParamBarCodeInfo(List _barcodeList, String name, String value) {
		if (StringUtils.isNotBlank(value)) {
			BarCodeInfo b = new BarCodeInfo();
			String valueEnc = name;
			try {

				valueEnc = CharsUtil.get(true).getPrintableString(valueEnc);
				valueEnc = EntitiesUtil.insertEntities(valueEnc);

			} catch(Exception ex) {}

			b.setName(valueEnc);
			b.setValue(value);
			_barcodeList.add(b);
		}
	}

	/**
	 * Null until makeText has run; the constructor runs it, so a constructed instance always has a
	 * file.
	 */
	@Override
	public File getHtml() {
		return html;
	}

	private JToolBar jToolBar1;

	/**
	 * Must run before the constructor adds buttons, since it creates jToolBar1; the scroll pane
	 * later takes the CENTER slot of this layout.
	 */
	private void initComponents() {
		jToolBar1 = new javax.swing.JToolBar();

		setLayout(new java.awt.BorderLayout());

		jToolBar1.setFloatable(false);
		add(jToolBar1, java.awt.BorderLayout.NORTH);

	}

}
