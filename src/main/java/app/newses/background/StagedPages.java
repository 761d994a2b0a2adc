/*
 * Queues fetched pages as numbered JSON files in one directory under a byte budget, then hands
 * them back and removes them. Each page records the profile, kind, "since" marker and body. Files
 * are first written as ".tmp" and then renamed to ".json", and only ".json" names are listed, so a
 * half-written page is never read back. A single static lock serialises add, take and clear across
 * every instance.
 */
package app.newses.background;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class StagedPages {
    /**
     * 8 MiB, i.e. 8388608 bytes.
     */
    static final long MAX_BYTES = 8L * 1024 * 1024;
    /**
     * Static, so two instances pointed at the same directory still cannot interleave.
     */
    private static final Object LOCK = new Object();
    private final File dir;
    private final long maxBytes;
    private final String profile;

    StagedPages(File dir, long maxBytes, String profile) {
        this.dir = dir;
        this.maxBytes = maxBytes;
        this.profile = profile;
    }

    /**
     * Returns false, writing nothing, when the new page would push the staged total past maxBytes;
     * throws when the directory or file cannot be made.
     */
    boolean add(String kind, String since, String body) throws IOException {
        synchronized (LOCK) {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No staging directory");
            final File[] files = sorted();
            long total = 0;
            // Counts only finished ".json" pages, because sorted() filters out ".tmp" files.
            for (File file : files) total += file.length();
            final byte[] data;
            try {
                data = new JSONObject()
                        .put("profile", profile == null ? JSONObject.NULL : profile)
                        .put("kind", kind)
                        .put("since", since == null ? JSONObject.NULL : since)
                        .put("body", body)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
            } catch (JSONException exception) {
                throw new IOException(exception);
            }
            // Example: with 8388000 bytes staged and a 700-byte page, 8388700 > 8388608, so the
            // page is refused.
            if (total + data.length > maxBytes) return false;
            // The next number is one past the highest file, e.g. "page-000007.json" gives 8; an
            // empty directory starts at 1.
            final int next = files.length == 0 ? 1 : number(files[files.length - 1]) + 1;
            final File temporary = new File(dir, String.format("page-%06d.tmp", next));
            try (OutputStream output = new FileOutputStream(temporary)) { output.write(data); }
            // The rename publishes the finished page under its ".json" name in one step.
            if (!temporary.renameTo(new File(dir, String.format("page-%06d.json", next)))) {
                throw new IOException("Could not keep a page");
            }
            return true;
        }
    }

    /**
     * Returns pages whose stored profile equals wantedProfile, in file order, with "profile"
     * stripped. A null wantedProfile matches nothing, and a page stored with a JSON null profile
     * never matches.
     */
    List<JSONObject> take(String wantedProfile) throws IOException {
        synchronized (LOCK) {
            final List<JSONObject> pages = new ArrayList<>();
            for (File file : sorted()) {
                final String value = read(file);
                try {
                    final JSONObject page = new JSONObject(value);
                    Object storedProfile = page.opt("profile");
                    if (wantedProfile != null && wantedProfile.equals(storedProfile)) {
                        page.remove("profile");
                        pages.add(page);
                    }
                } catch (JSONException ignored) { }
                // Every listed page is deleted once read, whether it matched, failed to parse, or
                // belonged to another profile.
                if (!file.delete()) throw new IOException("Could not remove a page");
            }
            return pages;
        }
    }

    /**
     * Removes every entry in the directory, ".tmp" leftovers included, and ignores failed deletes.
     */
    void clear() {
        synchronized (LOCK) {
            final File[] files = dir.listFiles();
            if (files == null) return;
            for (File file : files) file.delete();
        }
    }

    private File[] sorted() {
        final File[] files = dir.listFiles((directory, name) -> name.startsWith("page-") && name.endsWith(".json"));
        if (files == null) return new File[0];
        // Zero padding makes name order follow page number, e.g. page-000009 before page-000010.
        Arrays.sort(files, (left, right) -> left.getName().compareTo(right.getName()));
        return files;
    }

    private static String read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Takes the digits between "page-" and ".json", so it must only see names that passed
     * sorted()'s filter.
     */
    private static int number(File file) {
        final String name = file.getName();
        return Integer.parseInt(name.substring("page-".length(), name.length() - ".json".length()));
    }
}
