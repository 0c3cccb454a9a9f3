/*
 * Tests check that PrivacyProcessor applies filters keyed by a type name: "key" filters match
 * entry names and "value" filters match text inside values. A filter built with true replaces each
 * hit with the type plus a salted hash, which the sanitized helper recomputes on its own. Each
 * test fills a Datapoint builder and processes it in place. It then reads the input, context and
 * endpoint maps, and the personalData map through found.
 */
package io.peltaro.lib.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.Hashing;
import io.peltaro.lib.entity.proto.Datapoint;

import java.util.Arrays;
import org.junit.Test;

public class PrivacyProcessorTest {

    /**
     * Only lowercase letters with a ".com" ending match, so every address in these tests is
     * written to fit.
     */
    private static final String EMAIL = "[a-z]+@[a-z]+\\.com";
    private static final String IP = "\\d+\\.\\d+\\.\\d+\\.\\d+";

    // what a sanitized value must read, hashed here apart from the processor
    private static String sanitized(String type, String salt, String value) {
        return type + "-" + Hashing.murmur3_128(64).hashString(salt + value, Charsets.UTF_8);
    }

    private static Datapoint.Builder input(String key, String value) {
        return Datapoint.newBuilder().putInput(key, value);
    }

    private static ImmutableSet<String> found(Datapoint.Builder builder, String type) {
        // Throws when the type was never recorded, so a missing entry fails with an exception. The
        // set ignores order and duplicates.
        return ImmutableSet.copyOf(builder.getPersonalDataOrThrow(type).getValueList());
    }

    @Test
    public void filterSetUpFormatsNamesSplitsTargetsAndKeepsDefaultSalt() {
        // A salt of blanks is expected to read back as "". Names are lowercased, the dot becomes
        // '_' and the space is dropped, so "User.Mail Address" becomes "user_mailaddress".
        PrivacyProcessor processor = new PrivacyProcessor("  ", ImmutableMap.of(
                "User.Mail Address", new PrivacyFilter("value", EMAIL),
                "Password", new PrivacyFilter("key", "password"),
                "blank", new PrivacyFilter("value", " "),
                "other", new PrivacyFilter("header", "x")));

        assertEquals("", processor.getSalt());
        assertEquals(ImmutableSet.of("user_mailaddress", "password", "blank", "other"),
                processor.getFilter().keySet());
        // The blank-match and "header" filters stay in getFilter but land in neither the key map
        // nor the value map.
        assertEquals(ImmutableSet.of("password"), processor.getKeyFilter().keySet());
        assertEquals(ImmutableSet.of("user_mailaddress"), processor.getValueFilter().keySet());
    }

    @Test
    public void keyFilterRecordsAndSanitizesInputAndContext() {
        Datapoint.Builder builder = input("password", "hunter2")
                .putInput("passwordRepeat", "hunter3")
                .putContext("password", "hunter4");
        // "password.*" also matches "passwordRepeat". A key filter is expected to apply to context
        // entries too.
        new PrivacyProcessor("s", ImmutableMap.of("password", new PrivacyFilter("key", "password.*", true)))
                .process(builder);

        String[] hashes = {sanitized("password", "s", "hunter2"), sanitized("password", "s", "hunter3"),
                sanitized("password", "s", "hunter4")};
        assertEquals(hashes[0], builder.getInputOrThrow("password"));
        assertEquals(hashes[1], builder.getInputOrThrow("passwordRepeat"));
        assertEquals(hashes[2], builder.getContextOrThrow("password"));
        // The recorded values are the hashes, not the raw passwords.
        assertEquals(ImmutableSet.copyOf(hashes), found(builder, "password"));
    }

    @Test
    public void keyFilterWithoutSanitizeRecordsRawValueAndSkipsValueFilters() {
        Datapoint.Builder builder = input("mail", "bob@example.com");
        new PrivacyProcessor("s", ImmutableMap.of(
                "mail", new PrivacyFilter("key", "mail"),
                "email", new PrivacyFilter("value", EMAIL, true))).process(builder);

        // A key filter without sanitizing records the raw value. The value filter then leaves this
        // entry alone, even though its text matches EMAIL.
        assertEquals("bob@example.com", builder.getInputOrThrow("mail"));
        assertEquals(ImmutableSet.of("bob@example.com"), found(builder, "mail"));
        assertFalse(builder.containsPersonalData("email"));
    }

    @Test
    public void valueFilterSanitizesMatchesInInputRefererAndEndpoint() {
        // Only http.referer is scanned in context, and "method" is not among the scanned endpoint
        // fields. The "comment" and "method" entries must stay raw.
        Datapoint.Builder builder = input("note", "mail bob@example.com now")
                .putContext("http.referer", "http://x/?m=amy@example.com")
                .putContext("comment", "cat@example.com")
                .putEndpoint("uri", "/u/dan@example.com")
                .putEndpoint("query", "q=eve@example.com")
                .putEndpoint("resource", "r/fay@example.com")
                .putEndpoint("uriDecoded", "/u/gus@example.com")
                .putEndpoint("location", "l/hal@example.com")
                .putEndpoint("method", "ivy@example.com");
        new PrivacyProcessor("s", ImmutableMap.of("email", new PrivacyFilter("value", EMAIL, true))).process(builder);

        assertEquals("mail " + sanitized("email", "s", "bob@example.com") + " now",
                builder.getInputOrThrow("note"));
        assertEquals("http://x/?m=" + sanitized("email", "s", "amy@example.com"),
                builder.getContextOrThrow("http.referer"));
        assertEquals("cat@example.com", builder.getContextOrThrow("comment"));
        assertEquals("/u/" + sanitized("email", "s", "dan@example.com"), builder.getEndpointOrThrow("uri"));
        assertEquals("ivy@example.com", builder.getEndpointOrThrow("method"));
        // Seven hits are bob, amy, dan, eve, fay, gus and hal; cat and ivy sit in fields that are
        // not scanned.
        assertEquals(7, found(builder, "email").size());
        for (String value : new String[] {"bob", "amy", "dan", "eve", "fay", "gus", "hal"}) {
            assertTrue(value, found(builder, "email").contains(sanitized("email", "s", value + "@example.com")));
        }
    }

