// Stand-in for JOGL 1.1's GLAutoDrawable: what a GLEventListener draws on.
package javax.media.opengl;

/**
 * Only getGL is declared here; JOGL's interface also has addGLEventListener and display.
 */
public interface GLAutoDrawable
{
	GL getGL();
}
