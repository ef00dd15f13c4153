package it.smart.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Makes the jars under ./lib loadable: they are put in a class loader set as the context class loader.
 */
public class ClassPathHacker {

	public static void addClasspath() throws Exception {
		File[] jars = new File("lib").listFiles();
		if (jars == null) {
			return;
		}
		java.util.List<URL> urls = new java.util.ArrayList<URL>();
		for (File jar : jars) {
			if (jar.getName().endsWith(".jar")) {
				urls.add(jar.toURI().toURL());
			}
		}
		Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]),
				Thread.currentThread().getContextClassLoader()));
	}
}
