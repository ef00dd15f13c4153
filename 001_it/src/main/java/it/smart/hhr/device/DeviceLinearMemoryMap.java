package it.smart.hhr.device;

import bsh.Interpreter;

import it.smart.hhr.ApplicationStatus;
import it.smart.hhr.configuration.Configuration;
import it.smart.hhr.configuration.ConfigurationFactory;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.configuration.tableref.TableRefEnum;
import it.smart.util.LRes;
import it.smart.util.SmartException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/*
 * Elabora il memory dump dei lettori lineari usando il modello xml del lettore
 */
public class DeviceLinearMemoryMap
{
	//variabile per il memory dump
	private ArrayList <Integer> memDump = new ArrayList<Integer>(0);
	//valori delle program target con chiave il nome del parametro
	private Map <String,String> valByName = new HashMap <String,String>();
	//valori delle program target con chiave il codice cmd del parametro
	private Map <String,String> valByCode = new HashMap <String,String>();
	//nomi dei parametri con chiave il codice cmd del parametro
	private Map <String,String> nameByCode = new HashMap <String,String>();
	//configurazione del lettore
	private Configuration conf;
	//variabile per l'uso di bsh
	private Interpreter bsh;
	//globalOffset tiene l'informazione sulla posizione corrente nel memory dump
	private int globalOffset = 0;
	//nome del campo di controllo chacksum
	private String chechksumField;
	//numero di occorrenze dei contatori:utilizzato per identificare nomi duplicati
	private Map <String,Integer> multipleCounter = new HashMap <String,Integer>();
	//informazioni sul device
	public String deviceInfos;
	//somma dei numeri esadecimali relativi ai byte del memory dump
	public int checksum=0;
    
