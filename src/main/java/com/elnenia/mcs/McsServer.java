/*
 * Entry point that runs Server.startServer with a plain McsServer and ends the JVM with the status
 * code it returns.
 */
package com.elnenia.mcs;

/**
 * The server with the built-in functions only: java com.elnenia.mcs.McsServer -n socketName ...
 */
public class McsServer extends Server {
    public static void main(String[] args) {
        // The worker pools never stop by themselves, so the process exits here
        System.exit(Server.startServer(new McsServer(), args));
    }
}
