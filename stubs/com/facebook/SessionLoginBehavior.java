package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 login behaviours; the stand-in's login screen ignores it.
 */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK, SSO_ONLY, SUPPRESS_SSO
}