	/**
	 * Loads a hex dump from a file, used for offline testing; errors are only printed, leaving the
	 * dump empty.
	 */
	public void readDump(String fileName)
	{
		try
		{
			//finchè trovo caratteri nel file continuo ad acquisire la memMap che arriva dal lettore
		    byte[] b = new byte[2]; //carico in memoria due byte alla volta
		    String memMap="";
		    int n;
			BufferedInputStream fileDump = new BufferedInputStream(new FileInputStream(fileName)); //apro l'oggetto stream
			while ((n = fileDump.read(b)) != -1)//read restituisce -1 alla fine del file
			{
				memMap+=new String(b, 0, n);
			}
			fileDump.close();
			elabDump(memMap);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Parses two characters at a time into byte values and adds each to checksum. When a pair is
	 * one non-hex char followed by hex, parsing resyncs one character later, skipping separators
	 * such as line breaks.
	 */
	public void elabDump(String dump)
	{
		//leggo i byte e salto i ritorni carrello
		String b;
		// A trailing single character is ignored.
		for(int i=0; i+2<=dump.length(); i+=2)
		{
			b = dump.substring(i,i+2);
			if (b.matches("[^0-9A-Fa-f][0-9A-Fa-f]"))
			{	//se trovo un carattere non esadecimale ricalco dall'elemento successivo all'inizio del missmath
				// With the loop's +2 this moves the window by 3 overall, keeping pairs aligned
				// after the stray character.
				i++;
				b = dump.substring(i,i+2);
			}
			if (b.matches("[0-9A-Fa-f][0-9A-Fa-f]"))
			{
				memDump.add(Integer.parseInt(b, 16));
				checksum+=Integer.parseInt(b, 16);
			}
		}
	}
	
	/**
	 * Builds values from the XML model: top-level pread fields in document order, then root
	 * virtualPread rules, then the checksum adjustment.
	 */
	public void readConf(String fileName) throws Exception
	{
		deviceInfos ="";
		
		//creo l'interprete
		bsh = new Interpreter();
		
		conf = ConfigurationFactory.elabConfigCache(fileName);
		
		SAXReader reader = new SAXReader ();
		// External entities are disabled for the model file.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = reader.read (new InputSource (new FileInputStream (fileName)));
		
		//scrive la stringa con le info del device (da stampare)
		Element dev = (Element) doc.selectSingleNode("//device");
		int size=dev.attributeCount();
		for(int i=0; i<size; i++)
		{
		    Attribute att;
		    att = dev.attribute(i);
		    deviceInfos+= att.getName()+":"+att.getValue()+" ";
		}
		
		// The path skips nested pread elements, which are parsed recursively from their
		// parents; repeated names get _1, _2 suffixes from setValueByName.
		for(Iterator iter = dev.selectNodes("//device//memoryMap//pread[not(ancestor::pread)]").iterator(); iter.hasNext();)
		{
		    parsePread((Element)iter.next(),"",0);
		}
		
		//se esistono virtualPread alla base del tag memoryMap le eseguo una sola volta e associo i valori al nome senza prefisso
		virtualPread((Element) dev.selectSingleNode("//device//memoryMap"),valByName,"");
		
		Element chk = (Element) doc.selectSingleNode("//device//memoryMap//checksum");
		if (chk != null)
		{
			// The diff attribute is added to the summed bytes before comparison with the stored
			// field.
			checksum += Integer.parseInt(chk.valueOf("@diff"));
			chechksumField = chk.valueOf("@field");
		}

	}

	/**
	 * Returns the field's value. Fields with a mask read one byte; others are containers whose
	 * child preads are read once per array element, element i starting dim bytes further on.
	 */
	private String parsePread(Element pread, String prefix, Integer subOffset) throws Exception
	{
		//variabile di appoggio che indica il nome del campo da leggere nell'xml del modello di lettore
		String name = prefix+pread.valueOf("@name");
	    //offset del campo da leggere nella memory map
	    String offset = pread.valueOf("@offset");
	    //mask del campo da leggere (valori genericamente esadecimali)
	    String mask = pread.valueOf("@mask");
		//shift del campo (informazione ottenibile dalla mask)
		String shift = pread.valueOf("@shift");
		//tabella di traduzione del campo
		String tr = pread.valueOf("@tr");
		//variabile di memoria del valore generato dalla function
		String value = "";
		
		//se almeno un pread non ha l'offset lo uso per il calcolo di quelli successiovi
		if (offset == "")
		{
		    String inc = pread.valueOf("@d");
		    if (inc == "")
		    {
		        inc = "0";
		    }
		    offset = String.valueOf(Integer.parseInt(inc)+globalOffset);
		    pread.addAttribute("offset",offset);
		}
		//propago l'offset globale
		globalOffset=Integer.parseInt(offset);
		
		if (mask != "")
		{
			int shiftVal;
			
			if (shift == "")
			{
			    // Shift defaults to the position of the lowest set mask bit, e.g. mask F0 gives
			    // shift 4; mask 0 gives 0.
			    shiftVal = StringUtils.reverse(Integer.toBinaryString(Integer.parseInt(mask,16))).indexOf("1");
			    if (shiftVal == -1)
			    {
			        shiftVal = 0;
			    }
			}
			else
			{
			    shiftVal=(Integer.parseInt(shift));
			}
			
			// The byte index must lie inside the dump; otherwise it throws with the dump size.
			if (globalOffset+subOffset >= memDump.size()) {
			    Object[] arguments = {new Integer(memDump.size())};
			    String text = MessageFormat.format(LRes.getString("MEMORYDUMP_DIM_ERROR_LABEL"), arguments);
			    
			    throw new SmartException(text);
			}
				
			Integer byteValue = memDump.get(globalOffset+subOffset);	//byte alla posizione indicata dell'array
		    Integer maskValue = Integer.parseInt(mask,16); //maschera a 32 bit applicata con &

		    // Divides by 2^shift, e.g. byte 0xB7 with mask F0 gives 0xB0/16 = 11.
		    Integer value1 = (int)(byteValue&maskValue)/(int) Math.pow(2, shiftVal); //shift a destra del risultato della maschera

			String strValue = value1.toString();
		    if (pread.valueOf("@pad")!=null && pread.valueOf("@pad")!="") {
		        //paddare
		    	strValue = StringUtils.leftPad(value1.toString(),new Integer (pread.valueOf("@pad")),"0");
		    }
			if (tr != "")
				{
					//applico la tabella di traduzione
					strValue = trTable(strValue, tr);
				}
		    
		    setValueByName (name, strValue, pread);
			
			return strValue;
		}
		else
		{
			String subvalue="";
			String suffix="";
			String realname = name;
			
		    String dim = pread.valueOf("@dim");//prendo le dimensioni del singolo elemento dell'array
		    String byteLenght = pread.valueOf("@byteLenght");//prendo la dimensioni dell'array
			// Element count, e.g. byteLenght 12 and dim 4 give 3 elements named name1..name3; a
			// single element keeps the plain name.
			Integer dimArray = Integer.parseInt(byteLenght)/Integer.parseInt(dim);//calcolo le dimensioni dell'array
			for (int i=1;i<=dimArray;i++)
			{
				subvalue="";
				if (dimArray>1)
				{
					realname = name+i;
				}
				suffix = realname+".";
				
				Map <String,String> valToSub = new HashMap <String,String>();
				
				for (Element subpread:(List<Element>) pread.elements("pread"))
				{
					String val = parsePread(subpread,suffix,subOffset+(i-1)*Integer.parseInt(dim));
					String istr = subpread.valueOf("@tr");
					if (StringUtils.isNumeric(val) && istr == "")
					{
						// Untranslated numeric child values are joined as two-digit uppercase hex,
						// e.g. 5 gives "05", 200 gives "C8".
						if (new Integer(val) < 16)
						    subvalue += "0"+Integer.toHexString(new Integer(val)).toUpperCase();
						else
						    subvalue += Integer.toHexString(new Integer(val)).toUpperCase();
					}
					else
					{
					    subvalue += val;
					}
					
					valToSub.put(subpread.valueOf("@name"),val);
				}

				virtualPread(pread,valToSub,Integer.toString(i));

				if (tr != "")
				{
					//applico la tabella di traduzione
					subvalue = trTable(subvalue,tr);
				}
				value += multiCmd(pread,realname,subvalue);
			}
			
			value = multiCmd(pread,name,value);
			// Children leave globalOffset at the first element; this moves it to the last element
			// so following relative offsets continue past the array.
			globalOffset += (dimArray-1) * Integer.parseInt(dim);
		}
		
		return value;
		
	}
	
	private String multiCmd(Element pread, String name, String value)
	{
		String code = "";
		
		Parameter pw = conf.getParameterByName(name);
		if (pw != null) {
			code = pw.getCmdCode();
				
			// For string parameters, "FF" byte pairs are dropped and the count of kept bytes is
			// prefixed, e.g. "4142FF" gives "24142".
			if (pw.getType()!= null && pw.getType().toLowerCase().equals("string"))//se il parametro è di tipo string
			{
				Integer n=0;//contatore delle leghezze utiili
				String newvalue="";
				for (int i=0;i<value.length();i+=2)
				{
					if (!value.substring(i,i+2).toUpperCase().equals("FF"))
					{
					    n++;
					    newvalue+=value.substring(i,i+2).toUpperCase();
					}
				}
				value = n+newvalue;
			}
			
			
			valByCode.put(code,value);
			nameByCode.put(code,name);
		}
		
	    valByName.put(name,value);
		
		return value;
	}
	
	private void virtualPread(Element pread, Map <String,String> valToSub, String index)
	{
		for (Element subvPread:(List<Element>) pread.elements("virtualPread"))
		{
			String test = subvPread.valueOf("@test");
			String noSet = subvPread.valueOf("@noSet");
			// noSet supplies a default only when it is given and the name has no value yet.
			if (StringUtils.isNotEmpty(noSet) && getValueByName(subvPread.valueOf("@name")) == null)
			{
				setValueByName(subvPread.valueOf("@name"),noSet,subvPread);
				if (!index.equals(""))
				{
					setValueByName(subvPread.valueOf("@name")+index,noSet,subvPread);
				}
			}
			
			valToSub.put(subvPread.valueOf("@name"),getValueByName(subvPread.valueOf("@name")));
			try
			{
			    // Scripts see index, the element's values, all values by name, and helpers.
			    bsh.set("index",index);
			    bsh.set("vals",valToSub);
			    bsh.set("all",valByName);
			    bsh.set("specials",new MemoryMapSpecials(valToSub));
				// Script errors are printed and skipped so one faulty rule does not stop the
				// parse.
				if (new Boolean(bsh.eval(test).toString()))
				{
					if (subvPread.valueOf("@value") != "")
					{
					    String sValue = bsh.eval(subvPread.valueOf("@value")).toString();
						setValueByName(subvPread.valueOf("@name"),sValue,subvPread);			
						if (!index.equals(""))
						{
						    setValueByName(subvPread.valueOf("@name")+index,sValue,subvPread);
						}
					}
					else
					{
						for (Element e:(List<Element>)subvPread.elements("values"))
						{
							test = e.valueOf("@test");
							if (StringUtils.isBlank(test))
							    test = "true";
							
							try{
								if(new Boolean(bsh.eval(test).toString()))
								{
								    String sValue = bsh.eval(e.valueOf("@value")).toString();
									setValueByName(subvPread.valueOf("@name"),sValue,subvPread);			
									if (!index.equals(""))
									{
									    setValueByName(subvPread.valueOf("@name")+index, sValue,subvPread);
									}
								}
							}
							catch(Exception ex)
							{
							    ex.printStackTrace();
							}
						}
					}
				}
			}catch(Exception ex)
			{
			    ex.printStackTrace();
			}
			
			valToSub.put(subvPread.valueOf("@name"),getValueByName(subvPread.valueOf("@name")));
		}
	}
	
	private String trTable(String value, String table)
	{
		TableRefEnum trTab = (TableRefEnum)conf.getTableRef(table);
		if (trTab != null){
		    int p = trTab.viewList.indexOf(value);
			if (p != -1)
				return (String)trTab.valueList.get(p);
		}
		return value;	
	}
	
	public String getNameByCode(String code)
	{
		return nameByCode.get(code);
	}
	
	public String getValueByName(String name)
	{
		return valByName.get(name);
	}
	/**
	 * A missing code returns null in every mode.
	 */
	public String getValueByCode(String code) throws Exception {
	    
	    if (!valByCode.containsKey(code)) {
	        if (ApplicationStatus.isDeveloper()) {
	            return null;
	        }
	        return null;
	    }
	    
	    return valByCode.get(code);
	}

	public void setValueByCode(String code, String value)
	{
		valByCode.put(code,value);
		// Keeps the name map in step; a code never parsed is stored under a null name.
		valByName.put(getNameByCode(code),value);
	}
	
	private String setValueByName (String name, String value, Element pread)
	{
	    //controlla nel caso di nomi duplicati
	    if (valByName.get(name) != null) {
	        
	        int mc = 1;
	        if (multipleCounter.get(name) != null) {
                mc = multipleCounter.get(name).intValue()+1;
	        }
	        multipleCounter.put(name, mc);
	        setValueByName(name+"_"+mc, value, pread);
	    }
	    
	    //aggiorna i valori in memoria
	    String normValue = value;
	    
	    valByName.put(name, value);
	    
	    Parameter pw = conf.getParameterByName(name);
	    if (pw != null) {
	        
	        if (pw.getType()!= null && pw.getType().toLowerCase().equals("char")) {
	            // Char-type values are stored by code in two-digit uppercase hex, e.g. "65" gives "41"
	            // and "13" gives "0D".
	            normValue = StringUtils.leftPad(Integer.toHexString(new Integer(value)).toUpperCase(), 2, "0");
	        }
			valByCode.put(pw.getCmdCode(),normValue);
			nameByCode.put(pw.getCmdCode(),name);
	    }
	    
	    return normValue;
	}
	
	public ArrayList getMemDumpArray()
	{
		return memDump;
	}

	public Map getCodeMap()
	{
		return valByCode;
	}

	public Map getNameMap()
	{
		return valByName;
	}
	
	/**
	 * Returns -1 when there is no checksum field or it equals the computed sum, otherwise the
	 * stored value.
	 */
	public int testChecksum ()
	{
		if (getValueByName(chechksumField) != null)
		{
			int hardwareChecksum = Integer.parseInt(getValueByName(chechksumField));	//valore checksum totale recuperato dall'array dump
			if (hardwareChecksum != checksum)
				return hardwareChecksum;
		}
		return -1;
	}
	
  	public static void main(String[] args)
	{
	    long startTime = System.currentTimeMillis();
		
       	DeviceLinearMemoryMap test = new DeviceLinearMemoryMap();
		test.readDump("testfiles/linear_catcher.txt");
		//metodo di scansione dei valori
		try	
		{
			test.readConf("src/resource/ConfigRepository/CATCHER D531 - DLL2220_1.0.7/config_CATCHER D531 - DLL2220_1.0.7.xml");
		}
		catch (Exception ex)
		{
		    ex.printStackTrace();
		}
		System.out.println(test.deviceInfos);
		
		//stampa delle coppie NAME:VALUE
		try{
			System.out.println("------- NAME --------");
			Iterator name=new TreeSet(test.getNameMap().keySet()).iterator();
			while (name.hasNext())
			{
				String s = (String)(name.next());
				System.out.println(s+":"+test.getValueByName(s));
			}
			if(test.testChecksum() != -1)
				System.out.println("Checksum Errato [letto:"+test.testChecksum()+" calcolato:"+test.checksum+"]");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		System.out.println("\n["+(System.currentTimeMillis()-startTime)+"ms]");
	}
}
