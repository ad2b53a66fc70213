// Stand-in for JarCryp's loader of encrypted jars (commercial, not to be had): it reads the archives as
// plain jars and decrypts nothing.
package com.componio.jarcryp;

import java.net.URL;
import java.net.URLClassLoader;

public class SjarClassLoader extends URLClassLoader
{
	private SjarClassLoader(URL[] archives, ClassLoader parent)
	{
		super(archives, parent);
	}

	public static SjarClassLoader getInstance(ClassLoader parent, URL[] archives)
	{
		return new SjarClassLoader(archives, parent);
	}
}
