// Stand-in for JOGL 1.1's GL, the OpenGL device (JOGL's native libraries are not to be had for these machines).
// The device it describes comes from system properties; the defaults describe a capable card:
//   gl.vendor              "Stand-in Graphics"
//   gl.renderer            "Stand-in Renderer"
//   gl.version             "2.1"
//   gl.extensions          "GL_ARB_vertex_buffer_object GL_EXT_framebuffer_object"
//   gl.maxColorAttachments 4      (the answer for 36063, GL_MAX_COLOR_ATTACHMENTS_EXT)
//   gl.maxTextureSize      4096
package javax.media.opengl;

import java.util.Arrays;

public class GL
{
	public static final int GL_VENDOR = 0x1F00;
	public static final int GL_RENDERER = 0x1F01;
	public static final int GL_VERSION = 0x1F02;
	public static final int GL_EXTENSIONS = 0x1F03;
	public static final int GL_MAX_TEXTURE_SIZE = 0x0D33;

	public String glGetString(int name)
	{
		switch ( name )
		{
			case GL_VENDOR: return System.getProperty("gl.vendor", "Stand-in Graphics");
			case GL_RENDERER: return System.getProperty("gl.renderer", "Stand-in Renderer");
			case GL_VERSION: return System.getProperty("gl.version", "2.1");
			case GL_EXTENSIONS: return System.getProperty("gl.extensions", "GL_ARB_vertex_buffer_object GL_EXT_framebuffer_object");
			default: return null;
		}
	}

	public void glGetIntegerv(int name, int[] params, int offset)
	{
		if ( name == 36063 )
			params[offset] = Integer.getInteger("gl.maxColorAttachments", 4);
		else if ( name == GL_MAX_TEXTURE_SIZE )
			params[offset] = Integer.getInteger("gl.maxTextureSize", 4096);
	}

	public boolean isExtensionAvailable(String extension)
	{
		return Arrays.asList(glGetString(GL_EXTENSIONS).split(" +")).contains(extension);
	}
}
