// Stand-in for the token library's settings, which are not to be had here: see the README.
package com.atlassian.asap.config;

/**
 * The settings of the token library; nothing here reads them.
 */
public class ASAPConfigurationProperties {
}
