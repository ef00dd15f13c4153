/*
 * Reads and writes device configuration files. The parameter values of a Configuration are copied
 * into a per-command table of default, device and actual values. The save methods pick one of
 * those columns, optionally only where it differs from the default, and write it as a values
 * element appended to a copy of the base XML, plain or zipped. Loading goes the other way: it
 * checks the file's device element against the expected device and pushes each URL-decoded value
 * into the matching parameter. The email methods save the actual values zipped to a temporary file
 * and send it. The configuration must be set before loadConfValues, and baseXml and deviceId
 * before any save.
 */
package it.smart.hhr.configuration;

import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.device.DeviceMuseo;
import it.smart.swing.addressbook.SendInfos;
import it.smart.util.EmailUtil;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.SmartException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Lettura/scrittura file di configuazioe
 * 
 */
public class ConfigurationRW {
	private Configuration conf = null;
	private String baseXml = null;
	/**
	 * Keyed by command code. Each Vector holds the default at index 0, the device value at 1 and
	 * the actual value at 2; these are the indexes that saveAll and saveNotDefault receive. The
	 * LinkedHashMap keeps parameter-list order, so saved values follow it.
	 */
	private HashMap<String, Vector> v=new LinkedHashMap<String, Vector>();
	/**
	 * Maps each command code to the value chosen by the last save; it is rebuilt on every save
	 * before createXml reads it.
	 */
	private HashMap<String, String> toSave = new HashMap<String, String>();
	private boolean zip = false;
	private boolean isOnline=false;
	private DeviceId deviceId=null;
	/**
	 * Path of the file the last save wrote, with the .zip suffix when zipping; the email methods
	 * attach this file.
	 */
	private String realName="";
	private DeviceMuseo deviceMuseo = null;

	
    public ConfigurationRW(){
        
     }

    /**
     * Costruttore che carica la configurazione specificata
     * 
     * @param config
     */
	public ConfigurationRW(Configuration config){
		// The configuration must be set first, because loadConfValues iterates its parameter list.
		setConfiguration(config);
		loadConfValues();
	}
	
	
	public ConfigurationRW(DeviceManager dm){
		// The museo device is kept so that load and createXml can also read and write its ULE
		// template.
		if (dm.isMuseo()) {
			deviceMuseo = (DeviceMuseo)dm.getDevice();
		}
		
		setConfiguration(dm.getConf());
		loadConfValues();
		setConfigXml(dm.getDeviceId().getXml());
		setOnline(!dm.isOffline());
		setDeviceId(dm.getDeviceId());
	}
	
	/**
	 * Imposta la configurazione
	 * @param config
	 */
	public void setConfiguration(Configuration config){
		conf = config;
	}

	public void setConfigXml(String xml){
		this.baseXml = xml;
	}
	
	/**
	 * Memorizza il file come file zip
	 * 
	 * @param zipped
	 */
	public void setZip(boolean zipped){
		zip=zipped;
	}

	/**
	 * Imposta se il device è online
	 * 
	 * @param online
	 */
	public void setOnline(boolean online){
		isOnline=online;
	}
	
	/**
	 * Imposta l'identificativo del device
	 * 
	 * @param id
	 */
	public void setDeviceId(DeviceId id){
		deviceId=id;
	}
	/**
	 * carica la configurazione nel vecttore.
	 * 
	 *
	 */
	public void loadConfValues(){
		// Values are read once here, so the save methods write what the parameters held at this
		// call, not later changes.
		for (Parameter p:(List<Parameter>) conf.getParameterList()){
			// Parameters with an empty code and PackParameter entries get no row, so they are
			// never saved. When two parameters share a command code, only the later one's values
			// remain, at the position of the first.
			if (p.getCode().length()>0 && !(p instanceof PackParameter)){
				Vector vals=new Vector();
				vals.add(p.getDefaultValue()); //metto al posto 0 il valore di default
				vals.add(p.getDeviceValue()); //metto al posto 1 il valore del device
				vals.add(p.getActualValue()); //metto al posto 2 il valore attuale
				
				v.put(p.getCmdCode(), vals);
			}
			
		}	
	}

