package app.newses.background;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongFunction;

import org.json.JSONObject;

/** Title and body of the new-entries notification, filled from server-supplied templates. */
final class NotificationText {
  /**
   * At most this many names are listed; the rest are counted.
   */
  static final int PLACES = 3;

  final String title;
  final String body;

  private NotificationText(String title, String body) {
    this.title = title;
    this.body = body;
  }

  static NotificationText of(JSONObject content, NewEntries.Summary summary, LongFunction<String> plural) {
    var format = NumberFormat.getIntegerInstance(Locale.forLanguageTag(content.optString("locale", "en")));
    var titles = content.optJSONObject("title");
    var category = plural.apply(summary.count);
    // The plural category of the count (such as "one") picks the title, falling back to "other"
    // and then to "{n}".
    var titleText = titles == null ? "{n}" : titles.optString(category, titles.optString("other", "{n}"));
    var places = summary.places;
    var kept = Math.min(places.size(), PLACES);
    // without a template for this many places, the body has no list
    var lists = content.optJSONArray("lists");
    var list = "";
    // lists[k - 1] is the template for k names, using placeholders {0} to {k - 1}.
    if (kept > 0 && lists != null && lists.length() >= kept) {
      var values = new HashMap<String, String>();
      for (var index = 0; index < kept; index++) values.put(String.valueOf(index), places.get(index));
      list = fill(lists.optString(kept - 1), values);
    }
    // With 5 places, 3 are listed and "more" gets {n} = 2. Without a matching list template,
    // {places} is empty.
    var hidden = places.size() - kept;
    if (hidden > 0) { // the remainder is shown as a count
      var values = new HashMap<String, String>();
      values.put("places", list);
      values.put("n", format.format(hidden));
      list = fill(content.optString("more", "{places}"), values);
    }
    var values = new HashMap<String, String>();
    values.put("n", format.format(summary.count));
    return new NotificationText(fill(titleText, values), list);
  }

  /**
   * Replaces each {name} with its value. Unknown names stay literally with their braces, and an
   * unclosed '{' is copied as is. fill("{n} new {x}", n=3) gives "3 new {x}". Inserted values are
   * not scanned again.
   */
  static String fill(String template, Map<String, String> values) {
    var result = new StringBuilder();
    var start = 0;
    while (start < template.length()) {
      var open = template.indexOf('{', start);
      var close = open < 0 ? -1 : template.indexOf('}', open);
      if (close < 0) {
        result.append(template, start, template.length());
        break;
      }
      var value = values.get(template.substring(open + 1, close));
      result.append(template, start, open).append(value == null ? template.substring(open, close + 1) : value);
      start = close + 1;
    }
    return result.toString();
  }
}
