/*
 * Holds one privacy rule: a target string, a non-null match pattern, and a flag telling the
 * processor to replace matched data with a salted hash.
 */
package io.peltaro.lib.privacy;

public class PrivacyFilter {

    private String target;
    private String match;
    private boolean sanitize;

    /**
     * Leaves target and match null; only the setters reject null, so an instance built this way
     * stays unchecked until they are called.
     */
    public PrivacyFilter() {

    }

    public PrivacyFilter(String target, String match) {
        this(target, match, false);
    }

    public PrivacyFilter(String target, String match, boolean sanitize) {
        setTarget(target);
        setMatch(match);
        setSanitize(sanitize);
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        if (target == null) {
            throw new IllegalArgumentException("PrivacyFilter target can not be null");
        }
        this.target = target;
    }

    public String getMatch() {
        return match;
    }

    public void setMatch(String match) {
        if (match == null) {
            throw new IllegalArgumentException("PrivacyFilter match can not be null");
        }
        this.match = match;
    }

    public boolean isSanitize() {
        return sanitize;
    }

    public void setSanitize(boolean sanitize) {
        this.sanitize = sanitize;
    }
}
