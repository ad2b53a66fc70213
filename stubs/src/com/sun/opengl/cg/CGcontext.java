// Stand-in for JOGL 1.1's handle on an NVIDIA Cg context (the Cg runtime is not to be had).
package com.sun.opengl.cg;

public class CGcontext
{
}
