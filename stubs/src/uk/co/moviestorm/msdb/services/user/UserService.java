// Stand-in for the Moviestorm member database (sign-in, licences, points, hardware reports), in memory.
// It lets nobody in, grants no licence and holds no points unless a test's own call set them up:
// register() adds an account, setPoints() gives it points. The licence server always refuses.
package uk.co.moviestorm.msdb.services.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.moviestorm.msdb.domain.contentpack.ContentPack;
import uk.co.moviestorm.msdb.domain.user.Licence;
import uk.co.moviestorm.msdb.domain.user.PublisherLicence;
import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.exceptions.DatabaseException;
import uk.co.moviestorm.msdb.services.contentpack.ContentPackServiceFactory;

public class UserService
{
	private Map<String, User> users = new HashMap<String, User>();
	private Map<String, String> passwords = new HashMap<String, String>();
	private Map<Integer, Integer> points = new HashMap<Integer, Integer>();
	private String[] hardwareReport;

	public void register(User user, String password)
	{
		users.put(user.getName(), user);
		passwords.put(user.getName(), password);
	}

	public void setPoints(int id, int balance)
	{
		points.put(id, balance);
	}

	public User checkLoginCredentials(String username, String password)
	{
		return password != null && password.equals(passwords.get(username)) ? users.get(username) : null;
	}

	public User get(int id)
	{
		for ( User user : users.values() )
			if ( user.getId() == id )
				return user;
		return null;
	}

	public List<Licence> getLicences(User user)
	{
		return new ArrayList<Licence>();
	}

	public PublisherLicence getPublisherLicence(User user)
	{
		return null;
	}

	public int getPoints(int id)
	{
		Integer balance = points.get(id);
		return balance != null ? balance : 0;
	}

	/** Takes the price of the pack for the type (0 buy, 1 day, 2 month) from the account's points. */
	public void buyLicence(User user, String productId, int type) throws DatabaseException
	{
		ContentPack pack = ContentPackServiceFactory.getInstance().getService().get(productId);
		if ( pack == null )
			throw new DatabaseException("No such content pack: " + productId);
		int price = type == 2 ? pack.getMonthRentalPrice() : type == 1 ? pack.getDayRentalPrice() : pack.getLoyaltyPointPrice();
		int balance = getPoints(user.getId());
		if ( price > balance )
			throw new DatabaseException("Not enough points: " + price + " MSP needed, " + balance + " MSP held");
		points.put(user.getId(), balance - price);
	}

	public void submitHardwareReport(User user, String os, String cpu, String gl, String java)
	{
		hardwareReport = new String[] { os, cpu, gl, java };
	}

	/** The values of the last hardware report, for a test to read. */
	public String[] getHardwareReport()
	{
		return hardwareReport;
	}
}
