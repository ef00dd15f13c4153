/*
 * Measures wall-clock timings from static state shared by all callers. Each calcTime call records
 * dT, the gap since the previous call, and eT, the time since the first call or the last reset,
 * both in milliseconds. The mTime and dTime methods print these values.
 */
package it.smart.util;

public class MTime {

	static long	startTime	= -1;

	static long	nTime		= -1;
	static long	oldnTime	= -1;
	static long	dTime		= -1;
	static long ldTime		= -1; // elapsed since start

	private static void calcTime() {
		if (startTime==-1) {
			startTime = System.currentTimeMillis();
		}
		nTime = System.currentTimeMillis();
		// The first measurement has no previous call, so dT comes out as 0.
		if (oldnTime==-1)	oldnTime = nTime;
		ldTime	= nTime - startTime;
		dTime  	= nTime - oldnTime;
		oldnTime = nTime;
	}

	public static String mTime() {
		calcTime();
		String  s="dT= "+dTime+", eT: "+ ldTime + " [ms]";
		return s;
	}

    public static void mTime(String s) {
		   System.out.println(s+" "+mTime());
    }
    public static void dTime(String s) {
 		calcTime();
 		s=s+", dT="+dTime+" [ms]";
 		System.out.println(s);
     }

    /**
     * Only startTime and nTime are cleared, so the first dT after a reset still counts from the
     * last call before it.
     */
    public static void resetmTime() {
		startTime = -1;
		nTime = -1;
	}

	public static void main(String[] args) {

		resetmTime();
		mTime("mTime 0 ");
		for (int i = 1;i<11000000;i=i+2);
		mTime("dTime 1");
		for (int i = 1;i<11000000;i=i+2);
		mTime("mTime 2 ");
		for (int i = 1;i<11000000;i=i+2);
		mTime("dTime 3");
	}


}
