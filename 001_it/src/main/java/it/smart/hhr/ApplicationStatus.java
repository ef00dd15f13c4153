package it.smart.hhr;

/**
 * Holds the developer-mode flag, switched by "+d" / "-d" in a status string.
 */
public class ApplicationStatus {
    private static boolean developer = false;

    /**
     * The parameter shadows the static field, so only setIsDeveloper changes the flag. "+d" wins
     * when both appear, and with neither present the flag is unchanged.
     */
    public static void setDeveloper(String developer) {
	if (developer == null) {
	    developer = "";
	}
	if (developer.indexOf("+d") >= 0) {
	    ApplicationStatus.setIsDeveloper(true);
	}
	else if (developer.indexOf("-d") >= 0) {
	    ApplicationStatus.setIsDeveloper(false);
	}
    }

    public static boolean isDeveloper() {
	return developer;
    }

    public static void setIsDeveloper(boolean aIsDeveloper) {
	developer = aIsDeveloper;
    }
}
