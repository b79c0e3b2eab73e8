/*
 * Holds the string pieces that tracers join into gateway metric names of the form flows prefix,
 * flow name, policies segment, policy name, then a per-interval suffix.
 */
package com.dorratra.extensions.mule.gateway;

public class MuleGatewayConstants {
	
	public static final String CLIENT_ID_ENFORCEMENT_POLICY = "Client ID Enforcement Policy";
	public static final String CORS_POLICY = "CORS Policy";
	public static final String OAUTH_POLICY = "OAuth 2.0 Token Enforcement Policy";
	
	public static final String SECURITY_POLICY = "HTTP Basic Authentication";
	
	/**
	 * The suffixes start with a colon, which separates the metric name from the policy path.
	 */
	public static final String REQUESTS_PER_INTERVAL = ":Requests Per Interval";
	public static final String VIOLATIONS_PER_INTERVAL = ":Violations Per Interval";
	
	public static final String MULE_METRIC_BUILDER_FLOWS = "Mule|Flows|";
	public static final String MULE_METRIC_BUILDER_POLICIES = "|Policies|";
}