	private void saveAll(String fileName, int type) throws Exception{
		toSave = new LinkedHashMap<String, String>();
		for(String cmd:v.keySet()){
			// The chosen column is cast to String, so every stored value must be a String or null.
			toSave.put(cmd, (String)(v.get(cmd).get(type)) );
			
		}
		createXml(fileName);
	}
	
	/**
	 * Memorizza tutta la configurazione con Actual value
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public void saveAllActual(String fileName) throws Exception{
		saveAll(fileName, 2);
	}
	
	/**
	 * Memorizza tutta la configurazione con Device Value
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public void saveAllDevice(String fileName) throws Exception{
		saveAll(fileName, 1);
	}
	
	/**
	 * Memorizza tutta la configurazione con Default Value
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public void saveAllDefault(String fileName) throws Exception{
		saveAll(fileName, 0);
	}	
	
	private void saveNotDefault(String fileName, int type) throws Exception{
		toSave = new LinkedHashMap<String, String>();
		for(String cmd:v.keySet()){
			// A value is kept only when it differs from the default column. For example, with
			// default "0" and type 2, an actual "1" is written while an actual "0" is left out.
			if (! v.get(cmd).get(type).equals(v.get(cmd).get(0))){
				toSave.put(cmd, (String)(v.get(cmd).get(type)) );
			}
			
		}
		createXml(fileName);
	}
	
	/**
	 * Memorizza i parametri che differiscono dal Default Value
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public void saveNotDefaultActual(String fileName) throws Exception{
		
		saveNotDefault(fileName, 2);
	}
	
	/**
	 * Memorizza i parametri che differiscono dal Default Value
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public void saveNotDefaultDevice(String fileName) throws Exception{
		
		saveNotDefault(fileName, 1);
	}

    /**
     * Ritorna l'identificativo del device descritto nel file di configurazione
     * 
     * @param fileName
     * @return
     * @throws Exception
     */
    public static  DeviceId getDeviceId(String fileName) throws Exception{
    	Document doc = getDocument(fileName);
    	DeviceId devId = getDeviceId(fileName, doc);
    	
    	return devId;
	}
    
    private static Document getDocument(String fileName) throws Exception {
    	SAXReader reader = new SAXReader();
    	// External entities and external DTD loading are turned off, so parsing reads only the
    	// file itself.
    	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	// The file is first opened as a zip, and the first entry of a zip is parsed as the
    	// document. When no entry is found, as with a plain XML file, the file is read again
    	// directly.
    	ZipInputStream in = new ZipInputStream( new FileInputStream(fileName));
    	ZipEntry cfile = in.getNextEntry();
    	Document doc;
    	try{
	    	if (cfile!=null){
	            doc = reader.read(in);
	        } else
	            doc = reader.read(new File(fileName));
    	} finally {
    		in.close();
    	}
    	return doc;
    }
    
    private static DeviceId getDeviceId(String fileName,  Document doc) throws Exception{
    	// Only the first device element counts. Its type attribute is matched case-insensitively
    	// against LINEAR and museo, while readimage must equal MPX exactly.
    	Node deviceNode = doc.selectSingleNode("//device");
    	String model = deviceNode.valueOf( "@name" );
    	String rId = deviceNode.valueOf("@releaseSW");
    	boolean linear = deviceNode.valueOf("@type").equalsIgnoreCase("LINEAR");
    	String mpx = deviceNode.valueOf("@readimage");
    	boolean museo = deviceNode.valueOf("@type").equalsIgnoreCase("museo");
    	
    	// Without both a model name and a software release, no identifier is built and null is
    	// returned.
    	if(!StringUtils.isBlank(model)&&!StringUtils.isBlank(rId)){
    		DeviceId devId= new DeviceId(model,rId, fileName);
    		devId.setLinear(linear);
    		devId.setMuseo(museo);
    		if(StringUtils.equals(mpx, "MPX")) devId.setMpx(true);
    		return devId;
    	} else return null;
    }
    
