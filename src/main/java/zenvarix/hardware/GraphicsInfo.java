/*
 * Probes the default screen and the OpenGL and Cg capabilities of the current driver, then turns
 * the results into an HTML verdict and an HTML report, and may write rendering settings. acquire
 * adds a GLCanvas to the caller's frame and shows it. The canvas's init callback, Gatherer, fills
 * the private fields, runs the GL and Cg test harnesses and then hands this object to the
 * Receiver. verdict and report read those fields, so they are meaningful only after receive has
 * been called; before that the string fields are still null.
 */
package zenvarix.hardware;

import com.sun.opengl.cg.CGcontext;
import com.sun.opengl.cg.CGprogram;
import com.sun.opengl.cg.CgGL;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.swing.JFrame;

import zenvarix.util.Util;

public class GraphicsInfo
{
	/**
	 * Headline text and CSS class ("fail", "partial" or "pass") written by each call to verdict();
	 * both are null until then.
	 */
	public String verdict;
	public String verdictClass;

	GraphicsInfo()
	{
	}

	/**
	 * Creates a fresh instance that the caller only gets back through the receiver, because
	 * nothing is returned.
	 */
	public static void gather(JFrame frame, Receiver receiver)
	{
		new GraphicsInfo().acquire(frame, receiver);
	}

	/**
	 * Only the display modes are read here. Everything else is filled later, when the canvas gets
	 * its GL context and Gatherer.init runs, which needs the frame to be shown. Callers must
	 * therefore wait for the receiver rather than read fields after this returns.
	 */
	public void acquire(JFrame frame, Receiver receiver)
	{
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		displayModes = gd.getDisplayModes();

		GLCapabilities caps = new GLCapabilities();
		GLCanvas canvas = new GLCanvas(caps);
		canvas.addGLEventListener(new Gatherer(receiver));
		frame.getContentPane().add(canvas);
		frame.setVisible(true);
		canvas.requestFocusInWindow();
	}

