/*
 * Checks how JsonHelper turns server JSON into subscription objects. Each parsed result is reduced
 * to its ids so that the assertions compare order as well as content. The cases cover tops,
 * artists, nested genre artists and search results. The test also pins down which malformed inputs
 * yield null and which one throws.
 */
package music.hitsblender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import music.hitsblender.data.GenreSubscription;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.TopSubscription;
import music.hitsblender.network.JsonHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The server's JSON for tops, artists, search results and genres: entries ordered by "list", search results by text order. */
@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {

    /**
     * Keeps the order of the parsed list, so assertEquals against a List checks order and not only
     * membership.
     */
    private static List<String> ids(List<? extends Subscription> subscriptions) {
        return subscriptions.stream().map(Subscription::getId).collect(Collectors.toList());
    }

    @Test
    public void listOrderingAndMalformedInput() {
        // "list":[2,1] names entry "2" (us40) before entry "1" (uk40), and that order, not key
        // order, shapes the result.
        List<TopSubscription> tops = JsonHelper.jsonToTops("{\"list\":[2,1],\"subscribe\":1,"
                + "\"1\":{\"id\":\"uk40\",\"tracks\":[\"1002\"]},\"2\":{\"id\":\"us40\",\"tracks\":[\"1003\",\"2002\"]}}");
        assertEquals(Arrays.asList("us40", "uk40"), ids(tops));
        // A top's "tracks" array becomes a set of expected track ids, so duplicates and order do
        // not matter here.
        assertEquals(new HashSet<>(Arrays.asList("1003", "2002")), tops.get(0).getExpectedTrackIds());

        assertEquals(Arrays.asList("502", "501"), ids(JsonHelper.jsonToArtists(
                "{\"artists\":{\"list\":[11,10],\"10\":{\"id\":\"501\"},\"11\":{\"id\":\"502\"}}}")));
        // An empty "list" gives an empty list, not null.
        assertEquals(Collections.emptyList(), JsonHelper.jsonToArtists("{\"artists\":{\"list\":[]}}"));

        // Genres are ordered by their own list [3,1], giving jazz then rock, and each genre's
        // "artists" object is parsed the same way with its own list.
        List<GenreSubscription> genres = JsonHelper.jsonToGenres("{\"genres\":{\"list\":[3,1],"
                + "\"1\":{\"id\":\"rock\",\"artists\":{\"list\":[5,4],\"4\":{\"id\":\"501\"},\"5\":{\"id\":\"502\"}}},"
                + "\"3\":{\"id\":\"jazz\",\"artists\":{\"list\":[]}}}}");
        assertEquals(Arrays.asList("jazz", "rock"), ids(genres));
        assertEquals(Arrays.asList("502", "501"), ids(genres.get(1).getArtists()));

        // Here "list" is [3,7], which would give 501 then 502, yet the result is 502 then 501:
        // entries follow their order in the text.
        assertEquals(Arrays.asList("502", "501"), ids(JsonHelper.searchResultsToArtists(
                "{\"artists\":{\"7\":{\"id\":\"502\"},\"list\":[3,7],\"3\":{\"id\":\"501\"}}}")));
        // An artists object with no entries gives an empty list rather than null.
        assertTrue(JsonHelper.searchResultsToArtists("{\"artists\":{}}").isEmpty());

        // Null input, non-JSON text, a genres value that is an array and not an object, a listed
        // key with no entry, and an entry that is a string and not an object all yield null.
        assertNull(JsonHelper.jsonToTops(null));
        assertNull(JsonHelper.jsonToTops("<html>"));
        assertNull(JsonHelper.jsonToGenres("{\"genres\":[]}"));
        assertNull(JsonHelper.jsonToArtists("{\"artists\":{\"list\":[1],\"x\":{\"id\":\"501\"}}}"));
        assertNull(JsonHelper.searchResultsToArtists("{\"artists\":{\"1\":\"501\"}}"));
        // Unlike the artist case above, a non-numeric entry key in tops escapes as
        // NumberFormatException instead of null.
        assertThrows(NumberFormatException.class, () -> JsonHelper.jsonToTops(
                "{\"list\":[1],\"subscribe\":1,\"x\":{\"id\":\"uk40\"}}"));
    }
}
