/*
 * Holds no state, so every method is a pure function of its argument and calls may come in any
 * order.
 */
package de.galdalio.portfolio;

import android.net.Uri;

/**
 * The rules MainActivity applies to addresses and files: which web addresses may open in the
 * browser, which URLs map to bundled assets, their MIME types, and export types and file names.
 */
final class Policy {
    /**
     * The host is followed by /assets/, so a longer host that only begins with the same name fails
     * the startsWith check in asset.
     */
    private static final String ASSETS = "https://appassets.androidplatform.net/assets/";
    private Policy() {}

    /** Only the web version itself, over https, may leave the app. */
    static boolean web(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && "monsters.sampleworks.example".equals(uri.getHost());
    }

    /** The asset path behind a bundled URL, without query and fragment, or null for anything else. */
    static String asset(String url) {
        if (url == null || !url.startsWith(ASSETS)) return null;
        // Cuts from the first ? or #, so web/index.html?v=2#top becomes web/index.html.
        String path = url.substring(ASSETS.length()).replaceFirst("[?#].*", "");
        // Limit -1 keeps empty segments, so web//x, a trailing slash or an empty path yields an
        // empty segment that fails the pattern.
        for (String segment : path.split("/", -1)) {
            // The pattern alone admits . and .., hence the extra checks; a percent-encoded segment
            // fails the pattern because % is not allowed.
            if (!segment.matches("[A-Za-z0-9._-]+") || segment.equals(".") || segment.equals("..")) return null;
        }
        return path;
    }

    static String mime(String asset) {
        // Without a dot, lastIndexOf gives -1 and the whole string becomes the ending. Matching is
        // case-sensitive, so PNG also falls to octet-stream.
        String ending = asset.substring(asset.lastIndexOf('.') + 1);
        switch (ending) {
            case "html": return "text/html";
            case "js": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "png": return "image/png";
            case "svg": return "image/svg+xml";
            default: return "application/octet-stream";
        }
    }

    static boolean exportMime(String mime) {
        return "application/json".equals(mime) || "text/csv".equals(mime) || "text/plain".equals(mime);
    }

    /** The last path segment, with unsafe characters replaced and leading dots dropped, at most 100 characters. */
    static String filename(String name) {
        if (name == null) return "export";
        // Example: ..a:b*.json keeps its only segment, : and * become _, the leading dots go,
        // giving a_b_.json.
        String clean = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9 ._-]", "_").replaceFirst("^\\.+", "");
        if (clean.length() > 100) clean = clean.substring(0, 100);
        return clean.isEmpty() ? "export" : clean;
    }
}
