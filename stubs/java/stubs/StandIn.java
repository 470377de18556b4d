/*
 * Stand-in for the remote data service and the remote app-info service, not the real ones: one
 * loopback HTTP server (127.0.0.1) with /DataTransmissionPort (SOAP, DataPort) and
 * /xlappserver/appInfoSelectServer1 (Hessian, UserLogAPI), both from the data file stubs/data.json.
 * Alone:  mvn -q test-compile exec:java -Dexec.mainClass=stubs.StandIn -Dexec.classpathScope=test -Dexec.arguments=8099
 * (the port goes in exec.arguments: exec.args would reach the build's npm step too).
 */
package stubs;

import com.caucho.hessian.server.HessianSkeleton;
import com.solmerex.app.xldzxr.service.UserLogAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandIn {

	public static final String DATA_PATH = "/DataTransmissionPort";
	public static final String APP_INFO_PATH = "/xlappserver/appInfoSelectServer1";

	private static String base;
	private static DataPort dataPort;

	/** The app-info service: READ-VERSIONNO answers the version of the data file. */
	static final class AppInfo implements UserLogAPI {
		private final Data data;

		AppInfo(Data data) {
			this.data = data;
		}

		@Override
		public Map<String, Object> invokeService(Map<String, Object> form) {
			Map<String, Object> reply = new HashMap<String, Object>();
			if ("READ-VERSIONNO".equals(form.get("JUDGEMETHOD"))) {
				reply.put("ERRORCODE", "0000");
				reply.put("VERSIONNO", data.versionNo);
				reply.put("VERSIONTEXT", data.versionText);
			} else {
				reply.put("ERRORCODE", "0001");
			}
			return reply;
		}
	}

	public static void main(String[] args) throws Exception {
		String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("data service:     " + url + DATA_PATH);
		System.out.println("app-info service: " + url + APP_INFO_PATH);
	}

	/**
	 * Starts the stand-in once on a free loopback port and points the app at it (the system
	 * properties dataservice.url and appinfo.url); returns its base URL.
	 */
	public static synchronized String startOnce() throws Exception {
		if (base == null) {
			base = start(0);
			System.setProperty("dataservice.url", base + DATA_PATH);
			System.setProperty("appinfo.url", base + APP_INFO_PATH);
		}
		return base;
	}

	/** The running data service's reply document to the method with these arguments, for tests to expect. */
	public static String answer(String method, Map<String, String> args) throws Exception {
		return dataPort.answer(method, args);
	}

	private static String start(int port) throws Exception {
		Data data = new Data(Paths.get("stubs", "data.json"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		dataPort = new DataPort(data);
		server.createContext(DATA_PATH, dataPort);
		// Hessian finds its serializers through the thread's class loader; the server's threads
		// are made by this one and keep it
		ClassLoader caller = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(StandIn.class.getClassLoader());
		try {
			HessianSkeleton appInfo = new HessianSkeleton(new AppInfo(data), UserLogAPI.class);
			server.createContext(APP_INFO_PATH, exchange -> {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					appInfo.invoke(exchange.getRequestBody(), out);
				} catch (Exception e) {
					reply(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
					return;
				}
				reply(exchange, 200, "x-application/hessian", out.toByteArray());
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		} finally {
			Thread.currentThread().setContextClassLoader(caller);
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
