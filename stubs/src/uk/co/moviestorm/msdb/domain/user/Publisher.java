// Stand-in for the Moviestorm member database's publisher of a content pack.
package uk.co.moviestorm.msdb.domain.user;

public class Publisher
{
	private String name;

	public String getName()
	{
		return name;
	}
}
