/*
 * End-to-end tests of the approval link. They run the real webapp in embedded Jetty and drive it
 * over HTTP. Before each test the sdp.db.url property points at a new in-memory H2 database, and
 * DataAccessUtil runs the schema on its first connection before DATA is loaded. Server and test
 * share one JVM, so both read the same database. Results are checked through page text and through
 * direct SQL via DataAccessUtil and POUtil.
 */
package com.adventnet.servicedesk.purchase.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The approval link through the webapp in embedded Jetty, on a new in-memory database each test. */
public class POApprovalActionTest {
	// PO 1: one level, bob approves (k1). PO 2: bob at level 1 (k2), then carol at level 2 (k3).
	private static final String DATA = "INSERT INTO GlobalConfig VALUES ('LicenseExpiry', 'HelpDesk', '2999-12-31');"
			+ "INSERT INTO SDUser VALUES (1, 'alice', 'alice@x', NULL), (2, 'bob', 'bob@x', 1000), (3, 'carol', 'carol@x', NULL), (4, 'dave', NULL, NULL);"
			+ "INSERT INTO SDOrganization (ORGID, NAME, CITY) VALUES (1, 'Acme', 'Springfield');"
			+ "INSERT INTO PurchaseOrder VALUES (1, 'Laptops', 'Dell', 1, 1, 'Dock', 'Accounts'), (2, 'Desks', 'Ikea', 1, 1, NULL, NULL);"
			+ "INSERT INTO PurchaseOrderItem VALUES (1, 1, 'Laptop', 2, 300), (2, 2, 'Desk', 1, 100);"
			+ "INSERT INTO ApprovalLevel VALUES (1, 1), (2, 1), (3, 2);"
			+ "INSERT INTO Purchase_ApprovalLevel VALUES (1, 1), (2, 2), (2, 3);"
			+ "INSERT INTO ApprovalDetails (APPROVALID, approval_level_id, APPROVERID, APPROVAL_KEY) VALUES (1, 1, 2, 'k1'), (2, 2, 2, 'k2'), (3, 3, 3, 'k3');";
	/**
	 * These are text fragments the pages are matched against; OLD_LINK covers both the
	 * PO-no-longer-pending and the wrong-level cases.
	 */
	private static final String ERROR = "could not be approved", OLD_LINK = "no longer valid";
	private static String base;
	/**
	 * This counter gives every test its own database name.
	 */
	private static int databases;
	/**
	 * It records the URL reached after any redirects, so tests can see where a request landed.
	 */
	private URL lastUrl;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 makes the system pick a free port, which is then read back for base.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// This initializer adds JSP support to the webapp context.
		app.addBean(new ServletContextHandler.Initializer(app, new JettyJasperInitializer()));
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/servlet/";
	}

	@Before
	public void storeData() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the short-lived connections
		// DataAccessUtil opens. The new name gives each test a fresh schema run and empty tables.
		System.setProperty("sdp.db.url", "jdbc:h2:mem:test" + ++databases + ";DB_CLOSE_DELAY=-1");
		// A new cookie manager drops any session from the previous test.
		CookieHandler.setDefault(new CookieManager());
		try (Connection con = DataAccessUtil.getInstance().getConnection()) {
			// H2 runs the whole semicolon-separated DATA script in one execute call.
			con.createStatement().execute(DATA);
		}
	}

	private String open(String path, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		if (form != null) {
			// setDoOutput turns the request into a POST that carries the form.
			con.setDoOutput(true);
			con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws on error responses, so every request a test makes must come back
		// as a normal page.
		String body = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		lastUrl = con.getURL();
		return body;
	}

	private String link(String query) throws Exception {
		return open("POApprovalAction?" + query, null);
	}

	private void signIn(String userName) throws Exception {
		open("ApprovalAuthServlet", "userName=" + userName);
	}

	private static void sql(String sql) throws Exception {
		DataAccessUtil.getInstance().update(sql);
	}

	private static Object value(String sql) throws Exception {
		return DataAccessUtil.getInstance().getValue(sql);
	}

	private static String status(long poId) throws Exception {
		return POUtil.getInstance().getPurchaseOrderStatus(poId);
	}

	@Test
	public void viewByKeyShowsThePOAndBothChoices() throws Exception {
		String page = link("module=get&id=1&approval_id=1&KEY=k1");
		// The expected total is 2 × 300 from PO 1's only item.
		assertTrue(page, page.contains("Laptops") && page.contains("$ 600.00") && page.contains("Acme"));
		assertTrue(page.contains("value=\"approve\"") && page.contains("value=\"reject\"") && page.contains("bob@x"));
	}

	@Test
	public void approveByKeyApprovesAfterTheLastLevel() throws Exception {
		assertTrue(link("module=update&id=2&approval_id=2&KEY=k2&approval_status=approve&description=fine").contains("Thank you"));
		// The comment is stored alongside the decision, which makes this value "Approved fine".
		assertEquals("Approved fine", value("SELECT STATUS || ' ' || COMMENTS FROM ApprovalDetails WHERE APPROVALID = 2"));
		// Level 2 is still pending, so updatePOStatus leaves the PO unchanged.
		assertEquals("Pending Approval", status(2));
		link("module=update&id=2&approval_id=3&KEY=k3&approval_status=approve&description=");
		// With no pending approval left, the PO moves to Approved.
		assertEquals("Approved", status(2));
	}

	@Test
	public void rejectNeedsAComment() throws Exception {
		// "+" decodes to a space, and the test expects a rejection with only whitespace as comment
		// to be refused.
		assertTrue(link("module=update&id=1&approval_id=1&KEY=k1&approval_status=reject&description=+").contains(ERROR));
		assertEquals("Pending Approval", status(1));
		link("module=update&id=1&approval_id=1&KEY=k1&approval_status=reject&description=dear");
		assertEquals("Rejected", status(1));
	}

	@Test
	public void widgetGetsJson() throws Exception {
		assertEquals("{\"successmessage\":\"Thank you. Your response has been recorded.\"}",
				link("module=update&id=1&approval_id=1&KEY=k1&approval_status=approve&description=&fromWidget=yes"));
		// Moving PO 2 off its pending status makes the widget call fail, and the approval must
		// stay Pending.
		sql("UPDATE PurchaseOrder SET STATUSID = 4 WHERE PURCHASEORDERID = 2");
		assertTrue(link("module=update&id=2&approval_id=2&KEY=k2&approval_status=approve&description=&FROM=HOME").contains("failuremessage"));
		assertEquals("Pending", value("SELECT STATUS FROM ApprovalDetails WHERE APPROVALID = 2"));
	}

	@Test
	public void withoutKeyOnlyTheSignedInApproverSeesThePO() throws Exception {
		// Signing in posts the user name, and the cookie manager keeps that session for the
		// following links.
		signIn("bob");
		assertTrue(link("module=get&id=1&approval_id=1").contains("Laptops"));
		signIn("dave");
		// User 4 has no approval on PO 1, so the page refuses to show it.
		assertTrue(link("module=get&id=1&approval_id=1").contains("not for the user signed in"));
	}

	@Test
	public void requiresLoginRedirectsToSignInAndBack() throws Exception {
		// With RequiresLogin on, even a link with a key is redirected to sign in first, and after
		// sign-in the user is sent back with the original query.
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'RequiresLogin'");
		link("module=get&id=1&approval_id=1&KEY=k1");
		assertTrue(lastUrl.getPath().endsWith("/ApprovalAuthServlet"));
		signIn("bob");
		assertTrue(lastUrl.getQuery().contains("KEY=k1"));
	}

	@Test
	public void restrictedHelpdeskIsTurnedAway() throws Exception {
		// Each change builds on the ones before it. Deleting the expiry restricts the helpdesk, a
		// past expiry still restricts it, a future expiry lifts the restriction, and Retired
		// restricts it again.
		for (String change : new String[] { "DELETE FROM GlobalConfig WHERE PARAMETER = 'LicenseExpiry'",
				"INSERT INTO GlobalConfig VALUES ('LicenseExpiry', 'HelpDesk', '2020-01-01')",
				"UPDATE GlobalConfig SET PARAMVALUE = '2999-01-01' WHERE PARAMETER = 'LicenseExpiry'",
				"INSERT INTO GlobalConfig VALUES ('Retired', 'HelpDesk', 'true')" }) {
			sql(change);
			assertEquals(change, !change.startsWith("UPDATE"), link("module=get&id=1&approval_id=1&KEY=k1").contains("restricted helpdesk"));
		}
	}

	@Test
	public void validationCodesReachThePage() throws Exception {
		// A limit of 500 is below PO 1's total of 600, which gives 60006.
		sql("UPDATE SDUser SET APPROVAL_LIMIT = 500 WHERE USERID = 2");
		assertTrue(link("module=get&id=1&approval_id=1&KEY=k1").contains("exceeds your approval limit"));
		// This adds a second approval at PO 1's level for user 3, already Approved, so 60001 shows
		// its status.
		sql("INSERT INTO ApprovalDetails VALUES (4, 1, 3, NULL, 'k4', 'Approved', NULL, NULL)");
		assertTrue(link("module=get&id=1&approval_id=4&KEY=k4").contains("already acted on this approval: Approved"));
		// Approval 3 is at level 2 while level 1 is still pending, which gives 60002.
		assertTrue(link("module=get&id=2&approval_id=3&KEY=k3").contains(OLD_LINK));
		// PO 2 leaves Pending Approval, which gives 60000 and the same text.
		sql("UPDATE PurchaseOrder SET STATUSID = 2 WHERE PURCHASEORDERID = 2");
		assertTrue(link("module=get&id=2&approval_id=2&KEY=k2").contains(OLD_LINK));
		// User 2 now owns PO 1 and AllowOwnerAsApprover is not set, which gives 60007.
		sql("UPDATE PurchaseOrder SET OWNERID = 2 WHERE PURCHASEORDERID = 1");
		assertTrue(link("module=get&id=1&approval_id=1&KEY=k1").contains(ERROR));
	}

	@Test
	public void mismatchedOrMissingApprovalIsRefused() throws Exception {
		// The cases are a key of another approval, an approval of another PO, an unknown key and a
		// missing approval id.
		for (String query : new String[] { "id=2&approval_id=2&KEY=k1", "id=2&approval_id=1&KEY=k1", "id=2&approval_id=2&KEY=zz", "id=1&KEY=k1" }) {
			assertTrue(query, link("module=get&" + query).contains("not authorized"));
		}
	}
}
