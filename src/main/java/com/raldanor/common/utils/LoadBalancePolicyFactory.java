/*
 * Maps a policy name to one shared policy instance, so every caller asking for the same name gets
 * the same object.
 */
package com.raldanor.common.utils;

public final class LoadBalancePolicyFactory {

	public static final String POLICY_ROUND_ROBIN = "round";
	public static final String POLICY_RANDOM_ROBIN = "random";
	public static final String POLICY_SIMPLE = "simple";

	private static final SimplePolicy SIMPLE_POLICY = new SimplePolicy();
	private static final RoundRobin ROUND_ROBIN = new RoundRobin();
	private static final RandomRobin RANDOM_ROBIN = new RandomRobin();

	private LoadBalancePolicyFactory() {

	}

	/**
	 * Matching is case-insensitive; null or any unrecognised name yields the simple policy.
	 */
	public static LoadBalancePolicy getPolicy(final String policyId) {
		LoadBalancePolicy policy = SIMPLE_POLICY;

		if (policyId == null) {
			policy = SIMPLE_POLICY;
		} else if (POLICY_RANDOM_ROBIN.equalsIgnoreCase(policyId)) {
			policy = RANDOM_ROBIN;
		} else if (POLICY_ROUND_ROBIN.equalsIgnoreCase(policyId)) {
			policy = ROUND_ROBIN;
		}
		return policy;
	}

}
