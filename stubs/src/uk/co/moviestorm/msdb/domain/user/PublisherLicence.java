// Stand-in for the Moviestorm member database's publisher licence. The stand-in licence server grants none.
package uk.co.moviestorm.msdb.domain.user;

public class PublisherLicence
{
	private byte[] secureLicenceObject;

	public byte[] getSecureLicenceObject()
	{
		return secureLicenceObject;
	}
}
