package com.atlassian.whisper.delivery.rest;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans this package so the REST resources are registered as beans.
 */
@Configuration
@ComponentScan(basePackageClasses = RestConfig.class)
public class RestConfig
{
}
