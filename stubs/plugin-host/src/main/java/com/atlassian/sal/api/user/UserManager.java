// Stand-in for the host product's API, which is not to be had here: see the README.
package com.atlassian.sal.api.user;

public interface UserManager {

    /**
     * The profile of the named user, or null where there is none.
     */
    UserProfile getUserProfile(String userName);
}
