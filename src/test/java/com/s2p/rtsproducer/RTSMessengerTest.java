/*
 * Tests RTSMessenger's handler end to end against an embedded ActiveMQ broker, started fresh for
 * each test at the address in the BROKER_URL environment variable. Each test subscribes to
 * MyTopic, invokes the handler through the stub Context, then checks the statusCode of the JSON
 * reply and what the subscriber got.
 */
package com.s2p.rtsproducer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RTSMessengerTest {

    private BrokerService broker;
    private Connection connection;
    private MessageConsumer subscriber;

    @Before
    public void startBrokerAndSubscribe() throws Exception {
        broker = new BrokerService();
        // Keeps the broker in memory, so each test starts with no stored messages.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(System.getenv("BROKER_URL"));
        broker.start();
        connection = new ActiveMQConnectionFactory(System.getenv("BROKER_URL")).createConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The subscription must exist before the handler runs, because a non-durable topic
        // consumer only receives messages published after it was created.
        subscriber = session.createConsumer(session.createTopic("MyTopic"));
    }

    @After
    public void stopBroker() throws Exception {
        connection.close();
        broker.stop();
    }

    private JSONObject invoke(String event) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new RTSMessenger().handleRequest(new ByteArrayInputStream(event.getBytes("UTF-8")), output, LambdaHostExample.context());
        return (JSONObject) new JSONParser().parse(output.toString("UTF-8"));
    }

    @Test
    public void publishesTheEventToMyTopic() throws Exception {
        String event = "{\"id\":7,\"tags\":[\"x\",\"y\"]}";
        // json-simple parses whole numbers as Long, hence 200L rather than 200.
        assertEquals(200L, invoke(event).get("statusCode"));
        TextMessage received = (TextMessage) subscriber.receive(5000);
        JSONParser parser = new JSONParser();
        // Comparing parsed objects makes key order and spacing irrelevant.
        assertEquals(parser.parse(event), parser.parse(received.getText()));
        // One client means the handler left none of its own connections open.
        assertEquals("only the subscriber stays connected", 1, broker.getRegionBroker().getClients().length);
    }

    @Test
    public void malformedJsonAnswers400AndSendsNothing() throws Exception {
        assertEquals(400L, invoke("{\"broken\"").get("statusCode"));
        // receive returns null once the one-second wait passes with nothing delivered.
        assertNull(subscriber.receive(1000));
    }
}
