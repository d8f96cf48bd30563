/*
 * Server subclass that also accepts the auth token under TEST_MCS_AUTH_TOKEN, loads handlers from
 * the package of Options, and in init makes the route opts reach the options handler.
 */
package com.elnenia.mcs.test;

import com.elnenia.mcs.Server;
import com.elnenia.mcs.test.handlers.Options;

/**
 * A caller's server: its own handler package, a route alias and a setting alias.
 */
public class TestServer extends Server {
    static final String tokenAlias = "TEST_MCS_AUTH_TOKEN";

    public TestServer() {
        addEnvironmentAlias(authTokenKey, tokenAlias);
    }

    @Override
    public String[] getHandlerPackageNames() {
        return new String[]{Options.class.getPackageName()};
    }

    @Override
    public void init() throws Exception {
        addRouteAlias("options", "opts");
    }
}
