/*
 * Keeps a lazily built, shared index of device configuration directories found under
 * resource/ConfigRepository in the working directory and in each class path directory. Each
 * subdirectory named model_swRelease that holds a config xml file becomes a DeviceId, grouped by
 * model in a map and also kept in a flat list. Every lookup goes through getRepository, which
 * builds the index on first use. createRepository adds a directory from an xml or zip file, and
 * reload clears the cache and fires REPOSITORY_CHANGE so listeners and the next call see a rebuilt
 * index.
 */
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class ConfigRepository extends Model {

    protected static Category log = Category.getInstance(ConfigRepository.class.getName());

    /**
     * Stays null until getRepository first runs; reload sets it back to null.
     */
    private Map deviceRepmap = null;
    
   
  
    public static final String REPOSITORY_CHANGE = "REPOSITORY_CHANGE";
   

    /**
     * Filled in the same pass as the map, in directory scan order.
     */
    private List <DeviceId >deviceRepList=new ArrayList<DeviceId>();
   

    private static ConfigRepository singleton;

   
 
    /**
     * Returns only subdirectories; when listFiles gives null, such as for a missing path, the list
     * is empty.
     */
    private static List getDirList(String dir) {
    	File dirLib=new File(dir);
		File[] dirList =dirLib.listFiles();
		List list=new ArrayList();
		if (dirList==null) return list;
		for (int f=0;f<dirList.length;f++)
		{
			if (dirList[f].isDirectory())
			{
				list.add(dirList[f]);
			}
		
		}

    
	return list;
}

	public static ConfigRepository get()
    {
        // Created on first call, with no synchronization.
        if ( singleton == null)
            singleton = new ConfigRepository();
        return singleton;
    }

	



	 /**
	  * Copies xml, image and help from the first entry of the same model with an equal swRelease;
	  * deviceId is unchanged when none matches.
	  */
	 public void setDeviceIdInfo(DeviceId deviceId)
	 {


		 List devices=(List)getRepository().get(deviceId.getModel());
		 if (devices!=null)
		 {
		 	Iterator it=devices.iterator();
		 	while (it.hasNext()) {
		 		DeviceId repE=(DeviceId) it.next();
		 		if (repE!=null)
					  if (repE.getSwRelease().equals(deviceId.getSwRelease()))
					  {
							deviceId.setXml(repE.getXml());
							deviceId.setImage(repE.getImage());
							deviceId.setHelp(repE.getHelp());
							break;
					  }
		 		
		
		 		
		 		
		 	}
		 
		 }
					  
	 }
	 
	 public boolean exitsDeviceId(DeviceId deviceId)
	 {
		 List devices=(List)getRepository().get(deviceId.getModel());
		 if (devices!=null)
		 {
		 	Iterator it=devices.iterator();
		 	while (it.hasNext()) {
		 		DeviceId repE=(DeviceId) it.next();
		 			// Matching is left to isSameDevice, but only entries of the same model are
		 			// compared.
		 			if (deviceId.isSameDevice(repE))
		 				return true;		 		
		
		 		
		 		
		 	}
		 
		 }
	return false;
	 
	 }
	 
	 public DeviceId getDeviceByNameAndSwRelease(String deviceName,String swRelease)
	 {
		 DeviceId deviceId=null;
	 // deviceName is used as the map key, so it must be the model; null is returned when nothing
	 // matches.
	 List devices=(List  )getRepository().get(deviceName);
		 if (devices!=null)
		 {
		 	Iterator it=devices.iterator();
		 	while (it.hasNext()) {
		 		DeviceId repE=(DeviceId) it.next();
		 		if (repE!=null)
		 			
					  if (repE.getSwRelease().equals(swRelease))
					  {
					  		deviceId=repE;
							break;
					  }
		 		
		
		 		
		 		
		 	}
		 
		 }
		 
		 
		 
		return deviceId;
	 }

    public Map getRepository()
    {

        if ( deviceRepmap == null)
        {
        	  deviceRepmap = new LinkedHashMap(); //key is the model, value is the list of devices of that model

        	Set cnfList=searchCnfList();
        	List deviceRead=new ArrayList();
        	for (Iterator it1=cnfList.iterator();it1.hasNext();)
    		{

        		File dir=(File )it1.next();
            	String name = dir.getName();
            	// directory name is <model>_<swRelease>
            	String [] split={null,null};
            	// The name is split at the first underscore, so "AB_1.2_3" gives model "AB" and
            	// release "1.2_3".
            	int index_ = name.indexOf("_");
            	split[0]=name.substring(0, index_);
            	split[1]=name.substring(index_+1);
				String xml=searchXML(dir);
				if (xml==null) continue;
                try
                {
            	DeviceId repE=ConfigurationRW.getDeviceId (xml);
            	// When two directories yield the same name, only the first one read is kept, and
            	// the HashSet order of directories decides which is first.
            	if (deviceRead.contains(repE.getName())) 
 						continue;
            	
            	repE.setModel(split[0]);
            	repE.setSwRelease(split[1]);
            	String dirConfig=getDirNameFor(repE);
            	// Image paths are relative, while help is stored under a resource path only when
            	// help.hs exists.
            	repE.setImage("../ConfigRepository/"+dirConfig+"/device.png");
            	File help=new File(dir+"/help/help.hs");
            	if (help.exists())
            			repE.setHelp("resource/ConfigRepository/"+dirConfig+"/help/help.hs");
            		

            	deviceRepList.add(repE);
                    List list = (List) deviceRepmap.get( repE.getModel() );
                    if ( list == null)
                    {
                        list = new ArrayList();
                        deviceRepmap.put( repE.getModel(), list);
                    }
                    list.add( repE ); 
                    deviceRead.add(repE.getName());
                }catch (Exception ex){
                	// A directory whose xml fails to load is reported and skipped.
                	ex.printStackTrace();
                }
    		}
            
        }
     

        return deviceRepmap;
    }

	private File getConfigRepositoryDir() {
		Set cnfList=searchCnfList();
		// Any found directory serves, as all sit in a ConfigRepository folder; with none found,
		// next throws NoSuchElementException.
		File file=(File)  cnfList.iterator().next();
		return file.getParentFile();
	}

	private  Set searchCnfList() {
		// Prepending "." also searches the working directory; class path entries that are not
		// directories, such as jars, are skipped.
		String path="."+File.pathSeparator+System.getProperty("java.class.path");
		String pathCnf="resource/ConfigRepository";
		
		String [] pathList=StringUtils.split(path,File.pathSeparator);
         Set cnfList = new HashSet();
		for (int i=0;i<pathList.length;i++)
        {
			
			String file=pathList[i];
			if (new File(file).isDirectory())
			{
			List cnfs=getDirList(file+"/"+pathCnf);
				
			
				cnfList.addAll(cnfs);
				
			}
		
			
        }
		return cnfList;
	}

	/**
	 * Unlike getRepository, paths here are built directly from dir.
	 */
	public void setHelpAndImage(File dir,DeviceId deviceId)
	{
	

        File help=new File(dir+"/help/help.hs");
        if (help.exists())
    	{
        	deviceId.setHelp(dir+"/help/help.hs");
        	
    	}
        deviceId.setImage(dir+"/device.png");
        
        
		
	}
	public String  searchXML(File dir)
	{
		String xml=null;
		File[] dirList =dir.listFiles();

		for (int f=0;f<dirList.length;f++)
		{
			if (dirList[f].isDirectory())
				continue;
			String ext=FileUtil.getExtension(dirList[f]);
			// The first non-directory file in listFiles order with an xml extension in any case
			// and a name starting with "config" wins; null if none.
			if ((ext!=null)&&(ext.equalsIgnoreCase("xml"))&&(dirList[f].getName().startsWith("config")))
			{
				xml=dirList[f].getAbsolutePath();
				return xml;
			}
		
		}

		return xml;
	}
	
	
	public String getDirNameFor (DeviceId deviceId)
	{
		
		String dirConfig=deviceId.getModel()+"_"+deviceId.getSwRelease();
		return dirConfig;
	}

	public static String getConfigNameFor(DeviceId deviceId) {
		
		// Matches the file name createRepository gives a copied xml.
		String fileName="config_"+deviceId.getModel()+"_"+deviceId.getSwRelease()+".xml";
		return fileName;
	}

    public List <DeviceId>  getRepositoryEntryList()
    {
    	getRepository();
    	return deviceRepList;
    }
  
    public String createRepository(DeviceId deviceId,File file) throws Exception
    {
    	String xml=null;
    	
    	File dir=getConfigRepositoryDir();
    	String dir2=dir.getAbsolutePath();
    	String dirConfig=getDirNameFor(deviceId);
    	File dir3=new File(dir2+"/"+dirConfig);
    	// The directory is created even when the extension is neither xml nor zip, in which case
    	// null is returned.
    	dir3.mkdir();
    	
    	String ext=FileUtil.getExtension(file);
    	if ("xml".equalsIgnoreCase(ext))
    	{
    		String fileConfig=dir3.getAbsoluteFile()+"/config_"+dirConfig+".xml";

        	FileUtil.copyFile(file.getAbsolutePath(),fileConfig,true,true);
	    	xml=fileConfig;

    	}else
    	if ("zip".equalsIgnoreCase(ext))
    	{
    		ZipUtil.doUnzipFiles(file,dir3.getAbsolutePath()+"/");
    		xml=searchXML(dir3);
    	}
    		

    	// Reloading before setDeviceIdInfo lets deviceId pick up the new entry's xml, image and
    	// help.
    	reload();
    	
    	setDeviceIdInfo (deviceId);
  
    	return xml;
    }

	public void reload() {
    	deviceRepmap = null;
		 deviceRepList=new ArrayList<DeviceId>();
		 // Old and new values differ so the change event is not suppressed as equal.
		 firePropertyChange( REPOSITORY_CHANGE, -1, -2);
	}

}
