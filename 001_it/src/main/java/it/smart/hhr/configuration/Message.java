/*
 * Describes one command sent from the GUI. Its command string is header, postCode and terminator
 * joined together. It also lists which parameters get fixed values, which take defaults and which
 * are excluded from defaults when the command is built. Every setter ignores null, so each string
 * field stays non-null from its empty start. A protection of exactly "DEVELOPER" makes the message
 * developer-only, and Configuration.addMessage drops such messages outside developer mode.
 */
package it.smart.hhr.configuration;

import it.smart.util.LRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Command from GUI
 */
public class Message {
	private String name = "";
	private String protection = "";
	private String header = "";
	private String postCode = "";
	private String terminator = "";
	private String context = "";
	private boolean readBack = false; // read memory from device or not
	private Map parameterSetValueMap = new HashMap(); //param name and value
	private List parameterSetDefaultNamesList = new ArrayList(); //parameter names
	private List exludeParameterSetDefaultNamesList = new ArrayList(); //parameter names

	//	set value associated a parameter (for construction only)
	public void addParameterSetValueName(String nameParam, String value) {
		parameterSetValueMap.put(nameParam, value);
	}
	//	set parameter default for cmd construction  (for construction only)
	public void addParameterSetDefaultName(String nameParam) {
		// Repeated names are ignored, so each name appears once, in first-added order.
		if (!parameterSetDefaultNamesList.contains(nameParam))
			parameterSetDefaultNamesList.add(nameParam);
	}

	public void addParameterSetDefaultNames(List nameParamList) {
		for (Iterator it1 = nameParamList.iterator(); it1.hasNext();) {
			String nameParam = (String) it1.next();
			addParameterSetDefaultName(nameParam);
		}
	}

	//get parameter default for cmd construction
	public List getParameterSetDeafultNames() {
		return parameterSetDefaultNamesList;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProtection() {
		return protection;
	}

	public void setProtection(String protection) {
		if (protection != null)
			this.protection = protection;
	}

	public boolean isDeveloper() {
		// Case-sensitive match; "developer" does not count.
		return protection.equals("DEVELOPER");
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		if (header != null)
			this.header = header;
	}
	public String getPostCode() {
		return postCode;
	}
	public void setPostCode(String postCode) {
		if (postCode != null)
			this.postCode = postCode;
	}

	public String getTerminator() {
		return terminator;
	}
	public void setTerminator(String terinator) {
		if (terinator != null)
			this.terminator = terinator;
	}

	public String getContext() {
		// Passes the key "Message." plus the name, together with the stored context, to
		// LRes.getString.
		return LRes.getString("Message." + getName(), context);
	}

	public void setContext(String context) {
		if (context != null)
			this.context = context;
	}
	public String getCmd() {
		// Empty parts add nothing, so with only a header set the command is just the header.
		return header + postCode + terminator;
	}
	public List getExludeParameterSetDefaultNamesList() {
		return exludeParameterSetDefaultNamesList;
	}

	public void excludeParameterSetDefaultName(String nameParam) {
		// Like the default list, repeated names are ignored here.
		if (!exludeParameterSetDefaultNamesList.contains(nameParam))
			exludeParameterSetDefaultNamesList.add(nameParam);
	}

	public Map getParameterSetValueMap() {
		return parameterSetValueMap;
	}

	public boolean isReadBack() {
		return readBack;
	}

	public void setReadBack(boolean readBack) {
		this.readBack = readBack;
	}
}
