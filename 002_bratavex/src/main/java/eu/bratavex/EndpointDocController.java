/*
 * Answers GET requests with the request mappings registered in the application, gathered from each
 * injected RequestMappingHandlerMapping bean and returned as a set of their string forms.
 */
package eu.bratavex;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@RestController
public class EndpointDocController {

    /**
     * Spring injects every RequestMappingHandlerMapping bean in the context, and each one
     * contributes its own mappings.
     */
    @Autowired
    private List<RequestMappingHandlerMapping> handlerMappings;

    // Lists the string form of every request mapping known to all handler mappings
    @RequestMapping(value = "/endpointdoc", method = RequestMethod.GET)
    public Set<String> show() {

        // Each bean's mapping keys become a stream of strings, and reduce joins these streams
        // pairwise. If the list is empty, orElseGet gives an empty stream. The Set keeps one copy
        // of any string reported twice.
        return handlerMappings.stream()
                .map(r -> r.getHandlerMethods()
                        .entrySet()
                        .stream()
                        .map(Map.Entry::getKey)
                        .map(RequestMappingInfo::toString))
                .reduce(Stream::concat)
                .orElseGet(Stream::empty)
                .collect(Collectors.toSet());
    }
}
