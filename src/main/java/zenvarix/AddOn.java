/*
 * Keeps a static registry of add-on products keyed by product ID, with one shared instance per ID.
 * scanAddOns rebuilds that registry in three passes: preview folders, then licences fetched from
 * the user service, then installed folders. Each pass can overwrite the status an earlier pass set
 * on the same ID. The licence pass also writes each licence blob to a file in the licence folder.
 * Folder lookups load the display name, blurb and URL from a .properties file in the folder, and
 * expiry checks read the licence conditions attached during the scan.
 */
package zenvarix;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zenvarix.util.FileUtil;
import zenvarix.util.Util;

import uk.co.moviestorm.msdb.domain.user.Licence;
import uk.co.moviestorm.msdb.domain.user.LicenceConditions;
import uk.co.moviestorm.msdb.domain.user.PublisherLicence;
import uk.co.moviestorm.msdb.exceptions.DatabaseException;
import uk.co.moviestorm.msdb.exceptions.FactoryException;
import uk.co.moviestorm.msdb.services.user.UserService;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;

public class AddOn implements Comparable<AddOn>
{
	/**
	 * The declaration order matters because compareTo sorts by it: licensed add-ons come before
	 * expired, preview, downloading, installed and unknown ones.
	 */
	public static enum Status { LICENCED, EXPIRED, PREVIEW, DOWNLOADING, INSTALLED, UNKNOWN };
	public String productID;
	public String name;
	public String blurb;
	public String homeUrl;
	public LicenceConditions licenceConditions;
	private Status status;

	/**
	 * Private, so instances come only through getAddOn, which keeps one per product ID in the
	 * registry.
	 */
	private AddOn(String productID,Status status)
	{
		this.productID = productID;
		this.status = status;
	}
	
	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	/**
	 * Returns the registered instance for the ID, or creates one with UNKNOWN status and registers
	 * it, so repeated calls with the same ID share one object and its status.
	 */
	public static AddOn getAddOn(String productID)
	{
		AddOn addOn = addOns.get(productID);
		if ( addOn == null ) 
		{
			addOn = new AddOn(productID, Status.UNKNOWN);
			addOns.put(productID, addOn);
		}

		return addOn;
	}

	/**
	 * The product ID is the folder's name. Name, blurb and url are overwritten only when the
	 * properties file exists and loads, and a missing key sets its field to null.
	 */
	public static AddOn getAddOn(File folder)
	{
		AddOn addOn = getAddOn(folder.getName());
		File props = new File( folder, ".properties" );
		System.out.printf("Looking for %s\n", props);
		if ( props.exists() )
			try (FileInputStream in = new FileInputStream(props)) {
				Properties properties = new Properties();
				properties.load(in);
				addOn.name = properties.getProperty("name");
				addOn.blurb = properties.getProperty("blurb");
				addOn.homeUrl = properties.getProperty("url");
			}
			catch ( IOException X ) {
				Platform.log.println("No properties for "+folder);
			}
		return addOn;		
	}
	
	/**
	 * Returns the map's live values view, so a later scanAddOns clearing the registry empties it
	 * too.
	 */
	public static Collection<AddOn> getAddOns()
	{
		return addOns.values();
	}

	public String getName()
	{
		return name != null ? name : productID;
	}
	
	/**
	 * Compares status first, then product ID; for example an EXPIRED "B" sorts before a PREVIEW
	 * "A" because EXPIRED is declared earlier.
	 */
	public int compareTo(AddOn that)
	{
		int cmp1 = getStatus().compareTo(that.getStatus());
		return cmp1 != 0 ? cmp1 : productID.compareTo(that.productID);
	}

	public File getDir()
	{
		// Only INSTALLED resolves to the add-on folder; every other status, LICENCED included,
		// resolves to the previews folder.
		return getStatus()==Status.INSTALLED ? new File( ADDON_FOLDER, productID ) : new File( PREVIEW_FOLDER, productID );
	}
	
	public File getThumb()
	{
		return new File( getDir(), "thumbnail.jpg" );
	}

	public String getBlurb()
	{
		return blurb;
	}
	
	public String getFriendlyName()
	{
		return name!=null ? name : productID;
	}

	public String getHomeUrl()
	{
		return homeUrl;
	}
	
	public boolean hasExpired()
	{
		// False when no licence conditions were attached, so an add-on without a licence never
		// counts as expired.
		return licenceConditions != null && licenceConditions.getExpiryDate().before(new Date());
	}
	
	public boolean expiredAfter(Date date)
	{
		// True only when the licence is past its expiry now but was still valid at the given date,
		// that is, it expired between that date and now.
		return hasExpired()
			&& licenceConditions != null 
			&& licenceConditions.getExpiryDate().after(date);
	}
	
