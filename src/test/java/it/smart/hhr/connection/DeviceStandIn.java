package it.smart.hhr.connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/** Test helper: runs the device stand-in (stubs/device/hhr_device.py) on a port for one personality. */
public class DeviceStandIn implements AutoCloseable {

	/**
	 * Paths are relative to the working directory, so the tests must run from the project root.
	 */
	public static final String REPO = "src/main/resources/resource/ConfigRepository/";
	public static final String MODEL_2D = REPO + "HR100 STD_1.0.0/config_HR100 STD_1.0.0.xml";
	public static final String MODEL_LINEAR = REPO + "HR200_2.01/config_HR200_2.01.xml";
	public static final String MODEL_MUSEO = REPO + "MX300 STD_3.00/config_MX300 STD_3.00.xml";

	private final Process process;
	private final BufferedReader out;
	private final PrintWriter in;
	public final String port;

	/** options: more of the stand-in's options, such as "--speed", "115200". */
	public DeviceStandIn(String personality, String model, String port, String... options) throws Exception {
		this.port = port;
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList("python3",
				"stubs/device/hhr_device.py", "--personality", personality, "--model", new File(model).getAbsolutePath(),
				"--port", port));
		cmd.addAll(java.util.Arrays.asList(options));
		// Only stderr is inherited; stdout stays the command channel that readLine and state()
		// read.
		process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		in = new PrintWriter(process.getOutputStream(), true);
		// Blocks until the script prints its first line. Null means it ended before saying READY.
		String ready = out.readLine();
		if (ready == null || !ready.startsWith("READY")) {
			throw new IllegalStateException("stand-in did not start: " + ready);
		}
	}

	/** The line at 9600 baud, 8N1. */
	public String line() {
		// Always 9600 8N1, even when the script was started with "--speed".
		return "RS232:" + port + ":9600:N:8:1";
	}

	public void scan(String code) {
		in.println("scan " + code);
	}

	/** The reader captures an image (a museo reader in a capture mode says IRDY). */
	public void trigger() {
		in.println("trigger");
	}

	/** The reader is switched off and on into its boot loader. */
	public void boot() {
		in.println("boot");
	}

	/** The stand-in's state as JSON text. */
	public String state() throws Exception {
		// One command line gets one reply line. Calls from two threads would mix their replies.
		in.println("state");
		return out.readLine();
	}

	public void close() throws Exception {
		in.println("quit");
		// Waits with no limit, so a script that ignores "quit" hangs the test.
		process.waitFor();
	}
}
