/*
 * Sends an input stream as a POST body to a remote converter at "/convert" on a configured
 * host:port, with the call's options given as alternating name/value query parameters.
 * processToStreamO builds the URL, streams the body and wraps the open connection in an
 * HTTPContentStream, which reads the response only when first used. That response is accepted only
 * with status 200, no content encoding other than identity, and a Content-Length header.
 * processToBuffer and the convenience methods either collect that result into a byte array or hand
 * back the stream.
 */
package com.dalvaza.converter.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/** Remote interface to the HTTP converter */
public class HTTPRemoteConverter {

	/** Where to connect to. */
	protected final String address;

	/** Additional stream information. */
	public interface ContentStream {
		public InputStream getStream() throws IOException;
		public InputStream getStreamUnsafe();
		public long getStreamLength();
	};
	
	public static class HTTPContentStream implements ContentStream {
		public HTTPContentStream(final HttpURLConnection httpConnection) {
			this.httpConnection = httpConnection;
		}
		protected final HttpURLConnection httpConnection;
		protected int length;
		protected InputStream is;
		protected IOException pending;
		protected RuntimeException refused;
		protected boolean fetched = false;
		/** Fetch the response once; a failure is kept and rethrown on later calls. */
		protected void getResponse() throws IOException {
			// A refusal (unexpected encoding or missing length) is rethrown on every call. An
			// IOException is kept in pending, and the fetched flag stops the response from being
			// read twice.
			if (refused != null) throw refused;
			if (fetched) return;
			fetched = true;
			try {
				int code = httpConnection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("conversion failed: "+httpConnection.getResponseMessage());
				}
				String ce = httpConnection.getContentEncoding();
				if (ce != null && ce.length() != 0 && !ce.equalsIgnoreCase("identity")) {
					throw new RuntimeException("unexpectedly encoded body");
				}
				length = httpConnection.getContentLength();
				is = httpConnection.getInputStream();
				// HttpURLConnection reports -1 when the length is unknown, so the body stream is
				// closed before the call is refused.
				if (length == -1) {
					is.close();
					throw new RuntimeException("unexpectedly missing Content-Length");
				}
			} catch(IOException ex) {
				pending = ex;
				throw pending;
			} catch(RuntimeException ex) {
				refused = ex;
				throw refused;
			}
		}
		@Override
		public InputStream getStream() throws IOException {
			getResponse();
			// After a failed first fetch, is stays null, so later calls rethrow the saved
			// IOException.
			if (is != null) return is;
			throw pending;
		}
		@Override
		public InputStream getStreamUnsafe() {
			try {
				return getStream();
			} catch(IOException ex) {
			}
			// Only an IOException becomes an empty stream here; a refused response still
			// propagates as a RuntimeException.
			return new ByteArrayInputStream(new byte[0]);
		}
		@Override
		public long getStreamLength() {
			try {
				getResponse();
				return length;
			} catch (IOException e) {
			}
			// A length of 0 stands for a failed fetch, which cannot be told apart from an empty
			// body.
			return 0;
		}
	}
	
	/** Constructor */
	public HTTPRemoteConverter(final InetSocketAddress ipaddress) {
		this(ipaddress.getHostString() + ":" + ipaddress.getPort());
	}
	
	/** Constructor */
	public HTTPRemoteConverter(final String address) {
		this.address = address;
	}
	
	/** Build the URL for a call. */
	protected URL buildUrl(Object objects[]) throws MalformedURLException {
		StringBuilder sb = new StringBuilder();
		sb.append("http://");
		sb.append(address);
		sb.append("/convert");
		// Index 0 is preceded by '?', odd indices by '=' and other even indices by '&', so
		// {"mode","ndoc","url","a b"} gives "?mode=ndoc&url=a+b". Each value is encoded from its
		// toString(), so a null element throws NullPointerException.
		for (int i=0; i<objects.length; i++) {
			if (i != 0) {
				if (i%2 == 0) {
					sb.append('&');
				} else {
					sb.append('=');
				}
			} else {
				sb.append('?');
			}
			try {
				sb.append(URLEncoder.encode(objects[i].toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("UTF-8 is broken");
			}
		}
		return new URL(sb.toString());
	}
	
	/** Copy one stream. */
	protected void copyStream(final InputStream ins, final OutputStream outs) throws IOException {
		// Both streams are closed when the copy ends, even on failure, so callers cannot reuse
		// either stream afterwards.
		BufferedInputStream in = new BufferedInputStream(ins);
		BufferedOutputStream out = new BufferedOutputStream(outs);
		try {
			int c;
			while((c=in.read()) != -1) {
				out.write(c);
			}
			out.flush();
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}

	public ContentStream processToStream(final InputStream input, Object... objects) throws IOException {
		return processToStreamO(input, objects);
	}

	public ContentStream processToStream(final ContentStream cs, Object... objects) throws IOException {
		return processToStreamO(cs, objects);
	}
	
	protected ContentStream processToStreamO(final InputStream input, Object[] objects) throws IOException {
		// A size of -1 marks the body length as unknown.
		return processToStreamO(input, -1, objects);
	}

	protected ContentStream processToStreamO(final ContentStream cs, Object[] objects) throws IOException {
		// Arguments are evaluated left to right, so a failed getStream throws before the 0
		// fallback of getStreamLength can be used as a size.
		return processToStreamO(cs.getStream(), (int)cs.getStreamLength(), objects);
	}

	protected ContentStream processToStreamO(final InputStream input, int size, Object[] objects) throws IOException {
		URL url = buildUrl(objects);
		HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
		httpConnection.setRequestMethod("POST");
		httpConnection.setDoOutput(true);
		// With no fixed length (size 0 or -1), HttpURLConnection buffers the whole body before
		// sending it.
		if (size > 0) {
			httpConnection.setFixedLengthStreamingMode(size);
		}
		OutputStream output = httpConnection.getOutputStream();
		try {
			copyStream(input, output);
			output.flush();
		} finally {
			output.close();
		}
		// The request is sent, but the response is not read until the returned stream is used.
		return new HTTPContentStream(httpConnection);
	}
	
	public byte[] processToBuffer(final InputStream input, Object... objects) throws IOException {
		ContentStream cs = processToStreamO(input, objects);
		InputStream is = cs.getStream();
		ByteArrayOutputStream resultOutput = new ByteArrayOutputStream();
		// copyStream closes the response stream once it has been fully read.
		copyStream(is, resultOutput);
		return resultOutput.toByteArray();
	}

	/** Convenience method: convert to ndoc */
	public byte[] convertToNDocBuffer(final InputStream input, final String filename, final long timeout)
	throws IOException {
		// The timeout is sent as its decimal text, for example 5000 becomes "5000".
		return processToBuffer(input,
				"mode", "ndoc",
				"url", filename,
				"timeout", timeout);
	}

	/** Convenience method: convert to ndoc */
	public ContentStream convertToNDocStream(final InputStream input, final String filename, final long timeout) throws IOException {
		return processToStream(input,
				"mode", "ndoc",
				"url", filename,
				"timeout", timeout,
				"noHTTPCompression", "true");
	}

	/** Convenience method: convert to ndoc */
	public ContentStream convertToNDocStream(final ContentStream cs, final String filename, final long timeout) throws IOException {
		return processToStream(cs,
				"mode", "ndoc",
				"url", filename,
				"timeout", timeout,
				"noHTTPCompression", "true");
	}
	
	/** Convenience method: Octree */
	public byte[] processToOctreeBuffer(final InputStream streamCGR, final int depth, final double precision, final int scale)
	throws IOException {
		// The depth, precision and scale values are sent as their toString() text.
		return processToBuffer(streamCGR,
				"mime", "model/dalvaza-CGR-v1",
				"mode", "binary",
				"plugin.octree.maxdepth", depth,
				"plugin.octree.precision", precision,
				"plugin.octree.v_scale", scale);
	}
	
}
