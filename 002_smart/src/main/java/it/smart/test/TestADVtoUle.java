package it.smart.test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TestADVtoUle {

	public static void main(String[] args) throws Exception  {
		
		String cmd = "cmd /c AFtoULE.exe <  C:\\temp\\uleadv\\AdvFmtConfig3.txt > C:\\temp\\uleadv\\myule.txt";
		
		// The shell redirection string above is replaced here: the program is started directly and
		// its streams are wired up in Java instead.
		cmd = "AFtoULE.exe";
		String fileADV = "AdvFmtConfig3.txt";
		String fileUle = "C:\\temp\\uleadv\\myule.txt";
		
		final Process p = Runtime.getRuntime().exec(cmd);
		
		Runnable rb = new Runnable(){
			@Override
			public void run() {
				try {
					OutputStream os = new FileOutputStream("C:\\temp\\uleadv\\myule.txt");
					InputStream is = p.getInputStream();
					byte[] buffer = new byte[1024];
					int len;
					// Copies in 1024-byte chunks until read returns -1 at the end of the process
					// output.
					while ((len = is.read( buffer )) != -1) {
						os.write( buffer, 0, len );
						os.flush();
					}
					is.close();
					os.close();
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		};

		Runnable ra = new Runnable(){
			@Override
			public void run() {

				try {
					InputStream isA = new FileInputStream("AdvFmtConfig3.txt");
					OutputStream osA = p.getOutputStream();
					byte[] bufferA = new byte[1024];
					int lenA;
					while ((lenA = isA.read( bufferA )) != -1) {
						osA.write( bufferA, 0, lenA );
						osA.flush();
					}
					isA.close();
					osA.close();
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		};

		// ra runs first on the calling thread, so the input file is sent in full before rb starts
		// reading.
		ra.run();
		rb.run();
		
		System.out.println("end adv processing");
		System.exit(0);
	}
}
