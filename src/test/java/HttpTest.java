/*
 * Runs HttpLoader against a local HttpServer on a free port. The server records the method, body
 * and three headers of each request in lastRequest, and answers by path: text, a PNG, raw bytes, a
 * 302 redirect, a slow body held on a latch, or 404. Each request is polled until isBusy drops,
 * then checked by its result's type: String for text, Image for the PNG, byte[] for octet-stream
 * and the Location URL for a redirect. The last test covers failures, a cancel and a refused
 * connection, after which the loader still works.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpTest {
	private static HttpServer server;
	private static String base;
	/**
	 * One loader serves the whole class; begin is called once in serve.
	 */
	private static final HttpLoader loader = HttpLoader.getInstance();
	/**
	 * Written on the server's thread and read on the test thread, hence volatile.
	 */
	private static volatile String lastRequest;
	/**
	 * Holds the slow reply open until the cancel; stop also counts it down so a waiting handler
	 * can finish.
	 */
	private static final CountDownLatch cancelled = new CountDownLatch(1);

	@BeforeClass
	public static void serve() throws Exception {
		Game.start();
		// Port 0 takes a free port; base is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					String path = exchange.getRequestURI().getPath();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					InputStream in = exchange.getRequestBody();
					// The body is read whole so POST data shows in lastRequest; a GET gives an
					// empty body, hence the two spaces there.
					for (int b; (b = in.read()) >= 0;)
						body.write(b);
					lastRequest = exchange.getRequestMethod() + " " + body + " "
							+ exchange.getRequestHeaders().getFirst("User-agent") + " "
							+ exchange.getRequestHeaders().getFirst("Accept") + " "
							+ exchange.getRequestHeaders().getFirst("X-Game");
					byte[] reply = new byte[0];
					int code = 200;
					if (path.equals("/text")) {
						exchange.getResponseHeaders().set("Content-Type", "text/plain");
						reply = "hello".getBytes();
					} else if (path.equals("/image")) {
						exchange.getResponseHeaders().set("Content-Type", "image/png");
						InputStream png = HttpTest.class.getResourceAsStream("/t.png");
						// The reply is 72 bytes read from /t.png.
						reply = new byte[72];
						png.read(reply);
					} else if (path.equals("/bytes")) {
						exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
						reply = new byte[] { 1, 2, 3 };
					} else if (path.equals("/moved")) {
						exchange.getResponseHeaders().set("Location", base + "/text");
						code = 302;
					} else if (path.equals("/slow")) {
						exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
						// 1000 bytes are declared but only 10 sent and flushed, so the loader
						// reports bytes read while the rest waits on the latch.
						exchange.sendResponseHeaders(200, 1000);
						OutputStream out = exchange.getResponseBody();
						out.write(new byte[10]);
						out.flush();
						cancelled.await();
						out.write(new byte[990]);
						out.close();
						return;
					} else {
						code = 404;
					}
					// A length of -1 tells HttpServer to send no body, used for the empty 302 and
					// 404 replies.
					exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
					exchange.getResponseBody().write(reply);
					exchange.close();
				} catch (Exception e) {
					exchange.close();
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		loader.begin();
	}

	@AfterClass
	public static void stop() {
		cancelled.countDown();
		server.stop(0);
	}

	private static Object fetch(String path, byte[] body) throws Exception {
		// 0 means the request was accepted; the result is read only once the loader is idle.
		assertEquals(0, loader.request(base + path, body));
		idle();
		return loader.getResult();
	}

	private static void idle() throws Exception {
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return !loader.isBusy();
			}
		}, 5000);
	}

	@Test
	public void requestsGiveTextImagesBytesAndRedirects() throws Exception {
		assertEquals("hello", fetch("/text", null));
		// "hello" gives 5 as both content length and bytes read.
		assertEquals(200, loader.getResponseCode());
		assertEquals(5, loader.getContentLength());
		assertEquals(5, loader.getBytesRead());
		assertFalse(loader.isFailed());

		Image image = (Image) fetch("/image", null);
		assertEquals(2, image.getWidth());
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) fetch("/bytes", null));
		// A redirect yields the Location URL rather than the body it points to.
		assertEquals(base + "/text", fetch("/moved", null));
	}

	@Test
	public void postAndHeadersReachTheServer() throws Exception {
		// The user agent and Accept value stay set for later requests, as the second request
		// shows.
		loader.setUserAgent("Program");
		loader.setAccept("text/plain");
		loader.addHeader("X-Game", "1");
		assertEquals("hello", fetch("/text", "score=5".getBytes()));
		// The order is method, body, User-agent, Accept and X-Game.
		assertEquals("POST score=5 Program text/plain 1", lastRequest);
		fetch("/text", null);
		assertEquals("GET  Program text/plain null", lastRequest); // added headers go with one request
	}

	@Test
	public void failuresAndCancelLeaveTheLoaderFailed() throws Exception {
		fetch("/missing", null);
		assertEquals(404, loader.getResponseCode());
		assertTrue(loader.isFailed());

		assertEquals(0, loader.request(base + "/slow", null));
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return loader.getBytesRead() > 0;
			}
		}, 5000);
		// While /slow is still running, a second request is refused with -1.
		assertEquals(-1, loader.request(base + "/text", null)); // busy
		loader.cancel();
		// Opening the latch lets the handler finish; the loader must already have stopped short of
		// 1000 bytes.
		cancelled.countDown();
		idle();
		assertTrue(loader.isFailed());
		assertTrue(loader.getBytesRead() < 1000);

		// A port that was bound and closed has nothing listening, so the connection is refused.
		ServerSocket refused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = refused.getLocalPort();
		refused.close();
		assertEquals(0, loader.request("http://127.0.0.1:" + port + "/text", null));
		idle();
		assertTrue(loader.isFailed());
		// After the failures, the same loader serves a normal request.
		assertEquals("hello", fetch("/text", null)); // and it goes on
	}
}