	public void setEnabled(boolean enabled)
	{
		// Stored under the key addon.ZenvaRix.<productID>.enabled.
		Util.setMoviestormProperty(String.format("addon.%s.%s.enabled","ZenvaRix", productID), Boolean.toString(enabled));
	}
	
	
	/**
	 * Relative to the working directory, unlike the licence folder, which sits under the profile
	 * home directory.
	 */
	private static File ADDON_FOLDER = new File( "AddOn" );
	private static File PREVIEW_FOLDER = new File( "Previews" );
	
	private static File licenseFolder = Platform.getHomeFile(".licenses");
	private static Map<String,AddOn> addOns = new HashMap<String,AddOn>();

	public static boolean anyExpiredSinceLastLogin()
	{
		// Platform.getLastStartup triggers the one-time login check, which records the previous
		// run's startup time.
		if ( Platform.getLastStartup() == null )
			return false;
		for ( AddOn addon : getAddOns() )
			if ( addon.expiredAfter(Platform.getLastStartup()) )
				return true;
		return false;
	}

	public static boolean anyExpired()
	{
		for ( AddOn addon : getAddOns() )
		{
			if ( addon.hasExpired() )
				return true;
		}
		return false;
	}
	
	public static void scanAddOns() throws FactoryException, DatabaseException
	{
		// Order matters: previews, then licences, then installed folders, each later pass
		// overwriting the earlier status for the same product ID.
		addOns.clear();

		if ( PREVIEW_FOLDER.exists() )
		{
			for ( File addon : PREVIEW_FOLDER.listFiles( FileUtil.isDirectoryFilter ) )
			{
				AddOn.getAddOn(addon).setStatus(Status.PREVIEW);
			}
		}

		String username = Platform.getUser().getName();

		try
		{		
			UserService userService = UserServiceFactory.getInstance().getService();
			List<Licence> licences = userService.getLicences(Platform.getUser());
			licenseFolder.mkdirs();
			for ( Licence licence : licences )
			{
				AddOn addOn = getAddOn(licence.getProductId());
				addOn.setStatus(Status.LICENCED);
				addOn.licenceConditions = licence.getLicenceConditions();
				// Starts as LICENCED and drops to EXPIRED when the conditions report expiry.
				if ( addOn.licenceConditions != null && addOn.licenceConditions.hasExpired() )
					addOn.setStatus(Status.EXPIRED);
				
				// Named user-publisher-product.lic; an existing file with that name is overwritten
				// on each scan.
				File licenceFile = new File( licenseFolder, username+"-"+licence.getPublisher().getName()+"-"+licence.getProductId()+".lic");
				FileOutputStream out = new FileOutputStream(licenceFile);
				try {
					out.write( licence.getSecureLicenceObject()  );
				}
				finally {
					out.close();
				}
			}
			fetchPublisherLicenceFile();
		}
		catch ( Throwable X )
		{
			// Any failure stops the remaining licences and the publisher file fetch, but the
			// installed-folder pass below still runs.
			Platform.log.println("Problem encountered when fetching licenses:");
			X.printStackTrace(Platform.log);
		}

		if ( ADDON_FOLDER.exists() )
		{
			for ( File addon : ADDON_FOLDER.listFiles( FileUtil.isDirectoryFilter ) )
			{
				String name = addon.getName();
				// These two folder names are skipped, ignoring case, and never registered as
				// installed add-ons.
				if ( name.equalsIgnoreCase("Base01") || name.equalsIgnoreCase("CORE") )
					continue;
				// Overrides LICENCED or EXPIRED, so an installed product reports INSTALLED even if
				// its licence has lapsed.
				AddOn.getAddOn(addon).setStatus(Status.INSTALLED);
			}
		}
	}
	

	/** Fetch publisher licence file from server (if legit publisher) 
	 * @throws IOException 
	 * @throws DatabaseException 
	 * @throws FactoryException 
	 */
	public static void fetchPublisherLicenceFile() throws FactoryException, DatabaseException, IOException 
	{
		// Fetched only once: when the file already exists no request is made. A null publisher
		// licence leaves nothing written.
		File pubFile = Platform.getHomeFile( ".licenses/"+Platform.getUser().getName()+".publisher");
		if ( ! pubFile.exists() )
		{
			PublisherLicence licence = UserServiceFactory.getInstance().getService().getPublisherLicence(Platform.getUser());
			if ( licence == null ) return;
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(pubFile)));
			try {	
				out.write(licence.getSecureLicenceObject());
			}
			finally {
				out.close();
			}
		}
	}
}
