package com.fendenor.irf;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * Sets a correlation ID that is not held in a local variable, which the IRIS hook cannot follow.
 */
public class ComputedCorrelationIdSender {

    public void send(TextMessage message, int requestNo) throws JMSException {
        message.setJMSCorrelationID("request-" + requestNo);
    }
}
