/*
 * Collects the authorizations of a set of roles into one cached bag, keyed by a string built from
 * the role ids, so the same role set is expanded only once. Grant checks match risk authorizations
 * against a bag's array, and findCauses then goes back through the same roles to tell which role,
 * directly or through a composite's child, supplies each matched authorization and which activity
 * required it.
 */
package ac.risk;

import ac.analysis.RoleAssignment;
import ac.analysis.ViolationCause;

import cn.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Authorization Bags collect the authorizations of a set of simple or composite roles.
 * Contains all authorizations.
 */
public class AuthorizationBag {
    private static final HashMap<String, AuthorizationBag> CREATED_BAGS = new HashMap<>();
    final Authorization[] authorizations;
    final Role[] roles;
    final String hash;

    /**
     * The hash for this collection.
     *
     * @param roles The roles making up the bag
     * @return The role ids joined and enclosed by underscores
     */
    public static String hash(final Role[] roles) {
        // Roles 3 and 7 give "_3_7_"; role order matters, so the roles in the order 7, 3 give a
        // different key.
        String hash = "_";
        for (Role role : roles)
            hash += role.id + "_";
        return hash;
    }

    /**
     * The roles are used only when the key is new; a later call with a known key returns the
     * stored bag whatever roles it passes.
     */
    public static AuthorizationBag getBag(final String roleHash, final Role[] roles) {
        if (!CREATED_BAGS.containsKey(roleHash)) {
            CREATED_BAGS.put(roleHash, new AuthorizationBag(roleHash, roles));
        }
        return CREATED_BAGS.get(roleHash);
    }

    private AuthorizationBag(final String hash, final Role[] roles) {
        this.hash = hash;
        this.roles = roles;
        final ArrayList<Authorization> tmp = new ArrayList<>();

        // A composite role contributes only the authorizations that its direct children return.
        for (final Role role : roles) {
            if (role.isComposite)
                for (final Role child : role.roles)
                    for (final Authorization auth : child.getAuthorizations())
                        tmp.add(auth);
            else
                for (final Authorization auth : role.getAuthorizations())
                    tmp.add(auth);
        }

        authorizations = tmp.toArray(new Authorization[0]);
    }

    public ArrayList<ArrayList<ViolationCause>> findCauses(final ArrayList<ArrayList<Authorization>> causingFunctionalities, final int risk_id) {
        final ArrayList<ArrayList<ViolationCause>> riskViolationCauses = new ArrayList<>();

        ArrayList<ViolationCause> violationCauses;
        ArrayList<RoleAssignment> ras;
        ViolationCause vc;

        // Each inner list holds the authorizations that one granted activity produced, and the
        // result keeps the same nesting and order.
        for (final ArrayList<Authorization> causingAuthorizations : causingFunctionalities) {
            violationCauses = new ArrayList<>();

            for (final Authorization auth : causingAuthorizations) {
                ras = new ArrayList<>();
                // A role gets one assignment for each of its authorizations that covers auth, so
                // the same role can appear several times in ras.
                for (final Role role : roles)
                    if (role.isComposite) {
                        for (final Role child : role.roles)
                            for (final Authorization childAuthorization : child.getAuthorizations())
                                if (Authorization.isInRisk(childAuthorization, auth)) {
                                    ras.add(RoleAssignment.indirect(role, child, false, null, null));
                                }
                    } else {
                        for (final Authorization authorization : role.getAuthorizations())
                            if (Authorization.isInRisk(authorization, auth)) {
                                ras.add(RoleAssignment.direct(role, false, null, null));
                            }
                    }

                // The activity lookup below uses contains, which compares with equals that
                // Authorization keeps from Object, so only the same object matches; when several
                // activities hold it, the last one sets activityId.
                vc = ViolationCause.multiAssignmentsWithAuthValues(auth, ras);
                // The activity that holds this risk authorization granted it.
                for (final Activity activity : auth.functionality.activities)
                    if (Arrays.asList(activity.authorizations).contains(auth))
                        vc.activityId = activity.id;
                violationCauses.add(vc);
            }

            riskViolationCauses.add(violationCauses);
        }

        return riskViolationCauses;
    }

    @Override
    public String toString() {
        String s = hash;
        for(Authorization auth: this.authorizations)
            s += "\n" + auth.toString();
        return s;
    }
}
