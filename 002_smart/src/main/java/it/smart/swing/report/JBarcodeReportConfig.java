/*
 * Builds a preview panel that shows the device's configuration as printable barcodes, merged from
 * a Velocity template into an HTML file and shown in an XHTMLPanel. The constructor loads
 * persisted layout preferences, fills the three barcode lists (pre, configuration, post) once
 * through getBarcodeInfoList, builds the toolbar, then renders once. Each later toolbar change
 * stores its value in the preferences and re-renders through makeTextWorker on a background
 * worker. getText packs only the configuration list according to concatenate, hidetext and size.
 * The print and PDF actions convert whatever HTML file makeText last wrote.
 */
package it.smart.swing.report;

import com.lowagie.tools.Executable;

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

/**
 * JPanel per la presentazione dell'anteprima della stampa delle configurazione
 * corrente
 */
public class JBarcodeReportConfig extends JBarcodeReport {
   /**
    * Renders the generated HTML; it sits inside scroll, which fills the center of the panel.
    */
   XHTMLPanel panel;

   FSScrollPane scroll;

   /**
    * Set again by every makeText call, so it is null only until the first render finishes at the
    * end of the constructor.
    */
   private File html; // Path report

   /**
    * Owner for error dialogs and the modal progress monitor.
    */
   Component parent;

   // flag concatenazione codici barcode
   boolean concatenate = true;

   // flag per nascondere il testo dei barcode
   boolean hidetext = false;

   // Numero di caratteri per ogni barcode concatenato
   int size = 20;

   // Altezza barcode
   int height = 10;

   // Margine barcode
   int margin = 20;

   // Larghezza di un elemento del barcode
   int narrowestBarWidth = 2;

   // Larghezza delle liste di interi

   int sizeIntList = 40;

   // Separatore tra vari bottoni
   String menuSep = "  ";

   // Lista con i codici barcode da stampare prima della configurazione
   List barcodeListPre = new ArrayList();

   // Lista con i codici barcode da stampare della configurazione
   List barcodeList = new ArrayList();

   // Lista con i codici barcode da stampare dopo la configurazione
   List barcodeListPost = new ArrayList();

   // Lista di tutti i parametri
   List parameterList = new ArrayList();

   /**
    * Supplies the configuration to read, the device id that names the HTML file, and the isMuseo
    * switch applied to barcode values.
    */
   private DeviceManager deviceManager;

   private javax.swing.JToolBar jToolBar1;

   /**
    * Writes the PDF next to the HTML by appending ".pdf" to its path, for example X.html becomes
    * X.html.pdf. The file is removed when the JVM exits and is sent straight to the printer.
    */
   private LResAction ACT_PRINT_REPORT = new LResAction("ACT_PRINT_REPORT") {

      public void actionPerformed(java.awt.event.ActionEvent e) {
         try {

            File pdf = new File(getHtml() + ".pdf");
            pdf.deleteOnExit();
            PDFRenderer.renderToPDF(getHtml().toURI().toURL().toExternalForm(), pdf.toString());
            Executable.printDocument(pdf);
         } catch (Exception ex) {
            JException.showException(parent, ex);
         }
      }
   };

