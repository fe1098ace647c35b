package eu.bratavex.stubs.islookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the lookUp of the information service, a server of another party: a small HTTP
 * server on localhost answering GET /quickSearchProfile?xpath=... by evaluating the XPath on every
 * XML profile of a folder, with the string value of each node found, one a line.
 *
 * <p>Start: java -cp stubs/target/classes eu.bratavex.stubs.islookup.ISLookUpStub PORT PROFILES_FOLDER
 */
public class ISLookUpStub {

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("lookUp at http://localhost:" + server.getAddress().getPort() + " from " + args[1]);
  }

  /** Starts the server on localhost (port 0 takes a free one); stop it with server.stop(0). */
  public static HttpServer start(int port, File profiles) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/quickSearchProfile", exchange -> answer(exchange, profiles));
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, File profiles) throws IOException {
    int status = 200;
    String body;
    try {
      String query = exchange.getRequestURI().getRawQuery();
      if (query == null || !query.startsWith("xpath=")) {
        throw new IllegalArgumentException("missing xpath parameter");
      }
      String xpath = URLDecoder.decode(query.substring("xpath=".length()), StandardCharsets.UTF_8);
      body = String.join("\n", search(xpath, profiles));
    } catch (Exception e) {
      status = 400;
      body = String.valueOf(e.getMessage());
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static List<String> search(String xpath, File profiles) throws Exception {
    List<String> found = new ArrayList<>();
    File[] files = profiles.listFiles((dir, name) -> name.endsWith(".xml"));
    if (files == null) {
      throw new IllegalStateException("no profile folder: " + profiles);
    }
    java.util.Arrays.sort(files);
    for (File file : files) {
      NodeList nodes = (NodeList) XPathFactory.newInstance()
          .newXPath()
          .evaluate(xpath, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file), XPathConstants.NODESET);
      for (int i = 0; i < nodes.getLength(); i++) {
        found.add(nodes.item(i).getTextContent());
      }
    }
    return found;
  }
}
