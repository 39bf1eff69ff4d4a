package ac.risk;

import cn.Log;

/**
 * Stores all data needed to check if an authorization value of a role covers the one required by a risk.<br>
 * The authorization may only contain one simple value (low only), a wildcard value({a,n}*) , or a range (low - high) <br>
 */
public class Authorization {
    private static final int SIMPLE = 0;
    private static final int WILDCARD = 1;
    private static final int RANGE = 2;
    public final int object_id;
    public final int field_id;
    public final String low;
    public final String high;
    public Functionality functionality;
    private int authorizationType;
    private int wildcardPosition;
    private String wildcardPrefix;

    //===== Basic Authorization Information =====//

    public Authorization(final int object_id, final int field_id, final String low, final String high, Functionality f) {
        this.authorizationType = SIMPLE;
        this.wildcardPosition = -1;
        this.wildcardPrefix = "";
        this.functionality = f;
        this.object_id = object_id;
        this.field_id = field_id;

        // Null bounds become empty strings, so every later check can rely on length() and never
        // sees null.
        this.low = low != null ? low.trim() : "";
        this.high = high != null ? high.trim() : "";

        // A non-empty high makes this a range, even if low holds a "*".
        if (this.high.length() > 0)
            authorizationType = RANGE;
        else if (this.low.contains("*")) {
            authorizationType = WILDCARD;
            // Only the first "*" counts; characters after it are ignored in matching.
            wildcardPosition = this.low.indexOf("*");

            // A leading "*" that is not the whole value, e.g. "*AB", keeps an empty prefix and is
            // logged.
            if (wildcardPosition > 0)
                wildcardPrefix = this.low.substring(0, wildcardPosition);
            else if (this.low.equals("*"))
                wildcardPrefix = "";
            else
                Log.log("Authorization wildcard identified at " + wildcardPosition + " of " + this.low.length() + " but no results: " + this.low);
        }
    }

    public Authorization(final int object_id, final int field_id, final String low, final String high) {
        this.authorizationType = SIMPLE;
        this.wildcardPosition = -1;
        this.wildcardPrefix = "";
        this.object_id = object_id;
        this.field_id = field_id;

        this.low = low != null ? low.trim() : "";
        this.high = high != null ? high.trim() : "";

        if (this.high.length() > 0)
            authorizationType = RANGE;
        else if (this.low.contains("*")) {
            authorizationType = WILDCARD;
            wildcardPosition = this.low.indexOf("*");

            if (wildcardPosition > 0)
                wildcardPrefix = this.low.substring(0, wildcardPosition);
            else if (this.low.equals("*"))
                wildcardPrefix = "";
            else
                Log.log("Authorization wildcard identified at " + wildcardPosition + " of " + this.low.length() + " but no results: " + this.low);
        }
    }

    //===== Static Methods used for SoD Analysis =====//
    //================================================//

    /**
     * Checks whether the role authorization covers the risk authorization. Either can be simple,
     * a wildcard or a range; ranges match when they overlap.
     *
     * @return True if the role authorization provides the risk authorization
     */
    public static boolean isInRisk(final Authorization roleAuth, final Authorization riskAuth) {
        // Authorizations on different objects or fields never match.
        if (riskAuth.field_id != roleAuth.field_id || riskAuth.object_id != roleAuth.object_id)
            return false;

        // A risk value with neither low nor high is matched by any role value on the same object
        // and field.
        if (riskAuth.low.length() == 0 && riskAuth.high.length() == 0)
            return true;

        switch (roleAuth.authorizationType) {
            case SIMPLE:
                if (riskAuth.authorizationType == RANGE) //single value in range
                    return riskAuth.low.compareTo(roleAuth.low) <= 0 && roleAuth.low.compareTo(riskAuth.high) <= 0;
                else if (riskAuth.authorizationType == WILDCARD) //single value under wildcard
                    return roleAuth.low.startsWith(riskAuth.wildcardPrefix);
                return roleAuth.low.equals(riskAuth.low);
            case WILDCARD:
                // A role wildcard at position 0 ("*" or "*AB") grants every risk value.
                if (roleAuth.wildcardPosition == 0) //* as first value
                    return true;
                else if (riskAuth.authorizationType == RANGE) //range
                    return overlaps(roleAuth.wildcardPrefix, riskAuth.low, riskAuth.high);
                else if (riskAuth.authorizationType == WILDCARD && roleAuth.wildcardPrefix.startsWith(riskAuth.wildcardPrefix)) //risk wildcard as wide or wider
                    return true;
                else if (riskAuth.low.length() < roleAuth.wildcardPosition) //we failed the length test
                    return false;
                else
                    return riskAuth.low.indexOf(roleAuth.wildcardPrefix) == 0; //see if the start is the same
            case RANGE:
                if (riskAuth.authorizationType == RANGE)//range
                    return riskAuth.low.compareTo(roleAuth.low) <= 0 && roleAuth.low.compareTo(riskAuth.high) <= 0 ||
                            riskAuth.low.compareTo(roleAuth.high) <= 0 && roleAuth.high.compareTo(riskAuth.high) <= 0 ||
                            roleAuth.low.compareTo(riskAuth.low) < 0 && roleAuth.high.compareTo(riskAuth.high) > 0;
                else if (riskAuth.authorizationType == WILDCARD) //wildcard
                    return overlaps(riskAuth.wildcardPrefix, roleAuth.low, roleAuth.high);
                else //single value
                    return roleAuth.low.compareTo(riskAuth.low) <= 0 && riskAuth.low.compareTo(roleAuth.high) <= 0;
            default:
                return false;
        }
    }

    /**
     * Whether a value starting with the wildcard prefix lies in the range low - high.
     */
    private static boolean overlaps(final String prefix, final String low, final String high) {
        return prefix.compareTo(high) <= 0 && (low.compareTo(prefix) <= 0 || low.startsWith(prefix));
    }

    //================================================//
    @Override
    public String toString() {
        return object_id + " " + field_id + " " + low
                + (high.length() > 0 ? "-" + high : "") + " " + getTypeAsString();
    }

    /**
     * A human readable name of the authorization type.
     *
     * @return A human readable name of an Authorization
     */
    private String getTypeAsString() {
        switch (authorizationType) {
            case SIMPLE:
                return "SIMPLE";
            case WILDCARD:
                return "WILDCARD";
            case RANGE:
                return "RANGE";
        }
        return "UNKNOWN AUTHORIZATION TYPE";
    }
}
