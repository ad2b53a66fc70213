// Stand-in for the Moviestorm store's content pack: its prices in Moviestorm points.
package uk.co.moviestorm.msdb.domain.contentpack;

public class ContentPack
{
	private int loyaltyPointPrice;
	private int monthRentalPrice;
	private int dayRentalPrice;
	private boolean rentable;

	public ContentPack(int loyaltyPointPrice, int monthRentalPrice, int dayRentalPrice, boolean rentable)
	{
		this.loyaltyPointPrice = loyaltyPointPrice;
		this.monthRentalPrice = monthRentalPrice;
		this.dayRentalPrice = dayRentalPrice;
		this.rentable = rentable;
	}

	public int getLoyaltyPointPrice()
	{
		return loyaltyPointPrice;
	}

	public int getMonthRentalPrice()
	{
		return monthRentalPrice;
	}

	public int getDayRentalPrice()
	{
		return dayRentalPrice;
	}

	public boolean isRentable()
	{
		return rentable;
	}
}
