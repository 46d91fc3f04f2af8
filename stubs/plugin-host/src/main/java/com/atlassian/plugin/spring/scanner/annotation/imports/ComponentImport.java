// Stand-in for the host product's API, which is not to be had here: see the README.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a constructor argument that the host hands in from its own services.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentImport {
}
