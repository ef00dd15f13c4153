/*
 * Console tool that first prints the names of all .txt files found anywhere under the lib
 * directory tree. It then prints the Implementation-Version from the manifest of each class-path
 * jar. getDirList recurses into subdirectories and feeds main's first loop.
 */
package it.smart.run;

import it.smart.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang.StringUtils;

/**
 * Reader manifest to check jar version.
 */
public class LibVersion {
  
  static List getDirList(String dir)  {
      File dirLib = new File(dir);
      File[] dirList = dirLib.listFiles();
      List jarList = new ArrayList();
      // listFiles returns null when the path is missing or is not a directory, so an empty list is
      // returned in that case.
      if (dirList == null) return jarList;
      for (int i = 0; i < dirList.length; i ++)
        if (dirList[i].isDirectory())
          jarList.addAll(getDirList(dir+"/"+ dirList[i].getName()));
        else if ("txt".equalsIgnoreCase(FileUtil.getExtension(dirList[i])))
          jarList.add(dirList[i]);
      return jarList;
    }
  
	/**
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
    List listLincense = getDirList("lib");
    for (Iterator it = listLincense.iterator() ; it.hasNext();) {
      File file = (File) it.next();
      System.out.println(file.getName());
    }
    
    String path= System.getProperty("java.class.path");  
    // The class path is split on the platform path separator, so each entry is one jar or one
    // folder.
    String jars[]=StringUtils.split(path,File.pathSeparator);   
 for(int i=0;i<jars.length;i++) 
 {   
    String lsJarName = jars[i]; 
    System.out.println(lsJarName);
    // class folders (such as target/classes) have no manifest to read
    if (new File(lsJarName).isDirectory()) continue;
    JarFile oJar = new JarFile(lsJarName); 
    Manifest oManifest = oJar.getManifest();  
    Attributes loAttr = oManifest.getMainAttributes(); 
    String lsVersion = loAttr.getValue("Implementation-Version");
    System.out.println(lsJarName + ": " + lsVersion);
  }
  
	}

}
