/*
 * Reads the OS name and version, processor architecture and count, and Java vendor and version
 * from JVM system properties and the runtime, and renders them as a small HTML table. The one
 * SystemInfo is held statically and handed out by getSystemInfo; it keeps no state, so each call
 * reads the values afresh.
 */
package zenvarix.hardware;

/**
 * What the JVM knows of the system it runs on.
 */
public class Registry
{
	private static SystemInfo systemInfo = new SystemInfo();

	public static SystemInfo getSystemInfo()
	{
		return systemInfo;
	}

	public static class SystemInfo
	{
		public String getOsName()
		{
			return System.getProperty("os.name") + " " + System.getProperty("os.version");
		}

		public String getCpuType()
		{
			// Architecture then logical processor count, e.g. "amd64 x 8" on an eight-way 64-bit
			// machine.
			return System.getProperty("os.arch") + " x " + Runtime.getRuntime().availableProcessors();
		}

		public String getJavaVersion()
		{
			return System.getProperty("java.vendor") + " " + System.getProperty("java.version");
		}

		public String report()
		{
			StringBuilder report = new StringBuilder();
			report.append("<h3>System</h3>");
			report.append("<table border='0'>");
			report.append("<tr><td> Operating system: </td><td>" + getOsName() + "</td></tr>");
			report.append("<tr><td> Processor: </td><td>" + getCpuType() + "</td></tr>");
			report.append("<tr><td> Java: </td><td>" + getJavaVersion() + "</td></tr>");
			report.append("</table>");
			return report.toString();
		}
	}
}
