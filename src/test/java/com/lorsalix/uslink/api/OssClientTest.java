package com.lorsalix.uslink.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.stubs.host.HostServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * OssClient against the object-store stand-in: upload, check, download, list (paged) and delete,
 * signed as ProfileEditAct signs its avatar upload.
 */
@RunWith(RobolectricTestRunner.class)
public class OssClientTest {

    private static final String ID = "YOUR_ACCESS_KEY_ID";
    private static final String SECRET = "YOUR_ACCESS_KEY_SECRET";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        HostServer.start();
        HostServer.reset();
    }

    @Test
    public void uploadsChecksDownloadsListsAndDeletes() throws Exception {
        String end = AppConfig.ossBaseUrl;
        String bucket = AppConfig.domainPrefix;
        byte[] picture = "头像 bytes \u0000\u00ff".getBytes(StandardCharsets.UTF_8);
        File local = tmp.newFile("a.jpg");
        Files.write(local.toPath(), picture);

        ArrayList<String> keys = new ArrayList<>(Arrays.asList("test/a.jpg", "test/b.jpg", "test/c.jpg", "test/d/e.jpg"));
        for (String key : keys) {
            OssClient.ObjectInfo info = OssClient.uploadFile(end, bucket, ID, SECRET, true, key, local.getPath(), null);
            assertEquals(key, info.key);
            assertNotNull(info.etag);
        }
        Files.write(local.toPath(), "other".getBytes(StandardCharsets.UTF_8));
        OssClient.uploadFile(end, bucket, ID, SECRET, true, "UsLink/img/x.png", local.getPath(), null);

        OssClient.ObjectInfo head = OssClient.existObject(end, bucket, ID, SECRET, true, "test/a.jpg");
        assertNotNull(head);
        assertNull(OssClient.existObject(end, bucket, ID, SECRET, true, "test/none.jpg"));

        ByteBuffer buffer = OssClient.downloadBuffer(end, bucket, ID, SECRET, true, "test/b.jpg", null);
        byte[] got = new byte[buffer.remaining()];
        buffer.get(got);
        assertArrayEquals(picture, got);

        File copy = new File(tmp.getRoot(), "copy.jpg");
        OssClient.ObjectInfo down = OssClient.downloadFile(end, bucket, ID, SECRET, true, "test/c.jpg", copy.getPath(), null);
        assertArrayEquals(picture, Files.readAllBytes(copy.toPath()));
        assertEquals(head.etag, down.etag);

        // two keys a page, so the listing takes NextMarker twice
        TreeSet<String> listed = OssClient.listObjects(end, bucket, ID, SECRET, true, "?prefix=test/&max-keys=2", true);
        assertEquals(new TreeSet<>(keys), listed);

        OssClient.deleteObjects(end, bucket, ID, SECRET, true, new ArrayList<>(keys.subList(0, 3)));
        assertNull(OssClient.existObject(end, bucket, ID, SECRET, true, "test/a.jpg"));
        assertEquals(new TreeSet<>(Arrays.asList("test/d/e.jpg")),
                OssClient.listObjects(end, bucket, ID, SECRET, true, "?prefix=test/", true));
        assertTrue(HostServer.oss().contains("UsLink/img/x.png"));
        assertFalse(HostServer.oss().contains("test/b.jpg"));
    }

    @Test
    public void uploadSendsTheFileWhileReadingIt() throws Exception {
        File big = tmp.newFile("big.bin");
        Files.write(big.toPath(), new byte[300_000]); // three reads of 100 KB
        CountDownLatch reached = new CountDownLatch(1);
        AtomicInteger received = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            reached.countDown();
            received.set(ex.getRequestBody().readAllBytes().length);
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        AtomicBoolean sentBeforeDone = new AtomicBoolean();
        try {
            OssClient.uploadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/", "b", ID, SECRET, true, "big.bin",
                    big.getPath(), new OssClient.ProgressListener() {
                        @Override
                        public boolean onProgress(long done, long total) {
                            if (done == 100 * 1024)
                                sentBeforeDone.set(await(reached));
                            return true;
                        }

                        @Override
                        public void onStateChanged(int state) {
                        }
                    });
        } finally {
            server.stop(0);
        }
        assertTrue(sentBeforeDone.get());
        assertEquals(300_000, received.get());
    }

    private static boolean await(CountDownLatch latch) {
        try {
            return latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }
}
