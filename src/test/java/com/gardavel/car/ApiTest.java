/*
 * Checks two GardaVelApi behaviours. In the first, a plain TCP socket on loopback captures the
 * first TLS record the client sends during an https login, and the versions that ClientHello
 * offers are parsed. The second checks that lyrics are empty for a song without any and after the
 * server has stopped.
 */
package com.gardavel.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gardavel.car.api.GardaVelApi;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ApiTest extends AppTestBase {

    @Test
    public void httpsServerIsOfferedTls12AtMost() throws Exception {
        try (ServerSocket tls = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            FutureTask<byte[]> hello = new FutureTask<>(() -> {
                try (Socket s = tls.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] header = new byte[5];
                    in.readFully(header);
                    // A TLS record header is type, two version bytes and a two-byte big-endian
                    // length; the body read here is the handshake message.
                    byte[] record = new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)];
                    in.readFully(record);
                    return record;
                }
            });
            // Accepted on its own thread because login blocks until the handshake fails.
            new Thread(hello).start();
            GardaVelApi api = GardaVelApi.getInstance();
            api.init(app);
            try {
                api.login(app, "https://127.0.0.1:" + tls.getLocalPort(), USER, PASS);
                fail("no TLS server there");
            } catch (Exception e) {
                // The socket closes right after the hello is read, so the handshake fails with an
                // IOException that request wraps with the base URL.
                assertTrue(e.getMessage(), e.getMessage().startsWith("无法连接服务器 https://127.0.0.1:"));
            }
            List<Integer> versions = offeredVersions(hello.get(10, TimeUnit.SECONDS));
            // 0x0303 is TLS 1.2 in the TLS standard and must be offered; 0x0304, TLS 1.3, must not
            // be.
            assertTrue(versions.toString(), versions.contains(0x0303));
            assertFalse(versions.toString(), versions.contains(0x0304));
        }
    }

    /** The versions a ClientHello offers: its supported_versions extension, else client_version. */
    private static List<Integer> offeredVersions(byte[] hello) {
        ByteBuffer b = ByteBuffer.wrap(hello);
        // Skips the one-byte handshake type and three-byte length to reach client_version.
        b.position(4);                            // handshake type and length
        int clientVersion = b.getShort() & 0xffff;
        skip(b, 32);                              // random
        skip(b, b.get() & 0xff);                  // session id
        skip(b, b.getShort() & 0xffff);           // cipher suites
        skip(b, b.get() & 0xff);                  // compression methods
        // With no extensions block, end stays 0, the loop is skipped and client_version is
        // returned.
        int end = b.hasRemaining() ? (b.getShort() & 0xffff) + b.position() : 0;
        while (b.position() < end) {
            int type = b.getShort() & 0xffff;
            int length = b.getShort() & 0xffff;
            // Extension 43 is supported_versions; its body is a one-byte byte count followed by
            // two-byte versions.
            if (type == 43) {
                List<Integer> versions = new ArrayList<>();
                // Example: a count of 4 yields two versions, after which n reaches 0.
                for (int n = b.get() & 0xff; n > 0; n -= 2) versions.add(b.getShort() & 0xffff);
                return versions;
            }
            skip(b, length);
        }
        return Collections.singletonList(clientVersion);
    }

    private static void skip(ByteBuffer b, int bytes) {
        b.position(b.position() + bytes);
    }

    @Test
    public void lyricsAreEmptyWhenTheSongHasNoneOrTheServerIsGone() throws Exception {
        saveLogin();
        GardaVelApi api = GardaVelApi.getInstance();
        // Song t2 yields four lyric lines and t3 none; after stop the same call returns empty
        // instead of throwing.
        assertEquals(4, api.getLyrics("t2").size());
        assertTrue(api.getLyrics("t3").isEmpty());
        nas.stop();
        assertTrue(api.getLyrics("t2").isEmpty());
    }
}
