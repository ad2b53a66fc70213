// Stand-in for JOGL 1.1's binding of NVIDIA Cg (the Cg runtime is not to be had for these machines).
// The Cg support it describes comes from system properties; the defaults describe a capable card:
//   cg.version          "2.2"
//   cg.vertexProfile    "arbvp1"          the latest vertex profile
//   cg.fragmentProfile  "arbfp1"          the latest fragment profile
//   cg.profiles         "arbvp1 arbfp1"   the profiles supported
// Profile ids: arbvp1 is 6150 and arbfp1 7000, as in Cg; other names get ids from 8000 on.
// A program compiles when its source defines a function named as the entry; else the error is kept for cgGetError.
package com.sun.opengl.cg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CgGL
{
	private static List<String> otherProfiles = new ArrayList<String>();
	private static int error;
	private static String errorString;

	static int profileId(String name)
	{
		if ( name.equals("arbvp1") )
			return 6150;
		if ( name.equals("arbfp1") )
			return 7000;
		if ( !otherProfiles.contains(name) )
			otherProfiles.add(name);
		return 8000 + otherProfiles.indexOf(name);
	}

	public static String cgGetString(int name)
	{
		// 4119 = CG_VERSION
		return name == 4119 ? System.getProperty("cg.version", "2.2") : null;
	}

	public static int cgGLGetLatestProfile(int profileClass)
	{
		// 8 = CG_GL_VERTEX, 9 = CG_GL_FRAGMENT
		return profileId(profileClass == 8 ? System.getProperty("cg.vertexProfile", "arbvp1") : System.getProperty("cg.fragmentProfile", "arbfp1"));
	}

	public static String cgGetProfileString(int profile)
	{
		return profile == 6150 ? "arbvp1" : profile == 7000 ? "arbfp1" : otherProfiles.get(profile - 8000);
	}

	public static boolean cgGLIsProfileSupported(int profile)
	{
		return Arrays.asList(System.getProperty("cg.profiles", "arbvp1 arbfp1").split("[, ]+")).contains(cgGetProfileString(profile));
	}

	public static CGcontext cgCreateContext()
	{
		return new CGcontext();
	}

	public static void cgGLSetOptimalOptions(int profile)
	{
	}

	public static CGprogram cgCreateProgramFromStream(CGcontext context, int programType, InputStream source, int profile, String entry, String[] args) throws IOException
	{
		String program = new String(source.readAllBytes());
		if ( Pattern.compile("\\b" + Pattern.quote(entry) + "\\s*\\(").matcher(program).find() )
			return new CGprogram();
		// 1 = CG_COMPILER_ERROR
		error = 1;
		errorString = "The compile returned an error: no function named " + entry;
		return null;
	}

	public static int cgGetError()
	{
		int rc = error;
		error = 0;
		return rc;
	}

	public static String cgGetErrorString(int error)
	{
		return error == 0 ? "No error" : errorString;
	}
}
