// Stand-in for JOGL 1.1's handle on a compiled NVIDIA Cg program (the Cg runtime is not to be had).
package com.sun.opengl.cg;

public class CGprogram
{
}
