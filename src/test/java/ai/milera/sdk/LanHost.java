/*
 * Runs a loopback HTTP server for tests and builds SDK objects aimed at it: a transport that
 * treats this server as the gateway, and an API consumer whose base URL is this server. Tests put
 * canned responses into pages before the code under test calls out. They then take each recorded
 * request from requests in arrival order. The server starts in the constructor and runs until
 * close, so every use sits in try-with-resources or a teardown.
 */
package ai.milera.sdk;

import ai.milera.sdk.api.ApiClientExtensionsKt;
import ai.milera.sdk.api.PartnerInfo;
import ai.milera.sdk.api.WixiApi;
import ai.milera.sdk.api.WixiApiConsumer;
import ai.milera.sdk.api.WixiSessionManager;
import ai.milera.sdk.wixicore.WixiNetworkTransport;
import android.content.Context;
import android.content.SharedPreferences;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** A device on this machine's loopback (pages by path) and a transport that treats it as the gateway. */
public class LanHost implements AutoCloseable {
  /**
   * Pages are looked up by the request path alone, so a query string does not change the page. An
   * entry of length two sends no extra header.
   */
  public final Map<String, String[]> pages = new ConcurrentHashMap<>(); // path -> {status, body, header name, value}
  /** Each request received: its headers and body. */
  public final BlockingQueue<Map.Entry<Headers, String>> requests = new LinkedBlockingQueue<>();
  public final HttpServer server;
  public final String address;

  public LanHost() throws IOException {
    // Port 0 lets the system pick a free port, which is read back into address once the server is
    // up. A backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] request = exchange.getRequestBody().readAllBytes();
      // The request is queued before any response is written, so a test that has received an
      // answer can already find the request in the queue.
      requests.add(new AbstractMap.SimpleEntry<>(exchange.getRequestHeaders(), new String(request, StandardCharsets.UTF_8)));
      String[] page = pages.get(exchange.getRequestURI().getPath());
      if (page == null) page = new String[] {"404", "not found"};
      if (page.length > 2) exchange.getResponseHeaders().add(page[2], page[3]);
      byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
      // An empty body gives length 0, which HttpServer treats as a chunked response. Closing the
      // stream with nothing written ends that response.
      exchange.sendResponseHeaders(Integer.parseInt(page[0]), body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    address = "127.0.0.1:" + server.getAddress().getPort();
  }

  public static WixiSessionManager sessionManager(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("lan-host", Context.MODE_PRIVATE);
    // The same preferences file fills both preference arguments, so a test can seed values under
    // "lan-host" before the session is built.
    return new WixiSessionManager(prefs, prefs, new PartnerInfo(), null);
  }

  public WixiNetworkTransport transport(Context context) {
    OkHttpClient client = new OkHttpClient();
    return new WixiNetworkTransport(sessionManager(context)) {
      @Override public boolean hasTransport() { return true; }
      @Override public String getLocalIpAddress() { return "127.0.0.1"; }
      @Override public String getLocalDnsServer() { return "127.0.0.1"; }
      @Override public List<String> getLocalDnsServers() { return Collections.singletonList("127.0.0.1"); }
      // The address carries the port, so gateway requests reach this server and not port 80.
      @Override public String getGatewayIp() { return address; }
      @Override public boolean checkWifiConnectedAndInternetAvailable() { return true; }
      @Override public OkHttpClient getOkHttpClient() { return client; }
      @Override public OkHttpClient getBinaryOkHttpClient() { return client; }
      @Override public OkHttpClient getApiOkHttpClient() { return client; }
    };
  }

  /** A consumer whose cloud API is this host, with the SDK's headers and Gson bodies. */
  public WixiApiConsumer apiConsumer(Context context) {
    WixiSessionManager session = sessionManager(context);
    OkHttpClient client = ApiClientExtensionsKt.addHeadersAndLoggerForApi(new OkHttpClient.Builder(), session).build();
    // Retrofit requires the base URL to end with a slash.
    WixiApi api = new Retrofit.Builder().baseUrl("http://" + address + "/").client(client)
        .addConverterFactory(GsonConverterFactory.create()).build().create(WixiApi.class);
    return new WixiApiConsumer(api, transport(context), session, (code, category, message) -> { }, context);
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
