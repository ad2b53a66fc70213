// Stand-in for the Moviestorm member database's licence. The stand-in licence server grants none.
package uk.co.moviestorm.msdb.domain.user;

public class Licence
{
	private String productId;
	private Publisher publisher;
	private LicenceConditions licenceConditions;
	private byte[] secureLicenceObject;

	public String getProductId()
	{
		return productId;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public LicenceConditions getLicenceConditions()
	{
		return licenceConditions;
	}

	public byte[] getSecureLicenceObject()
	{
		return secureLicenceObject;
	}
}
