/*
 * Reads one JSON event from the Lambda input stream, publishes it as a non-persistent text message
 * on a topic through a pooled ActiveMQ connection, and writes a JSON response to the output
 * stream. Control runs from parsing, through connecting, opening a session and creating a
 * producer, to sending and building a 200 response. Any exception inside that sequence yields a
 * 400 response instead. The pool is stopped after either path, and only then is the response
 * written as UTF-8.
 */
package com.s2p.rtsproducer;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestStreamHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jms.pool.PooledConnectionFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RTSMessenger implements RequestStreamHandler{

    @Override
    public void handleRequest(InputStream input, OutputStream output, Context context) throws IOException{
        LambdaLogger logger = context.getLogger();
        JSONParser parser = new JSONParser();

        JSONObject responseJson = new JSONObject();
        // No charset is given, so input is decoded with the platform default even though the
        // output is written as UTF-8.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        logger.log("Buffered reader created.");
        // A new factory and pool are built on every invocation, so the pool's limit of 10
        // connections applies per call, not across calls; the pool is stopped when the call ends.
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(System.getenv().getOrDefault("BROKER_URL", "ssl://broker.example:443"));
        logger.log("Connection factory.\n");

        connectionFactory.setUserName("admin");
        connectionFactory.setPassword("<BROKER_PASSWORD>");

        PooledConnectionFactory pooledConnectionFactory = new PooledConnectionFactory();
        pooledConnectionFactory.setConnectionFactory(connectionFactory);
        pooledConnectionFactory.setMaxConnections(10);
        logger.log("Connection pool.\n");

        try {
            // A top-level value that is not a JSON object, such as an array, fails this cast and
            // is reported as a 400.
            JSONObject event = (JSONObject) parser.parse(reader);

            Connection producerConnection = pooledConnectionFactory.createConnection();
            producerConnection.start();
            logger.log("Connection started.\n");

            // Non-transacted, so each send takes effect without a commit.
            Session producerSession = producerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            logger.log("Session acknowledged.\n");

            Topic producerDestination = producerSession.createTopic("MyTopic");
            logger.log("Topic created.\n");

            MessageProducer producer = producerSession.createProducer(producerDestination);
            // Non-persistent messages on a topic reach only subscribers connected when the message
            // is sent.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            logger.log("Producer created.\n");

            // Re-serialises the parsed map, so key order may differ from the input.
            String text = event.toString();

            TextMessage producerMessage = producerSession.createTextMessage(text);
            logger.log("Message created.\n");

            producer.send(producerMessage);
            logger.log("Message outbound to RTSBroker.\n");

            JSONObject responseBody = new JSONObject();

            responseBody.put("message", "Message successfully sent.");

            JSONObject headerJson = new JSONObject();

            headerJson.put("x-custom-header", "my custom header value");

            responseJson.put("statusCode", 200);
            responseJson.put("headers", headerJson);
            // The body is a JSON string inside the JSON response, for example
            // "{\"message\":\"Message successfully sent.\"}", not a nested object.
            responseJson.put("body", responseBody.toString());

            // These closes run only on success; after an exception, stopping the pool below
            // closes the connection, and with it the session and producer.
            producer.close();
            producerSession.close();
            producerConnection.close();

            logger.log("Connection closed.\n");
        } catch (Exception e) {
            logger.log(e.getMessage());
            // The error response carries no headers or body, only the status and the exception
            // text.
            responseJson.put("statusCode", 400);
            responseJson.put("exception", e.toString());
        }
        pooledConnectionFactory.stop();

        OutputStreamWriter writer = new OutputStreamWriter(output, "UTF-8");
        writer.write(responseJson.toString());
        // Closing the writer also closes the output stream.
        writer.close();
    }
}
