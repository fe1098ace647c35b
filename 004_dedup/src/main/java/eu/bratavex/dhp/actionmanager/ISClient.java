package eu.bratavex.dhp.actionmanager;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A client of the information service's lookUp, which answers an XPath query over the profiles it
 * holds with the string value of each node found, one a line.
 */
public class ISClient implements Serializable {

  private final String isLookUpUrl;

  public ISClient(final String isLookUpUrl) {
    this.isLookUpUrl = isLookUpUrl;
  }

  /** The path of the latest raw set of an action set: its directory, then the raw set's id. */
  public String getLatestRawsetPath(final String actionSetId) {
    final String set = "//ACTION_SET[@id='" + actionSetId + "']";
    final List<String> found = quickSearchProfile(set + "/@directory | " + set + "/RAW_SETS/LATEST/@id");
    if (found.size() != 2) {
      throw new IllegalStateException("no action set profile with a latest raw set for id: " + actionSetId);
    }
    return found.get(0) + "/" + found.get(1);
  }

  private List<String> quickSearchProfile(final String xpath) {
    final URI uri =
        URI.create(
            isLookUpUrl + "/quickSearchProfile?xpath=" + URLEncoder.encode(xpath, StandardCharsets.UTF_8));
    try {
      final HttpResponse<String> response =
          HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
        throw new IOException("lookUp answered " + response.statusCode() + ": " + response.body());
      }
      return response.body().lines().filter(l -> !l.isBlank()).collect(Collectors.toList());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }
}
