package com.ixdaro.limits.core.shared.event;

import com.ixdaro.limits.core.shared.services.LimitApplicationEventProvider;
import com.ixdaro.limits.core.shared.services.LimitsApplicationContextProvider;

import java.lang.annotation.Annotation;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.introspect.Annotated;
import tools.jackson.databind.introspect.JacksonAnnotationIntrospector;
import tools.jackson.databind.json.JsonMapper;

/**
 * Deserializer for {@link ILimitApplicationEvent} events using Jackson 3. It uses the type of the
 * event to determine the concrete implementation to deserialize.
 *
 */
@Slf4j
public class LimitApplicationEventJackson3Deserializer extends ValueDeserializer<ILimitApplicationEvent> {

  @Override
  public ILimitApplicationEvent deserialize(final JsonParser p, final DeserializationContext ctxt) {
    log.debug("Deserializing limit event: {}", p.getString());
    // The provider maps each type name to an instance. Only that instance's class is used, to pick
    // the binding target.
    final Map<String, ILimitApplicationEvent> eventsByType = LimitsApplicationContextProvider.getApplicationContext().getBean(LimitApplicationEventProvider.LIMIT_APPLICATION_EVENT_PROVIDER_BEAN, LimitApplicationEventProvider.class).getEventsByType();
    // The whole tree is read first so "type" can be inspected before choosing the class to bind
    // into.
    final JsonNode node = p.objectReadContext().readTree(p);
    log.debug("Deserialized limit event node: {}", node);
    final String type = node.path("type").asString();
    log.debug("Deserializing limit event type: {}", type);
    // An absent or unregistered type ends in an input-mismatch error rather than a null event.
    if (!eventsByType.containsKey(type)) {
      return ctxt.reportInputMismatch(this, "Unknown limit event type: '%s'", type);
    }
    final Class<? extends ILimitApplicationEvent> concreteImplementation = eventsByType.get(type).getClass();
    log.debug("Deserializing limit event implementation: {}", concreteImplementation);

    // A new mapper, with module discovery, is built on every event deserialized.
    final ObjectMapper objectMapper = getIndependentObjectMapper();
    // Binding with the calling mapper would see the interface's JsonDeserialize again and re-enter
    // this deserializer.
    final ILimitApplicationEvent event = objectMapper.convertValue(node, concreteImplementation);
    log.debug("Deserialized limit event: {}", event);
    return event;
  }

  /**
   * It is mandatory to use a distinct {@link ObjectMapper} from the main, deserializer is called
   * from it, and initialising it triggers the deserializers configuration.
   *
   * @return an {@link ObjectMapper} instance independent from the main one.
   */
  private static ObjectMapper getIndependentObjectMapper() {
    return JsonMapper.builder()
        .findAndAddModules()
        .enable(MapperFeature.USE_GETTERS_AS_SETTERS)
        .annotationIntrospector(new IgnoreJsonDeserializeAnnotationIntrospector())
        .build();
  }


  /**
   * This is to handle the infinite recursion Jackson goes through while dealing  with
   * {@link JsonDeserialize} annotation
   *
   */
  private static class IgnoreJsonDeserializeAnnotationIntrospector extends JacksonAnnotationIntrospector {

    @Override
    protected <A extends Annotation> A _findAnnotation(final Annotated ann,
                                                       final Class<A> annoClass) {
      // Hiding this annotation keeps binding of concrete events from being routed back to this
      // deserializer.
      if (annoClass == JsonDeserialize.class) {
        return null; // ignore annotations
      }
      return super._findAnnotation(ann, annoClass);
    }
  }
}
