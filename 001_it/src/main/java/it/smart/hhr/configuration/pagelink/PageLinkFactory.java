/*
 * Each instance starts with an empty HashMap in pageLinkByModel; elabPageLink has an empty body
 * and main only prints "end" to standard output.
 */
package it.smart.hhr.configuration.pagelink;

import java.util.HashMap;
import java.util.Map;

public class PageLinkFactory {
	Map pageLinkByModel;
	
	public PageLinkFactory(){
		pageLinkByModel = new HashMap();
	}
	
	public static void elabPageLink()throws Exception{
		 
		
	}
	public static void main(String args[]) throws Exception{

		
		System.out.println("end");
		
	}
	
	
}
