/*
 * Launches a separate Java process that serves the ucid endpoints on the port of the configured
 * URL, and waits until that port accepts connections. Each test then calls the real clients
 * against it. The tests cover sign-in, caching in the session, the order in which a token is
 * looked up, the auth filter's redirects and exclusions, menu HTML, saving and reading properties,
 * and the caching of the admin token. All tests share the one process, which is destroyed after
 * the last test.
 */
package com.fenrifen.ucid.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.apache.commons.httpclient.NameValuePair;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.fenrifen.common.util.UtilProperties;
import com.fenrifen.common.util.UtilRest;
import com.fenrifen.ucid.SSOUtils;

/**
 * Runs the ucid clients against the ucid stand-in of stubs/ucid, started here on the port
 * that the test sysconf.properties names.
 */
public class UcidClientTest {

	private static final String URL = UtilProperties.getVariable("menu.ucid.url");
	private static Process stub;

	@BeforeClass
	public static void startStub() throws Exception {
		// The configured URL must carry an explicit port, because getPort returns -1 when it has
		// none.
		int port = new java.net.URL(URL).getPort();
		// The stub source file is run directly with this JVM's own launcher, and its path is
		// resolved against the test working directory. inheritIO sends the stub's output into the
		// test log.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/ucid/UcidStub.java",
				String.valueOf(port)).inheritIO().start();
		// Tries a connection every 100 ms. It rethrows the last connection error after about 30 s
		// of retries, or at once if the process has already exited.
		for (int i = 0;; i++) {
			try {
				new Socket("localhost", port).close();
				break;
			} catch (Exception e) {
				if (i == 300 || !stub.isAlive()) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopStub() {
		// Ends the shared process once after all tests have run, not after each one.
		stub.destroy();
	}

	/**
	 * URL is joined without a separator, so the configured value must end with a slash; the token
	 * is read from data.token in the JSON reply.
	 */
	private static String signIn(String user, String password) {
		return UtilRest.post(URL + "app/authorize", new NameValuePair("user", user), new NameValuePair("password", password))
				.getJSONObject("data").getString("token");
	}

	/** The sockets that this JVM holds open (Linux). */
	private static long openSockets() {
		long n = 0;
		// Each descriptor links to a target such as "socket:[…]". Only those targets count toward
		// the total.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// A descriptor can close between listing and reading, and that IOException is
				// skipped.
				n += Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:") ? 1 : 0;
			} catch (IOException closed) {
			}
		}
		return n;
	}

