/*
 * Turns server JSON text into ordered subscription lists for tops, genres and artists. Each list
 * parser skips the bookkeeping key "list" (and "subscribe" for tops) and puts every entry at the
 * index its numeric key holds in the "list" array, so the result follows that array's order.
 * Search results instead keep the JSONObject's own key order. The per-item helpers read id, title
 * and image, plus a track-id set for tops or a nested, ordered artist block for genres. JSON
 * errors are logged through HitsBlender.log rather than thrown.
 */
package music.hitsblender.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import music.hitsblender.HitsBlender;
import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.GenreSubscription;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.TopSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	private static final String ARTISTS = "artists";

	private static final String TRACKS = "tracks";

	private static final String TITLE = "title";

	private static final String ITEM_ID = "id";

	private static final String IMAGE_URL = "image";

	/**
	 * Reads only the id, title, image and tracks keys and ignores any others. A missing field
	 * stays null, and with no tracks key the expected ids are set to null rather than an empty
	 * set. Duplicate track ids collapse into one set entry.
	 */
	private static TopSubscription topFromJson(JSONObject top) throws JSONException {
		if (top == null) return null;
		Iterator<String> keys = top.keys();
		String id = null, title = null, imageUrl = null;
		HashSet<String> expectedIds = null;
		while (keys.hasNext()) {
			String key = keys.next();
			switch (key) {
				case ITEM_ID:
					id = top.getString(key);
					break;
				case TITLE:
					title = top.getString(key);
					break;
				case IMAGE_URL:
					imageUrl = top.getString(key);
					break;
				case TRACKS:
					expectedIds = new HashSet<>();
					JSONArray array = top.getJSONArray(key);
					for (int i = 0; i < array.length(); i++) {
						expectedIds.add(array.getString(i));
					}
					break;
			}
		}
		TopSubscription topSubscription = new TopSubscription(id, title, imageUrl);
		topSubscription.setExpectedTrackIds(expectedIds);

		return topSubscription;
	}

	// Returns the index of the key in the "list" ordering array, or -1 if absent.
	private static int findKeyPosition(JSONArray list, int key) {
		// Entries that are not integers are logged and skipped, so the scan goes on. With
		// duplicate values, the first matching index is returned.
		for (int i = 0; i < list.length(); i++) {
			try {
				int element = list.getInt(i);
				if(element == key) {
					return i;
				}
			} catch (JSONException e) {
				HitsBlender.log(e);
			}
		}
		return -1;
	}

	/**
	 * Matching uses each top's "id" field, not its object key, and the first match wins. The track
	 * set is returned as is, so it is null when that top has no tracks key. An empty set comes
	 * back when no top matches or when the JSON fails to parse.
	 */
	public static HashSet<String> jsonToExpectedTopIds(String topsJsonString, String id) {
		if (topsJsonString == null || id == null) return null;
		HashSet<String> expectedIds = new HashSet<>();
		try {
			JSONObject tops = new JSONObject(topsJsonString);
			Iterator<String> keys = tops.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if (key.equals("list")) continue;
				if (key.equals("subscribe")) continue;

				JSONObject topObject = tops.getJSONObject(key);
				TopSubscription top = topFromJson(topObject);
				if(top == null) continue;
				if(top.getId().equals(id)) {
					return top.getExpectedTrackIds();
				}
			}
		} catch (JSONException e) {
			HitsBlender.log(e);
		}

		return expectedIds;
	}

	public static ArrayList<TopSubscription> jsonToTops(String topsJsonString) {
		if (topsJsonString == null) return null;
		ArrayList<TopSubscription> topSubscriptions = null;
		try {
			JSONObject tops = new JSONObject(topsJsonString);
			// The array is sized as the key count minus two, for "list" and "subscribe". Example:
			// keys list, subscribe, "3" and "7" give four keys and a size of 2. With list [7,3],
			// "7" lands at 0 and "3" at 1, so the result is [top7, top3].
			TopSubscription[] subscriptions = new TopSubscription[tops.length() - 2];

			JSONArray list = tops.getJSONArray("list");
			Iterator<String> keys = tops.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if (key.equals("list")) continue;
				if (key.equals("subscribe")) continue;
				JSONObject topObject = tops.getJSONObject(key);
				// Keys must be numeric. A NumberFormatException from parseInt is not caught here
				// and propagates to the caller. Keys absent from "list" are dropped.
				int position = findKeyPosition(list, Integer.parseInt(key));
				if(position == -1) continue;
				TopSubscription top = topFromJson(topObject);
				if(top == null) continue;
				subscriptions[position] = top;
			}
			// Any slot no entry filled stays null, so the returned list can hold nulls. A
			// JSONException leaves topSubscriptions null, so the method returns null.
			topSubscriptions = new ArrayList<>(Arrays.asList(subscriptions));
		} catch (JSONException e) {
			HitsBlender.log(e);
		}
		return topSubscriptions;
	}

	public static ArrayList<GenreSubscription> jsonToGenres(String genresJsonString) {
		if (genresJsonString == null) return null;
		ArrayList<GenreSubscription> genreSubscriptions = null;
		try {
			JSONObject jsonObject = new JSONObject(genresJsonString);
			JSONObject genres = jsonObject.getJSONObject("genres");
			// The genres live under a nested "genres" object, and only "list" is excluded from the
			// size here, unlike the tops parser.
			GenreSubscription[] subscriptions = new GenreSubscription[genres.length() - 1];
			JSONArray list = genres.getJSONArray("list");
			Iterator<String> keys = genres.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if (key.equals("list")) continue;
				JSONObject genreObject = genres.getJSONObject(key);
				int position = findKeyPosition(list, Integer.parseInt(key));
				if(position == -1) continue;
				GenreSubscription genre = genreFromJson(genreObject);
				if(genre == null) continue;
				subscriptions[position] = genre;
			}
			genreSubscriptions = new ArrayList<>(Arrays.asList(subscriptions));
		} catch (JSONException e) {
			HitsBlender.log(e);
		}
		return genreSubscriptions;
	}

	private static GenreSubscription genreFromJson(JSONObject genre) throws JSONException {
		if (genre == null) return null;
		Iterator<String> keys = genre.keys();
		String id = null, title = null, imageUrl = null;
		ArrayList<Subscription> artists = null;
		while (keys.hasNext()) {
			String key = keys.next();
			switch (key) {
				case ITEM_ID:
					id = genre.getString(key);
					break;
				case TITLE:
					title = genre.getString(key);
					break;
				case IMAGE_URL:
					imageUrl = genre.getString(key);
					break;
				case ARTISTS:
					JSONObject artistsJsonObject = genre.getJSONObject(key);
					// The nested artists object has the same shape as in jsonToArtists: numeric
					// keys, ordered by its own "list" array, with a size of the key count minus
					// one.
					Subscription[] artistsSubscriptions = new Subscription[artistsJsonObject.length() - 1];
					JSONArray list = artistsJsonObject.getJSONArray("list");
					Iterator<String> artistsKeys = artistsJsonObject.keys();
					while(artistsKeys.hasNext()) {
						String artistKey = artistsKeys.next();
						if (artistKey.equals("list")) continue;
						JSONObject artistJsonObject = artistsJsonObject.getJSONObject(artistKey);
						int position = findKeyPosition(list, Integer.parseInt(artistKey));
						if(position == -1) continue;
						Subscription subscription = artistFromJson(artistJsonObject);
						if(subscription == null) continue;
						artistsSubscriptions[position] = subscription;
					}
					artists = new ArrayList<>(Arrays.asList(artistsSubscriptions));
					break;

			}
		}
		GenreSubscription subscription = new GenreSubscription(id, title, imageUrl);

		// When there is no artists key, setArtists is never called, so the genre keeps whatever
		// artists its constructor gave it.
		if(artists != null) {
			subscription.setArtists(artists);
			HitsBlender.log("JsonHelper genreFromJson artistsCount = " + artists.size());
		}

		return subscription;
	}

	public static ArrayList<Subscription> jsonToArtists(String artistsJsonString) {
		if (artistsJsonString == null) return null;
		ArrayList<Subscription> subscriptions = null;
		try {
			JSONObject allDataJsonObject = new JSONObject(artistsJsonString);
			JSONObject artistsJsonObject = allDataJsonObject.getJSONObject("artists");
			// The array is declared with the Subscription element type, but its runtime type is
			// ArtistSubscription[], so only ArtistSubscription instances can be stored.
			// artistFromJson always returns that type.
			Subscription[] artistsSubscriptions = new ArtistSubscription[artistsJsonObject.length() - 1];
			JSONArray list = artistsJsonObject.getJSONArray("list");
			Iterator<String> keys = artistsJsonObject.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if (key.equals("list")) continue;
				JSONObject artistJsonObject = artistsJsonObject.getJSONObject(key);
				int position = findKeyPosition(list, Integer.parseInt(key));
				if(position == -1) continue;
				Subscription subscription = artistFromJson(artistJsonObject);
				if(subscription == null) continue;
				artistsSubscriptions[position] = subscription;
			}
			subscriptions = new ArrayList<>(Arrays.asList(artistsSubscriptions));
		} catch (Exception e) {
			HitsBlender.log(artistsJsonString);
			HitsBlender.log(e);
		}
		return subscriptions;
	}

	/**
	 * Keys other than id, title and image are ignored. For a non-null object, an
	 * ArtistSubscription is always built, even when every field stays null.
	 */
	private static Subscription artistFromJson(JSONObject artist) throws JSONException {
		if (artist == null) return null;
		Iterator<String> keys = artist.keys();
		String id = null, title = null, imageUrl = null;

		while (keys.hasNext()) {
			String key = keys.next();
			switch (key) {
				case ITEM_ID:
					id = artist.getString(key);
					break;
				case TITLE:
					title = artist.getString(key);
					break;
				case IMAGE_URL:
					imageUrl = artist.getString(key);
					break;
			}
		}
		return new ArtistSubscription(id, title, imageUrl);
	}

	/**
	 * No "list" ordering is applied. Entries come in JSONObject key-iteration order, and org.json
	 * does not guarantee that order.
	 */
	public static ArrayList<Subscription> searchResultsToArtists(String result) {
		if (result == null) return null;
		ArrayList<Subscription> subscriptions = new ArrayList<>();
		try {
			JSONObject allDataObject = new JSONObject(result);
			JSONObject results = allDataObject.getJSONObject("artists");

			Iterator<String> keys = results.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if (key.equals("list")) continue;
				JSONObject artist = results.getJSONObject(key);
				Subscription subscription = artistFromJson(artist);
				if(subscription == null) continue;
				subscriptions.add(subscription);
			}
		} catch (JSONException e) {
			HitsBlender.log(e);
			// On a parse error, the method drops any artists already collected and returns null,
			// not a partial list.
			subscriptions = null;
		}

		return subscriptions;
	}

}