   /**
    * If the user cancels the save dialog, getFileSave yields null and nothing is rendered or
    * opened.
    */
   private LResAction ACT_PDF_REPORT = new LResAction("ACT_PDF_REPORT") {
      public void actionPerformed(java.awt.event.ActionEvent e) {
         try {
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

   /** Costruisce il pannello di anteprima dei barcode della configurazione. */
   public JBarcodeReportConfig(Component _parent, DeviceManager deviceManager) throws Exception {
      // Must be assigned before getBarcodeInfoList and makeText, which both read it.
      this.deviceManager = deviceManager;
      this.parent = _parent;
      // Creates jToolBar1, which the later add calls depend on; calling this after them would fail
      // with a null toolbar.
      initComponents();

      // Stored preferences override the field defaults; a missing key keeps the default, e.g. size
      // stays 20.
      concatenate = AppPreference.getPreferences().getBoolean("BARCODE_CONCATENATE", concatenate);
      this.hidetext = AppPreference.getPreferences().getBoolean("BARCODE_HIDETEXT", hidetext);
      size = AppPreference.getPreferences().getInt("BARCODE_SIZE", size);
      height = AppPreference.getPreferences().getInt("BARCODE_HEIGHT", height);
      margin = AppPreference.getPreferences().getInt("BARCODE_MARGIN", margin);
      narrowestBarWidth = AppPreference.getPreferences().getInt("BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);

      panel = new XHTMLPanel();
      scroll = new FSScrollPane(panel);

      JToggleButton ufConcatenateButton = new JToggleButton(JUtil
            .getIcon(LRes.getString("BARCODE_CONCATENATE_IMAGE")));

      JToggleButton ufTextButton = new JToggleButton(JUtil.getIcon(LRes.getString("BARCODE_HIDETEXT_IMAGE")));

      // Choices of 1 to 100 characters per concatenated barcode.
      Vector sizeV = new Vector();
      for (int i = 1; i <= 100; i++) {
         sizeV.add(new Integer(i));
      }
      final JComboBox jcSizeList = new JComboBox(sizeV);
      // Caps the combo width at sizeIntList pixels so the toolbar does not stretch it; the height
      // limit is left effectively unbounded.
      jcSizeList.setMaximumSize(new Dimension(sizeIntList, 32767));

      Vector hV = new Vector();
      for (int i = 1; i <= 100; i++) {
         hV.add(new Integer(i));
      }
      final JComboBox jcHList = new JComboBox(hV);
      jcHList.setMaximumSize(new Dimension(sizeIntList, 32767));

      Vector mV = new Vector();
      for (int i = 1; i <= 200; i++) {
         mV.add(new Integer(i));
      }
      final JComboBox jcMList = new JComboBox(mV);
      jcMList.setMaximumSize(new Dimension(sizeIntList, 32767));

      Vector mn = new Vector();
      for (int i = 1; i <= 5; i++) {
         mn.add(new Integer(i));
      }
      final JComboBox jcNWList = new JComboBox(mn);
      jcNWList.setMaximumSize(new Dimension(sizeIntList, 32767));

      // Carica la struttura dati degli oggetti da stapare
      getBarcodeInfoList();

      // Selections are made before any listener is attached, so restoring the stored values
      // neither rewrites preferences nor starts a render.
      jcSizeList.setSelectedItem(new Integer(size));
      jcHList.setSelectedItem(new Integer(height));
      jcMList.setSelectedItem(new Integer(margin));
      jcNWList.setSelectedItem(new Integer(narrowestBarWidth));

      ufConcatenateButton.setSelected(concatenate);
      ufTextButton.setSelected(hidetext);

      ufConcatenateButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            // Reads the new state, persists it so the next panel starts with it, then re-renders
            // off the event thread.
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

      jcSizeList.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            // Any failure inside the try, for example a null selection when unboxing, is silently
            // ignored and nothing is re-rendered.
            Integer i = (Integer) jcSizeList.getSelectedItem();
            try {
               size = i.intValue();
               AppPreference.getPreferences().putInt("BARCODE_SIZE", size);
               makeTextWorker();
            } catch (Exception x) {
            }
         }
      });

      jcHList.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            Integer i = (Integer) jcHList.getSelectedItem();
            try {
               height = i.intValue();
               AppPreference.getPreferences().putInt("BARCODE_HEIGHT", height);
               makeTextWorker();
            } catch (Exception x) {
            }
         }
      });

      jcMList.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            Integer i = (Integer) jcMList.getSelectedItem();
            try {
               margin = i.intValue();
               AppPreference.getPreferences().putInt("BARCODE_MARGIN", margin);
               makeTextWorker();
            } catch (Exception x) {
            }
         }
      });

      jcNWList.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            Integer i = (Integer) jcNWList.getSelectedItem();
            try {
               narrowestBarWidth = i.intValue();
               AppPreference.getPreferences().putInt("BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);
               makeTextWorker();
            } catch (Exception x) {
            }
         }
      });

      // Toolbar order: print, PDF, then each layout control preceded by its label, separated by
      // menuSep.
      jToolBar1.add(LResAction.getJButtonToolBar(ACT_PRINT_REPORT));
      jToolBar1.add(LResAction.getJButtonToolBar(ACT_PDF_REPORT));
      jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_CONCATENATE_LABEL") + ":"));
      jToolBar1.add(ufConcatenateButton);
      jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_SIZE_LABEL") + ":"));
      jToolBar1.add(jcSizeList);
      jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_HIDETEXT_LABEL") + ":"));
      jToolBar1.add(ufTextButton);
      jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_HEIGHT_LABEL") + ":"));
      jToolBar1.add(jcHList);
      jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_MARGIN_LABEL") + ":"));
      jToolBar1.add(jcMList);
      jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_NARROWESTBARWIDTH_LABEL") + ":"));
      jToolBar1.add(jcNWList);

      // The layout is the BorderLayout set in initComponents, with the toolbar already in NORTH.
      add(scroll, BorderLayout.CENTER);
      // The first render runs synchronously on the constructing thread, so html is set when the
      // constructor returns.
      makeText();
   }

   /**
    * Recupera gli oggetti da stampare
    * 
    */
   private void getBarcodeInfoList() {

      // Fills the three lists in print order; this runs only once, so later layout changes repack
      // the same barcodes without rereading the configuration.
      Configuration conf = deviceManager.getConf();

      // Items that are already barcodes are kept as they are, parameters are converted through
      // addParam, and any other type is skipped.
      Iterator it1 = conf.prePrintConf.iterator();
      while (it1.hasNext()) {
         Object o = it1.next();
         if (o instanceof BarCodeInfo) {
            BarCodeInfo b = (BarCodeInfo) o;
            barcodeListPre.add(b);
         } else if (o instanceof Parameter) {
            Parameter param = (Parameter) o;
            addParam(param, barcodeListPre);
         }
      }

      // The empty list created on the next line is discarded at once; only the filtered list is
      // used.
      List pList = conf.getParameterList();
      List pList2 = new ArrayList();
      pList2 = conf.filterParameterList(pList);

      Iterator it2 = pList2.iterator();
      while (it2.hasNext()) {
         Object o = it2.next();
         Parameter param = (Parameter) o;
         // A parameter qualifies only if it belongs to a hierarchy or appears on a page, is
         // enabled, and its value differs from its default.
         if ((param.hasParent() || param.hasChilds() || conf.rootPage.getPageForParameter(param) != null)
               && param.isEnableState() && param.isActualValueNotDefault()) {
            addParam(param, barcodeList);
         }
      }
      // Filled last, so a parameter already emitted in the pre or configuration lists is not
      // repeated here.
      Iterator it3 = conf.postPrintConf.iterator();
      while (it3.hasNext()) {
         Object o = it3.next();
         if (o instanceof BarCodeInfo) {
            BarCodeInfo b = (BarCodeInfo) o;
            barcodeListPost.add(b);
         } else if (o instanceof Parameter) {
            Parameter param = (Parameter) o;
            addParam(param, barcodeListPost);
         }
      }
   }

   /**
    * Records each parameter before converting it, so a parameter reached from several lists yields
    * barcodes at most once. A pack that emits nothing is still recorded and is not considered
    * again.
    */
   private void addParam(Parameter param, List listToAdd) {
      if (parameterList.contains(param))
         return;

      parameterList.add(param);

      // A pack becomes a run of barcodes: its pre command, one per enabled child, then its post
      // command; the opening and closing barcodes both carry the pack's name. A pack at its
      // default or disabled emits nothing.
      if (param instanceof PackParameter) {
         PackParameter packParam = (PackParameter) param;
         if (packParam.isActualValueNotDefaultAndEnable()) {
            addParamBarCodeInfo(listToAdd, packParam.getNameLang(), packParam.getPreCmd());
            List list = packParam.getChildParameters();
            Iterator itp = list.iterator();
            while (itp.hasNext()) {
               Parameter sp = (Parameter) itp.next();
               if (sp.isEnableState())
                  addParamBarCodeInfo(listToAdd, sp.getNameLang() + ": " + sp.getActualViewValue().getView(), sp
                        .getCmdValue());
            }
            addParamBarCodeInfo(listToAdd, packParam.getNameLang(), packParam.getPostCmd());

         }
      } else {
         // A plain parameter gives one barcode labelled "name: shown value" that encodes its
         // command value.
         addParamBarCodeInfo(listToAdd, param.getNameLang() + ": " + param.getActualViewValue().getView(), param
               .getCmdValue());
      }
   }

   /**
    * Worker per il calcolo e la presentazione del codice HTML
    */
   private void makeTextWorker() {
      // Runs makeText off the event thread behind a modal progress monitor; on failure the monitor
      // is stopped in the catch and again in the finally.
      SwingWorker worker = new SwingWorker() {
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
    * Crea il file con il codice HTML e ne fa la presentazione
    * 
    */
   private void makeText() throws Exception {
      // VelocityHelper holds static state; it is reset and forced to linear output so this sheet
      // never inherits 2D mode from a sheet rendered earlier.
      VelocityHelper.clear(true);
      // Code 128 sheet, whatever sheet was rendered before
      VelocityHelper.is2d = false;
      String text = getText();

      // The temp dir path is concatenated directly, so it must end with a separator. Every render
      // overwrites the same per-device file.
      html = new File(VelocityHelper.getTempDir() + deviceManager.getDeviceId().getName() + ".html");
      getHtml().deleteOnExit();
      FileUtil.writeEntireFile(getHtml(), text);
      // Returns at once; the panel loads the file later on the event thread.
      showDocument(panel, getHtml());
   }

   /**
    * Generazione del codice HTML tramite la manipolazione dei template Velocity
    * 
    * @return String - Stringa con i codice HTML
    */

   public String getText() {

      // Built fresh on every call from barcodeList, so repeated renders with new settings never
      // compound.
      List listB = new ArrayList();

      // Without concatenation each configuration barcode is printed on its own.
      if (!concatenate) {
         listB.addAll(barcodeList);
      } else {
         // Hidden text plus concatenation puts everything into a single barcode, ignoring size.
         // Every value except the last gets a trailing comma, e.g. A, B and C become "A,", "B,"
         // and "C". Clones keep the originals unchanged between renders.
         if (hidetext) {
            BarCodeInfo currentB = new BarCodeInfo();
            int size = barcodeList.size();
            int i = 0;
            Iterator it1 = barcodeList.iterator();
            while (it1.hasNext()) {
               BarCodeInfo b = (BarCodeInfo) it1.next();
               i++;
               if (i < size) {
                  BarCodeInfo c = b.clone();
                  c.setValue(b.getValue() + ",");
                  b = c;
               }
               currentB.addBarCodeInfo(b);
            }
            listB.add(currentB);

         } else {
            // Otherwise barcodes are packed into groups of at most size characters, treating
            // getSize as a character count, as the substring split does.
            int currentSize = 0;

            BarCodeInfo currentB = new BarCodeInfo();
            Iterator it1 = barcodeList.iterator();
            while (it1.hasNext()) {
               BarCodeInfo b = (BarCodeInfo) it1.next();
               // Example with size 20: the group holds 15, so sizeFree is 5; an 8-character value
               // splits into 5 characters that close this group and 3 characters that form a new
               // unnamed barcode, which is closed at once even though it is short.
               int sizeFree = size - currentB.getSize();
               if (sizeFree >= b.getSize()) {
                  currentB.addBarCodeInfo(b);
               } else if (sizeFree > 0) {
                  // il valore non entra: viene spezzato su due barcode
                  String value = b.getValue();
                  String value1 = value.substring(0, sizeFree);
                  String value2 = value.substring(sizeFree);
                  currentB.add(b.getName(), value1);
                  listB.add(currentB);
                  currentB = new BarCodeInfo();
                  // A remainder longer than size is cut into full size-character barcodes first,
                  // e.g. 45 leftover characters with size 20 give 20, 20 and then 5.
                  while (value2.length() > size) {
                     currentB.add("", value2.substring(0, size));
                     listB.add(currentB);
                     currentB = new BarCodeInfo();
                     value2 = value2.substring(size);
                  }
                  currentB.add("", value2);
                  listB.add(currentB);
                  currentB = new BarCodeInfo();
               }

               // A group that is exactly full is closed right away, so the next value starts a new
               // one.
               sizeFree = size - currentB.getSize();
               if (sizeFree == 0) {
                  listB.add(currentB);
                  currentB = new BarCodeInfo();
               }
            }
            // Flushes the last partly filled group; an empty one is not printed.
            if (!currentB.isEmpty())
               listB.add(currentB);
         }
      }

      VelocityContext context = VelocityHelper.getVelocityContext();
      context.put("deviceManager", deviceManager);
      context.put("LRes", new LRes());

      context.put("size", new Integer(size)); // Numero di caratteri per ogni barcode
      // Height and margin are scaled by five for the template, e.g. the default height 10 becomes
      // 50.
      context.put("height", new Integer(height * 5)); // Altezza barcode
      context.put("margin", new Integer(margin * 5)); // Margine barcode
      // The template flag is the inverse of hidetext.
      context.put("viewtext", new Boolean(!hidetext)); // flag per output
      // testuale barcode
      context.put("narrowestBarWidth", new Integer(narrowestBarWidth)); // Larghezza
      // di
      // un
      // elemento del barcode

      String template = "resource/printconf.html";

      // Only the configuration list is packed; the pre and post lists go to the template
      // unchanged.
      context.put("barcodeListPre", barcodeListPre);
      context.put("barcodeList", listB);
      context.put("barcodeListPost", barcodeListPost);

      Template velocityTemplate = null;

      // If loading or merging the template fails, the error is shown and the literal "Error"
      // becomes the page written to disk.
      try {
         velocityTemplate = Velocity.getTemplate(template);
         StringWriter sw = new StringWriter();
         velocityTemplate.merge(context, sw);
         String text = sw.toString();

         return text;

      } catch (Exception x) {
         JException.showException(parent, x);
      }
      return "Error";
   }

   private void addParamBarCodeInfo(List _barcodeList, String name, String value) {
         // Blank values produce no barcode at all, whatever the name.
         if (StringUtils.isNotBlank(value)) {
            BarCodeInfo b = new BarCodeInfo();
            String valueEnc = name;
            try {
               // If either conversion throws, the label keeps whatever stage it had reached: the
               // raw name, or the printable form without entities.
               valueEnc = CharsUtil.get(false).getPrintableString(valueEnc);
               valueEnc = EntitiesUtil.insertEntities(valueEnc);
            } catch (Exception ex) {
            }

            b.setName(valueEnc);
            if (deviceManager.isMuseo()) {
               // When isMuseo holds, the encoded value is prefixed with the character of code 130;
               // the label stays unchanged.
               value = (char) 130 + value;
            }
            b.setValue(value);
            _barcodeList.add(b);
         }
   }

   /**
    * @return html
    */
   public File getHtml() {
      // Null until makeText has run once; afterwards it points at the file last written.
      return html;
   }

   /** Inizializza la toolbar e il layout del pannello. */
   private void initComponents() {
      // Only the toolbar is created here; the constructor fills it and adds the scroll pane
      // afterwards.
      jToolBar1 = new javax.swing.JToolBar();

      setLayout(new java.awt.BorderLayout());

      jToolBar1.setFloatable(false);

      add(jToolBar1, java.awt.BorderLayout.NORTH);

   }

}
