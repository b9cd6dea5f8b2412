/*
 * An access control list that answers whether a user may perform an action. Allow and deny rules
 * map each action to actor ids. An actor id is a user name, a group id resolved through an
 * ActorProvider, or an "@"-prefixed parameter bound by position to the call's arguments. allow()
 * refuses first on recorded errors, a wrong argument count or a false Condition, and then combines
 * the allow and deny maps according to the priority, which defaults to deny. Rules are recorded
 * through setAllow and setDeny, and deny() is the plain negation of allow().
 */
package com.raldanor.acl;

import com.raldanor.acl.condition.Condition;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ACL {

    static final String ACL_DIRECTIVE_ALLOW = "allow";
    static final String ACL_DIRECTIVE_DENY = "deny";
    
    static final String ACL_PRIORITY_ALLOW = "allow";
    static final String ACL_PRIORITY_DENY = "deny";
    static final String ACL_PRIORITY_DEFAULT = ACL_PRIORITY_DENY;

    /**
     * Prefix added to each declared parameter name, so that a mapped actor id starting with it is
     * read as a parameter reference and not as a literal id.
     */
    static final String PARAM_PREFIX = "@";	

    /**
     * Maps an action to its list of actor ids; getList creates each list on first lookup and the
     * list is then changed in place.
     */
    private final Map<String, List<String>> allowedMap;
    private final Map<String, List<String>> deniedMap;

    private final String id;
    private final String[] parameterNames;
    
    private String description;
    private String priority = ACL_PRIORITY_DEFAULT;
    private Condition condition;

    /**
     * Set by addError; once true, allow() returns false for every query.
     */
    private boolean hasErrors = false;
    private final StringBuilder errorMessages;

    ACL(final String id) {
        errorMessages = new StringBuilder();
        allowedMap = new HashMap<>();
        deniedMap = new HashMap<>();
        if (id != null) {
            getLog().debug("id (" + id + ")");
            // Example: "edit[owner, group]" splits into "edit", "owner" and "group", giving id
            // "edit" and parameter names "@owner" and "@group"; an id without brackets yields one
            // token and an empty parameter array.
            final String[] tokens = parseIdWithParams(id);
            this.id = tokens[0];
            
            this.parameterNames = new String[tokens.length - 1];
            for (int i = 1; i < tokens.length; i++) {
				this.parameterNames[i - 1] = PARAM_PREFIX + tokens[i]; 
			}
        } else {
            throw new IllegalArgumentException("Null id");
        }
    }
    
    static String[] parseIdWithParams(String aclIdWithParams) {
    	// Any run of commas, spaces and square brackets counts as one separator, and String.split
    	// drops the trailing empty token left by a closing bracket.
    	return aclIdWithParams.split("[, \\[\\]]+");
    }

    Log getLog() {
        return LogFactory.getLog(getClass());
    }

    String id() {
        return id;
    }

    public void setCondition(final Condition condition) {
        this.condition = condition;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    String getDescription() {
        return description;
    }

    private boolean checkPriority(final String priority) {
        boolean ret = true;
        if (!ACL_PRIORITY_ALLOW.equals(priority) &&
                !ACL_PRIORITY_DENY.equals(priority)) {
            ret = false;
        }
        return ret;
    }

    /**
     * Any value other than "allow" or "deny", null included, is logged and leaves the current
     * priority unchanged.
     */
    public void setPriority(final String priority) {
        if (checkPriority(priority)) {
            this.priority = priority;
        } else {
            getLog().warn(
                    this +
                    ": using default priority since (" +
                    priority +
                    ") isn't recognized");
        }
    }

    void setAllow(final String username, final String action) {
        // A rule with a void username or a null action is ignored.
        if (!Utils.isVoid(username) && action != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("username (" + username + "), action (" + action + ")");
            }
            setMap(username, action, ACL_DIRECTIVE_ALLOW);
        }
    }

    void setDeny(final String username, final String action) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("username (" + username + "), action (" + action + ")");
        }
        setMap(username, action, ACL_DIRECTIVE_DENY);
    }

    private void setMap(final String username, final String action,
            final String ACLDirective) {

        // getActorsMapped returns the list held in the map, so adding to it records the rule; a
        // username already in the list is not added twice.
        final List<String> usersMapped = getActorsMapped(action, ACLDirective);
        if (!usersMapped.contains(username)) {
            usersMapped.add(username);
        }
    }

    private boolean isAllowed(final ActorProvider actorProvider, 
            final String username, final String action,
            final Map<String, String> params) {
        boolean result = false;
        // The finally block logs even when isMapped throws, and the logged result is then still
        // false.
        try {
            result = isMapped(actorProvider, username, action, ACL_DIRECTIVE_ALLOW, params);
        } finally {
            if (getLog().isDebugEnabled()) {
                getLog().debug("username (" + username + "), action (" + action + "), "
                        + " acl (" + id + ") - Result (" + result + ")");
            }
        }
        return result;
    }

    private boolean isDenied(final ActorProvider actorProvider,
            final String username, final String action,
            final Map<String, String> params) {
        boolean result = false;
        // As in isAllowed, the result is logged even if isMapped throws.
        try {
            result = isMapped(actorProvider, username, action, ACL_DIRECTIVE_DENY, params);
        } finally {
            if (getLog().isDebugEnabled()) {
                getLog().debug("username (" + username + "), action (" + action + "), "
                + " acl (" + id + ") - Result (" + result + ")");
            }                    
        }
        return result;
    }

    private boolean isMapped(final ActorProvider actorProvider,
            final String username, final String action,
            final String ACLDirective, final Map<String, String> params) {
        final List<String> actorsMapped = getActorsMapped(action, ACLDirective);        
        if (getLog().isDebugEnabled()) {
            getLog().debug("Map (" + ACLDirective + "), action (" + action + "), "
                    + "usersMapped (" + actorsMapped + ")");
        }
        // An entry matches when, after parameter substitution, it equals the username or names an
        // actor the provider knows that has the user as a member; the first match ends the scan.
        // Example: entry "@owner" with params {"@owner"="u1"} matches username "u1" directly.
        for (final String actorId : actorsMapped) {
            final String actualActorId = getActualActorId(actorId, params);
            if (actualActorId.equals(username)) {
            	return true;
            } else {
                final ACLActor actor = actorProvider.getActor(actualActorId);
                if (actor != null && actor.hasMember(username)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private String getActualActorId(String actorId, Map<String, String> params) {
    	String actualActorId = null;
    	if (actorId.startsWith(PARAM_PREFIX)) {
			// The params keys come from parameterNames in createParamValueMap, so only parameters
			// declared in the id can be looked up here.
			actualActorId = params.get(actorId);
		} else {
			actualActorId = actorId;
		}
		return actualActorId;
	}

    private List<String> getActorsMapped(final String action,
            final String ACLDirective) {
        // Stays an empty immutable list only for a directive other than allow or deny.
        List<String> actorsMapped = Collections.<String>emptyList();
        if (ACL_DIRECTIVE_ALLOW.equals(ACLDirective)) {
            actorsMapped = getActorsAllowed(action);
        } else if (ACL_DIRECTIVE_DENY.equals(ACLDirective)) {
            actorsMapped = getActorsDenied(action);
        }
        return actorsMapped;
    }

    final boolean allow(final ActorProvider actorProvider,
            final String username, final String action, final String... params) {
        // checkErrors runs first, so an ACL with errors refuses before the arguments or the
        // condition are examined.
        if (!checkErrors() && checkParams(params)) {
        	if (condition == null) {
               getLog().debug("condition is NULL");
        	} else {
        		getLog().debug("testing condition");
        		// A false condition refuses access whatever the allow and deny rules say.
        		if (!condition.evaluate()) {
        			getLog().debug("condition evaluated FALSE");
        			return false;
        		}
        	}
            boolean allow = false;
            Map<String, String> paramValueMap = createParamValueMap(params);
            if (priority.equals(ACL_PRIORITY_ALLOW)) {
                allow = allowAllowPriority(actorProvider, username, action, paramValueMap);
            } else if (priority.equals(ACL_PRIORITY_DENY)) {
                allow = allowDenyPriority(actorProvider, username, action, paramValueMap);
            }
            return allow;
        }
        return false;
    }

    boolean checkErrors() {
        if (hasErrors) {
            getLog().error(String.format("ACL (%s) has errors: %s", this.id, errorMessages.toString()));
            return true;
        }
        return false;
    }
    
    private boolean checkParams(String[] params) {
		if (!checkParamsNumber(params)) {
			getLog().error(
					String.format(
							"ACL (%s) gets (%d) parameters but (%d) have been passed",
							this.id,
							this.parameterNames.length,
							(params != null ? params.length : 0)));
			return false;
		}
		return true;
	}

	private boolean checkParamsNumber(String[] params) {
		// A null argument array counts as zero arguments and is accepted only when the ACL
		// declares no parameters.
		return (params != null ? params.length == this.parameterNames.length 
								: this.parameterNames.length == 0);
	}
	
	private Map<String, String> createParamValueMap(String[] params) {
		Map<String, String> paramsMap = new HashMap<>();
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// Binds arguments to names by position; checkParams has already made the lengths
				// equal, so the index stays in range. Example: names {"@owner"} and arguments
				// {"u1"} give {"@owner"="u1"}.
				paramsMap.put(this.parameterNames[i], params[i]);
			}
			return paramsMap;
		}
		return paramsMap;
	}

	protected final boolean deny(final ActorProvider actorProvider,
            final String username, final String action, final String... params) {
        // Every refusal by allow turns into true here, including those caused by errors, a wrong
        // argument count or a false condition.
        return !allow(actorProvider, username, action, params);
    }

    /*
     * 1) If user isn't denied
     *      then allow
     * 2) else if user is allowed
     *      then allow
     * 3) else deny
     */
    boolean allowAllowPriority(final ActorProvider actorProvider, 
            final String username, final String action,
            final Map<String, String> params) {
        // A user named in both maps for an action is allowed under this priority but refused by
        // allowDenyPriority.
        if (getLog().isDebugEnabled()) {
            getLog().debug("username (" + username + "), action (" + action + ")");
        }
        // 1)
        if (!isDenied(actorProvider, username, action, params)) {
            return true;
        }
        // 2) 
        if (isAllowed(actorProvider, username, action, params)) {
            return true;
        }
        // 3)
        return false;
    }

    /*
     * 1) If user isn't allowed
     *      then n
     * 2) else if user is denied
     *      then n
     * 3) else y
     */
    boolean allowDenyPriority(final ActorProvider actorProvider, 
            final String username, final String action,
            final Map<String, String> params) {
        // A user matched by no rule at all is refused here, because step 1 needs an allow match.
        if (getLog().isDebugEnabled()) {
            getLog().debug("username(" + username + "), action (" + action + ")");
        }
        // 1) 
        if (!isAllowed(actorProvider, username, action, params)) {
            return false;
        }
        // 2)
        if (isDenied(actorProvider, username, action, params)) {
            return false;
        }
        // 3)
        return true;    
    }

    private List<String> getActorsAllowed(final String action) {
        return getList(action, allowedMap);
    }

    private List<String> getActorsDenied(final String action) {
        return getList(action, deniedMap);
    }

    private List<String> getList(final String action,
            final Map<String, List<String>> map) {

        // Looking up an action that has no rules puts an empty list into the map, so queries add
        // keys as well as setMap.
        List<String> list = map.get(action);
        if (list == null) {
            list = new ArrayList<>();
            map.put(action, list);
        }

        return list;
    }

    @Override
    public String toString() {
        return "ACL (" + id() + ")";
    }

    protected void addError(final String message) {
        // Messages pile up one per line, and checkErrors logs all of them on each later allow()
        // call.
        hasErrors = true;
        errorMessages.append(message).append('\n');
    }

    boolean hasParameter(String paramRef) {
		boolean found = false;
		int i = 0;
		// The stored names carry the "@" prefix, so paramRef must include it to be found.
		while (!found && i < this.parameterNames.length) {
			found = this.parameterNames[i].equals(paramRef);
			i++;
		}
		return found;
	}
}
