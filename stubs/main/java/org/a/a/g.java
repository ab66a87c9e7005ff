// Stand-in for the condition interface of a rating-prompt library that the app reaches only under
// obfuscated names (org.a.a.g) and that cannot be identified; see a_2 for the whole mapping.
// a(launchCount, daysSinceFirstLaunch, launchThreshold, daysThreshold) says whether the prompt may
// show.
package org.a.a;

public interface g {

    boolean a(long launchCount, long daysSinceFirstLaunch, int launchThreshold, long daysThreshold);
}
