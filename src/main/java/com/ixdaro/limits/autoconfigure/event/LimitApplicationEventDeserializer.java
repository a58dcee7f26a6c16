/*
 * Turns a JSON object into a limit application event by reading its "type" field and choosing the
 * concrete class from the event provider bean's type map. The provider is fetched from the static
 * application context holder on every call, so that context must be set before any event is
 * deserialized. The JSON is then bound to the chosen class with a separate mapper.
 */
package com.ixdaro.limits.autoconfigure.event;

import com.ixdaro.limits.core.shared.event.ILimitApplicationEvent;
import com.ixdaro.limits.core.shared.services.LimitApplicationEventProvider;
import com.ixdaro.limits.core.shared.services.LimitsApplicationContextProvider;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.util.Map;

public class LimitApplicationEventDeserializer extends JsonDeserializer<ILimitApplicationEvent> {

	@Override
	public ILimitApplicationEvent deserialize(
			final JsonParser parser, final DeserializationContext ctxt
	) throws IOException {
		final Map<String, ILimitApplicationEvent> eventsByType
				= LimitsApplicationContextProvider.getApplicationContext()
				.getBean(LimitApplicationEventProvider.LIMIT_APPLICATION_EVENT_PROVIDER_BEAN, LimitApplicationEventProvider.class)
				.getEventsByType();

		// Reading the whole tree first lets the type be checked before any binding happens; path
		// and asText avoid a null when the field is absent.
		final JsonNode node = parser.getCodec().readTree(parser);
		final String type = node.path("type").asText();
		if (!eventsByType.containsKey(type)) {
			// reportInputMismatch throws a MismatchedInputException, so this return only satisfies
			// the compiler and never yields a value.
			return ctxt.reportInputMismatch(this, "Unknown limit event type: '%s'", type);
		}

		// Only the class of the registered instance is used; the instance itself is not filled in
		// or returned.
		final Class<? extends ILimitApplicationEvent> concreteImplementation
				= eventsByType.get(type).getClass();

		// A fresh mapper with the modules found on the classpath is built per call instead of
		// reusing the parser's codec, so the target class is bound with default settings rather
		// than the calling mapper's configuration.
		final ObjectMapper objectMapper = LimitApplicationEventDeserializer.getIndependentObjectMapper();
		return objectMapper.convertValue(node, concreteImplementation);
	}

	private static ObjectMapper getIndependentObjectMapper() {
		return JsonMapper.builder().findAndAddModules().build();
	}
}
