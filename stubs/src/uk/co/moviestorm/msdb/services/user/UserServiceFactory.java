// Stand-in for the Moviestorm member database's service factory: one in-memory service.
package uk.co.moviestorm.msdb.services.user;

public class UserServiceFactory
{
	private static UserServiceFactory instance = new UserServiceFactory();
	private UserService service = new UserService();

	public static UserServiceFactory getInstance()
	{
		return instance;
	}

	public UserService getService()
	{
		return service;
	}
}
