/*
 * Runs one background sync pass against the server API. It pages through /sync from a start
 * cursor, stages each page and collects the ids of unread or starred entries. It then posts those
 * ids in batches to fetch their contents, and stages those responses as well. Requests go through
 * an injected Transport, pages are kept in a StagedPages, and each staged sync page is also handed
 * to a SyncPages callback. The caller stores the returned cursor and acts on the Outcome; a 401 in
 * either phase ends the run as SIGNED_OUT.
 */
package app.newses.background;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls new entries through authenticated requests while the UI is gone.
 *
 * The transport is injected. An auth failure stops the run immediately.
 */
final class BackgroundFetch {

    /** Cap on paged /sync requests for one run. */
    static final int MAX_SYNC_PAGES = 20;

    /**
     * Page size sent as the limit parameter of each /sync request.
     */
    static final int SYNC_LIMIT = 500;

    /**
     * Most ids per contents request; 250 collected ids go out as batches of 100, 100 and 50.
     */
    static final int CONTENTS_IDS = 100;

    /**
     * The body is null for GET requests, and the token goes out as the bearer credential.
     */
    interface Transport {
        Response send(String method, String url, String token, String body) throws IOException;
    }

    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    enum Outcome {
        /** Finished; persist the returned sync token. */
        DONE,
        /** The server answered with an unexpected status: try again later. */
        RETRY,
        /** The session is gone: clear the token and stop. */
        SIGNED_OUT,
    }

    /**
     * syncToken is the cursor the caller should store after the run, whatever the outcome.
     */
    static final class Result {
        final Outcome outcome;
        final String syncToken;

        Result(Outcome outcome, String syncToken) {
            this.outcome = outcome;
            this.syncToken = syncToken;
        }
    }

    interface SyncPages {
        void read(JSONObject response) throws JSONException;
    }

    private final Transport transport;
    private final StagedPages pages;
    private final String api;
    private final String token;
    private final SyncPages syncPages;

    /**
     * Without a callback, sync pages are only staged.
     */
    BackgroundFetch(Transport transport, StagedPages pages, String serverUrl, String token) {
        this(transport, pages, serverUrl, token, response -> {});
    }

    BackgroundFetch(Transport transport, StagedPages pages, String serverUrl, String token, SyncPages syncPages) {
        this.transport = transport;
        this.pages = pages;
        // Trailing slashes are stripped first, so a server URL with or without them gives the same
        // base ending in /api/v1.
        this.api = serverUrl.replaceAll("/+$", "") + "/api/v1";
        this.token = token;
        this.syncPages = syncPages;
    }

    /**
     * The cursor advances only after a page has been staged, so a cut-short run resumes at the
     * first page that was not kept.
     */
    Result run(String startToken) throws IOException {
        String syncToken = startToken;
        List<Integer> ids = new ArrayList<>();
        try {
            for (int page = 0; page < MAX_SYNC_PAGES; page++) {
                String url =
                    api + "/sync?limit=" + SYNC_LIMIT + "&since=" + URLEncoder.encode(syncToken, StandardCharsets.UTF_8.name());
                Response response = transport.send("GET", url, token, null);
                if (response.status == 401) {
                    // A 401 while paging hands back the start cursor, not one advanced by pages
                    // already staged in this run.
                    return new Result(Outcome.SIGNED_OUT, startToken);
                }
                if (response.status == 410) {
                    // A 410 counts as finished with the cursor reached so far and skips the
                    // contents phase entirely.
                    return new Result(Outcome.DONE, syncToken);
                }
                if (response.status != 200) {
                    return new Result(Outcome.RETRY, syncToken);
                }
                if (!pages.add("sync", syncToken, response.body)) {
                    // The page was not staged; keep the cursor from before it.
                    return new Result(Outcome.DONE, syncToken);
                }
                JSONObject result = new JSONObject(response.body);
                syncPages.read(result);
                // A missing next or entries key throws JSONException, which surfaces as
                // IOException.
                syncToken = result.getString("next");
                JSONArray entries = result.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    if (entry.optBoolean("unread") || entry.optBoolean("starred")) {
                        ids.add(entry.getInt("id"));
                    }
                }
                // An absent or false more ends paging; otherwise a run stops after 20 pages, which
                // is at most 10000 entries.
                if (!result.optBoolean("more")) {
                    break;
                }
            }

            for (int start = 0; start < ids.size(); start += CONTENTS_IDS) {
                // With 250 ids, start 200 takes subList(200, 250), so the last batch is never read
                // past the end.
                JSONArray slice = new JSONArray(ids.subList(start, Math.min(start + CONTENTS_IDS, ids.size())));
                String body = new JSONObject().put("ids", slice).toString();
                Response response = transport.send("POST", api + "/entries/contents", token, body);
                if (response.status == 401) {
                    return new Result(Outcome.SIGNED_OUT, syncToken);
                }
                // A failed contents batch ends that phase but still returns DONE with the advanced
                // cursor.
                if (response.status != 200 || !pages.add("contents", null, response.body)) {
                    // Stop fetching contents; the advanced sync cursor is still kept.
                    break;
                }
            }
        } catch (JSONException error) {
            // Malformed JSON is reported as IOException, so callers handle a single failure type.
            throw new IOException("Unexpected response", error);
        }
        return new Result(Outcome.DONE, syncToken);
    }
}
