/*
 * Builds, parses and edits connection lines of the form name:port:baud:parity:databits:stopbits,
 * for example "RS232:COM3:9600:N:8:1". readParamList loads the per-field option lists from a
 * properties resource and takes the port names from the serial layer. It stores them in static
 * arrays, which getParamSub, changeSpeed and the expansion helpers depend on, so it must run
 * before any of them. getConnectionLines builds candidate lines and expands each "?" field into
 * every listed option. It then removes duplicates while keeping first-seen order.
 */
package it.smart.hhr.connection;

import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.util.SmartUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Category;

public class ConnectionLine {
    static Category log = Category.getInstance(ConnectionLine.class.getName());
   /**
    * Positions of the fields in a split line. They also index paramList, because readParamList
    * adds the option arrays in this same order.
    */
   public static int  CONN_NAME =0,  COM=1, BAUDRATE=2, PARITY=3, DATABIT=4, STOPBIT=5;
   
     /**
      * Null until readParamList runs, and replaced by a fresh Properties object on every call.
      */
     private static Properties props = null;
    private static String  []connections;
    public static String []connNames = {"USB BULK","RS232"};
    public static String []portNames;
    
    public static String []baudRate;
    public static String []parity;
    public static String []dataBit;
    public static String []stopBit;
    
     
    
    /**
     * Element i holds the candidate values for field i. It is rebuilt by readParamList.
     */
    private static List paramList = new ArrayList();
 
  
    /**
     * "OFFLINE" and "USB BULK" are returned unchanged. Otherwise the second field is returned, so
     * "RS232:COM3:9600:N:8:1" gives "COM3". A line with fewer than two fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getPortName(String connectionLine) {
        if(connectionLine.equals("OFFLINE")) return connectionLine;
        if(connectionLine.equals("USB BULK")) return connectionLine;
        
        String lineParam [] = splitConnectionLine(connectionLine);
        String com = lineParam[COM];
        return com;
        
    }
    
    
    /**
     * The same special cases apply as in getPortName. Otherwise the third field is returned, so
     * "RS232:COM3:9600:N:8:1" gives "9600".
     */
    public static String getSpeed(String connectionLine) {
        if(connectionLine.equals("OFFLINE")) return connectionLine;
        if(connectionLine.equals("USB BULK")) return connectionLine;
        
        String lineParam [] = splitConnectionLine(connectionLine);
        String speed  = lineParam[BAUDRATE];
         
        return speed;
    }

    /**
     * Returns null when the property is missing, blank, or splits into nothing. Otherwise it
     * returns the trimmed comma-separated parts. props must already be loaded.
     */
    private static String []getArray(String name){
         String text = props.getProperty(name);
        String array[] = null;
        if (text != null && text.trim().length() > 0) {
            array = SmartUtil.splitAndTrim(text, ",");
            if (array.length == 0) {
                array = null;
            }
            
            
            
        }
        
        return array;
    }

 public static String [] splitConnectionLine (String connectionLine){
     String param [] = SmartUtil.splitAndTrim(connectionLine, ":");
     return param;
     
 } 
 
 /**
  * Returns "" instead of throwing when the line is too short. For example, index 5 of "USB BULK"
  * gives "".
  */
 public static String getParameter (String connectionLine, int index_name) {
     String param [] = splitConnectionLine(connectionLine);
     if(  param.length>index_name) return param[index_name]; 
     else return "";
 }
      /**
       * Needs at least six elements and joins exactly the first six with colons, so any extra
       * fields are dropped.
       */
      private static String makeLine (String param[]) {
          String line= param[0] + ":" + param[1] + ":" + param[2] + ":" + param[3] + ":" + param[4] + ":" + param[5];
          return line;
      }
      
     public static List getConnectionLines(){
         return getConnectionLines(null);
     }
    
    /**
     * Keeps the name and port but forces 115200 baud, no parity, 8 data bits and 1 stop bit.
     */
    public static String setMuseoService(String connectionLine) {
        String lineParam [] = splitConnectionLine(connectionLine);
        lineParam[BAUDRATE] = "115200";        
        lineParam[PARITY] = "N";        
        lineParam[DATABIT] = "8";        
        lineParam[STOPBIT] = "1";     
        
        return makeLine(lineParam);
        
            
    }
     public static String setSpeed(String connectionLine, String speed) {
        String parameter[] = ConnectionLine.splitConnectionLine(connectionLine);
        parameter[2] = speed;
        return makeLine(parameter);
    }

    /**
     * Picks the first baudRate entry that differs from the current speed. With {9600,115200} and
     * current 9600, the result is 115200. If every entry equals the current speed, the speed is
     * left unchanged. baudRate must already be loaded.
     */
    public static String changeSpeed(String connectionLine) {
        String parameter[] = ConnectionLine.splitConnectionLine(connectionLine);
        String actualSpeed = parameter[2];
        for (int i = 0; i < baudRate.length; i++) {
            if (!baudRate[i].equals(actualSpeed)) {
                parameter[2] = baudRate[i];
                break;
            }
        }

        return makeLine(parameter);
    }
     
     
   /**
    * Rereads the properties on every call. For each port, it inserts a 9600 line and a 115200 line
    * at index 1, so the configured list must hold at least one entry.
    */
   public static List getConnectionLines(String connetionFirst)  {
       
       readParamList();
       
       List originalLines = new ArrayList(Arrays.asList(connections));
       
       // Walking the ports backwards while inserting at index 1 leaves them in ascending order
       // after the first configured entry. Each port's 9600 line comes before its 115200 line.
       for(int i=portNames.length-1; i>=0; i--) {
           String t2 ="RS232" +":"+  portNames[i] + ":115200:N:8:1";
           originalLines.add(1, t2 );
           
           String  t1 = "RS232" +":"+  portNames[i] + ":9600:N:8:1";
           originalLines.add(1, t1 );
     
       }
       
       // Putting the preferred line first makes it survive deduplication in first position.
       if(connetionFirst!=null) originalLines.add(0,connetionFirst);
       
       List allLine = new ArrayList();
       allLine.addAll(expandLines(originalLines));
       
       
        // LinkedHashSet drops repeated lines but keeps the order in which each line first
        // appeared.
        Set set = new LinkedHashSet(allLine);
          
           // now create a new ArrayList with elements of Set
        List returnList = new ArrayList();

          returnList.addAll(set);
       
       
       
       return returnList;
   }
   
