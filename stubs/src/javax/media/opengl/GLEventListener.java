// Stand-in for JOGL 1.1's GLEventListener.
package javax.media.opengl;

public interface GLEventListener
{
	void init(GLAutoDrawable drawable);

	void display(GLAutoDrawable drawable);

	void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged);

	void reshape(GLAutoDrawable drawable, int x, int y, int width, int height);
}