	/**
	 * Walks a chain of checks from most to least severe and stops at the first match: OpenGL below
	 * 1.4, failed GL tests, known-failure renderer, known poor-shader card, no Cg or the fp10
	 * profile, and then the Cg test results, fragment profile and colour-attachment count. Each
	 * branch sets verdict, verdictClass and report text, and decides whether shaders and hardware
	 * skinning stay on.
	 */
	public String verdict()
	{
		StringBuilder report = new StringBuilder();
		// shadersOk starts false, so any branch that does not explicitly allow shaders ends up
		// turning them off below; hwSkinningOk starts true and only some branches clear it.
		boolean shadersOk = false;
		boolean hwSkinningOk = true;
		boolean advancedRender = false;

		// getOpenGLVersionNumeric returns 1.0 for an unparsable version string, so such a string
		// lands in this failing branch.
		if (getOpenGLVersionNumeric() < 1.4f)
		{
			verdict = "Your graphics card (or the device driver) is not capable of running Moviestorm.";
			verdictClass = "fail";
			report.append("Moviestorm requires OpenGL version 1.4 or higher to run. ");
			// The vendor string is lowercased before the substring check, so the match ignores
			// case.
			if (openGlVendor.toLowerCase().contains("microsoft"))
			{
				report.append("<br />It appears that you have a software device driver. Try installing drivers from your vendor.");
			}
			else
				report.append("<br />Your graphics card version is " + openGlVersion + ". ");
		}
        else if (!glTestsPassed)
        {
            verdict = "Your graphics card (or the device driver) is not capable of running Moviestorm.";
            verdictClass = "fail";
            report.append("Critical OpenGL hardware tests failed. Try installing the latest graphics card drivers from your vendor. See below for more details of the failed tests.");
        }
		else if (isKnownFailure())
		{
			verdict = "Your graphics card is not capable of running Moviestorm.";
			verdictClass = "fail";
			report.append("Your graphics card was reported as failing to perform adequately during hardware tests.");
		}
		else if (isKnownPoorShader())
		{
			verdict = "Your graphics card is not capable of running Moviestorm with shaders - visual quality and performance may be poor.";
			verdictClass = "partial";
			report
					.append("Your graphics card was reported as performing badly with shaders during hardware tests. Shaders have been turned off. You can re-enable them in the Settings panel.");
			hwSkinningOk = false;
		}
		else if (!supportsCG || cgFragmentProfileName.equals("fp10"))
		{
			verdict = "Moviestorm may run slowly and the visual quality may be poor.";
			verdictClass = "partial";
			report
					.append("Moviestorm requires a graphics card with shader support (Shader Model 3.0 or higher preferred) to deliver the best visual results. ");
		}
		else
		// shaders supported
		{
            // cgTestsPassed is false if any of the three compile tests failed. Only CG_TEST1 is
            // marked critical, so its failure alone disables shaders and skinning outright.
            if (!cgTestsPassed)
            {
                // if any critical tests failed - no shaders
                if (cgTests.getCriticalFailure())
                {
                    verdict = "Your graphics card (or the device driver) is not capable of running Moviestorm with shaders - visual quality and performance may be poor.";
                    verdictClass = "partial";
                    report.append("Critical CG hardware tests failed. Try installing the latest graphics card drivers from your vendor. See below for more details of the failed tests.");
                    hwSkinningOk = false;
                }
                else
                {
                    // otherwise we proceed with pass rate
                    float passRate = cgTests.getFractionPassed();
                    // Here CG_TEST1 passed and at least one other test failed. With three tests
                    // the rate is therefore 1/3 or 2/3. For example, 1/3 (0.333) is below 0.5, so
                    // shaders stay on but skinning goes off; 2/3 (0.667) keeps both.
                    if (passRate == 0)
                    {
                        verdict = "Your graphics card (or the device driver) is not capable of running Moviestorm with shaders - visual quality and performance may be poor.";
                        verdictClass = "partial";
                        report.append("Critical CG hardware tests failed. Try installing the latest graphics card drivers from your vendor. See below for more details of the failed tests.");
                        hwSkinningOk = false;
                    }
                    else if (passRate < 0.5f)
                    {
                        verdict = "Moviestorm may be unstable, or run slowly and the visual quality may be poor.";
                        verdictClass = "partial";
                        report
                                .append("Moviestorm requires a graphics card with shader support (Shader Model 3.0 or higher preferred) to deliver best visual results. ");
                        report.append("<br/> Critical Cg (shader) hardware tests failed. See below for more details of the failed tests.");
                        shadersOk = true;
                        hwSkinningOk = false;
                    }
                    else
                    {
                        verdict = "Moviestorm may run slowly and the visual quality will not be the best.";
                        verdictClass = "partial";
                        report
                                .append("Moviestorm requires a graphics card with Shader Model 3.0 or higher to deliver the best visual results. ");
                        report
                                .append("<br/> Moviestorm will not be able to render more advanced visual effects such as dynamic shadows, and may run slowly.");
                        shadersOk = true;
                    }
                }
            }
			else
			{
				// All Cg tests passed. fp20 still caps the quality; any other profile goes on to
				// the colour-attachment count.
				if (cgFragmentProfileName.equals("fp20"))
				{
					verdict = "Moviestorm may run slowly and the visual quality will not be the best.";
					verdictClass = "partial";
					report
							.append("Moviestorm requires a graphics card with Shader Model 3.0 or higher to deliver the best visual results. ");
					report
							.append("<br/> Moviestorm will not be able to render more advanced visual effects such as dynamic shadows, and may run slowly.");
					shadersOk = true;
				}
				else
				{
					// fragment profile above fp20
					if (numFBOs == 0)
					{
						verdict = "Moviestorm will not be capable of its best visual quality.";
						verdictClass = "partial";
						report
								.append("Moviestorm requires a graphics card with support for FrameBufferObjects (FBOs) to deliver the best visual results. ");
						report
								.append("<br/> Moviestorm will not be able to render more advanced visual effects such as dynamic shadows, and may run slowly.");
						shadersOk = true;
					}
					else if (numFBOs < 4)
					{
						verdict = "Moviestorm will not be capable of its best visual quality.";
						verdictClass = "partial";
						report
								.append("Moviestorm requires a graphics card with support for at least 4 FrameBufferObjects (FBOs) to deliver the best visual results. ");
						shadersOk = true;
					}
					else
					{
						// all is well
						verdict = "Moviestorm should be capable of its best visual quality.";
						verdictClass = "pass";
						report
								.append("Moviestorm should be able to render advanced visual effects such as dynamic shadows and depth-of-field blur.");
						shadersOk = true;
						advancedRender = true;
					}
				}
			}
		}

		// Properties are written only when something is disabled. Losing shaders also turns
		// skinning off; otherwise only skinning is turned off. No branch writes anything that
		// re-enables them.
		if (!(shadersOk && hwSkinningOk))
		{
			Properties propsToSet = new Properties();
			if (!shadersOk)
			{
				propsToSet.put("cgShaders", "false");
				propsToSet.put("useHardwareSkinning", "false");
			}
			else if (!hwSkinningOk)
			{
				propsToSet.put("useHardwareSkinning", "false");
			}
			Util.setMoviestormProperties(propsToSet);
		}

		// The report text already carries <br/> tags, so it is inserted as markup inside the
		// paragraph.
		return "<div id='verdict' class='" + verdictClass + "'> <h2>" + verdict + "</h2><p>"
				+ report.toString() + "</p> </div>";
	}