    @Test
    public void valueFilterWithoutSanitizeRecordsRawMatches() {
        Datapoint.Builder builder = input("note", "bob@example.com and amy@example.com");
        new PrivacyProcessor("s", ImmutableMap.of("email", new PrivacyFilter("value", EMAIL))).process(builder);

        assertEquals("bob@example.com and amy@example.com", builder.getInputOrThrow("note"));
        assertEquals(ImmutableSet.of("bob@example.com", "amy@example.com"), found(builder, "email"));
    }

    @Test
    public void twoSanitizingValueFiltersBothSanitizeOneValue() {
        // "ORD-42" matches neither pattern and is expected to survive unchanged.
        Datapoint.Builder builder = input("note", "mail bob@example.com from 10.0.0.1 ORD-42");
        new PrivacyProcessor("s", ImmutableMap.of(
                "email", new PrivacyFilter("value", EMAIL, true),
                "ip", new PrivacyFilter("value", IP, true))).process(builder);

        String note = builder.getInputOrThrow("note");
        // Both filters must act on the same value, so neither replacement may undo the other.
        assertFalse(note, note.contains("bob@example.com") || note.contains("10.0.0.1"));
        assertTrue(note, note.contains(sanitized("email", "s", "bob@example.com")));
        assertTrue(note, note.contains(sanitized("ip", "s", "10.0.0.1")));
    }

    @Test
    public void defaultFindersFindEmailAndSsnWithoutFilters() {
        Datapoint.Builder builder = input("note", "write to bob@example.com, ssn 123-45-6789");
        // With a null filter map and true, built-in finders are expected to record "email" and
        // "ssn-dashes". They leave the text unsanitized.
        new PrivacyProcessor("s", null, true).process(builder);

        assertEquals(ImmutableSet.of("bob@example.com"), found(builder, "email"));
        assertEquals(ImmutableSet.of("123-45-6789"), found(builder, "ssn-dashes"));
        assertEquals("write to bob@example.com, ssn 123-45-6789", builder.getInputOrThrow("note"));
    }

    @Test
    public void typesAndValuesListEverythingFound() {
        Datapoint.Builder builder = input("password", "hunter2")
                .putInput("note", "bob@example.com at 10.0.0.1");
        new PrivacyProcessor("s", ImmutableMap.of(
                "password", new PrivacyFilter("key", "password", true),
                "email", new PrivacyFilter("value", EMAIL),
                "ip", new PrivacyFilter("value", IP))).process(builder);

        // TYPES and VALUES are summary entries across all types. VALUES holds the password hash
        // beside the raw email and IP matches.
        assertEquals(ImmutableSet.of("password", "email", "ip"), found(builder, PrivacyProcessor.TYPES));
        assertEquals(ImmutableSet.of(sanitized("password", "s", "hunter2"), "bob@example.com", "10.0.0.1"),
                found(builder, PrivacyProcessor.VALUES));
    }

    @Test
    public void nothingFoundAddsNoTypesOrValues() {
        // A blank value and text with no match must add no entry at all, not even TYPES or VALUES.
        Datapoint.Builder builder = input("note", "nothing here").putInput("empty", " ");
        new PrivacyProcessor("s", ImmutableMap.of("email", new PrivacyFilter("value", EMAIL))).process(builder);

        assertEquals(0, builder.getPersonalDataCount());
    }

    @Test
    public void nullOrEmptyInputComesBackUnchanged() {
        PrivacyProcessor processor = new PrivacyProcessor("s", ImmutableMap.of(
                "password", new PrivacyFilter("key", "password", true)));
        // A null builder comes back as null.
        assertNull(processor.process(null));

        // With no input entries, the same builder is returned and its context stays raw, unlike
        // the keyFilter test where inputs were present.
        Datapoint.Builder builder = Datapoint.newBuilder().putContext("password", "hunter2");
        assertSame(builder, processor.process(builder));
        assertEquals(Datapoint.newBuilder().putContext("password", "hunter2").build(), builder.build());
    }

    @Test
    public void privacyFilterRefusesNullTargetOrMatch() {
        // Each pair leaves exactly one argument null, and both must be refused with
        // IllegalArgumentException.
        for (String[] targetAndMatch : new String[][] {{null, "x"}, {"key", null}}) {
            try {
                new PrivacyFilter(targetAndMatch[0], targetAndMatch[1]);
                fail("accepted " + Arrays.toString(targetAndMatch));
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
