package it.smart.hhr.ule;

import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.PackParameter;
import it.smart.hhr.configuration.Parameter;
import it.smart.util.ARes;
import it.smart.util.FileUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class ULE_AF {

	

	private static String smartAF = FileUtil.barcodeTempDir + "smartAF.txt";
	private static String companyAF = FileUtil.barcodeTempDir + "companyAF.txt";
	private static String smartULE = FileUtil.barcodeTempDir + "smartULE.ule";
	
	private static String [] advFormatEnables = {"AdvFormat1","AdvFormat2","AdvFormat3","AdvFormat4","ConcatenationEnable","CharacterReplacement1.Enabled","CharacterReplacement2.Enabled","CharacterReplacement3.Enabled","CharacterReplacement4.Enabled","FieldAdjustment1.Enable","FieldAdjustment2.Enable","FieldAdjustment3.Enable","FieldAdjustment4.Enable"};
	
	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) throws Exception {
		String fileADV = "AdvFmtConfig3.txt";
		String fileULE = "OutScript3.ule";
		System.exit(0);
	}

    // return the list of ule parameters
        public static List<Parameter> getUleParameters(final Configuration conf) {
	List<Parameter> list = new ArrayList<Parameter> ();

	PackParameter advParameter = (PackParameter)conf.getParameterByName("ADV");
	if (advParameter != null) {
	    for (Object o : advParameter.getChildParameters()) {
		Parameter p = (Parameter)o;
		list.add(p);
	    }
	}
	
	for(String advFormatS : advFormatEnables) {
	    Parameter advFormat = conf.getParameterByName(advFormatS);
	    if(advFormat != null) list.add(advFormat);
	}

	    return list;

        }


	public static void uleOnChange(final Configuration conf) {
	    final List<Parameter> list = new ArrayList<Parameter> ();

	    PackParameter advParameter = (PackParameter)conf.getParameterByName("ADV");
	    if (advParameter != null) {
		for (Object o : advParameter.getChildParameters()) {
		    Parameter p = (Parameter)o;
		    list.add(p);
		}
	    }
		// add advanced formatting parameters
	    for(String advFormatS : advFormatEnables) {
		Parameter advFormat = conf.getParameterByName(advFormatS);
		if(advFormat != null) list.add(advFormat);
	    }
	    conf.addPropertyChangeListener("PARAM_CHANGE", new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent evt) {
		    Parameter param = (Parameter)evt.getNewValue();
		    if(list.contains(param)) {
			try {
			    makeUleFromAF(conf,null);
			} catch (Exception ex) {
			    Logger.getLogger(ULE_AF.class.getName()).log(Level.SEVERE, null, ex);
			}	
		    }
		    
			
		}


	    });

	}



	public static String  makeUleFromAF(Configuration conf,String oldUle) throws Exception {
	    
	    boolean uleFromADV = false;
	    for( String advFormatS : advFormatEnables) {
		Parameter advFormat = conf.getParameterByName(advFormatS);
		if(advFormat != null) {
		    if("01".equals(advFormat.getActualValue())) {
			uleFromADV = true;
			break;
		    }
		}
	    }
	    
	    if( (uleFromADV == false) && (oldUle != null) && (!oldUle.contains("$C"))) return null;
	    
	    String _uleForConversion = getAFForConversion(conf);
	    String _ule = af2ule(_uleForConversion);
            return _ule;	    

        }

	
	public static void makeAFFromUle(Configuration conf,String ule) throws Exception {
		String af = ule2af(ule);
		setValueParamByAFConversion(conf, af);
	}
	
	private static void setValueParamByAFConversion(Configuration conf, String af) {
		PackParameter advParameter = (PackParameter)conf.getParameterByName("ADV");
		if (advParameter != null) {
			for (Object o : advParameter.getChildParameters()) {
				Parameter p = (Parameter)o;
				p.setActualValue(p.getDefaultValue());
				p.setDeviceValue(p.getDefaultValue());
			}
		}
		for(String advFormatS : advFormatEnables) {
		    Parameter advFormat = conf.getParameterByName(advFormatS);
		    if(advFormat != null) advFormat.setActualValue("00");
		}

		if (StringUtils.isBlank(af)) return;
		
		af = af.trim();
		String [] cmds = StringUtils.split(af,"\n");
		String [] paramAdv = {"_ADV1","_ADV2","_ADV3","_ADV4"};
		for (String cmd : cmds ) {
			if (StringUtils.isNotBlank(cmd)) {
				if (cmd.startsWith("$C")) {
					cmd = cmd.substring(2);
					String pCode = cmd.substring(0, 4);
					String pValue = cmd.substring(4);
					pCode = StringUtils.trim(pCode);
					pValue = StringUtils.trim(pValue);
					if (conf != null) {
						Parameter param = conf.getParameterByCode(pCode);
						if (param != null) {
							param.setActualValue(pValue);
							param.setDeviceValue(pValue);
						}
					}
				}
			}
		}
		if (conf != null) {
			for (String pCodeADV : paramAdv) {
				Parameter paramADV = conf.getParameterByCode(pCodeADV);
				if (paramADV != null) {
					paramADV.setActualValue(af);
					paramADV.setDeviceValue(af);
				}				
			}
		}
	}

	
	private static String getAFForConversion(Configuration conf) throws Exception {
		String af = "";
		PackParameter advParameter = (PackParameter)conf.getParameterByName("ADV");
		if (advParameter != null) {
			for (Object o : advParameter.getChildParameters()) {
				Parameter p = (Parameter)o;
				if (p.isEnableState()) {
					if (p.getName().startsWith("AdvancedFormatting")) {
						af += p.getCmdValue() + "\n";
					} else {
						if (p.isActualValueNotDefault()) {
							af += "$C" + p.getCmdValue() +"\n";
						}
					}
				}
			}
		}
		// end-of-transmission terminator
		af += "\u0004";
		return af;
	}
	
	private static String af2ule(String af) throws Exception {
		
		FileUtil.writeEntireFile(smartAF, af);
		String cmd = "af2ule.bat " + smartAF + " " + smartULE;
		String ule = "";
		boolean AFtoULE = ARes.getBoolean("AFtoULE");
		if (AFtoULE) {
			// the converter's output goes to the program's own, so a full pipe never stops it
			Process p = new ProcessBuilder("af2ule.bat", smartAF, smartULE).inheritIO().start();
			if (p.waitFor() != 0) throw new Exception(cmd + ": exit code " + p.exitValue());
			ule  = FileUtil.readFully(smartULE);
		} else {
			ule += "{}\n";
			ule += af;
		}

		return ule;
	}
	
	private static String ule2af(String ule) throws Exception {
		String af = "";
		String eot = "\u0004";
		ule = ule.trim();
		if (!ule.endsWith(eot)) ule += "\n" + eot;

		FileUtil.writeEntireFile(smartULE, ule);
		String cmd = "ule2af.bat " + smartULE + " " + companyAF;
		boolean AFtoULE = ARes.getBoolean("AFtoULE");
		if (AFtoULE) {
			Process p = new ProcessBuilder("ule2af.bat", smartULE, companyAF).inheritIO().start();
			if (p.waitFor() != 0) throw new Exception(cmd + ": exit code " + p.exitValue());
			af = FileUtil.readFully(companyAF);
		} else {
			String [] lines = StringUtils.split(ule,"\n");
			for (String line : lines) {
				line = line.trim();
				if (line.startsWith("$C")) af += line+"\n";
			}
		}
		return af;
	}
	

}