	/**
	 * Builds an HTML table from the gathered fields plus both harness summaries. Fields that
	 * Gatherer has not filled yet print as "null", and the extension set prints through its
	 * toString. The summaries' newline separators are not turned into line breaks.
	 */
	public String report()
	{
		StringBuilder report = new StringBuilder();
		report.append("<h3>Graphics Support</h3>");
		report.append("<table border='0'>");
		report.append("<tr><td> OpenGL vendor: </td><td>" + openGlVendor + "</td></tr>");
		report.append("<tr><td> OpenGL version: </td><td>" + openGlVersion + "</td></tr>");
		report.append("<tr><td> OpenGL renderer: </td><td>" + renderer + "</td></tr>");
		report.append("<tr><td> Supports VBOs: </td><td>" + supportsVBO + "</td></tr>");
		report.append("<tr><td> Supports FBOs: </td><td>" + numFBOs + "</td></tr>");
		report.append("<tr><td> Max texture size: </td><td>" + maxTextureSize + "</td></tr>");
		report.append("<tr><td> Cg shader version: </td><td>" + (supportsCG ? cgVersion : "NO") + "</td></tr>");
		report.append("<tr><td> Cg vertex profile: </td><td>" + cgVertexProfileName + "</td></tr>");
		report.append("<tr><td> Cg fragment profile: </td><td>" + cgFragmentProfileName + "</td></tr>");
		report.append("</table>");
		report.append("<h4>OpenGL Extensions</h4>");
		report.append("<p>" + openGlExtensions + "</p>");
		report.append("<h4>OpenGL Test Summary</h4>");
		report.append("<p>" + getGlTestSummary() + "</p>");
		report.append("<h4>Cg Test Summary</h4>");
		report.append("<p>" + getCgTestSummary() + "</p>");

		return report.toString();
	}

	public String getOpenGlVersion()
	{
		return openGlVersion;
	}

	/**
	 * Splits on runs of dots and spaces and joins the first two tokens. For example, "2.1.2 Build
	 * 7" gives "2" and "1", which parse to 2.1f. A null string, a single token or non-numeric text
	 * throws and yields 1.0f.
	 */
	public float getOpenGLVersionNumeric()
	{
		String[] versionSplit = openGlVersion.trim().split("[. ]+");
		try
		{
			return Float.parseFloat(versionSplit[0] + "." + versionSplit[1]);
		}
		catch (Exception X)
		{
			return 1.0f;
		}
	}

	public String getOpenGlVendor()
	{
		return openGlVendor;
	}

	public String getRenderer()
	{
		return renderer;
	}

	public boolean supportsFrameBufferObjects()
	{
		return supportsFBO;
	}

	public boolean supportsVertexBufferObjects()
	{
		return supportsVBO;
	}

	/**
	 * Returns the colour-attachment limit queried in Gatherer, not a count of objects; it is 0
	 * when FBOs are unsupported.
	 */
	public int getMaxFrameBuffers()
	{
		return numFBOs;
	}

	public int getMaxTextureSize()
	{
		return maxTextureSize;
	}

	public boolean supportsCg()
	{
		return supportsCG;
	}

	public String getCgVersion()
	{
		return cgVersion;
	}

	public String getCgFragmentProfile()
	{
		return cgFragmentProfileName;
	}

	public String getCgVertexProfile()
	{
		return cgVertexProfileName;
	}

	public Set<String> getOpenGlExtensions()
	{
		return openGlExtensions;
	}

	public DisplayMode[] getDisplayModes()
	{
		return displayModes;
	}

	public boolean cgTestsPassed()
	{
		return cgTestsPassed;
	}

	public boolean glTestsPassed()
	{
		return glTestsPassed;
	}

	/**
	 * Both summaries are empty strings until the matching harness has run.
	 */
	public String getCgTestSummary()
	{
		return cgTests.getSummary();
	}

	public String getGlTestSummary()
	{
		return glTests.getSummary();
	}

