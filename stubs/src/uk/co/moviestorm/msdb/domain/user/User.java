// Stand-in for the Moviestorm member database's user. It holds no signing key: the signature is a digest.
package uk.co.moviestorm.msdb.domain.user;

import com.thoughtworks.xstream.XStream;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class User
{
	private int id;
	private String name;
	private int activePlan;
	private Date expiresDate;

	public User(int id, String name, int activePlan, Date expiresDate)
	{
		this.id = id;
		this.name = name;
		this.activePlan = activePlan;
		this.expiresDate = expiresDate;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public int getActivePlan()
	{
		return activePlan;
	}

	public Date getExpiresDate()
	{
		return expiresDate;
	}

	public boolean isSubscriber()
	{
		return activePlan != 0 && (expiresDate == null || expiresDate.after(new Date()));
	}

	public String getSignedObjectXML()
	{
		return new XStream().toXML(this);
	}

	public byte[] getSignedObjectSig()
	{
		try {
			return MessageDigest.getInstance("SHA-256").digest(getSignedObjectXML().getBytes(StandardCharsets.UTF_8));
		}
		catch ( NoSuchAlgorithmException X ) {
			throw new IllegalStateException(X);
		}
	}
}
