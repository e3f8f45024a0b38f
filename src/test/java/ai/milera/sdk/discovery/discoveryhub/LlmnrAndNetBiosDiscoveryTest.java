/*
 * Binds two UDP responders on a second loopback address, one on the LLMNR port and one on the
 * NetBIOS name port. Each answers a single query with a canned record. Both discoveries then run,
 * and the test checks that each one reports its name together with the responder's address. A
 * latch counted down by the two completion callbacks tells the test when to close the sockets, and
 * closing them ends the responder threads.
 */
package ai.milera.sdk.discovery.discoveryhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.milera.sdk.api.MainNetworkTransport;
import ai.milera.sdk.api.PartnerInfo;
import ai.milera.sdk.api.WixiSessionManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import com.renratro.host.Lan;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LlmnrAndNetBiosDiscoveryTest {
  private static final String HOST = "127.0.0.88";

  /** Answers one query on this port: the answer is the query with the QR bit, one answer count, and the record. */
  private static Thread responder(DatagramSocket socket, byte[] record) {
    Thread t = new Thread(() -> {
      try {
        // The buffer holds 512 bytes; after receive, getLength gives the query's actual size, and
        // only those bytes are echoed back.
        DatagramPacket query = new DatagramPacket(new byte[512], 512);
        // Closing the socket at the end of the test makes receive throw. The ignored exception
        // then ends the thread, so join returns.
        socket.receive(query);
        ByteBuffer answer = ByteBuffer.allocate(query.getLength() + record.length)
            .put(query.getData(), 0, query.getLength()).put(record);
        // Absolute puts leave the position at query length plus record length, and that position
        // becomes the length of the datagram sent.
        answer.put(2, (byte) 0x84).putShort(6, (short) 1);
        socket.send(new DatagramPacket(answer.array(), answer.position(), query.getSocketAddress()));
      } catch (Exception ignored) {
      }
    });
    t.start();
    return t;
  }

  @Test
  public void findsTheNamesThatHostsOnTheGatewaysSubnetAnswer() throws Exception {
    Lan.wifi("127.0.0.1");
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = context.getSharedPreferences("llmnr-test", Context.MODE_PRIVATE);
    WixiSessionManager session = new WixiSessionManager(prefs, prefs, new PartnerInfo(), null);
    MainNetworkTransport transport = new MainNetworkTransport(context.getSystemService(ConnectivityManager.class), session);
    // LLMNR: PTR record (name pointer to the question, type 12, class 1, TTL, length) -> "office-pc.local"
    ByteBuffer ptr = ByteBuffer.allocate(64).put(new byte[] {(byte) 0xC0, 12, 0, 12, 0, 1, 0, 0, 0, 30, 0, 17})
        .put((byte) 9).put("office-pc".getBytes(StandardCharsets.US_ASCII)).put((byte) 5)
        .put("local".getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
    // NetBIOS: NBSTAT record with a group name first, then the unique workstation name "PRINTER"
    ByteBuffer nbstat = ByteBuffer.allocate(64).put(new byte[] {(byte) 0xC0, 12, 0, 0x21, 0, 1, 0, 0, 0, 0, 0, 37, 2});
    byte[] group = Arrays.copyOf("WORKGROUP      ".getBytes(StandardCharsets.US_ASCII), 18);
    // Only the first entry has byte 16 set. The expected result lists PRINTER alone, so discovery
    // has to pass over that first entry.
    group[16] = (byte) 0x80;
    nbstat.put(group).put(Arrays.copyOf("PRINTER        ".getBytes(StandardCharsets.US_ASCII), 18));
    DatagramSocket llmnr = new DatagramSocket(new InetSocketAddress(HOST, 5355));
    DatagramSocket bios = new DatagramSocket(new InetSocketAddress(HOST, 137));
    // Arrays.copyOf up to the position trims each 64-byte buffer to the bytes actually written.
    Thread a = responder(llmnr, Arrays.copyOf(ptr.array(), ptr.position()));
    Thread b = responder(bios, Arrays.copyOf(nbstat.array(), nbstat.position()));
    List<String> found = new CopyOnWriteArrayList<>();
    // The latch holds one count per protocol, and each completion callback counts down once.
    CountDownLatch finished = new CountDownLatch(2);
    LlmnrAndNetBiosDiscovery.PublishUpdate done = new LlmnrAndNetBiosDiscovery.PublishUpdate() {
      @Override public void onCompleteLlmnrDiscovery(Boolean success) { finished.countDown(); }
      @Override public void onCompleteNetBiosDiscovery(Boolean success) { finished.countDown(); }
    };

    // The subclass records each found name and its address in found.
    new LlmnrAndNetBiosDiscovery(context, null, transport, done, Executors.newFixedThreadPool(2)) {
      @Override void llmnrDeviceFoundCallback(String name, String ip) { found.add("llmnr " + name + " " + ip); }
      @Override public void biosDeviceFoundCallback(String name, String ip) { found.add("netbios " + name + " " + ip); }
    }.discoverLlmnrAndNetBios();

    // Both completions must arrive within 20 seconds. Only after that are the sockets closed and
    // the responder threads joined.
    assertTrue(finished.await(20, TimeUnit.SECONDS));
    llmnr.close();
    bios.close();
    a.join();
    b.join();
    // Sorting makes the comparison independent of which discovery reported first.
    assertEquals(List.of("llmnr office-pc.local " + HOST, "netbios PRINTER " + HOST),
        found.stream().sorted().collect(java.util.stream.Collectors.toList()));
  }
}
