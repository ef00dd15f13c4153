package it.smart.hhr.configuration;

import com.jgoodies.binding.beans.Model;

import it.smart.hhr.device.DeviceId;
import it.smart.util.FileUtil;
import it.smart.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * 
 * Singleton class
 * 
 * Hold repository xml config list
 * 
 * */

public class ConfigRepository extends Model {

	protected static Category log = Category.getInstance(ConfigRepository.class.getName());

	private Map deviceRepmap =null;

	public static final String REPOSITORY_CHANGE = "REPOSITORY_CHANGE";

	private List<DeviceId> deviceRepList = new ArrayList<DeviceId>();

	private static ConfigRepository singleton;

	/**
	 * Returns only the subdirectories of dir. If dir is missing or unreadable, it returns an empty
	 * list.
	 */
	private static List getDirList(String dir) {

		File dirLib = new File(dir);
		File[] dirList = dirLib.listFiles();
		List list = new ArrayList();
		
		if (dirList ==null){
			return list;
		}
				
		for (int f = 0; f < dirList.length; f++) {
			if (dirList[f].isDirectory()) {
				list.add(dirList[f]);
			}
		}
		return list;
	}

	/**
	 * Lazily created and not synchronized.
	 */
	public static ConfigRepository get() {

		if (singleton == null) {

			singleton = new ConfigRepository();

		}

		return singleton;
	}

	/**
	 * Set device repository info
	 * 
	 * @param deviceId
	 *            DeviceId to look for
	 * 
	 */

	public void setDeviceIdInfo(DeviceId deviceId) {

		// Takes xml, image and help from the first entry of the same model whose swRelease
		// matches.
		List devices = (List) this.getRepository().get(deviceId.getModel());

		if (devices != null) {

			for (Iterator it1 = devices.iterator(); it1.hasNext();) {

				DeviceId repE = (DeviceId) it1.next();

				if (repE != null) {

					if (repE.getSwRelease().equals(deviceId.getSwRelease())) {

						deviceId.setXml(repE.getXml());

						deviceId.setImage(repE.getImage());

						deviceId.setHelp(repE.getHelp());

						break;

					}
				}

			}

		}
	}

	public boolean exitsDeviceId(DeviceId deviceId) {

		List devices = (List) this.getRepository().get(deviceId.getModel());

		if (devices != null) {

			for (Iterator it1 = devices.iterator(); it1.hasNext();) {

				DeviceId repE = (DeviceId) it1.next();

				if (deviceId.isSameDevice(repE)) {

					return true;

				}

			}

		}

		return false;

	}

	public DeviceId getDeviceByNameAndSwRelease(String deviceName, String swRelease) {

		DeviceId deviceId = null;

		List devices = (List) this.getRepository().get(deviceName);

		if (devices != null) {

			for (Iterator it1 = devices.iterator(); it1.hasNext();) {

				DeviceId repE = (DeviceId) it1.next();

				if (repE != null) {

					if (repE.getSwRelease().equals(swRelease)) {

						deviceId = repE;

						break;

					}
				}

			}

		}

		return deviceId;
	}

	/**
	 * Built on the first call and cached until reload(). Each directory is named model_swRelease
	 * and is split at the first underscore, e.g. "ABC_1_2" gives model "ABC", release "1_2".
	 * Directories with no config*.xml, or whose device name was already read, are skipped. A
	 * failing directory is only printed and then skipped.
	 */
	public Map getRepository() {

		if (deviceRepmap == null) {

			deviceRepmap = new LinkedHashMap();

			Set cnfList = searchCnfList();
			
			List deviceRead =new ArrayList();

			for (Iterator it1 = cnfList.iterator(); it1.hasNext();) {

				File dir = (File) it1.next();

				try {

					String name = dir.getName();

					String[] split = new String[2];

					int index_ = name.indexOf("_");

					split[0] = name.substring(0, index_);

					split[1] = name.substring(index_ + 1);

					String xml = searchXML(dir);
					
					
					DeviceId repE=null;
					if (xml == null) {
						continue;
					}

					repE = ConfigurationRW.getDeviceId(xml);
					if (deviceRead.contains(repE.getName())){
						continue;
					}

					repE.setModel(split[0]);

					repE.setSwRelease(split[1]);
					
					
					String dirConfig =getDirNameFor(repE);
					
					repE.setImage("../ConfigRepository/"+dirConfig+"/device.png");
										
					File help = new File(dir + "/help/help.hs");						
										
					if (help.exists()) {
												
						repE.setHelp("resource/ConfigRepository/"+dirConfig+ "/help/help.hs");
												
					}
					
					deviceRepList.add(repE);
					
					List list = (List)deviceRepmap.get(repE.getModel());
					if (list == null){
						list = new ArrayList();
						deviceRepmap.put(repE.getModel(), list);						
					}
					list.add(repE);
																		
					deviceRead.add(repE.getName());					

				} catch (Exception ex) {
					System.out.println("ConfigRepository error: "+dir.getAbsoluteFile());

				}

			}

		}

		return deviceRepmap;

	}
	
