package com.atlassian.whisper.delivery.rest;

import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.security.access.event.AuthorizationFailureEvent;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

/**
 * Provides security configuration for REST API endpoints.
 * <p>
 * Supports two options:
 * <ol>
 * <li>Access control is disabled - anonymous access allowed</li>
 * <li>Access control is enabled - Basic Auth with credentials check against LDAP</li>
 * </ol>
 * At application startup, the security configuration is resolved according to relevant configuration properties,
 * and this does not change during application runtime.
 * </p>
 */
@Configuration
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    /**
     * Log lines are attributed to the WebSecurityConfigurerAdapter category rather than to this
     * class.
     */
    private static final Logger log = LoggerFactory.getLogger(WebSecurityConfigurerAdapter.class);
    private static final String TARGETING_AC_DISABLE_PROPERTY = "targeting.ac.disable";
    private static final String TARGETING_AC_LDAP_URL_PROPERTY = "targeting.ac.ldap.url";
    private static final String TARGETING_AC_LDAP_MODIFY_ACCESS_GROUP = "targeting.ac.ldap.modify-access-group";
    private static final String TARGETING_AC_LDAP_CLEAR_ACCESS_GROUP = "targeting.ac.ldap.clear-access-group";

    @Autowired
    private Environment environment;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Defaults to false when the property is absent, so access control stays on unless it is
        // explicitly set to true.
        boolean disableAccessControl = environment.getProperty(TARGETING_AC_DISABLE_PROPERTY, Boolean.class, false);
        log.info("Access control: {}", disableAccessControl ? "disabled" : "enabled");
        // In this branch no authorization rules are registered, so every request is allowed
        // without credentials.
        if (disableAccessControl) {
            // anonymous access allowed
            http
                    .anonymous()
                    .and()
                    .csrf().disable();
        } else {
            // Both groups are resolved before any rule is built, and a missing property throws and
            // aborts startup.
            String modifyAccessGroup = getLdapAccessGroup(TARGETING_AC_LDAP_MODIFY_ACCESS_GROUP);
            String clearAccessGroup = getLdapAccessGroup(TARGETING_AC_LDAP_CLEAR_ACCESS_GROUP);

            log.info("LDAP modify access group: {}", modifyAccessGroup);
            // Matchers are checked in order and the first match wins. For example, a user only in
            // the clear group may DELETE /api/targeting/x but gets a denial on POST to the same
            // path. If the generic matcher came first, DELETE would require the modify group
            // alone. A single "*" matches one path segment only.
            http
                    .httpBasic()
                    .and()
                    .authorizeRequests()
                    .antMatchers(HttpMethod.GET, "/api/targeting/*").permitAll()
                    .antMatchers(HttpMethod.DELETE, "/api/targeting/*").hasAnyAuthority(modifyAccessGroup, clearAccessGroup)
                    .antMatchers("/api/targeting/*").hasAuthority(modifyAccessGroup)
                    .and()
                    .csrf().disable();
        }
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Makes the LDAP provider the one that checks HTTP Basic credentials.
        auth.authenticationProvider(ldapAuthenticationProvider());
    }

    @Bean
    public AuthenticationProvider ldapAuthenticationProvider() throws Exception {
        // The context source is fully initialized before the authenticator is given it.
        final DefaultSpringSecurityContextSource contextSource = createSecurityContext();

        BindAuthenticator bind = createAuthenticator(contextSource);

        LdapAuthoritiesPopulator authoritiesPopulator = createAuthoritiesPopulator();

        return new LdapAuthenticationProvider(bind, authoritiesPopulator);
    }

    private LdapAuthoritiesPopulator createAuthoritiesPopulator() {
        return (userData, username) -> {
            // A user without a memberOf attribute gets no authorities instead of a null failure.
            // Each value is used verbatim, so a configured group must match the full attribute
            // string exactly.
            String[] memberOf = MoreObjects.firstNonNull(userData.getStringAttributes("memberOf"), new String[]{});
            return Arrays.stream(memberOf).map(SimpleGrantedAuthority::new).collect(Collectors.toList());
        };
    }

    private BindAuthenticator createAuthenticator(DefaultSpringSecurityContextSource contextSource) {
        // The username replaces {0} in each pattern, which is tried in turn until a bind with the
        // supplied password succeeds.
        BindAuthenticator bind = new BindAuthenticator(contextSource);
        // Common Name used as the user attribute in the bind DN
        bind.setUserDnPatterns(new String[]{
                "CN={0},OU=people,DC=corp,DC=example",
                "CN={0},OU=bots,OU=people,DC=corp,DC=example"});
        return bind;
    }

    private DefaultSpringSecurityContextSource createSecurityContext() {
        String ldapUrl = getLdapUrl();
        log.info("Creating security context: ldapUrl={}", ldapUrl);
        DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(ldapUrl);
        // The object is created by hand rather than as a bean, so its initialization must be
        // triggered here.
        contextSource.afterPropertiesSet();
        return contextSource;
    }

    /**
     * Both listeners only log, and they do not change the outcome of the request.
     */
    @EventListener
    private void onAuthenticationFailure(AbstractAuthenticationFailureEvent event) {
        log.info("Authentication failure: {}", event.toString());
    }

    @EventListener
    private void onAuthorizationFailure(AuthorizationFailureEvent event) {
        log.info("Authorization failure: {}", event.toString());
    }

    private String getLdapUrl() {
        String ldapUrl = environment.getProperty(TARGETING_AC_LDAP_URL_PROPERTY);
        // Only an absent property fails here, while an empty value is passed through to the
        // context source.
        if (ldapUrl == null) {
            throw new RuntimeException("LDAP URL should be set via " + TARGETING_AC_LDAP_URL_PROPERTY + " property (manually or by means of ac_* Spring profiles)");
        }
        return ldapUrl;
    }

    private String getLdapAccessGroup(String groupName) {
        String group = environment.getProperty(groupName);
        // An empty value is returned as-is and would match no real memberOf authority.
        if (group == null) {
            throw new RuntimeException("LDAP access group should be set via " + groupName + " property (manually or by means of ac_* Spring profiles)");
        }
        return group;
    }
}