    /**
     * Verifica che il file di configurazione appartenga al device indicato
     * 
     * @param fileName
     * @param deviceId
     * @return
     * @throws Exception
     */
	public static boolean testFile(String fileName, DeviceId deviceId) throws Exception{
		
		Document doc = getDocument(fileName);
	        
        DeviceId devId = getDeviceId(fileName, doc);
        
        // A mismatch raises SmartException with the localized XML_LOAD_ERROR text, filled with the
        // expected name, the file name and the file's device name. The method never returns false.
        if (!devId.isSameDevice(deviceId)){
        	Object arguments[] = new Object[] {deviceId.getName(), fileName, devId.getName()};
			String text = MessageFormat.format( LRes.getString("XML_LOAD_ERROR"), arguments);
        	throw new SmartException(text);
        }

        return true;
        
	}
	
    
    
    /**
     * Carica i valori dei parametri dal file di configurazione.
     * Ritorna false se il file non contiene valori.
     * 
     * @param fileName
     * @return
     * @throws Exception
     */
	public boolean load(String fileName) throws Exception{
		
		boolean ok;
		Document doc = getDocument(fileName);
	        
        // The device check runs only when a device id has been set; otherwise the values of any
        // file are applied.
        if (deviceId != null){        
            DeviceId devId = getDeviceId(fileName, doc);
            ok =  devId.isSameDevice(deviceId); 
            if (!ok){
            	// A file made for the device's look-alike model is accepted too.
            	DeviceId  deviceLike = deviceId.getDeviceLike();
                if (deviceLike != null){        
                	ok =  devId.isSameDevice(deviceLike);
                }
            }
        	if (!ok){
            	Object arguments[] = new Object[] {deviceId.getName(), fileName, devId.getName()};
    			String text = MessageFormat.format( LRes.getString("XML_LOAD_ERROR"), arguments);
            	throw new SmartException(text);
            }
        }
	        
	        
        List<Element> nodesValue = doc.selectNodes("//device//values//value");
		
		// A file with no value elements leaves every parameter untouched and reports false.
		if (nodesValue.size()==0)
			return false;
		
		for (Element val: nodesValue){
			String code=val.valueOf("@code");
			// The ULE entry is not a parameter: its decoded text goes to the museo device, when
			// there is one, and to conf.ule.
			if (StringUtils.equalsIgnoreCase(code, "ule")){
				String decValue=val.getText();
			    try { 
			    	decValue=URLDecoder.decode(decValue, "UTF-8");
			    } catch (UnsupportedEncodingException ex){ 
			    	ex.printStackTrace(); 
			    } 
				if(deviceMuseo!=null){
					deviceMuseo.setUle(decValue);
				}
				conf.ule=decValue;
			} else {
				// Codes the configuration does not know are printed to standard error and then
				// skipped.
				if ( conf.getParameterByCode(code)==null){
					System.err.println(code);
				}
				Parameter p=conf.getParameterByCode(code);
					try{
						// supendTest blocks the parameter's enable test while the value is set,
						// and the finally block clears it even if the setter throws.
						conf.supendTest=true;
						if(p!=null){
							String decValue=val.getText();
						    try { 
						    	decValue=URLDecoder.decode(decValue, "UTF-8");
						    } catch (UnsupportedEncodingException ex){ 
						    	ex.printStackTrace(); 
						    } 
						// Online, the decoded text becomes the actual value. Offline, it is passed
						// as a read value prefixed with its command code, so code A1 with value 5
						// gives A15.
						if(isOnline) p.setActualValue(decValue); else p.setReadValue(code+decValue);
						}
					} finally{
						conf.supendTest=false;
					}

			}
		}
		
	    return true;     

    }
    
