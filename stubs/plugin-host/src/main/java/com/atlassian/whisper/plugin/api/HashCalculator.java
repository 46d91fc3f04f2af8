// Stand-in for the sibling plug-in's API, which is not to be had here: see the README.
package com.atlassian.whisper.plugin.api;

/**
 * The hashes that the delivery service knows this instance and its users by.
 */
public interface HashCalculator {

    String calculateUserHash(String userName);

    String calculateInstanceHash();
}
