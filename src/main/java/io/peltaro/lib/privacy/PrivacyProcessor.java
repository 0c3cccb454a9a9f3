/*
 * Scans a Datapoint builder's input, context and endpoint maps for personal data and records the
 * findings in its personal-data map, keyed by filter name or finder type. Filters with target
 * "key" match map keys by equality or regex. Filters with target "value" become regex finders that
 * a FinderEngine runs over values. With sanitize set, the original entry is overwritten through a
 * BiConsumer with a type prefix and a salted hash. process runs inputs, context and endpoint in
 * turn, then rebuilds the _types and _values summaries so they cover everything collected.
 */
package io.peltaro.lib.privacy;

import io.peltaro.lib.entity.proto.Datapoint;
import io.peltaro.lib.entity.proto.PersonalData;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import io.dataapps.chlorine.finder.Finder;
import io.dataapps.chlorine.finder.FinderEngine;
import io.dataapps.chlorine.pattern.RegexFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrivacyProcessor {

    /**
     * The callback lets the shared filter code write a sanitized value back into whichever builder
     * map the entry came from.
     */
    public interface BiConsumer<T, U> {

        void accept(T t, U u);
    }

    /**
     * This reserved key holds the union of all collected values; it is excluded when gathering
     * either summary.
     */
    public static final String VALUES = "_values";
    /**
     * This reserved key lists every other personal-data key.
     */
    public static final String TYPES = "_types";
    private static final boolean ADD_DEFAULT_FINDERS = false;
    /**
     * These context keys are always scanned by the value finders; a key that is absent is scanned
     * as an empty string.
     */
    private static final List<String> CONTEXT_FILTER_KEYS = Arrays.asList(
            "http.referer");
    /**
     * Only these endpoint keys are ever scanned; other endpoint entries are never looked at.
     */
    private static final List<String> ENDPOINT_FILTER_KEYS = Arrays.asList(
            "uri", "query", "resource", "uriDecoded", "location");
    private FinderEngine finderEngine;
    /**
     * The salt stays empty unless a non-blank one is passed, in which case createHash hashes the
     * bare data with it.
     */
    private String salt = "";
    /**
     * These maps stay null when the constructor gets a null filter map; the getters then return
     * empty maps.
     */
    private Map<String, PrivacyFilter> filter, keyFilter, valueFilter;

    public PrivacyProcessor(String salt, Map<String, PrivacyFilter> filter) {
        this(salt, filter, ADD_DEFAULT_FINDERS);
    }

    public PrivacyProcessor(String salt, Map<String, PrivacyFilter> filter, boolean addDefaultFinders) {
        //allow to override default salt
        if (salt != null && !salt.trim().isEmpty()) {
            this.salt = salt;
        }

        // Without filters the engine gets no custom finders, so only default finders (if enabled)
        // can match, and no key filter exists.
        if (filter == null) {
            finderEngine = new FinderEngine((List<Finder>) null, addDefaultFinders);
            return;
        }
        // Names are normalized before splitting, so keyFilter and valueFilter are keyed by
        // normalized names.
        this.filter = formatFilter(filter);
        this.keyFilter = createKeyFilter(this.filter);
        this.valueFilter = createValueFilter(this.filter);

        List<Finder> finders = new ArrayList<>();
        // Each value filter becomes a RegexFinder named by its normalized key, which filterValue
        // later uses to look the filter back up.
        for (Map.Entry<String, PrivacyFilter> valueFilter : getValueFilter().entrySet()) {
            finders.add(new RegexFinder(valueFilter.getKey(), valueFilter.getValue().getMatch()));
        }
        finderEngine = new FinderEngine(finders, addDefaultFinders);
    }

    /**
     * Lower-cases each key, turns dots into underscores and drops whitespace, e.g. "Credit
     * Card.Number" becomes "creditcard_number". Keys that normalize alike collapse into one entry,
     * and whichever is iterated last wins.
     */
    private static Map<String, PrivacyFilter> formatFilter(Map<String, PrivacyFilter> filterMap) {
        Map<String, PrivacyFilter> formattedFilterMap = new HashMap<>();
        for (Map.Entry<String, PrivacyFilter> filterEntry : filterMap.entrySet()) {
            formattedFilterMap.put(filterEntry.getKey().toLowerCase()
                    .replaceAll("\\.", "_")
                    .replaceAll("\\s", ""), filterEntry.getValue());
        }
        return formattedFilterMap;
    }

    /**
     * Keeps filters whose target is exactly "key" (case-sensitive) and whose match is not blank;
     * the null checks cover instances built with the no-argument constructor.
     */
    private static Map<String, PrivacyFilter> createKeyFilter(Map<String, PrivacyFilter> filter) {
        Map<String, PrivacyFilter> keyFilter = new HashMap<>();
        for (Map.Entry<String, PrivacyFilter> f : filter.entrySet()) {
            if (f.getValue().getTarget() != null
                    && f.getValue().getMatch() != null
                    && f.getValue().getTarget().equals("key")
                    && !f.getValue().getMatch().trim().isEmpty()) {
                keyFilter.put(f.getKey(), f.getValue());
            }
        }
        return keyFilter;
    }

    /**
     * Uses the same selection for target "value"; filters with any other target remain only in the
     * full map.
     */
    private static Map<String, PrivacyFilter> createValueFilter(Map<String, PrivacyFilter> filter) {
        Map<String, PrivacyFilter> valueFilter = new HashMap<>();
        for (Map.Entry<String, PrivacyFilter> f : filter.entrySet()) {
            if (f.getValue().getTarget() != null
                    && f.getValue().getMatch() != null
                    && f.getValue().getTarget().equals("value")
                    && !f.getValue().getMatch().trim().isEmpty()) {
                valueFilter.put(f.getKey(), f.getValue());
            }
        }
        return valueFilter;
    }

    public String getSalt() {
        return salt;
    }

    public Map<String, PrivacyFilter> getFilter() {
        if (filter == null) {
            return Collections.emptyMap();
        }
        return filter;
    }

    public Map<String, PrivacyFilter> getKeyFilter() {
        if (keyFilter == null) {
            return Collections.emptyMap();
        }
        return keyFilter;
    }

    public Map<String, PrivacyFilter> getValueFilter() {
        if (valueFilter == null) {
            return Collections.emptyMap();
        }
        return valueFilter;
    }

    /**
     * A null builder, or one with no input entries, is returned untouched, so context and endpoint
     * are then not scanned either.
     */
    public Datapoint.Builder process(final Datapoint.Builder builder) {
        //null or empty
        if (builder == null || builder.getInputCount() == 0) {
            return builder;
        }

        //input
        processInputMap(builder, new BiConsumer<String, String>() {
            @Override
            public void accept(String key, String value) {
                builder.putInput(key, value);
            }
        });

        //context (separate, because it is still filter-able)
        processContextMap(builder, new BiConsumer<String, String>() {
            @Override
            public void accept(String key, String value) {
                builder.putContext(key, value);
            }
        });

        //endpoint (separate, because it is still filter-able)
        processEndpointMap(builder, new BiConsumer<String, String>() {
            @Override
            public void accept(String key, String value) {
                builder.putEndpoint(key, value);
            }
        });

        // The summaries run last so they see entries from all three scans; each excludes both
        // reserved keys, so their relative order doesn't matter.
        updateTypes(builder);

        updateValues(builder);

        return builder;
    }

    private void processContextMap(Datapoint.Builder builder, BiConsumer<String, String> consumer) {
        Map<String, String> contextMap = builder.getContextMap();
        //context: loop through all entries
        for (Map.Entry<String, String> entry : contextMap.entrySet()) {
            // Blank context values are skipped; the rest are checked only against key filters.
            if (entry.getValue().trim().isEmpty()) {
                continue;
            }
            // Unlike inputs, a key match here does not suppress the value scan below, so
            // http.referer can be recorded both ways.
            filterKey(builder, consumer, entry.getKey(), entry.getValue());
        }
        //context: loop through additional context keys
        for (String key : CONTEXT_FILTER_KEYS) {
            String value = builder.getContextOrDefault(key, "");
            filterValue(builder, consumer, key, value);
        }
    }

    private void processEndpointMap(Datapoint.Builder builder, BiConsumer<String, String> consumer) {
        //endpoint: loop through known keys
        for (String key : ENDPOINT_FILTER_KEYS) {
            // A missing endpoint key is scanned as "", which is never written back unless a finder
            // matches it.
            String value = builder.getEndpointOrDefault(key, "");
            filterValue(builder, consumer, key, value);
        }
    }

    private void processInputMap(Datapoint.Builder builder, BiConsumer<String, String> consumer) {
        Map<String, String> inputMap = builder.getInputMap();
        //input: loop through inputs
        for (Map.Entry<String, String> entry : inputMap.entrySet()) {
            if (entry.getValue().trim().isEmpty()) {
                //skip if empty value
                continue;
            }
            // A key match wins, so the value is not also scanned by the value finders.
            if (filterKey(builder, consumer, entry.getKey(), entry.getValue())) {
                //skip if field was matched
                continue;
            }

            //only search fields that have not been matched above
            filterValue(builder, consumer, entry.getKey(), entry.getValue());

        }
    }

    /**
     * Filter a value, but only if filter for key is set.
     *
     * @return true if matched, false otherwise
     */
    private boolean filterKey(
            final Datapoint.Builder builder,
            BiConsumer<String, String> consumer,
            final String key,
            final String originalValue) {
        //get first entry that matches
        Map.Entry<String, PrivacyFilter> matchedKeyFilter = null;
        // Takes the first key filter whose match equals the key or matches the whole key as a
        // regex; HashMap order decides between several fits. A non-equal match that is not valid
        // regex throws PatternSyntaxException.
        for (Map.Entry<String, PrivacyFilter> entry : getKeyFilter().entrySet()) {
            if (entry.getValue().getMatch().equals(key)
                    || key.matches(entry.getValue().getMatch())) {
                matchedKeyFilter = entry;
                break;
            }
        }
        if (matchedKeyFilter == null) {
            return false;
        }
        String value = originalValue;
        // Findings are stored under the filter's name, not under the map key that matched.
        PersonalData pd = builder.getPersonalDataOrDefault(
                matchedKeyFilter.getKey(), PersonalData.getDefaultInstance());

        if (matchedKeyFilter.getValue().isSanitize()) {
            //use sanitized version from now on
            value = matchedKeyFilter.getKey().toLowerCase() + "-" + createHash(originalValue);
            // This replaces the original value in the map the key came from.
            consumer.accept(key, value);
        }

        // Duplicates within the filter's list are avoided; when sanitizing, the stored value is
        // the hash, never the original.
        if (!pd.getValueList().contains(value)) {
            builder.putPersonalData(
                    matchedKeyFilter.getKey(),
                    pd.toBuilder().addValue(value).build()
            );
        }
        // This returns true even without sanitizing, which makes processInputMap skip the value
        // scan.
        return true;
    }

    /**
     * Filter the value with a regexp-finder.
     */
    private void filterValue(
            final Datapoint.Builder builder,
            BiConsumer<String, String> consumer,
            String key,
            String value) {
        // The result maps each finder name to the substrings it found in the value.
        Map<String, List<String>> matchesByType = finderEngine.findWithType(value);
        if (matchesByType.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : matchesByType.entrySet()) {
            //lowercase and remove whitespace from type (used as key)
            final String typeLowerCase = entry.getKey()
                    .toLowerCase()
                    .replaceAll("\\s", "");
            // A set, so repeated finds of one substring count once.
            Set<String> dataValues = Sets.newHashSet(entry.getValue());
            PersonalData pd = builder.getPersonalDataOrDefault(typeLowerCase,
                    PersonalData.getDefaultInstance());

            // This is a linear search for the filter keyed by this type; finders with no such
            // filter yield null and are recorded unsanitized.
            PrivacyFilter matchedPrivacyFilter = Iterables.tryFind(
                    getFilter().entrySet(),
                    new Predicate<Map.Entry<String, PrivacyFilter>>() {
                @Override
                public boolean apply(Map.Entry<String, PrivacyFilter> input) {
                    if (input.getKey().equals(typeLowerCase)) {
                        return true;
                    }
                    return false;
                }
            }).transform(new Function<Map.Entry<String, PrivacyFilter>, PrivacyFilter>() {
                @Override
                public PrivacyFilter apply(Map.Entry<String, PrivacyFilter> input) {
                    return input.getValue();
                }
            }).orNull();

            if (matchedPrivacyFilter != null && matchedPrivacyFilter.isSanitize()) {
                //use sanitized version from now on
                String sanitizedValue = value;
                Set<String> newDataValues = new HashSet<>();
                for (String dataValue : dataValues) {
                    String sanitizedDataValue = typeLowerCase + "-" + createHash(dataValue);
                    sanitizedValue = sanitizedValue.replace(dataValue, sanitizedDataValue);
                    newDataValues.add(sanitizedDataValue);
                }
                dataValues = newDataValues;
                // Later types in the loop replace inside this already-sanitized text, so each
                // write-back keeps earlier replacements, while matching was still done on the
                // original value.
                value = sanitizedValue;
                consumer.accept(key, sanitizedValue);
            }

            //merge with previously collected values
            dataValues.addAll(pd.getValueList());
            builder.putPersonalData(
                    typeLowerCase, pd.toBuilder().clearValue().addAllValue(dataValues).build());
        }

    }

    /**
     * _types is rebuilt as all other personal-data keys, replacing the old list; with no other
     * keys, any existing _types is left as it was.
     */
    private void updateTypes(Datapoint.Builder builder) {
        PersonalData pdTypes = builder.getPersonalDataOrDefault(TYPES,
                PersonalData.getDefaultInstance());

        Set<String> typeSet = Sets.filter(builder.getPersonalDataMap().keySet(),
                Predicates.and(
                        Predicates.not(Predicates.equalTo(TYPES)),
                        Predicates.not(Predicates.equalTo(VALUES))
                ));
        if (typeSet.isEmpty()) {
            return;
        }
        builder.putPersonalData(TYPES,
                pdTypes.toBuilder()
                .clearValue()
                .addAllValue(typeSet)
                .build()
        );
    }

    /**
     * Values of all non-reserved entries are flattened into one set, so a value found under two
     * types appears once in _values.
     */
    private void updateValues(Datapoint.Builder builder) {
        PersonalData pdValues = builder.getPersonalDataOrDefault(VALUES,
                PersonalData.getDefaultInstance());

        Set<String> valueSet = FluentIterable.from(builder.getPersonalDataMap().entrySet())
                .filter(new Predicate<Map.Entry<String, PersonalData>>() {
            @Override
            public boolean apply(Map.Entry<String, PersonalData> input) {
                if (input.getKey().equals(TYPES)
                        || input.getKey().equals(VALUES)) {
                    return false;
                }
                return true;
            }
        })
                .transformAndConcat(new Function<Map.Entry<String, PersonalData>, Iterable<String>>() {
                    @Override
                    public Iterable<String> apply(Map.Entry<String, PersonalData> input) {
                        return input.getValue().getValueList();
                    }
                })
                .toSet();
        // With nothing collected, any existing _values entry is left unchanged.
        if (valueSet.isEmpty()) {
            return;
        }
        builder.putPersonalData(VALUES,
                pdValues.toBuilder()
                .clearValue()
                .addAllValue(valueSet)
                .build()
        );
    }

    /**
     * Hashes the salted data with murmur3 (128 bit, seed 64).
     */
    String createHash(String data) {
        HashFunction hf = Hashing.murmur3_128(64);
        return hf.hashString(salt + data, Charsets.UTF_8).toString();
    }
}
