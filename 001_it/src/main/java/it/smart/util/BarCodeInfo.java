/*
 * Holds a named barcode value plus a protection tag, and lets several parts be merged into one.
 */
package it.smart.util;

import org.apache.commons.lang.StringUtils;

public class BarCodeInfo {    
    
    private String name="";
    private String barCodeValue="";
    private String protection="";
    
    @Override
    public BarCodeInfo clone(){
        BarCodeInfo clone=new BarCodeInfo();
        clone.name=this.name;
        clone.barCodeValue=this.barCodeValue;
        clone.protection=this.protection;
        return clone;
    }
    public String getValue() {
        return barCodeValue;
    }
    public void setValue(String barCodeValue) {
        this.barCodeValue = barCodeValue;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        // A blank name is ignored, so the previous name stays.
        if(StringUtils.isNotBlank(name))
         this.name = name;
    }
    /**
     * Names are joined with "<br/>" and values are concatenated: "A"/"12" plus "B"/"34" gives
     * "A<br/>B" and "1234". getSize and isEmpty then reflect the combined value.
     */
    public void addBarCodeInfo(BarCodeInfo b){
        name=name + "<br/>"+b.getName();
        barCodeValue+=b.getValue();
    }
    public void add(String _name, String _value){
        name=name + "<br/>"+_name;
        barCodeValue+=_value;
    }
    public int getSize(){
    	return barCodeValue.length();
    }
    @Override
    public String toString(){
    	return name+": "+barCodeValue;
    }
    public boolean isEmpty(){
    	return barCodeValue.length()==0;
    }
    
    public void setProtection(String protection) {
        if(protection!=null)
         this.protection = protection;
    }
    /**
     * The comparison is exact and case-sensitive, and the default empty protection gives false.
     */
    public boolean isDeveloper(){
        return protection.equals("DEVELOPER");
    }
}
