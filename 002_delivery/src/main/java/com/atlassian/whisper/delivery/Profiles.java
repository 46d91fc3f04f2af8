/*
 * Constant profile names; INMEMORY is the profile that switches on the in-memory delivery store.
 */
package com.atlassian.whisper.delivery;

public class Profiles {
    public static final String JDBC = "jdbc";

    public static final String INMEMORY = "inmemory";

}
