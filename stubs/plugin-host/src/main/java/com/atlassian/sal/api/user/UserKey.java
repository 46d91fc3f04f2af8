// Stand-in for the host product's API, which is not to be had here: see the README.
package com.atlassian.sal.api.user;

import java.util.Objects;

/**
 * The key that a user's data is kept under.
 */
public final class UserKey {

    private final String value;

    public UserKey(String value) {
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && value.equals(((UserKey) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
