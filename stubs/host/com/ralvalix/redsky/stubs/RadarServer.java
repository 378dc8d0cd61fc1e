// Stand-in for the radar server (radar.weather.gov, https) and the mosaic server
// (radar-host.example, http): one small server that serves the files of a folder. The JVM's proxy
// settings send the app's requests here and its trust store holds this server's certificate, so
// the URLs in the app stay as written.
package com.ralvalix.redsky.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * GET /ridge/RadarImg/PRODUCT/SITE/ lists the folder's .gif names, each in double quotes; GET of a
 * file gives it with its Last-Modified time; GET /redsky/radar/P gives the file P, and HEAD or GET
 * /redsky/radar?path=P its time alone; anything missing is 404.
 */
public final class RadarServer {
	private static RadarServer instance = null;
	private final MockWebServer plain = new MockWebServer();
	private final MockWebServer secure = new MockWebServer();
	private volatile File folder;

	/**
	 * Starts the server once per process, before the app builds its HTTP client, and has it serve
	 * the folder from now on.
	 */
	public static synchronized void serve(File folder) throws Exception {
		if (instance == null) {
			instance = new RadarServer();
			instance.listen();
		}
		instance.folder = folder;
	}

	private void listen() throws Exception {
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("radar.weather.gov").build();
		File trustStore = File.createTempFile("radar", ".p12");
		trustStore.deleteOnExit();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setCertificateEntry("radar", certificate.certificate());
		try (OutputStream out = new FileOutputStream(trustStore)) {
			keyStore.store(out, "radar".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "radar");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		plain.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return answer(request);
			}
		});
		secure.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return answer(request);
			}

			// Every connection opens with a CONNECT, answered, then TLS
			@Override
			public MockResponse peek() {
				return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
			}
		});
		secure.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
		Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
		plain.start();
		secure.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(plain.getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(secure.getPort()));
		// Android sets it; the app sends it as its User-Agent
		System.setProperty("http.agent", "RedSky");
	}

	private MockResponse answer(RecordedRequest request) {
		if (request.getMethod().equals("CONNECT")) {
			return new MockResponse();
		}
		// Through a proxy the request line holds the whole URL
		String target = request.getRequestLine().split(" ")[1];
		if (!target.startsWith("/")) {
			target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
		}
		String path = target.split("\\?", 2)[0];
		String query = target.contains("?") ? target.split("\\?", 2)[1] : "";
		boolean timeOnly = request.getMethod().equals("HEAD");
		try {
			if (path.equals("/redsky/radar") && query.startsWith("path=")) {
				path = URLDecoder.decode(query.substring(5), "UTF-8");
				timeOnly = true;
			} else if (path.startsWith("/redsky/radar/")) {
				path = path.substring("/redsky/radar".length());
			}
			File file = new File(folder, path);
			if (file.isDirectory()) {
				String[] names = file.list();
				Arrays.sort(names);
				StringBuilder listing = new StringBuilder();
				for (String name : names) {
					if (name.endsWith(".gif")) {
						listing.append("<a href=\"").append(name).append("\">").append(name).append("</a>\n");
					}
				}
				return new MockResponse().setBody(listing.toString());
			}
			if (file.isFile()) {
				SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
				MockResponse response = new MockResponse().setHeader("Last-Modified", httpDate.format(new Date(file.lastModified())));
				return timeOnly ? response : response.setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
			}
		} catch (IOException e) {
			return new MockResponse().setResponseCode(500);
		}
		return new MockResponse().setResponseCode(404);
	}
}
