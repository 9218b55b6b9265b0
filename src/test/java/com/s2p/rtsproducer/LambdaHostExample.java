package com.s2p.rtsproducer;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;

import java.io.IOException;
import java.lang.reflect.Proxy;

/**
 * Stands in for the AWS Lambda host, which can't be had here: hands the event on standard input
 * to the handler with a Context whose logger writes to standard error, then ends the JVM as the
 * host ends an invocation.
 */
public class LambdaHostExample {

    static Context context() {
        LambdaLogger logger = new LambdaLogger() {
            public void log(String message) { System.err.println(message); }
            // new String(byte[]) decodes with the platform default charset.
            public void log(byte[] message) { System.err.println(new String(message)); }
        };
        // The handler only asks for the logger.
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                (proxy, method, args) -> method.getName().equals("getLogger") ? logger : null);
    }

    public static void main(String[] args) throws IOException {
        // The response goes to standard output, apart from log lines on standard error.
        new RTSMessenger().handleRequest(System.in, System.out, context());
        // Exits even if threads left running by the handler would otherwise keep the JVM alive.
        System.exit(0);
    }
}
