// Stand-in for JOGL 1.1's GLCapabilities: the stand-in device has no choices to make.
package javax.media.opengl;

/**
 * Empty here; JOGL's class has setters such as setDoubleBuffered.
 */
public class GLCapabilities
{
}
