// Stand-in for JOGL 1.1's GLCanvas: an AWT canvas over the stand-in device (see GL). It draws nothing.
package javax.media.opengl;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

public class GLCanvas extends Canvas implements GLAutoDrawable
{
	private List<GLEventListener> listeners = new ArrayList<GLEventListener>();
	private GL gl = new GL();
	private boolean initialised;

	public GLCanvas(GLCapabilities capabilities)
	{
	}

	public void addGLEventListener(GLEventListener listener)
	{
		listeners.add(listener);
	}

	public GL getGL()
	{
		return gl;
	}

	/** Once the canvas is in a window, each listener's init runs once on the event thread, as at JOGL's first display. */
	public void addNotify()
	{
		super.addNotify();
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				if ( initialised )
					return;
				initialised = true;
				for ( GLEventListener listener : listeners )
					listener.init(GLCanvas.this);
			}
		});
	}
}
