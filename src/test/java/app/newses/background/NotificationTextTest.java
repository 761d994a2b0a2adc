/*
 * Checks NotificationText. fill replaces {name} placeholders from a map, and of builds a title and
 * a body from a content object and a NewEntries.Summary. The plural rule used here says "one" for
 * 1 and "few" otherwise, so a content with no "few" title has to fall back.
 */
package app.newses.background;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NotificationTextTest {
  private static NotificationText text(JSONObject content, int count, List<String> places) {
    return NotificationText.of(content, new NewEntries.Summary(count, places, "/all"), n -> n == 1 ? "one" : "few");
  }

  @Test
  public void fillKeepsUnknownAndUnclosedPlaceholders() {
    // Unknown names and an unclosed brace stay as written, and a value put in is not filled a
    // second time.
    assertEquals("3 new {x} {n", NotificationText.fill("{n} new {x} {n", Map.of("n", "3")));
    assertEquals("{n}", NotificationText.fill("{v}", Map.of("v", "{n}", "n", "3")));
  }

  @Test
  public void placesPastThreeAreCountedWithMore() throws Exception {
    var content = new JSONObject().put("lists", new JSONArray().put("{0}").put("{0}, {1}").put("{0}, {1}, {2}"))
        .put("more", "{places} +{n}").put("locale", "de");
    // With five places, three are listed with the three-place pattern and the other two are
    // counted as {n} in more.
    assertEquals("A, B, C +2", text(content, 1200, List.of("A", "B", "C", "D", "E")).body);
    assertEquals("A, B", text(content, 2, List.of("A", "B")).body);
    // With no lists at all the body is empty.
    assertEquals("", text(new JSONObject(), 2, List.of("A")).body);
  }

  @Test
  public void titleFallsBackToOtherThenToTheCount() throws Exception {
    var titles = new JSONObject().put("one", "{n} entry").put("other", "{n} entries");
    var content = new JSONObject().put("title", titles).put("locale", "de");
    assertEquals("1 entry", text(content, 1, List.of()).title);
    // There is no "few" title, so "other" is used, and the de locale groups 1200 as 1.200; without
    // any titles or locale the bare count comes out as 1,200.
    assertEquals("1.200 entries", text(content, 1200, List.of()).title);
    assertEquals("1,200", text(new JSONObject(), 1200, List.of()).title);
  }
}
