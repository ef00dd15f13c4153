/*
 * A node in a tree of pages: each page holds a contents list of parameters or other objects and a
 * list of sub-pages. Adding a MultiParameter stores its SimpleParameter children instead of the
 * group itself. getPageForParameter walks the tree depth-first to find the page that holds a given
 * parameter. Equality and hashing use the page name only.
 */
package it.smart.hhr.configuration;

import it.smart.util.LRes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Page {
  private String name;
  private String title;
  private String protection = "";
  private String helpId = null;
  /**
   * Mixed list of SimpleParameters and other objects, which isEditPage tells apart.
   */
  private List contents = new ArrayList();
  /**
   * Public and filled from outside; getPageForParameter searches these sub-pages.
   */
  public List pages = new ArrayList();
  public java.util.List pageMessages = new java.util.ArrayList();
  private String panel = "";
  private String fileUleTemplate = "template.ule.txt";

  
  public void add(Object o) {
    if (o instanceof it.smart.hhr.configuration.MultiParameter) {
    	it.smart.hhr.configuration.MultiParameter mp = (MultiParameter) o;
      // Only the children are stored, so searching for the MultiParameter itself finds its page
      // only if its name matches a stored child.
      for (Iterator iterator = mp.getChildParameters().iterator(); iterator.hasNext();) {
        SimpleParameter param = (SimpleParameter) iterator.next();
        getContents().add(param);
      }
    } else {
      getContents().add(o);
    }
  }

  /**
   * True se è una pagina riservata agli sviluppatori
   */
  public boolean isDeveloper() {
    // protection defaults to "", so a page counts as a developer page only when it is set to
    // exactly "DEVELOPER".
    return protection.equals("DEVELOPER");
  }

  /**
   * recuper la pagin che contiene il parametro passato
   */
  public Page getPageForParameter(Parameter param) {
    if (param == null) { return null; }
    // contains relies on Parameter.equals, so any parameter with the same name matches. This page
    // is checked first, then each sub-page subtree in list order, and the first hit wins.
    if (getContents().contains(param)) {
      return this;
    }
    for (Iterator iterator = pages.iterator(); iterator.hasNext();) {
      Page page = (Page)iterator.next();
      Page pageFound = page.getPageForParameter(param);
      if (pageFound != null) {
        return pageFound;
      }
    }
    return null;
    
  }

  
  public String toString() {
    return getTitle();
  }

  public boolean isEditPage() {
    // Returns true at the first SimpleParameter found, subclasses included; any other object is
    // ignored.
    for (Iterator iterator = getContents().iterator(); iterator.hasNext();) {
      Object elem = iterator.next();
      if (elem instanceof SimpleParameter) {
        return true;
      }
    }
    return false;
  }
  
  public boolean equals(Object object) {
    if (!(object instanceof Page)) { return false; }
    // Any non-Page argument is not equal. Pages with a null name are never equal, not
    // even to themselves. hashCode below is based on the name to match this equals.
    Page other = (Page) object;
    if(getName() == null) {
      return false;
    }
    return (getName()).equals(other.getName());
  }

  public int hashCode() {
    return getName() == null ? 0 : getName().hashCode();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTitle() {
    return LRes.getString(name,title);
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getHelpId() {
    return helpId;
  }

  public void setHelpId(String helpId) {
    this.helpId = helpId;
  }

  public List getContents() {
    return contents;
  }

  public void setContents(List contents) {
    this.contents = contents;
  }

  public String getPanel() {
    return panel;
  }

  public void setPanel(String panel) {
    this.panel = panel;
  }

  public String getFileUleTemplate() {
    return fileUleTemplate;
  }

  public void setFileUleTemplate(String fileUleTemplate) {
    this.fileUleTemplate = fileUleTemplate;
  }

  public String getProtection() {
    return protection;
  }

  public void setProtection(String protection) {
    this.protection = protection;
  }
}
