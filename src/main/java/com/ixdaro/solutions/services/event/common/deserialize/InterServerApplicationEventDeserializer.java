/*
 * Turns JSON into a concrete event: it reads the input as a tree, takes the text of its "type"
 * field, and finds the prototype event registered under that type in the event provider bean. It
 * then converts the tree into the prototype's runtime class with a separate mapper that sees no
 * annotations, so the interface's JsonDeserialize does not route back here. Each call reads the
 * static application context, so that context must be set before the first event is deserialized.
 */
package com.ixdaro.solutions.services.event.common.deserialize;

import com.ixdaro.solutions.services.event.common.IInterServerApplicationEvent;
import com.ixdaro.solutions.services.event.common.spring.InterServerEventProvider;
import com.ixdaro.solutions.services.event.common.spring.InterServerEventServiceApplicationContextProvider;

import java.lang.annotation.Annotation;
import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.introspect.Annotated;
import tools.jackson.databind.introspect.JacksonAnnotationIntrospector;
import tools.jackson.databind.json.JsonMapper;

/**
 * Deserializes an {@link IInterServerApplicationEvent} into the concrete implementation
 * registered for its {@code type} in the {@link InterServerEventProvider}.
 */
@NullMarked
public class InterServerApplicationEventDeserializer
    extends ValueDeserializer<IInterServerApplicationEvent> {

  @Override
  public IInterServerApplicationEvent deserialize(JsonParser p, DeserializationContext ctxt) {
    // Fetched by bean name on every call; a null static context here fails the whole
    // deserialization.
    final Map<String, IInterServerApplicationEvent> eventsByType =
        InterServerEventServiceApplicationContextProvider.getApplicationContext()
            .getBean(InterServerEventProvider.INTER_SERVER_EVENT_PROVIDER_BEAN,
                InterServerEventProvider.class)
            .getEventsByType();
    final JsonNode node = p.objectReadContext().readTree(p);
    String type = node.path("type").asString();
    if (!eventsByType.containsKey(type)) {
      // reportInputMismatch throws a mismatch exception, so this return never completes normally
      // for an unknown type.
      return ctxt.reportInputMismatch(this, "Unknown inter-server event type: '%s'", type);
    }
    // Only the prototype's class is used; the registered instance itself is never returned or
    // modified.
    final var concreteImplementation = eventsByType.get(type).getClass();

    // A new mapper is built on each call, with modules found on the classpath.
    final ObjectMapper objectMapper = getIndependentObjectMapper();
    return objectMapper.convertValue(node, concreteImplementation);
  }

  private static ObjectMapper getIndependentObjectMapper() {
    /* This independent ObjectMapper allows extending another class with the {@code JsonDeserialize} annotation,
    while not resulting in infinite recursion by calling the extended class's deserializer.
    */
    return JsonMapper.builder()
        .findAndAddModules()
        .annotationIntrospector(new IgnoreJsonDeserializerAnnotationIntrospector())
        .build();
  }

  public static class IgnoreJsonDeserializerAnnotationIntrospector
      extends JacksonAnnotationIntrospector {

    /**
     * Returning null for every lookup hides all annotations, not only JsonDeserialize, so the
     * target class is bound by default bean rules.
     */
    @Override
    protected <A extends Annotation> @Nullable A _findAnnotation(
        final Annotated ann,
        final Class<A> annoClass) {
      // We override everything to make it null.
      return null;
    }
  }
}
