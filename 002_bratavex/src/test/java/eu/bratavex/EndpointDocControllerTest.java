/*
 * Starts the full application on a random port and calls GET /endpointdoc through the injected
 * TestRestTemplate, which reads the body as a JSON array of mapping strings. It checks for a 200
 * status, for the endpoint's own mapping and for some mapping on the error path.
 */
package eu.bratavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EndpointDocControllerTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void listsItsOwnMappingAndTheOthers() {
        ResponseEntity<String[]> response = rest.getForEntity("/endpointdoc", String[].class);

        assertEquals(200, response.getStatusCode().value());
        List<String> mappings = Arrays.asList(response.getBody());
        // The whole string must match, so changing the endpoint's method or path fails this check.
        assertTrue(mappings.contains("{GET [/endpointdoc]}"), mappings::toString);
        // the error controller that Spring Boot registers
        assertTrue(mappings.stream().anyMatch(m -> m.contains("/error")), mappings::toString);
    }
}
