/*
 * Holds process-wide state: the log stream, profile and cache paths, and the logged-in user. The
 * static initializer redirects the log to boot.log in the profile home. On its first call, getUser
 * loads the cached user, records the previous startup time from a touch file and logs out when the
 * cache is older than 14 days. saveUser writes a length-prefixed signature followed by
 * length-prefixed UTF-8 XML, the same layout loadUser reads back.
 */
package zenvarix;

import com.thoughtworks.xstream.XStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.prefs.Preferences;

import zenvarix.util.Util;

import uk.co.moviestorm.msdb.domain.user.User;

public class Platform
{
	/**
	 * Starts as standard error until setLogFile replaces it; other classes print through this
	 * field.
	 */
	public static PrintStream log = System.err;
	public static File logFile;
	public static final String PROPERTIES_FILE = "machinimascope.properties";
	public static final String TOUCH_FILE = ".startup";	// empty file; its modification time records the last startup
	
	private static User user;
	private static Date lastStartup;
	private static boolean loginAttempted;

	static {
		try {
			setLogFile( getHomeFile("boot.log") );
		}
		catch ( Exception X )
		{
			X.printStackTrace();
		}
		// The epoch stays as lastStartup unless getUser finds an existing touch file.
		lastStartup = new Date(0);
		loginAttempted = false;
	}
	
	public static void setLogFile(File file) throws IOException
	{
		logFile = file;
		logFile.getParentFile().mkdirs();
		// Each write goes both to the file and to standard error. The stream also keeps recent
		// writes in a ring so that toString returns the latest output.
		log = new PrintStream( new FileOutputStream(file) {
			int BUF_SIZE = 15;
			String[] buffer = new String[BUF_SIZE];
			int bufferIndex = 0;

			public void write(byte[] text, int offset, int length) throws IOException
			{
				super.write(text, offset, length);
				System.err.write(text, offset, length);
				buffer[bufferIndex] = new String(text, offset, length);
				bufferIndex = (bufferIndex + 1) % BUF_SIZE;
				// Clearing the next slot after each store means the ring holds at most 14 writes,
				// with an empty marker at bufferIndex.
				buffer[bufferIndex] = "";
			}
			
			public String toString()
			{
				StringBuilder builder = new StringBuilder();
				for ( int i=0; i<buffer.length; i++ )
				{
					// Starting at bufferIndex, the just-cleared slot, walks the ring from oldest
					// write to newest.
					builder.append( Objects.toString(buffer[(i+bufferIndex)%BUF_SIZE], "") );
				}
				return builder.toString();
			}
		} );
	}
		
	public static File getHomeDir()
	{
		// An environment variable can name the profile directory, but it is used only if that
		// directory exists; otherwise the Moviestorm folder under the user's home is used.
		String definedLocation = System.getenv("MOVIESTORM_PROFILE");
		if ( definedLocation != null )
		{
			File f = new File( definedLocation );
			if ( f.exists() )
				return f;
		}
		return new File( (String)System.getProperties().get("user.home"), "Moviestorm" );
	}
	
	public static File getCacheFile(String name)
	{
		return new File( getCacheDir(), name );
	}

	public static File getCacheDir()
	{	
		File cacheDir = getHomeFile(".cache");
		cacheDir.mkdirs();
		return cacheDir;
	}

	public static File getHomeFile( String file )
	{
		return new File(getHomeDir(), file );
	}

	public static String getDefaultUserName()
	{
		return (String) System.getProperties().get("user.name");
	}

