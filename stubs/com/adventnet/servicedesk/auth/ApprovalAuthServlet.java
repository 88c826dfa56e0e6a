// Stand-in for the product's sign-in, which is not rebuilt here, and has no passwords: a form takes a
// user's name, signs that user in (session attribute userID) and sends the browser on to the
// session's redirectUrl when there is one.
package com.adventnet.servicedesk.auth;

import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ApprovalAuthServlet extends HttpServlet {
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		showForm(res, "");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		Object userId;
		try {
			userId = DataAccessUtil.getInstance().getValue("SELECT USERID FROM SDUser WHERE NAME = ?", req.getParameter("userName"));
		} catch (Exception e) {
			throw new ServletException(e);
		}
		if (userId == null) {
			showForm(res, "No user has that name.");
			return;
		}
		HttpSession session = req.getSession();
		session.setAttribute("userID", userId);
		String redirectUrl = (String) session.getAttribute("redirectUrl");
		if (redirectUrl == null) {
			showForm(res, "Signed in.");
		} else {
			session.removeAttribute("redirectUrl");
			res.sendRedirect(redirectUrl);
		}
	}

	private void showForm(HttpServletResponse res, String message) throws IOException {
		res.setContentType("text/html;charset=UTF-8");
		res.getWriter().print("<html><body><p>" + message + "</p><form method=\"post\" action=\"/servlet/ApprovalAuthServlet\">"
				+ "<label>User name <input name=\"userName\"></label> <button type=\"submit\">Sign in</button></form></body></html>");
	}
}
