// Stand-in for the Moviestorm member database's licence conditions: when a licence ends.
package uk.co.moviestorm.msdb.domain.user;

import java.text.DateFormat;
import java.util.Date;

public class LicenceConditions
{
	private Date expiryDate;

	public LicenceConditions(Date expiryDate)
	{
		this.expiryDate = expiryDate;
	}

	public Date getExpiryDate()
	{
		return expiryDate;
	}

	public boolean hasExpired()
	{
		return expiryDate.before(new Date());
	}

	public String toString()
	{
		return (hasExpired() ? "Expired " : "Expires ") + DateFormat.getDateInstance().format(expiryDate);
	}
}
