/*
 * Tests HTTPRemoteConverter against an in-process HTTP server on a loopback port picked by the
 * system, which records each request and answers with the fixed ANSWER bytes. Each test gets a
 * fresh server and a converter aimed at it, and the server is stopped after every test. Tests set
 * the mutable fields to steer the handler's status, Content-Encoding and chunking before calling
 * the converter. They then check both what the converter returns and the URI, Content-Length and
 * body that the server saw.
 */
package com.dalvaza.converter.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvaza.converter.http.HTTPRemoteConverter.ContentStream;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HTTPRemoteConverterTest {

	/** One request as the server saw it. */
	record Request(String uri, String contentLength, byte[] body) {}

	static final byte[] ANSWER = "converted".getBytes(UTF_8);

	/**
	 * The handler runs on the server's thread and the test reads from its own thread, so the list
	 * is thread-safe and the settings below are volatile.
	 */
	final List<Request> requests = new CopyOnWriteArrayList<>();
	volatile int status = 200;
	volatile String encoding;
	volatile boolean chunked;
	HttpServer server;
	HTTPRemoteConverter converter;

	@BeforeEach
	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(new Request(exchange.getRequestURI().toString(),
					exchange.getRequestHeaders().getFirst("Content-Length"),
					exchange.getRequestBody().readAllBytes()));
			if (encoding != null) exchange.getResponseHeaders().set("Content-Encoding", encoding);
			// A length of 0 makes the server send a chunked body with no Content-Length header.
			exchange.sendResponseHeaders(status, chunked ? 0 : ANSWER.length);
			exchange.getResponseBody().write(ANSWER);
			exchange.close();
		});
		server.start();
		// Built from the socket address here, while convertsToBuffer builds one from a "host:port"
		// string.
		converter = new HTTPRemoteConverter(server.getAddress());
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	static InputStream input(String text) {
		return new ByteArrayInputStream(text.getBytes(UTF_8));
	}

	@Test
	void convertsToStream() throws IOException {
		ContentStream cs = converter.convertToNDocStream(input("doc"), "my dir/a.doc", 5);
		assertEquals(ANSWER.length, cs.getStreamLength());
		assertArrayEquals(ANSWER, cs.getStream().readAllBytes());
		Request request = requests.get(0);
		// The url value is form-encoded, so "my dir/a.doc" becomes my+dir%2Fa.doc, and the
		// Content-Length of 3 is the byte count of "doc".
		assertEquals("/convert?mode=ndoc&url=my+dir%2Fa.doc&timeout=5&noHTTPCompression=true", request.uri());
		assertEquals("3", request.contentLength());
		assertArrayEquals("doc".getBytes(UTF_8), request.body());
	}

	@Test
	void chainsConversions() throws IOException {
		ContentStream first = converter.convertToNDocStream(input("doc"), "a.doc", 5);
		// A ContentStream from one conversion is fed straight into the next, and its body goes out
		// with a Content-Length equal to the nine bytes of ANSWER.
		ContentStream second = converter.convertToNDocStream(first, "a.ndoc", 5);
		assertArrayEquals(ANSWER, second.getStream().readAllBytes());
		Request request = requests.get(1);
		assertEquals("/convert?mode=ndoc&url=a.ndoc&timeout=5&noHTTPCompression=true", request.uri());
		assertEquals(String.valueOf(ANSWER.length), request.contentLength());
		assertArrayEquals(ANSWER, request.body());
	}

	@Test
	void convertsToBuffer() throws IOException {
		converter = new HTTPRemoteConverter("127.0.0.1:" + server.getAddress().getPort());
		assertArrayEquals(ANSWER, converter.convertToNDocBuffer(input("doc"), "a.doc", 7));
		// The URI from this converter lacks noHTTPCompression, and processToBuffer posts to
		// /convert with no query at all.
		assertEquals("/convert?mode=ndoc&url=a.doc&timeout=7", requests.get(0).uri());
		assertArrayEquals(ANSWER, converter.processToBuffer(input("raw")));
		assertEquals("/convert", requests.get(1).uri());
		assertArrayEquals("raw".getBytes(UTF_8), requests.get(1).body());
	}

	@Test
	void convertsModelToOctree() throws IOException {
		byte[] model = {0, 1, (byte) 0x80, (byte) 0xff};
		assertArrayEquals(ANSWER, converter.processToOctreeBuffer(new ByteArrayInputStream(model), 8, 0.5, 2));
		Request request = requests.get(0);
		// The mime slash is encoded as %2F, and the arguments 8, 0.5 and 2 appear as written.
		assertEquals("/convert?mime=model%2Fdalvaza-CGR-v1&mode=binary&plugin.octree.maxdepth=8"
				+ "&plugin.octree.precision=0.5&plugin.octree.v_scale=2", request.uri());
		assertArrayEquals(model, request.body());
	}

	@Test
	void refusedConversionFailsOnceAndForAll() throws IOException {
		status = 400;
		ContentStream cs = converter.convertToNDocStream(input("doc"), "a.doc", 5);
		// A 400 status does not fail the convert call; it fails the first getStream with the
		// reason phrase. Later calls rethrow the same exception without a new request, while
		// getStreamUnsafe yields an empty stream and the length is 0.
		IOException failure = assertThrows(IOException.class, cs::getStream);
		assertEquals("conversion failed: Bad Request", failure.getMessage());
		assertSame(failure, assertThrows(IOException.class, cs::getStream));
		assertEquals(1, requests.size());
		assertEquals(0, cs.getStreamUnsafe().readAllBytes().length);
		assertEquals(0, cs.getStreamLength());
	}

	@Test
	void refusesEncodedOrUnsizedAnswers() throws IOException {
		encoding = "identity";
		// The identity encoding is accepted, since the body it names is not actually encoded.
		assertArrayEquals(ANSWER, converter.convertToNDocBuffer(input("doc"), "a.doc", 5));
		encoding = "gzip";
		assertRefusedEachTime("unexpectedly encoded body");
		encoding = null;
		chunked = true;
		assertRefusedEachTime("unexpectedly missing Content-Length");
	}

	/**
	 * Expects a RuntimeException with the given message, and the very same object again on a
	 * second getStream call.
	 */
	void assertRefusedEachTime(String message) throws IOException {
		ContentStream cs = converter.convertToNDocStream(input("doc"), "a.doc", 5);
		RuntimeException refusal = assertThrows(RuntimeException.class, cs::getStream);
		assertEquals(message, refusal.getMessage());
		assertSame(refusal, assertThrows(RuntimeException.class, cs::getStream));
	}
}
