// Stand-in for the host product's API, which is not to be had here: see the README.
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a component that the host offers to other plug-ins as a service.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExportAsService {
}
