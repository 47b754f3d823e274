package com.bellator.common.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reflection helpers.
 */
public final class ReflectionUtil {

	private ReflectionUtil() {
	}

	/**
	 * The classes of the package found through the class loader of the calling thread (or of
	 * this class), in directories and jar files alike. Nested and anonymous classes are included.
	 * Classes that cannot be loaded are left out.
	 *
	 * @param pkg the package
	 * @param recursive true to include the classes of sub-packages
	 * @return the classes
	 * @throws IllegalStateException when the class path cannot be read
	 */
	public static Class<?>[] getClassesInPackage(Package pkg, boolean recursive) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ReflectionUtil.class.getClassLoader();
		}
		String packageName = pkg.getName();
		String path = packageName.replace('.', '/');
		List<String> classNames = new ArrayList<String>();
		try {
			Enumeration<URL> resources = loader.getResources(path);
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				if ("file".equals(url.getProtocol())) {
					findInDirectory(new File(URLDecoder.decode(url.getPath(), "UTF-8")), packageName, recursive, classNames);
				} else {
					URLConnection connection = url.openConnection();
					if (connection instanceof JarURLConnection) {
						JarURLConnection jarConnection = (JarURLConnection) connection;
						jarConnection.setUseCaches(false);
						JarFile jar = jarConnection.getJarFile();
						try {
							findInJar(jar, path, recursive, classNames);
						} finally {
							jar.close();
						}
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot list the classes of package " + packageName, e);
		}
		List<Class<?>> classes = new ArrayList<Class<?>>(classNames.size());
		for (String className : classNames) {
			try {
				classes.add(Class.forName(className, false, loader));
			} catch (ClassNotFoundException e) {
				// listed but not loadable: left out
			} catch (LinkageError e) {
				// listed but not loadable: left out
			}
		}
		return classes.toArray(new Class<?>[classes.size()]);
	}

	private static void findInDirectory(File directory, String packageName, boolean recursive, List<String> classNames) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isDirectory()) {
				if (recursive) {
					findInDirectory(files[i], packageName + "." + name, recursive, classNames);
				}
			} else if (name.endsWith(".class")) {
				String className = packageName + "." + name.substring(0, name.length() - ".class".length());
				if (!classNames.contains(className)) {
					classNames.add(className);
				}
			}
		}
	}

	private static void findInJar(JarFile jar, String path, boolean recursive, List<String> classNames) {
		String prefix = path + "/";
		for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
			String name = entries.nextElement().getName();
			if (name.startsWith(prefix) && name.endsWith(".class")
					&& (recursive || name.indexOf('/', prefix.length()) < 0)) {
				String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
				if (!classNames.contains(className)) {
					classNames.add(className);
				}
			}
		}
	}
}
