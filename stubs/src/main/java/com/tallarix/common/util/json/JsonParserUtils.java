package com.tallarix.common.util.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Stand-in for the shared library's JSON helper, handing the work to Jackson. JSON objects come
 * back as Map and arrays as Object[].
 */
public class JsonParserUtils {
	private static final JsonParserUtils DEFAULT = new JsonParserUtils();

	private final ObjectMapper mapper = new ObjectMapper()
		.enable(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY);

	public static JsonParserUtils getDefault() {
		return DEFAULT;
	}

	public String serializeJSON(Map<String, Object> map, boolean pretty) throws JsonProcessingException {
		return (pretty ? mapper.writerWithDefaultPrettyPrinter() : mapper.writer()).writeValueAsString(map);
	}

	/**
	 * Text that is not a JSON object throws IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> jsonToMap(String json) {
		try {
			return mapper.readValue(json, Map.class);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Not JSON: " + e.getOriginalMessage(), e);
		}
	}
}