    	private void createXml(String fileName) throws Exception{
    		// The base XML is read again on each save, so values never pile up between saves; this
    		// needs baseXml and deviceId to be set. The device attributes are overwritten with the
    		// id's model and software release.
    		Document doc = new SAXReader().read(new File(baseXml));
    		Element dev = (Element) doc.selectSingleNode( "//device" );
    	    dev.attribute("name").setValue(deviceId.getModel());
    	    dev.attribute("releaseSW").setValue(deviceId.getSwRelease());
    		Element root = dev.addElement( "values" );
    		for(String cmd:toSave.keySet()){          		
    			String encValue=toSave.get(cmd);
    		    try { 
    		    	// URL encoding keeps each value as plain text in the file; load reverses it
    		    	// with URLDecoder.
    		    	encValue=URLEncoder.encode(encValue, "UTF-8");
    		    } catch (UnsupportedEncodingException ex){ 
    		    	ex.printStackTrace(); 
    		    } 
    			root.addElement("value").addAttribute("code", cmd).addText(encValue);
    		}
    		
    	    if(deviceMuseo!=null){
    			String encValue=deviceMuseo.getUle();
    		    try { 
    		    	encValue=URLEncoder.encode(encValue, "UTF-8");
    				// conf.ule receives the encoded form that is written to the file.
    				root.addElement("value").addAttribute("code", "ule").addCDATA(encValue);
    				conf.ule=encValue;
    		    } catch (UnsupportedEncodingException ex){ 
    		    	ex.printStackTrace(); 
    		    } 
    	    }
    		
    		// Closing the writer also closes the underlying stream, which for the zip completes
    		// the archive.
    		if (zip) {
    			XMLWriter writer = new XMLWriter( zip(fileName), OutputFormat.createPrettyPrint());
    			
    			writer.write(doc);
    			writer.close();
    		} else {
    			XMLWriter writer = new XMLWriter( new FileWriter(fileName), OutputFormat.createPrettyPrint());
    			
    			writer.write(doc);
    			writer.close();
    			realName=fileName;
    		}

    	}
    	
    	private ZipOutputStream zip(String fileName)throws Exception{
    		String outFilename = fileName+".zip";
    		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
    		// The single entry takes the base name of fileName, and the archive sits beside it
    		// with .zip appended.
    		out.putNextEntry(new ZipEntry(new File(fileName).getName()));
    		realName=outFilename;
    		return out;
    	}
    	
        /**
         * Invia per email la configurazione attuale come file zip
         * 
         * @param from
         * @param fromName
         * @param subject
         * @param to
         * @param toName
         * @param smtp
         * @param msg
         * @throws Exception
         */
        public void sendEmail(String from, String fromName, String subject, String to, String toName, String smtp, String msg) throws Exception{
            String fileName = "toSend.xml";
            if (deviceId != null){
                // The attachment is named after the device's configuration file when a device id
                // is known, otherwise toSend.xml.
                fileName = ConfigRepository.getConfigNameFor(deviceId);
            }
            String tmpName = FileUtil.tmpFile(fileName).getAbsolutePath();
            // The zip flag stays on after this call, so later saves through this object are zipped
            // too.
            setZip(true);
            saveAllActual(tmpName);
                         
            // realName now names the .zip written by the save, which is the file that is attached
            // and removed at JVM exit.
            File realFile = new File(realName);
            
            realFile.deleteOnExit();
            // A blank message body is replaced with a fixed default text.
            if (StringUtils.isBlank(msg)) msg="Device configuration";
            EmailUtil.sendFile(realName, realFile.getName(), subject, from, fromName, to, toName, smtp, msg);
            
        }

        /**
         * Invia per email la configurazione attuale come file zip
         * 
         * @param sendInfo
         * @throws Exception
         */
        public void sendEmail(SendInfos sendInfo) throws Exception{
            String fileName = "toSend.xml";
            if (deviceId != null){
                fileName = ConfigRepository.getConfigNameFor(deviceId);
            }
            String tmpName = FileUtil.tmpFile(fileName).getAbsolutePath();
            setZip(true);
            saveAllActual(tmpName);

            // As in the other overload, realName points to the zipped temporary file just written.
            File realFile = new File(realName);
            
            realFile.deleteOnExit();
            EmailUtil.sendFile(realName, realFile.getName(), sendInfo);
        }

}
