<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.adventnet.servicedesk.utils.ResourcesUtil,com.manageengine.servicedesk.security.SecurityUtil" %>
<%!
	String h(Object value) {
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	String at(ServletRequest request, String name) {
		return h(request.getAttribute(name));
	}
%>
<%
	String nonce = SecurityUtil.getInstance().getCSPNonce(request);
	String currency = at(request, "currency") + " ";
%>
<html>
<head>
<title>Purchase order <%= at(request, "PONAME") %></title>
<script src="/scripts/IncludeSDPScripts.js"></script>
<script nonce="<%= nonce %>">includeSDPStyle('', '/style/style.css', '5500');</script>
</head>
<body>
<h2><%= at(request, "ORG_NAME") %></h2>
<p><% for (String line : at(request, "ORG_ADDRESS").split("##")) { %><%= line %><br><% } %>
Email: <%= at(request, "EMAILID") %>, Location: <%= at(request, "LOCATION") %>, Phone: <%= at(request, "LANDLINE") %>,
Mobile: <%= at(request, "MOBILE") %>, Fax: <%= at(request, "FAX") %>, Web: <%= at(request, "WEB_URL") %></p>

<h3>Purchase order #<%= at(request, "POID") %>: <%= at(request, "PONAME") %></h3>
<p>Vendor: <%= at(request, "VENDOR") %><br>Owner: <%= at(request, "OWNER") %><br>Status: <%= at(request, "STATUS") %>
<br>Approver: <%= at(request, "APPROVEDBY") %><br>Notified: <%= at(request, "PO_OWNER_MAILIDS") %></p>
<p><% for (Map<String, Object> field : (List<Map<String, Object>>) request.getAttribute("ADDITIONAL_FIELDS")) { %>
<%= h(field.get("LABEL")) %>: <%= h(field.get("FIELDVALUE")) %><br><% } %></p>
<table class="items">
<tr><th>Item</th><th>Quantity</th><th>Price</th><th>Amount</th></tr>
<% for (Map<String, Object> item : (List<Map<String, Object>>) request.getAttribute("ITEMS")) { %>
<tr><td><%= h(item.get("NAME")) %></td><td><%= item.get("QUANTITY") %></td><td><%= currency + item.get("PRICE") %></td><td><%= currency + item.get("AMOUNT") %></td></tr>
<% } %>
<tr><th colspan="3">Total</th><th><%= currency + at(request, "TOTAL") %></th></tr>
</table>
<p>Ship to: <%= at(request, "shippingAddress") %><br>Bill to: <%= at(request, "billingAddress") %></p>

<% if (request.getAttribute("APPROVER_EXCEEDS_LIMIT") != null) { %><p class="notice">The total exceeds your approval limit.</p><% } %>
<% if (request.getAttribute("errorcode") != null) { %><p class="notice">You have already acted on this approval: <%= at(request, "approvalstatus") %></p><% } %>
<% if (request.getAttribute("isPendingApproval") != null) { %>
<form method="post" action="/servlet/POApprovalAction">
<input type="hidden" name="module" value="update">
<% for (String[] field : new String[][] { { "approval_id", "approval_id" }, { "id", "POID" }, { "KEY", "KEY" }, { "approval_level_id", "approval_level_id" }, { "fromWidget", "fromWidget" } }) {
	if (request.getAttribute(field[1]) != null) { %><input type="hidden" name="<%= field[0] %>" value="<%= at(request, field[1]) %>">
<% } } %>
<p>Comments<br><textarea name="description" rows="3" cols="60"></textarea></p>
<p><button type="submit" name="approval_status" value="approve">Approve</button> <%= at(request, "mailSubjectApproved") %></p>
<p><button type="submit" name="approval_status" value="reject">Reject</button> <%= at(request, "mailSubjectRejected") %></p>
</form>
<% } %>
<button id="close"><%= h(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.close")) %></button>
<script nonce="<%= nonce %>">document.getElementById('close').onclick = function () { window.close(); };</script>
</body>
</html>
