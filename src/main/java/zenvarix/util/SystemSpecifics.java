package zenvarix.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

import zenvarix.Platform;

import uk.co.moviestorm.msdb.domain.user.User;

public final class SystemSpecifics{

	private static final String OS_NAME = System.getProperty( "os.name" ).toLowerCase();
	public static final boolean IS_MAC = OS_NAME.startsWith( "mac" );
	public static final boolean IS_WINDOWS = OS_NAME.startsWith( "windows" );

	/** Opens the page in the desktop's web browser. */
	public static void launchWebBrowser( String url ) throws IOException{
		if( !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported( Desktop.Action.BROWSE ) ){
			throw new IOException( "No web browser to open " + url );
		}
		Desktop.getDesktop().browse( URI.create( url ) );
	}

	/** Opens the page with the logged in user's name as its 'user' parameter; failures go to the log. */
	public static void launchWebBrowserTagged( String url ){
		try{
			User user = Platform.getUser();
			if( user != null ){
				url += ( url.contains( "?" ) ? "&" : "?" ) + "user=" + URLEncoder.encode( user.getName(), "UTF-8" );
			}
			launchWebBrowser( url );
		}catch(Exception x){
			x.printStackTrace( Platform.log );
		}
	}

	private SystemSpecifics(){}

}
