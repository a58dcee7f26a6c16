/*
 * Common contract for inter-server events: Jackson sends every deserialization of this interface
 * to the custom deserializer, which dispatches on getType().
 */
package com.ixdaro.solutions.services.event.common;

import com.ixdaro.solutions.services.event.common.deserialize.InterServerApplicationEventDeserializer;

import org.jspecify.annotations.NullMarked;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = InterServerApplicationEventDeserializer.class)
@NullMarked
public interface IInterServerApplicationEvent {
  String getType();
}