	/**
	 * Case-sensitive substring match of the renderer against each entry of the shared static set.
	 */
	boolean isKnownFailure()
	{
		for(String X : knownFailures)
			if (renderer.contains(X))
				return true;
		return false;
	}
	
	/**
	 * The vendor is lowercased before matching the lowercase keys, but the renderer is matched
	 * case-sensitively against the listed model substrings. For example, a matching vendor key
	 * plus a renderer containing "6800" returns true.
	 */
	boolean isKnownPoorShader()
	{
		for(Map.Entry<String,List<String>> E : knownPoorShaders.entrySet())
		{
			if ( openGlVendor.toLowerCase().contains(E.getKey()) )
			{
				for (String X : E.getValue())
			        if (renderer.contains(X))
					  return true;
			}
		}
		return false;
	}

	/**
	 * Compiles one .cg file under <user.dir>/boot/tests twice: as the "vertex" entry with the
	 * latest vertex profile and as the "fragment" entry with the latest fragment profile. It
	 * passes only if both programs are created with no Cg error. It relies on cgContext and the
	 * profile fields, which Gatherer.init sets before running the harness.
	 */
	private class CGCompileTest extends Diagnostic
	{
		public CGCompileTest(String fileName)
		{
			super(fileName);
		}

		public CGCompileTest(String fileName, boolean critical)
		{
			super(fileName, critical);
		}

		@Override
		public boolean runTest()
		{
			if (cgContext == null)
				return false;
            // An error already pending before compiling fails the test and records that error's
            // text.
            if (!checkError()) return false;
			String userDir = System.getProperty("user.dir");
			String path = userDir + "/boot/tests/" + getName();
			File programFile = new File(path);
			try
			{
				// A null source fails the test without setting an error message.
				String programSource = Util.readFullyAsString(programFile);
				if (programSource == null)
					return false;
                
				// Optimal options are set for each profile just before its own compile, so each
				// program is built for that profile.
				CgGL.cgGLSetOptimalOptions(cgVertexProfile);
				InputStream vss = new StringBufferInputStream(programSource);
				// 4112 = CG_SOURCE
				CGprogram vertexShader = CgGL.cgCreateProgramFromStream(cgContext, 4112,
						vss, cgVertexProfile, "vertex", null);
                // checkError runs before the null check, so a Cg error string takes precedence
                // over the generic null message.
                if (!checkError()) return false;
				
                if (vertexShader == null)
				{           
                    setErrorMessage("null vertex shader");
                          
                    return false;
				}
                
				CgGL.cgGLSetOptimalOptions(cgFragmentProfile);
				// A second stream over the same source is needed because the vertex compile
				// consumed the first one.
				InputStream fss = new StringBufferInputStream(programSource);
				CGprogram fragmentShader = CgGL.cgCreateProgramFromStream(cgContext, 4112,
						fss, cgFragmentProfile, "fragment", null);
                if (!checkError()) return false;
				
                if (fragmentShader == null)
				{
                    setErrorMessage("null fragment shader");
                    
					return false;
				}
                
				return true;
			}
			catch (Exception e)
			{
                setErrorMessage( e.getMessage() );
				return false;
			}
		}

        /**
         * Returns false and records the Cg error string whenever cgGetError reports a nonzero
         * code.
         */
        private boolean checkError()
        {
                int rc;
                // 0 = CG_NO_ERROR
                if ( (rc = CgGL.cgGetError()) != 0 )
                {
                    setErrorMessage( CgGL.cgGetErrorString( rc ) );
                    return false;
                }
                return true;
        }
	}

	/**
	 * Only the first test is critical, so its failure alone sets getCriticalFailure and makes
	 * verdict disable shaders.
	 */
	private class CGTestHarness extends TestHarness
	{
		@Override
		public void initialise()
		{
			addTest(new CGCompileTest("CG_TEST1.cg",true)); // test1 is critical
            addTest(new CGCompileTest("CG_TEST2.cg"));
            addTest(new CGCompileTest("CG_TEST3.cg"));
		}
	}

    private class GLTestHarness extends TestHarness
    {
        @Override
        public void initialise()
        {
        }
    }

	/**
	 * Does all probing in init, where the GL context is current; display, reshape and
	 * displayChanged do nothing.
	 */
	private class Gatherer implements GLEventListener
	{
        Receiver receiver;
        
		Gatherer(Receiver receiver)
		{
            this.receiver = receiver;
		}