	/**
	 * Uses the first repository directory found, in search order. With no directory found, next()
	 * throws NoSuchElementException.
	 */
	private File getConfigRepositoryDir() {	
		
		Set cnfList = searchCnfList();
		File file = (File) cnfList.iterator().next();
		
		return file.getParentFile();
		
		
	}
	
		
	
	private Set searchCnfList() {

		// "." is searched first, then every directory entry on the classpath, in that order (the
		// first copy of a model wins). Jar entries are ignored.
		String path = "." + File.pathSeparator + System.getProperty("java.class.path");
		
		String pathCnf = "resource/ConfigRepository";

		String[] pathList = StringUtils.split(path, File.pathSeparator);
		Set cnfList = new LinkedHashSet();
		for (int i = 0; i < pathList.length; i++) {
			String file = (String) pathList[i];
			if (new File(file).isDirectory()) {
				List cnfs = getDirList(file + "/" + pathCnf);				
				cnfList.addAll(cnfs);
			}
		}
		return cnfList;
	}

	/**
	 * Set help and image
	 * 
	 * @param dir
	 *            device directory
	 * @param deviceId
	 *            DeviceId instance previously loaded
	 * 
	 */
	public void setHelpAndImage(File dir, DeviceId deviceId) {
					
		File help = new File(dir + "/help/help.hs");
		
		if (help.exists()) {
						
			deviceId.setHelp(dir + "/help/help.hs");
					
		}
		
		deviceId.setImage(dir + "/device.png");

	}

	/**
	 * find the first XML config file config*.xml in the folder dir
	 * 
	 * @param dir
	 * 
	 * @return XML
	 */
	public String searchXML(File dir) {

		String xml = null;
		// listFiles returns null if dir is not a readable directory, which makes the loop throw.
		File[] dirList = dir.listFiles();

		for (int f = 0; f < dirList.length; f++) {

			if (!dirList[f].isDirectory()) {

				String ext = FileUtil.getExtension(dirList[f]);

				if (ext != null && ext.equalsIgnoreCase("xml") && dirList[f].getName().startsWith("config")) {

					xml = dirList[f].getAbsolutePath();

					break;

				}

			}

		}

		return xml;
	}

	/**
	 * Returns the directory name of dir repository for this function's params
	 * 
	 * @param deviceId
	 *            DeviceId to lookfor
	 * 
	 * @return directory name for this DeviceId model inside repository Named
	 *         </br> model+"_"+swRelease
	 */
	public String getDirNameFor(DeviceId deviceId) {

		String dirConfig = deviceId.getModel() + "_" + deviceId.getSwRelease();

		return dirConfig;

	}

	/**
	 * Returns the config as repository config file name
	 * 
	 * @param deviceId
	 *            DeviceId to lookfor
	 * 
	 * @return repository config file name for this DeviceId model
	 *         inside repository Named </br> "config_" 
	 *         			+model+"_"+swRelease +".xml"
	 */
	public static String getConfigNameFor(DeviceId deviceId) {
		
		String fileName = "config_" + deviceId.getModel() + "_"+ deviceId.getSwRelease() + ".xml";

		return fileName;

	}

	/**
	 * Read the DeviceId list from the repository, loading it if needed
	 * 
	 * @return list of DeviceId 
	 */
	
	public List<DeviceId> getRepositoryEntryList() {
		
		this.getRepository();		
		
		return this.deviceRepList;
		
	}

	/**
	 * Copies an xml file, or unzips a zip file, into model_swRelease. Any other extension leaves
	 * xml null. The repository is reloaded afterwards so the new entry is visible, then the
	 * entry's info is copied onto deviceId.
	 */
	public String createRepository(DeviceId deviceId,File file) throws Exception {
										
		String xml = null;		
					
		String dir =getConfigRepositoryDir().getAbsolutePath();

		String dirConfig =getDirNameFor(deviceId);
		
		File dir2 = new File(dir + "/" +dirConfig);
		
		dir2.mkdir();

		String ext = FileUtil.getExtension(file);

		if ("xml".equalsIgnoreCase(ext)) {
			
			String fileConfig = dir2.getAbsoluteFile()+"/config_"+dirConfig+".xml";					
			
			FileUtil.copyFile(file.getAbsolutePath(), fileConfig, true, true);
							
			xml= fileConfig;
			
		}else if ("zip".equalsIgnoreCase(ext)) {
			
				ZipUtil.doUnzipFiles(file, dir2.getAbsolutePath()+"/");
													
				xml = searchXML(dir2);	
						
		}
		
		this.reload();		
		
		this.setDeviceIdInfo(deviceId);				
		
		return xml;		
		
	}
	
	public void reload() {
		this.deviceRepmap = null;
		this.deviceRepList = new ArrayList<DeviceId>();
		// The values -1 and -2 differ so that the change event is always fired.
		this.firePropertyChange(REPOSITORY_CHANGE, -1, -2);
	}
		
}
