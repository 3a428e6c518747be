/*
 * Stand-in of the TAFJ message-driven bean that receives the messages IRIS sends.
 */
package com.fendenor.host;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class TafjMessageBean implements MessageListener {

    private int received;

    @Override
    public void onMessage(Message message) {
        try {
            String text = ((TextMessage) message).getText();
            received += text.length();
        } catch (JMSException exp) {
            throw new IllegalStateException(exp);
        }
    }
}
