/*
 * Static helpers that read a file into a string, reverse strings, merge key/value pairs into a
 * properties file under the user's home folder, and show a one-time clock warning when a
 * throwable's cause chain holds a certificate-not-yet-valid error.
 */
package zenvarix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

import zenvarix.Platform;

public final class Util{

	public static String readFullyAsString( File fromFile ) throws IOException{
		// The buffer is sized from the file length, and the bytes are decoded with the platform
		// default charset.
		byte[] x = new byte[(int)fromFile.length()];
		FileInputStream fin = new FileInputStream( fromFile );
		fin.read( x );
		fin.close();
		return new String(x);
	}

	/**
	 * Returns a new String with the characters reversed.
	 *
	 * @param s		The string to be reversed
	 * @return	This string, reversed. Returns null if the input is null.
	 */
	public static String reverse( String s ){
		if( s == null ){
			return null;
		}
		char[] cs = new char[s.length()];
		for( int i=0; i < cs.length; i++ ){
			// Position i takes the character mirrored from the end, so for "abc" index 0 gets 'c'.
			cs[i] = s.charAt( cs.length-1-i );
		}
		return new String( cs );
	}

	/**
	 * Each call re-reads and rewrites the whole properties file.
	 */
	public static void setMoviestormProperty( String key, String value ){
		Properties p = new Properties();
		p.setProperty( key, value );
		setMoviestormProperties( p );
	}

	public static void setMoviestormProperties( Properties newProps ){
		File f = Platform.getHomeFile( Platform.PROPERTIES_FILE );
		Properties p = new Properties();
		// A missing file starts from empty, but a read failure returns before writing, so existing
		// entries are never replaced by only the new ones.
		if( f.exists() ){
			try{
				FileInputStream in = new FileInputStream( f );
				p.load( in );
				in.close();
			}catch(Exception x){
				Platform.log.println( "!!!Error: could not read file 'machinimascope.properties" );
				x.printStackTrace( Platform.log );
				return;
			}
		}
		Iterator<Map.Entry<Object,Object>> itr = newProps.entrySet().iterator();
		while( itr.hasNext() ){
			Map.Entry<Object, Object> entry = itr.next();
			// New values overwrite any existing value for the same key.
			p.put( entry.getKey(), entry.getValue() );
		}

		try{
			FileOutputStream out = new FileOutputStream( f );
			p.store( out, "");
			out.close();
			return;
		}catch(Exception x){
			Platform.log.println( "!!!Error: could not write file 'machinimascope.properties" );
			x.printStackTrace( Platform.log );
			return;
		}
	}

	/**
	 * Limits the dialog to once per class load.
	 */
	private static boolean timestampErrorFired = false;

	/**
	 * Walks the cause chain recursively and stops at the first match; X must not be null.
	 */
	public static void checkForTimestampErrors( Throwable X ){
		if( X instanceof CertificateNotYetValidException ){
			if( timestampErrorFired == false ){
				JOptionPane.showMessageDialog( null, "The Moviestorm server has rejected access\n because your computer's clock is too different.", "Your clock is wrong!", JOptionPane.ERROR_MESSAGE );
				timestampErrorFired = true;
			}
		}else if( X.getCause() != null ){
			checkForTimestampErrors( X.getCause() );
		}
	}

	/**
	 * Blocks instantiation.
	 */
	private Util(){}

}
