/*
 * Value object pairing a display name with a barcode string, plus an original name and a
 * protection tag. add and addBarCodeInfo merge entries by appending the other name after an HTML
 * line break and concatenating the values, so getSize and isEmpty reflect the combined string.
 */
package it.smart.util;

import org.apache.commons.lang.StringUtils;

public class BarCodeInfo {

	private String nameOriginal = "";
	private String name = "";
	private String barCodeValue = "";
	private String protection = "";

	@Override
	public BarCodeInfo clone(){
		BarCodeInfo clone = new BarCodeInfo();
		clone.nameOriginal = nameOriginal;
		clone.name = name;
		clone.barCodeValue = barCodeValue;
		clone.protection = protection;
		return clone;
	}
	public String getValue(){
		return barCodeValue;
	}

	public void setValue(String barCodeValue){
		this.barCodeValue = barCodeValue;
	}

	public String getName(){
		return name;
	}

	public void setName(String name){
		// Blank names are ignored, so the previous name, initially "", is kept.
		if(StringUtils.isNotBlank(name)){
			this.name = name;
		}
	}

	public void addBarCodeInfo(BarCodeInfo b){
		name += ("<br/>" + b.getName());
		barCodeValue += b.getValue();
	}

	public void add(String _name, String _value){
		name += ("<br/>" + _name);
		barCodeValue += _value;
	}

	public int getSize(){
		return barCodeValue.length();
	}

	@Override
	public String toString(){
		return name + ": " + barCodeValue;
	}

	public boolean isEmpty(){
		return barCodeValue.length() == 0;
	}

	public void setProtection(String protection){

		// Null is ignored, so protection stays non-null and isDeveloper can compare it directly.
		if (protection != null){
			this.protection = protection;
		}
	}

	public boolean isDeveloper(){
		return protection.equals("DEVELOPER");
	}
	public String getNameOriginal() {
		return nameOriginal;
	}
	public void setNameOriginal(String nameOriginal) {
		this.nameOriginal = nameOriginal;
	}
}
