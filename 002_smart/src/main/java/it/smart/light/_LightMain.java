/*
 * Launcher that extends the class path through ClassPathHacker before running LightMain; exec
 * skips that step and forwards directly.
 */
package it.smart.light;

import it.smart.util.ClassPathHacker;

public class _LightMain {
	
	public static int exec(String[] args) {
		int ret = LightMain.exec(args);
		return ret;
	}	
	
	
	public static void main(String[] args) {
		try{
			ClassPathHacker.addClasspath();
			LightMain.main(args);
		}catch ( Exception x ){
			x.printStackTrace();
		}
		System.exit(0);
	}
}
