/*
 * Turns the package name into a resource path, and asks the context class loader for every folder
 * or jar that holds it. Folders are walked file by file, while jar entries are filtered by the
 * path prefix. Each class found is loaded without being initialised; a class that cannot be loaded
 * is printed and skipped. The LinkedHashSet keeps discovery order and drops a class found twice.
 */
package com.calriza.tcpHttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package, from class folders and from jars on the class path.
 */
public class PackageScanUtils {

	public static Set<Class<?>> getClasses(String packageName, boolean recursive) {
		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
		String path = packageName.replace('.', '/');
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Enumeration<URL> urls = loader.getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					// The URL's file part is percent-decoded so that a folder path with encoded
					// characters such as %20 maps to the real folder.
					File dir = new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8));
					scanFolder(dir, packageName, recursive, loader, classes);
				} else if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						// Only .class entries under path + "/" count. For path com/x, the entry
						// com/x/a/B.class leaves rest a/B, which is kept only when recursive is
						// true.
						if (!name.startsWith(path + "/") || !name.endsWith(".class")) {
							continue;
						}
						String rest = name.substring(path.length() + 1, name.length() - ".class".length());
						if (recursive || rest.indexOf('/') < 0) {
							add(packageName + "." + rest.replace('/', '.'), loader, classes);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return classes;
	}

	private static void scanFolder(File dir, String packageName, boolean recursive, ClassLoader loader,
			Set<Class<?>> classes) {
		// listFiles returns null for a non-folder or an I/O error, and that case adds nothing.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive) {
					// The subfolder name is appended to the package name, so nested classes get
					// their full dotted name.
					scanFolder(f, packageName + "." + f.getName(), true, loader, classes);
				}
			} else if (f.getName().endsWith(".class")) {
				add(packageName + "." + f.getName().substring(0, f.getName().length() - ".class".length()), loader, classes);
			}
		}
	}

	private static void add(String className, ClassLoader loader, Set<Class<?>> classes) {
		try {
			// false skips static initialisers, so scanning runs no class code.
			classes.add(Class.forName(className, false, loader));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