	/**
	 * Synchronized and guarded by loginAttempted, so the cache load and touch-file handling happen
	 * at most once per process; later calls only return the field.
	 */
	public static synchronized User getUser()
	{
		if ( ! loginAttempted )
		{
			loginAttempted = true;
			loadUser();
			// When the loaded user has plan 6, startup tracking and the 14-day expiry are both
			// skipped.
			if ( user == null || user.getActivePlan() != 6 )
			{
				// the cached user file is only kept for up to 2 weeks
				File userFile = getCacheFile(USER_FILE_CACHE);
				File touchFile = getCacheFile(TOUCH_FILE);
				
				if ( touchFile.exists() )
				{
					// Reads the old timestamp before stamping the file with now, so lastStartup is
					// the previous run, not this one.
					lastStartup = new Date(touchFile.lastModified());
					touchFile.setLastModified( System.currentTimeMillis() );
					
					// remove old user licences
					Calendar earliestLogin = new GregorianCalendar();
					earliestLogin.add(Calendar.DAY_OF_YEAR, -14);
					// Logs out if the user cache was last written more than 14 days ago; a missing
					// file reports lastModified 0, which also triggers logout.
					if ( earliestLogin.getTime().after(new Date(userFile.lastModified())) )
						logout();	
				}
				else try { touchFile.createNewFile(); }
				catch ( IOException ex ) { }
			}
		}
		return user;
	}
	
	public static Date getLastStartup()
	{
		// Ensures the touch file has been read; otherwise the epoch default would be returned.
		getUser();
		return lastStartup;
	}

	public static void loadUser()
	{
		File userCache = getCacheFile(USER_FILE_CACHE);
		try {
			DataInputStream in = new DataInputStream( new FileInputStream(userCache) );
			try {
				// Layout: int signature length, signature bytes, int XML length, then UTF-8 XML
				// bytes.
				int len = in.readInt();
				byte[] sig = new byte[len];
				in.read(sig);
				int len2 = in.readInt();
				byte[] xml = new byte[len2];
				in.read(xml);
				user = (User) new XStream().fromXML( new String(xml,"UTF-8") );
				
				Calendar yesterday = Calendar.getInstance();
				yesterday.add(Calendar.DATE, -1);
				// A user on a non-zero plan whose expiry date is more than a day in the past is
				// discarded.
				if ( user.getActivePlan() != 0 && user.getExpiresDate() != null && user.getExpiresDate().before(yesterday.getTime()) )
					user = null;
				// plan 7 licences are bound to the first user name stored on this machine
				if ( user != null && user.getActivePlan() == 7 )
				{
					String existing = Util.reverse( Preferences.systemNodeForPackage(Platform.class).get("user7",null) );
					if ( existing == null )
						Preferences.systemNodeForPackage(Platform.class).put("user7",Util.reverse(user.getName()) );
					else if ( ! existing.equals(user.getName()) )
						user = null;
				}
			}
			finally {
				in.close();
			}
		}
		catch ( Exception X )
		{
			// Failures, including a missing cache file, are logged and not rethrown.
			X.printStackTrace(log);
		}
	}


	public static User saveUser(User user)
	{
		// The field is cleared first and set only after the file is fully written, so an IO
		// failure leaves no user and returns null.
		Platform.user = null;
		try { 
			byte[] sig = user.getSignedObjectSig(); 
			String xml = user.getSignedObjectXML();
			File f = getCacheFile(USER_FILE_CACHE);
			DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
			try {
				out.writeInt(sig.length);
				out.write(sig);
				byte[] contents = xml.getBytes("UTF-8");
				out.writeInt(contents.length);
				out.write(contents);
			}
			finally {
				out.close();
			}
			Platform.user = user;
			return Platform.user;
		}
		catch ( IOException X )
		{
			X.printStackTrace(log);
			return null;
		}
	}

	public static void logout()
	{
		user = null;
		// Deleting the cache file means the next loadUser finds no user.
		getCacheFile(USER_FILE_CACHE).delete();
	}

	public static boolean isModder()
	{
		// This is the path fetchPublisherLicenceFile writes, so the check is true once a publisher
		// licence has been fetched.
		File pubFile = getHomeFile( ".licenses/"+user.getName()+".publisher");
		return pubFile.exists();
	}

	private static final String USER_FILE_CACHE = "user.xmls";
}
