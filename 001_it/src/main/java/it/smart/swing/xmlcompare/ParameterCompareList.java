/*
 * Builds two position-aligned lists of ParameterCompare wrappers from two Configuration objects so
 * their parameters can be shown side by side. Either make method must run before getPcList1 or
 * getPcList2 return anything but null, and each run replaces both lists. Both methods wrap each
 * configuration's parameters and form an ordered union of distinct entries. They then walk that
 * union so that index i in both lists refers to the same entry, with a blank ParameterCompare
 * filling the side that lacks it. The XML text of each configuration is captured once, at
 * construction.
 */
package it.smart.swing.xmlcompare;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.SimpleParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ParameterCompareList 
{
	private Configuration conf1;
	private Configuration conf2;
	private Vector pcList1;
	private Vector pcList2;
	private String xml1;
	private String xml2;
	
	public ParameterCompareList(Configuration _conf1, Configuration _conf2) 
	{
		conf1=_conf1;
		conf2=_conf2;
		xml1=conf1.getXml();
		xml2=conf2.getXml();
	}

	/**
	 * Uses the same alignment as makeParameterCompareList, but only SimpleParameter instances from
	 * getParameterList take part, and the placeholders get no name.
	 */
	public void makeParameterCompareListSimple() 
	{
		try {
			pcList1=new Vector();
			pcList2=new Vector();
			List pconfList1=new ArrayList();
			List pconfList2=new ArrayList();
			
			Iterator it1=conf1.getParameterList().iterator();
			while (it1.hasNext()) {
				Parameter param=(Parameter)it1.next();
				if (param instanceof SimpleParameter) {
					pconfList1.add(param);
				}
			}
			Iterator it2=conf2.getParameterList().iterator();
			while (it2.hasNext()) {
				Parameter param=(Parameter)it2.next();
				if (param instanceof SimpleParameter) {
					pconfList2.add(param);
				}
			}

			// The union keeps first-seen order, with conf1 entries before entries found only in
			// conf2. Whether two entries count as the same depends on ParameterCompare.equals,
			// which contains and indexOf use.
			Vector pcListAll=new Vector();
			Vector pcListTemp1=new Vector();
			Vector pcListTemp2=new Vector();
			Iterator it3=pconfList1.iterator();
			while (it3.hasNext()) {
				Parameter p1=(Parameter)it3.next();
				ParameterCompare pc1=new ParameterCompare(p1);
				pcListTemp1.add(pc1);
				if (!pcListAll.contains(pc1)) {
					pcListAll.add(pc1);
				}
			}
			Iterator it4=pconfList2.iterator();
			while (it4.hasNext()) {
				Parameter p2=(Parameter)it4.next();
				ParameterCompare pc2=new ParameterCompare(p2);
				pcListTemp2.add(pc2);
				if (!pcListAll.contains(pc2)) {
					pcListAll.add(pc2);
				}
			}
			System.out.println(pcListAll);
			Iterator it5 = pcListAll.iterator();
			while (it5.hasNext()) {
				ParameterCompare pc=(ParameterCompare)it5.next();
				ParameterCompare pc1;
				ParameterCompare pc2;
				// Example: conf1 holds A,B and conf2 holds B,C, so the union is A,B,C; list1
				// becomes A,B,blank and list2 becomes blank,B,C. indexOf returns the first match,
				// so a second equal entry within one configuration never appears.
				if (pcListTemp1.contains(pc)) {
					int index=pcListTemp1.indexOf(pc);
					pcList1.add(pcListTemp1.get(index));
				} else {
					pc1=new ParameterCompare();
					pcList1.add(pc1);
				}
				if (pcListTemp2.contains(pc)) {
					int index=pcListTemp2.indexOf(pc);
					pcList2.add(pcListTemp2.get(index));
				} else {
					pc2=new ParameterCompare();
					pcList2.add(pc2);
				}
			}			
		} catch (Exception ex) {
			// A failure is only printed, so the lists may be left partly filled.
			ex.printStackTrace();
		}
	}
	
	public void makeParameterCompareList() 
	{
		try {
			pcList1=new Vector();
			pcList2=new Vector();
			List pconfList1=conf1.getAllParameters();
			List pconfList2=conf2.getAllParameters();
			Vector pcListAll=new Vector();
			Vector pcListTemp1=new Vector();
			Vector pcListTemp2=new Vector();
			Iterator it1=pconfList1.iterator();
			while (it1.hasNext()) {
				Parameter p1=(Parameter)it1.next();
				ParameterCompare pc1=new ParameterCompare(p1);
				pcListTemp1.add(pc1);
				if (!pcListAll.contains(pc1)) {
					pcListAll.add(pc1);
				}
			}
			Iterator it2=pconfList2.iterator();
			while (it2.hasNext()) {
				Parameter p2=(Parameter)it2.next();
				ParameterCompare pc2=new ParameterCompare(p2);
				pcListTemp2.add(pc2);
				if (!pcListAll.contains(pc2)) {
					pcListAll.add(pc2);
				}
			}

			Iterator it3 = pcListAll.iterator();
			while (it3.hasNext()) {
				ParameterCompare pc=(ParameterCompare)it3.next();
				ParameterCompare pc1;
				ParameterCompare pc2;
				if (pcListTemp1.contains(pc)) {
					int index=pcListTemp1.indexOf(pc);
					pcList1.add(pcListTemp1.get(index));
				} else {
					pc1=new ParameterCompare();
					// The placeholder in the first list keeps the name of the union entry.
					pc1.setName(pc.getName());
					pcList1.add(pc1);
				}
				if (pcListTemp2.contains(pc)) {
					int index=pcListTemp2.indexOf(pc);
					pcList2.add(pcListTemp2.get(index));
				} else {
					pc2=new ParameterCompare();
					pcList2.add(pc2);
				}
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public Vector getPcList1()
	{
		return pcList1;
	}

	public Vector getPcList2()
	{
		return pcList2;
	}

	public String getXml1()
	{
		return xml1;
	}

	public String getXml2()
	{
		return xml2;
	}

}
