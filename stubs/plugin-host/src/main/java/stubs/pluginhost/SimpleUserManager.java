// Stand-in for the host product, which is not to be had here: see the README.
package stubs.pluginhost;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

/**
 * Every user name has a profile, keyed by the name itself.
 */
public class SimpleUserManager implements UserManager {

    @Override
    public UserProfile getUserProfile(String userName) {
        if (userName == null) {
            return null;
        }
        // Unlike SAL, even unknown names get profiles.
        final UserKey userKey = new UserKey(userName);
        return new UserProfile() {
            @Override
            public String getUsername() {
                return userName;
            }

            @Override
            public UserKey getUserKey() {
                return userKey;
            }
        };
    }
}
