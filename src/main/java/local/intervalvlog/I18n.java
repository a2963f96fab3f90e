/*
 * Looks up localized strings by resource name and translates English messages by replacing every
 * known English phrase with its string resource. The phrase catalog is read once from a JSON
 * asset, lazily under double-checked locking on the volatile field, and grouped by first
 * character. Resource ids found by name are cached in ids.
 */
package local.intervalvlog;

import android.app.LocaleManager;
import android.content.Context;
import android.os.LocaleList;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Runtime localization from the APK's packaged translation catalog. */
final class I18n {
  static volatile Map<Character, List<String[]>> messages;
  static final Map<String, Integer> ids = new ConcurrentHashMap<>();
  static String text(Context context, String key) {
    Integer resource = ids.get(key);
    if (resource == null) {
      // getIdentifier returns 0 for an unknown name, which becomes an exception, so only ids that
      // were found are cached.
      resource = context.getResources().getIdentifier(key, "string", context.getPackageName());
      if (resource == 0) throw new IllegalArgumentException("Missing string " + key);
      ids.put(key, resource);
    }
    return context.getString(resource);
  }

  static String language(Context context) {
    LocaleList locales = context.getSystemService(LocaleManager.class).getApplicationLocales();
    // An empty application locale list means the app follows the system setting, which is reported
    // as "system".
    return locales.isEmpty() ? "system" : locales.get(0).getLanguage();
  }

  static void language(Context context, String language) {
    if (!language.equals("system") && !language.equals("zh") && !language.equals("en"))
      throw new IllegalArgumentException("Unsupported locale");
    context.getSystemService(LocaleManager.class)
        .setApplicationLocales(
            language.equals("system") ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(language));
  }

  static String message(Context context, String message) {
    if (message == null) return "";
    String language =
        context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    // For Chinese, the catalog is skipped and only one term is swapped inside the message.
    if (language.equals("zh")) return message.replace("间录", "留光");
    Map<Character, List<String[]>> catalog = messages;
    if (catalog == null) {
      synchronized (I18n.class) {
        catalog = messages;
        if (catalog == null) {
          try (InputStream input = context.getAssets().open("translation-index.json")) {
            JSONObject source = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            catalog = new HashMap<>();
            for (Iterator<String> keys = source.keys(); keys.hasNext();) {
              String english = keys.next();
              catalog.computeIfAbsent(english.charAt(0), ignored -> new ArrayList<>())
                  .add(new String[] {english, source.getString(english)});
            }
            // Longer phrases sort first within each bucket so the scan prefers the longest match;
            // for example, with "Stop" and "Stop recording", the latter wins.
            for (List<String[]> entries : catalog.values())
              entries.sort((left, right) -> Integer.compare(right[0].length(), left[0].length()));
            messages = catalog;
          } catch (Exception error) {
            throw new IllegalStateException("Localization catalog unavailable", error);
          }
        }
      }
    }
    StringBuilder output = new StringBuilder();
    // A greedy left-to-right scan: at each index the first matching phrase is replaced and skipped
    // over, otherwise one character is copied, so replacements never overlap.
    for (int index = 0; index < message.length();) {
      String[] replacement = null;
      List<String[]> entries = catalog.get(message.charAt(index));
      if (entries != null)
        for (String[] entry : entries)
          if (message.startsWith(entry[0], index)) {
            replacement = entry;
            break;
          }
      if (replacement == null) {
        output.append(message.charAt(index++));
      } else {
        // Catalog values are resource names resolved through text, so a value with no matching
        // string resource throws.
        output.append(text(context, replacement[1]));
        index += replacement[0].length();
      }
    }
    return output.toString();
  }
}
