package it.smart.swing.xmlcompare;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.parametertype.ParameterUle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Aligns the parameters of two configurations into two lists of equal length, matched by name and
 * type.
 */
public class ParameterCompareList {
	
	private Configuration conf1;
	private Configuration conf2;
	private Vector		pcList1;
	private Vector		pcList2;
	
	private String xml1;
	private String xml2;

	public ParameterCompareList(Configuration _conf1, Configuration _conf2) {
		conf1 = _conf1;
		conf2 = _conf2;
		xml1 = conf1.getXml();
		xml2 = conf2.getXml();
	}

	
	// Costruisco le due liste colmandole con i ParameterCompare vuoti lì dove le due configurazioni non hanno valore
	public void makeParameterCompareList() {
		try {
			pcList1 = new Vector();
			pcList2 = new Vector();
			
			List pconfList1 = new ArrayList();
			List pconfList2 = new ArrayList();

			
			pconfList1.addAll(conf1.getAllParameters());
			// The ule value is added as an extra parameter only when museo is set.
			if(conf1.museo && conf1.ule != null){
				Parameter	ule = new ParameterUle();
				ule.setActualValue(conf1.ule);
				pconfList1.add(ule);
			}
			
			
			pconfList2.addAll(conf2.getAllParameters());
			if(conf2.museo && conf2.ule != null){
				Parameter	ule = new ParameterUle();
				ule.setActualValue(conf2.ule);
				pconfList2.add(ule);
			}
			
			Vector pcListAll = new Vector(); // La lista complessiva di tutti i parametri
			Vector pcListTemp1 = new Vector(); // La lista dei parmaetri per il primo XML
			Vector pcListTemp2 = new Vector(); // La lista dei parameter per il secondo XML
			
			// creo i parmaeterCompare e li aggiungo a tutti e nella rispettiva temporanea
			Iterator it1 = pconfList1.iterator();
			while(it1.hasNext()) {
				Parameter p1 = (Parameter)it1.next();
				ParameterCompare pc1 = new ParameterCompare(p1);
				pcListTemp1.add(pc1);
				// The linear contains makes this quadratic in the number of parameters. Duplicates
				// within one configuration are kept only in that configuration's temporary list.
				if(!pcListAll.contains(pc1))
					pcListAll.add(pc1);
			}

			Iterator it2 = pconfList2.iterator();
			while(it2.hasNext()) {
				Parameter p2 = (Parameter)it2.next();						
				ParameterCompare pc2 = new ParameterCompare(p2);
				pcListTemp2.add(pc2);
				if(!pcListAll.contains(pc2))
					pcListAll.add(pc2);
			}
						
			// Creo le liste accodando i valori esistenti e inserendo il pcVuoto dove non c'è l'altro valore
			Iterator it3 = pcListAll.iterator();
			// pcListAll fixes the row order: parameters of the first configuration first, then
			// those found only in the second.
			while(it3.hasNext()) {
				ParameterCompare pc = (ParameterCompare)it3.next();
				
				// Lista 1
				if(pcListTemp1.contains(pc)) {
					// indexOf returns the first match, so a later duplicate with the same name and
					// type is never shown.
					int index = pcListTemp1.indexOf(pc);
					pcList1.add(pcListTemp1.get(index));
				}
				else {
					// The empty placeholder keeps the parameter's name so the row is labelled. The
					// placeholder on side two needs no name, because the row label comes from
					// pcList1.
					ParameterCompare pc1 = new ParameterCompare();
					pc1.setName(pc.getName());
					pcList1.add(pc1);
				}
				
				// Lista 2
				if(pcListTemp2.contains(pc)) {
					int index = pcListTemp2.indexOf(pc);
					pcList2.add(pcListTemp2.get(index));
				}
				else {
					ParameterCompare pc2 = new ParameterCompare();
					pcList2.add(pc2);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
		
	public Vector getPcList1() {
		return pcList1;
	}
	
	
	public Vector getPcList2() {
		return pcList2;
	}
	
	
	public String getXml1() {
		return xml1;
	}
	
	public String getXml2() {
		return xml2;
	}	
	
}
