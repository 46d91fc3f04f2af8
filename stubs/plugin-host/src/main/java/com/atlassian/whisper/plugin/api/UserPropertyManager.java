// Stand-in for the sibling plug-in's API, which is not to be had here: see the README.
package com.atlassian.whisper.plugin.api;

import com.atlassian.sal.api.user.UserKey;

/**
 * String values kept per user.
 */
public interface UserPropertyManager {

    String getValue(UserKey userKey, String key);

    void setValue(UserKey userKey, String key, String value);

    void clear(UserKey userKey);
}
