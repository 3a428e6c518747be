/*
 * Stand-in of the IRIS code that sends a request on to TAFJ as a JMS text message, with a
 * correlation ID, to a message-driven bean on another thread.
 */
package com.fendenor.irf;

import com.fendenor.host.StandIn;
import com.fendenor.host.TafjMessageBean;

import java.util.HashMap;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class MessageSender {

    public void send(String body) {
        try {
            String correlationId = UUID.randomUUID().toString();
            TextMessage message = StandIn.of(TextMessage.class, new HashMap<>());
            message.setText(body);
            message.setJMSCorrelationID(correlationId);
            Thread consumer = new Thread(() -> new TafjMessageBean().onMessage(message),
                    Thread.currentThread().getName() + "-mdb");
            consumer.start();
            consumer.join();
        } catch (JMSException | InterruptedException exp) {
            throw new IllegalStateException(exp);
        }
    }
}
