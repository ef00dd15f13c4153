/*
 * Guarantees callers a usable progress monitor. A null argument is replaced by one that logs each
 * update at debug level and never reports a stop.
 */
package it.smart.util;

import org.apache.log4j.Category;

public class SafeMonitor {
	
	static Category log = Category.getInstance(SafeMonitor.class.getName());
		
	public static ProgressMonitorInterface getSafeMonitor(ProgressMonitorInterface monitor) {
		if (monitor==null) {
			monitor = new ProgressMonitorInterface() {
				public void setCurrent(String text,	int num) {
					log.debug(text+": " + num);
				}
				public void setCurrent(String text) {
					log.debug(text);
				}
				public boolean isStopped() {
					return false;
				}
			};
		}
		return monitor;
	}
		
}