    /**
     * Loads resource/DeviceDetection.properties through the context class loader. Any exception is
     * printed and swallowed, which can leave some of the static arrays unset or stale.
     */
    public static  void  readParamList(){
        try {
            props = new Properties( );
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
           
            InputStream is = loader.getResourceAsStream("resource/DeviceDetection.properties");
            props.load(is);
            
            portNames = HHRSerial.getPortNames();
            baudRate = getArray("baudRate");
            parity=getArray("parity");
         dataBit=getArray("dataBit");
         stopBit=getArray("stopBit");
         connections = getArray("connection");
          
         // Clearing first stops repeated calls from stacking entries, so paramList.get(field
         // index) keeps pointing at that field's options.
         paramList.clear();
         paramList.add(connNames);
         paramList.add(portNames);
         
         paramList.add(baudRate);
         paramList.add(parity);
         paramList.add(dataBit);
         paramList.add(stopBit);   
      } catch (Exception ex) { ex.printStackTrace();}
     
   }
   

    
    /**
     * Returns the index of the first field equal to "?", or -1 if there is none.
     */
    private static int getFirstReplace (String []param) {
        
       for( int i=0;i<param.length; i++) {
           if( param[i].equals("?")) return i;
           
       }
       return -1;
       
    }
    
    /**
     * May return null when the matching property was missing or empty.
     */
    public static String []getParamSub(int paramType){
       String paramToSub [] = (String[]) paramList.get(paramType);
       return paramToSub; 
    }
    
    /**
     * Splits the line again, so the caller's arrays are never touched, then puts candidate i_param
     * into field paramType.
     */
    private static String []replace(String line, int paramType, int i_param){
        String lineParam [] = splitConnectionLine(line);
        
       String paramToSub[] = getParamSub(paramType);
       lineParam[paramType] = paramToSub[i_param];
        
       return lineParam;
    }
    
     /**
      * Fills every remaining "?" in place with the first candidate for that field.
      */
     private static String []finish(String []param){
        
        
       for( int i=0;i<param.length; i++) {
           if( param[i].equals("?")){
             String paramToSub[] = getParamSub(i);
             param[i] = paramToSub[0];
       
           }
           
       }
       return param;
    }
    
    /**
     * For the first "?" field, this emits one fully filled line per candidate, with later "?"
     * fields set to their defaults. The partly substituted lines that still contain "?" are
     * appended after them for the next pass. For example, "RS232:COM1:?:?:8:1" with bauds
     * {9600,115200} gives 9600:N and 115200:N, followed by "RS232:COM1:9600:?:8:1" and
     * "RS232:COM1:115200:?:8:1".
     */
    private static List expandLine (String line) {
         
     
     List lines= new ArrayList(); 
        String param [] = splitConnectionLine(line);
       int i = getFirstReplace(param);
       if(i>0) { /// param to replace
           
       List otherLines = new ArrayList();
       
       String paramToSub[] = getParamSub(i);
       for(int j=0; j<paramToSub.length;j++){
       String newParam [] = replace(line, i, j);
           
       String otherLineS = makeLine(newParam);
       
        // The partial line is kept only while it still has a "?"; otherwise it would repeat
        // newLine.
        if(otherLineS.indexOf("?")>0) otherLines.add(otherLineS);
            // finish mutates newParam, so the partial line has to be built from it before this
            // point.
            newParam = finish(newParam);
       
       
       String newLine = makeLine(newParam);
       lines.add(newLine);
        
       }
      lines.addAll(otherLines);
       
       } else{
        lines.add(line);
       }
       
       return lines;
    }
    
    /**
     * Each pass resolves at least the first "?" field of every line. It recurses until no line
     * contains "?" past position 0, so a line with k "?" fields takes k passes. The duplicates
     * this creates are removed by getConnectionLines.
     */
    private static List expandLines(List lines) {
        List returnLine = new ArrayList();
        
        Iterator it = lines.iterator();
       while (it.hasNext()) {
           String line = (String) it.next();
           
           if(line.indexOf("?")>0) returnLine.addAll(expandLine(line));
           else returnLine.add(line);
       }
       
       
       boolean toExpand = false;
       it = returnLine.iterator();
       while (it.hasNext()) {
           String line = (String) it.next();
           if(line.indexOf("?")>0) {
               toExpand = true;
               break;
               
           }
           
        }
       
       
       if(toExpand) return expandLines(returnLine);
       else return returnLine;
       
        
        
    }

    /**
     * Prints every generated connection line, one per row.
     */
    public static void main (String [] args ) throws Exception {  
        
       
        List originalLines = getConnectionLines();
        
         
       
       
       Iterator it = originalLines.iterator();
       while (it.hasNext()) {
            String line = (String) it.next();
            System.out.println(line);
       }
 
 
        
        
        
    }
    
    
    
}