			public void init(GLAutoDrawable drawable)
			{
				int[] argBuffer = new int[1];
				final GL gl = drawable.getGL();

				openGlVendor = gl.glGetString(GL.GL_VENDOR);
				openGlVersion = gl.glGetString(GL.GL_VERSION);
				renderer = gl.glGetString(GL.GL_RENDERER);

				String extensionString = gl.glGetString(GL.GL_EXTENSIONS);
				// Extensions are split on single spaces and trimmed, so two consecutive spaces add
				// an empty string to the set.
				String[] extensions = extensionString.split(" ");
				openGlExtensions = new HashSet<String>();
				for ( String ext : extensions )
					getOpenGlExtensions().add( ext.trim() );

				supportsVBO = gl.isExtensionAvailable( "GL_ARB_vertex_buffer_object" );
				supportsFBO = gl.isExtensionAvailable( "GL_EXT_framebuffer_object" );

				// The attachment limit is queried only when the extension is present; otherwise
				// numFBOs keeps its default of 0.
				if ( supportsFBO )
				{
					// 36063 = GL_MAX_COLOR_ATTACHMENTS_EXT
					gl.glGetIntegerv( 36063, argBuffer, 0 );
					numFBOs = argBuffer[0];				
				}

				// argBuffer is reused, so each value is copied out immediately after its query.
				gl.glGetIntegerv( GL.GL_MAX_TEXTURE_SIZE, argBuffer, 0 );
				maxTextureSize = argBuffer[0];		

                // GL tests run before any Cg state is created.
                glTests.initialise();
                glTestsPassed = glTests.runTests();
                
				// 4119 = CG_VERSION
				cgVersion = CgGL.cgGetString( 4119 );
				// 8 = CG_GL_VERTEX
				cgVertexProfile = CgGL.cgGLGetLatestProfile( 8 );
				cgVertexProfileName = CgGL.cgGetProfileString( cgVertexProfile );

				// 9 = CG_GL_FRAGMENT
				cgFragmentProfile = CgGL.cgGLGetLatestProfile( 9 );
				cgFragmentProfileName = CgGL.cgGetProfileString( cgFragmentProfile );

				// 6150 = arbvp1, 7000 = arbfp1
				supportsCG = CgGL.cgGLIsProfileSupported( 6150 ) && CgGL.cgGLIsProfileSupported( 7000 );
				
                // The context must exist before cgTests run, since CGCompileTest fails immediately
                // on a null context.
                cgContext = CgGL.cgCreateContext();

                cgTests.initialise();
                cgTestsPassed = cgTests.runTests();
                    
                // Called from inside init, after every field has been filled.
                receiver.receive(GraphicsInfo.this);
			}

			public void display(GLAutoDrawable drawable)
			{
			}

			public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
			{
			}

			public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
			{
			}
	}

	/**
	 * Callback through which the gathered results are delivered, once per Gatherer.init.
	 */
	public interface Receiver
	{
		void receive(GraphicsInfo gi);
	}

	private String openGlVersion;
	private String openGlVendor;
	private String renderer;
	private boolean supportsFBO;
	private boolean supportsVBO;
	private int numFBOs;
	private int maxTextureSize;
	private boolean supportsCG;
	private String cgVersion;
	private int cgFragmentProfile;
	private int cgVertexProfile;
	private String cgFragmentProfileName;
	private String cgVertexProfileName;
	private Set<String> openGlExtensions;
	private DisplayMode[] displayModes;

    private boolean cgTestsPassed;
    /**
     * The harnesses are created with the instance but only populated in Gatherer.init. initialise
     * appends tests, so a second init would add them again.
     */
    private TestHarness cgTests = new CGTestHarness();
  
    private boolean glTestsPassed;
    private TestHarness glTests = new GLTestHarness();
    
	private CGcontext cgContext;
	
	/**
	 * Package-visible, static and mutable, so these tables are shared by all instances and can be
	 * extended from elsewhere in the package.
	 */
	static Set<String> knownFailures = new HashSet<String>();
	static Map<String, List<String>> knownPoorShaders = new HashMap<String, List<String>>();
	
	static
	{
		// Keys are lowercase because isKnownPoorShader lowercases the vendor; values are renderer
		// substrings matched case-sensitively.
		knownPoorShaders.put("ati", Arrays.asList("X1550", "X1300"));
		knownPoorShaders.put("nvidia", Arrays.asList("8400", "5300", "5500", "5950", "5200", "6200", "6800", "6500", "6150", "5700", "7100"));
	}
}
