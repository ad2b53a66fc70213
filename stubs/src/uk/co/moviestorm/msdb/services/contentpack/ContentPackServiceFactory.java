// Stand-in for the Moviestorm store's service factory: one in-memory service.
package uk.co.moviestorm.msdb.services.contentpack;

public class ContentPackServiceFactory
{
	private static ContentPackServiceFactory instance = new ContentPackServiceFactory();
	private ContentPackService service = new ContentPackService();

	public static ContentPackServiceFactory getInstance()
	{
		return instance;
	}

	public ContentPackService getService()
	{
		return service;
	}
}
