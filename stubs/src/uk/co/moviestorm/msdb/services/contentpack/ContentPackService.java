// Stand-in for the Moviestorm store, in memory: it knows only the packs that a test's own call registered.
package uk.co.moviestorm.msdb.services.contentpack;

import java.util.HashMap;
import java.util.Map;

import uk.co.moviestorm.msdb.domain.contentpack.ContentPack;

public class ContentPackService
{
	private Map<String, ContentPack> packs = new HashMap<String, ContentPack>();

	public void register(String productId, ContentPack pack)
	{
		packs.put(productId, pack);
	}

	public ContentPack get(String productId)
	{
		return packs.get(productId);
	}
}
