// Stand-in for Moviestorm itself, the program that the launcher starts; it is not rebuilt here.
// stubs/serve.sh builds it into lib/moviestorm.sjar of the stand-in CORE pack: it never sits on the launcher's class path.
package mscope;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class Machinimascope
{
	public static void start(String[] args)
	{
		String started = "Moviestorm stand-in started " + Arrays.toString(args);
		System.out.println(started);
		JFrame frame = new JFrame(started);
		frame.add(new JLabel(started, SwingConstants.CENTER));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(400, 150);
		frame.setVisible(true);
	}
}
