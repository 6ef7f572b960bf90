/*
 * Collects partial templates by file name in a map and turns them into a JSON object, which
 * renderWithPartials passes to the executor as its partials map.
 */
package com.lorroza.developer.templates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class TemplatePartials {

  private Map<String, String> partials = new HashMap<>();

  public void put(String fileName, String content) {
    partials.put(fileName, content);
  }

  public JsonNode toJson() {
    ObjectMapper mapper = new ObjectMapper();
    return mapper.valueToTree(partials);
  }
}
