/*
 * Robolectric unit tests for Policy, each feeding one valid input and several near misses that
 * must be refused or cleaned.
 */
package de.galdalio.portfolio;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    static final String ASSETS = "https://appassets.androidplatform.net/assets/";

    @Test public void approvesOnlyTheWebVersionOverHttps() {
        assertTrue(Policy.web("https://monsters.sampleworks.example/karte?x=1"));
        assertFalse(Policy.web("http://monsters.sampleworks.example"));
        // The approved name as a prefix of a longer host is refused, because the host must match
        // exactly.
        assertFalse(Policy.web("https://monsters.sampleworks.example.evil.example"));
        // The approved name after @ in the path leaves the host as evil.example.
        assertFalse(Policy.web("https://evil.example/@monsters.sampleworks.example"));
        assertFalse(Policy.web(null));
    }

    @Test public void mapsOnlySafeAssetPaths() {
        assertEquals("web/index.html", Policy.asset(ASSETS + "web/index.html?v=2#top"));
        assertNull(Policy.asset(ASSETS + "web/../secret.txt"));
        // The empty segment between the two slashes fails the segment pattern.
        assertNull(Policy.asset(ASSETS + "web//index.html"));
        // Encoded dots contain %, which the pattern does not allow, so they never reach the ..
        // check.
        assertNull(Policy.asset(ASSETS + "web/%2e%2e/x.js"));
        // The host continues after .net, so the assets prefix does not match.
        assertNull(Policy.asset("https://appassets.androidplatform.net.evil.example/assets/web/index.html"));
        assertNull(Policy.asset(null));
    }

    @Test public void typesByEndingAndExportTypes() {
        assertEquals("text/html", Policy.mime("web/index.html"));
        assertEquals("text/javascript", Policy.mime("native-tools.js"));
        assertEquals("image/svg+xml", Policy.mime("web/monster.svg"));
        assertEquals("application/octet-stream", Policy.mime("web/data.bin"));
        assertTrue(Policy.exportMime("text/csv"));
        assertFalse(Policy.exportMime("text/html"));
        assertFalse(Policy.exportMime(null));
    }

    @Test public void cleansFileNames() {
        assertEquals("affordmonsters-sicherung.json", Policy.filename("../../affordmonsters-sicherung.json"));
        // The colon and star become underscores and the two leading dots are dropped.
        assertEquals("a_b_.json", Policy.filename("..a:b*.json"));
        // 150 characters are cut to the first 100.
        assertEquals(100, Policy.filename("x".repeat(150)).length());
        // Three dots clean to an empty name, which falls back to export.
        assertEquals("export", Policy.filename("..."));
        assertEquals("export", Policy.filename(null));
    }
}