	private static MockHttpServletRequest withToken(String token) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/app/orders");
		req.addParameter(SSOClient.CUR_TOKEN, token);
		return req;
	}

	@Test
	public void signInCheck() {
		String token = signIn("alice", "alice-secret");
		MockHttpServletRequest req = withToken(token);
		// Snapshot taken before the lookups, so the check further down shows that getLogin leaves
		// no sockets open.
		long open = openSockets();
		UserDTO user = SSOClient.getLogin(req);
		assertEquals("alice", user.getUser());
		assertEquals("Alice Wang", user.getContactName());
		assertEquals("alice@example.com", user.getEmail());
		assertEquals(Integer.valueOf(42), user.getSubjectId());
		assertEquals(Integer.valueOf(2), user.getLevel());
		assertEquals(Integer.valueOf(7), user.getExt());
		assertEquals("Example Trading", user.getCompanyName());
		// A successful getLogin stores both the user object and the token in the session.
		assertSame(user, req.getSession().getAttribute(SSOClient.CUR_USER));
		assertEquals(token, req.getSession().getAttribute(SSOClient.CUR_TOKEN));
		assertNull(SSOClient.getLogin(withToken("wrong")));
		assertTrue(openSockets() <= open);
		assertNull(SSOClient.getLogin(new MockHttpServletRequest()));

		// Token precedence: a CUR_JSESSIONID parameter wins over a CUR_TOKEN parameter, and that
		// wins over the session attribute.
		MockHttpServletRequest order = withToken("param");
		order.getSession().setAttribute(SSOClient.CUR_TOKEN, "session");
		assertEquals("param", SSOClient.getToken(order));
		order.addParameter(SSOClient.CUR_JSESSIONID, "jsession");
		assertEquals("jsession", SSOClient.getToken(order));
		order.removeParameter(SSOClient.CUR_JSESSIONID);
		order.removeParameter(SSOClient.CUR_TOKEN);
		assertEquals("session", SSOClient.getToken(order));

		SSOUtils utils = new SSOUtils();
		// This request already holds the cached user in its session.
		assertTrue(utils.isLogin(req));
		assertTrue(utils.isLogin(withToken(token)));
		assertFalse(utils.isLogin(withToken("wrong")));
	}

	@Test
	public void loginFilter() throws Exception {
		AuthFilter filter = new AuthFilter();
		MockFilterConfig config = new MockFilterConfig();
		// Exclusions are comma-separated path prefixes.
		config.addInitParameter("exclude", "/static/,/public/");
		filter.init(config);

		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/app/orders");
		req.addParameter("id", "5");
		req.addParameter("code", "c1");
		req.addParameter("state", "s1");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(req, resp, chain);
		// A null chain request means the filter stopped the request instead of passing it on.
		assertNull(chain.getRequest());
		// The original URL is encoded into url= without code and state, while code and state are
		// appended as separate parameters. For example, id=5 ends up inside url=, and c1 and s1
		// follow it.
		assertEquals(URL + "app/login?url=" + URLEncoder.encode("http://localhost/app/orders?id=5", "UTF-8")
				+ "&code=c1&state=s1", resp.getRedirectedUrl());

		chain = new MockFilterChain();
		req = new MockHttpServletRequest("GET", "/public/a.css");
		// Exclusion matching uses the servlet path, so the next request fails despite its /public/
		// URI.
		req.setServletPath("/public/a.css");
		filter.doFilter(req, new MockHttpServletResponse(), chain);
		assertNotNull(chain.getRequest());
		chain = new MockFilterChain();
		req = new MockHttpServletRequest("GET", "/public/../app/orders");
		req.setServletPath("/app/orders");
		filter.doFilter(req, new MockHttpServletResponse(), chain);
		assertNull(chain.getRequest());
		chain = new MockFilterChain();
		filter.doFilter(withToken(signIn("alice", "alice-secret")), new MockHttpServletResponse(), chain);
		assertNotNull(chain.getRequest());
	}

	@Test
	public void menuHtml() {
		MockHttpServletRequest req = withToken(signIn("alice", "alice-secret"));
		req.addParameter("currentMenu", "orders");
		req.setAttribute("hiddenMenu", "reports");
		// The currentMenu parameter marks an item as current, and the hiddenMenu request attribute
		// drops an item.
		String menu = MenuClient.ajaxMenuHtml(req);
		assertTrue(menu, menu.contains("<li id=\"menu-orders\" class=\"currentMenu\">"));
		assertTrue(menu, menu.contains("menu-home") && !menu.contains("menu-reports"));
		assertTrue(MenuClient.ajaxScriptHtml(req).contains("\"alice\""));
		assertTrue(MenuClient.ajaxFooterHtml(req).contains("Alice Wang"));
		assertEquals("", MenuClient.ajaxFooterHtml(withToken("wrong")));
	}

	@Test
	public void userProperties() {
		SSOClient.UCID_URL = "";
		String token = signIn("alice", "alice-secret");
		assertTrue(PropertyClient.save("alice", "theme", "dark blue", token));
		MockHttpServletRequest req = new MockHttpServletRequest();
		// This lookup form reads the token from the session under SSOUtils.CUR_TOKEN.
		req.getSession().setAttribute(SSOUtils.CUR_TOKEN, token);
		UserPropertyDTO property = PropertyClient.getProperty("alice", "theme", req);
		assertEquals("dark blue", property.getValue());
		assertEquals("Colour theme of the pages", property.getDescription());
		assertEquals("theme", PropertyClient.getProperties("alice", withToken(token)).get(0).getProperty());

		// A rejected token yields false from save and null from both reads.
		assertFalse(PropertyClient.save("alice", "theme", "x", "wrong"));
		assertNull(PropertyClient.getProperty("alice", "theme", "wrong"));
		assertNull(PropertyClient.getProperties("alice", "wrong"));
	}

	@Test
	public void adminSignIn() {
		String token = AdminClient.auth();
		assertEquals("hqadmin", SSOClient.getLogin(withToken(token)).getUser());
		// assertSame shows that auth() returns the cached token object, while auth(true) fetches a
		// new one.
		assertSame(token, AdminClient.auth());
		String forced = AdminClient.auth(true);
		assertNotEquals(token, forced);
		assertEquals("hqadmin", SSOClient.getLogin(withToken(forced)).getUser());
	}
}
