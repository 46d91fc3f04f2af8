/*
 * Converts delivery messages between JSON text and DeliveryMessage objects using the injected
 * Jackson ObjectMapper. Parsing goes through a generic map that DeliveryMessage.fromMap
 * interprets, and stored Message content is read the same way. Jackson's checked exceptions are
 * rethrown as unchecked ones.
 */
package com.atlassian.whisper.delivery.impl.util;

import com.atlassian.whisper.delivery.api.DeliveryMessage;
import com.atlassian.whisper.delivery.impl.Message;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeliveryMessageUtils
{
    private final ObjectMapper objectMapper;

    @Autowired
    public DeliveryMessageUtils(ObjectMapper objectMapper)
    {
        this.objectMapper = objectMapper;
    }

    public DeliveryMessage deliveryMessageFromString(String content)
    {
        try
        {
            // The anonymous TypeReference subclass keeps the generic Map type at runtime, so
            // Jackson yields field names mapped to values rather than a typed bean.
            final TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {};
            final Map<String, Object> jsonMap = objectMapper.readValue(content, typeRef);
            return DeliveryMessage.fromMap(jsonMap);
        }
        catch (IOException e)
        {
            // Malformed or unreadable JSON surfaces as a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    public DeliveryMessage deliveryMessageFromMessage(Message message)
    {
        return deliveryMessageFromString(message.getContent());
    }

    public String deliveryMessageToString(DeliveryMessage deliveryMessage)
    {
        try
        {
            return objectMapper.writeValueAsString(deliveryMessage);
        }
        catch (JsonProcessingException e)
        {
            throw new RuntimeException(e);
        }
    }
}
