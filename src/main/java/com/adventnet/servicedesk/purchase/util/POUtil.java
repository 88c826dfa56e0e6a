/*
 * Reads and updates purchase orders and their multi-level approvals through DataAccessUtil, mostly
 * with parameterised SQL and, for the object views, with joined SelectQuery objects. Approval runs
 * in two steps: validatePOApproval reports the first rule that fails, then updatePOStatus records
 * the decision and moves the PO to Approved or Rejected. Both steps use the APPROVALS subquery,
 * which ties a PO to its approvals through Purchase_ApprovalLevel and ApprovalLevel, and both use
 * getTotal for the order's value. The class keeps no state besides the shared DataAccessUtil, so
 * its one instance serves every caller.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;

/** Purchase orders and their approvals, each Pending, Approved or Rejected, at levels 1, 2, ... */
public class POUtil {
	private static final POUtil INSTANCE = new POUtil();
	private static final String PENDING = "Pending";
	/**
	 * This is a derived table whose only parameter is the PO id, so every caller passes poId first
	 * and its own parameters after it, in the order their placeholders appear.
	 */
	private static final String APPROVALS = "SELECT a.*, l.level FROM ApprovalDetails a JOIN ApprovalLevel l ON l.id = a.approval_level_id"
			+ " JOIN Purchase_ApprovalLevel pl ON pl.LevelID = l.id WHERE pl.EntityID = ?";
	private final DataAccessUtil db = DataAccessUtil.getInstance();

	public static POUtil getInstance() {
		return INSTANCE;
	}

	public DataObject getPODataObject(Long poId) throws Exception {
		// Only the PurchaseOrder row comes back, with no joined tables.
		return db.get(getPOQuery(poId));
	}

	/** The PO with its approval levels, approvals, items and the items' received lots. */
	public DataObject getPOApprovalInfo(Long poId) throws Exception {
		SelectQuery query = getPOQuery(poId);
		// Each join names a base table that is already in the query, so the order matters:
		// ApprovalLevel must come after Purchase_ApprovalLevel, and PurchaseLot after
		// PurchaseOrderItem. Because the joins are outer joins, a PO with no levels or items still
		// returns its own row.
		join(query, "PurchaseOrder", "Purchase_ApprovalLevel", "PURCHASEORDERID", "EntityID");
		join(query, "Purchase_ApprovalLevel", "ApprovalLevel", "LevelID", "id");
		join(query, "ApprovalLevel", "ApprovalDetails", "id", "approval_level_id");
		join(query, "PurchaseOrder", "PurchaseOrderItem", "PURCHASEORDERID", "PURCHASEORDERID");
		join(query, "PurchaseOrderItem", "PurchaseLot", "PURCHASEORDERITEMID", "PURCHASEORDERITEMID");
		return db.get(query);
	}

	private SelectQuery getPOQuery(Long poId) {
		SelectQuery query = new SelectQueryImpl(new Table("PurchaseOrder"));
		query.addSelectColumn(new Column("PurchaseOrder", "*"));
		// Comparator 0 is the equality the query stub builds, giving PurchaseOrder.PURCHASEORDERID
		// = ? with poId as the parameter.
		query.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0));
		return query;
	}

	private void join(SelectQuery query, String baseTable, String table, String baseColumn, String column) {
		// Join type 1 is an outer join, and the added "*" column brings back every column of the
		// joined table.
		query.addJoin(new Join(baseTable, table, new String[] { baseColumn }, new String[] { column }, 1));
		query.addSelectColumn(new Column(table, "*"));
	}

	public String getPurchaseOrderStatus(Long poId) throws Exception {
		// For an unknown PO the inner lookup gives null, STATUSID = NULL then matches no row, and
		// the result is null rather than an exception.
		return getStatusName((Long) db.getValue("SELECT STATUSID FROM PurchaseOrder WHERE PURCHASEORDERID = ?", poId));
	}

	public String getStatusName(Long statusId) throws Exception {
		return (String) db.getValue("SELECT STATUSNAME FROM PurchaseOrderStatus WHERE STATUSID = ?", statusId);
	}

	/** The PO's columns by name, as notification templates use them. */
	public Map<String, Object> getPurchaseOrderDetails(Long poId) throws Exception {
		// get(0) throws IndexOutOfBoundsException when the PO does not exist.
		return db.query("SELECT * FROM PurchaseOrder WHERE PURCHASEORDERID = ?", poId).get(0);
	}

	public String getUserMailID(String userId) throws Exception {
		// userId arrives as text and is parsed here, so text that is not a number throws
		// NumberFormatException.
		return (String) db.getValue("SELECT EMAILID FROM SDUser WHERE USERID = ?", Long.valueOf(userId));
	}

	public String getRequesterName(Long userId) throws Exception {
		return (String) db.getValue("SELECT NAME FROM SDUser WHERE USERID = ?", userId);
	}

	/** The mail ids of the PO's approvers at that level. */
	public ArrayList getPOApproverMailIDs(Long poId, Long level) throws Exception {
		ArrayList<Object> mailIds = new ArrayList<>();
		// Parameters go in as poId for the subquery first, then level. Approvers with no mail id
		// are skipped, and ordering by APPROVALID keeps the list stable across calls.
		db.query("SELECT u.EMAILID FROM (" + APPROVALS + ") a JOIN SDUser u ON u.USERID = a.APPROVERID WHERE a.level = ?"
				+ " AND u.EMAILID IS NOT NULL ORDER BY a.APPROVALID", poId, level).forEach(row -> mailIds.add(row.get("EMAILID")));
		return mailIds;
	}

	/** The PO's approval in which approverId acts on behalf of oboApproverId, or null. */
	public Long getApprovalId(Long poId, Long approverId, Long oboApproverId) throws Exception {
		// A null oboApproverId makes OBO_APPROVERID = NULL, which is never true in SQL, so such a
		// call always returns null.
		return (Long) db.getValue("SELECT APPROVALID FROM (" + APPROVALS + ") WHERE APPROVERID = ? AND OBO_APPROVERID = ?", poId, approverId, oboApproverId);
	}

	public String checkEmptyValue(Object value) {
		return value == null ? "" : value.toString();
	}

	/** The organization's address parts that are set, joined by the separator. */
	public String getOrgAddress(Hashtable orgDetails, String separator) {
		StringJoiner address = new StringJoiner(separator);
		// The parts keep this fixed order, and a part that is absent adds no separator. For
		// example, with only CITY set and ", " as separator, the result is just that city.
		for (String part : new String[] { "STREET", "CITY", "STATE", "POSTALCODE", "COUNTRY" }) {
			if (orgDetails.get(part) != null) {
				address.add(orgDetails.get(part).toString());
			}
		}
		return address.toString();
	}

	public Boolean isPurchaseApprovalCommentMandatory() throws Exception {
		// A missing setting gives Boolean.valueOf(null), which is false, so comments are then not
		// mandatory.
		return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ApprovalCommentMandatory", "Purchase"));
	}

	/**
	 * The first errorcode that applies: 60007 the approver owns the PO and may not approve it; 60000
	 * the PO is no longer Pending Approval; 60002 the level is not the lowest with an approval
	 * pending; 60006 the PO's total exceeds the approver's limit; 60001, with its status, the
	 * approver's approval at that level is no longer pending.
	 */
	public HashMap<String, Object> validatePOApproval(Long level, Long poId, Long approverId, Long oboApproverId) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		// Status is read before any check. It is null when the approver has no approval at that
		// level, and in that case the last check passes.
		Object status = db.getValue("SELECT STATUS FROM (" + APPROVALS + ") WHERE level = ? AND APPROVERID = ?", poId, level, approverId);
		// A null limit means the approver has no limit, and the limit check is skipped.
		BigDecimal limit = (BigDecimal) db.getValue("SELECT APPROVAL_LIMIT FROM SDUser WHERE USERID = ?", approverId);
		// The checks run in a fixed order and only the first failure is reported, so an owner who
		// may not approve gets 60007 even when the PO is no longer pending.
		if (!canApprovePO(poId.toString(), approverId)) {
			result.put("errorcode", 60007);
		} else if (!"Pending Approval".equals(getPurchaseOrderStatus(poId))) {
			result.put("errorcode", 60000);
		} else if (!level.equals(db.getValue("SELECT CAST(MIN(level) AS BIGINT) FROM (" + APPROVALS + ") WHERE STATUS = ?", poId, PENDING))) {
			result.put("errorcode", 60002);
		} else if (limit != null && getTotal(poId).compareTo(limit) > 0) {
			result.put("errorcode", 60006);
		} else if (status != null && !PENDING.equals(status)) {
			result.put("errorcode", 60001);
			result.put("status", status);
		}
		// An empty map means every check passed.
		return result;
	}

	/** False when the approver owns the PO and the purchase setting AllowOwnerAsApprover is off. */
	public boolean canApprovePO(String poId, Long approverId) throws Exception {
		// If the PO has no owner, getValue returns null, equals is false and approval is allowed.
		// If AllowOwnerAsApprover is missing, parseBoolean(null) is false.
		return !approverId.equals(db.getValue("SELECT OWNERID FROM PurchaseOrder WHERE PURCHASEORDERID = ?", Long.valueOf(poId)))
				|| Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowOwnerAsApprover", "Purchase"));
	}

	/**
	 * Records the decision, the request's description and the time on the approval, approvalId or
	 * else the approver's pending one at that level, if it is pending. Rejected rejects the PO;
	 * Approved approves it once none of its approvals is pending.
	 */
	public void updatePOStatus(Long poId, String status, HttpServletRequest req, Long approverId, boolean fromApprovalLink, Long level,
			Long approvalId) throws Exception {
		// This lookup is used only when the caller gives no approval id. It finds none when the
		// approver has nothing pending at that level, and the update below then changes no row.
		if (approvalId == null) {
			approvalId = (Long) db.getValue("SELECT APPROVALID FROM (" + APPROVALS + ") WHERE level = ? AND APPROVERID = ? AND STATUS = ?",
					poId, level, approverId, PENDING);
		}
		// The STATUS = Pending condition makes a second decision on the same approval change no
		// row, so the PO status moves at most once per approval. This update must run before the
		// pending check, or the approval itself would still count as pending. With levels 1 and 2,
		// approving level 1 leaves level 2 pending and the PO unchanged.
		if (db.update("UPDATE ApprovalDetails SET STATUS = ?, COMMENTS = ?, ACTIONTIME = CURRENT_TIMESTAMP WHERE APPROVALID = ? AND STATUS = ?",
				status, req.getParameter("description"), approvalId, PENDING) > 0
				&& ("Rejected".equals(status) || db.getValue("SELECT 1 FROM (" + APPROVALS + ") WHERE STATUS = ?", poId, PENDING) == null)) {
			// The decision text is used directly as a STATUSNAME. A value with no matching status
			// row makes the subquery null, and STATUSID becomes null.
			db.update("UPDATE PurchaseOrder SET STATUSID = (SELECT STATUSID FROM PurchaseOrderStatus WHERE STATUSNAME = ?) WHERE PURCHASEORDERID = ?",
					status, poId);
		}
	}

	/** Puts on the request what the PO's view shows: PONAME, VENDOR, OWNER, STATUS, ITEMS and TOTAL. */
	public void setPODetails(HttpServletRequest req, String poId, String pageFrom, String mode, Long approverId) throws Exception {
		// This throws if poId is not a number or the PO does not exist.
		Map<String, Object> po = getPurchaseOrderDetails(Long.valueOf(poId));
		req.setAttribute("PONAME", po.get("NAME"));
		req.setAttribute("VENDOR", po.get("VENDOR"));
		req.setAttribute("OWNER", getRequesterName((Long) po.get("OWNERID")));
		req.setAttribute("STATUS", getStatusName((Long) po.get("STATUSID")));
		// The database computes AMOUNT per item as QUANTITY * PRICE, and the items are listed in
		// id order.
		req.setAttribute("ITEMS", db.query("SELECT NAME, QUANTITY, PRICE, QUANTITY * PRICE AS AMOUNT FROM PurchaseOrderItem"
				+ " WHERE PURCHASEORDERID = ? ORDER BY PURCHASEORDERITEMID", Long.valueOf(poId)));
		// This is the same sum the approval-limit check uses, so the total shown and the total
		// checked always agree.
		req.setAttribute("TOTAL", getTotal(Long.valueOf(poId)));
	}

	/** Puts the additional fields of the request's POID on it as ADDITIONAL_FIELDS (LABEL, FIELDVALUE). */
	public void setAdditionalFields(HttpServletRequest req, String mode) throws Exception {
		// The POID request attribute must already hold the id as a String. If it is absent,
		// Long.valueOf(null) throws NumberFormatException.
		req.setAttribute("ADDITIONAL_FIELDS", db.query("SELECT LABEL, FIELDVALUE FROM PurchaseOrderAdditionalField"
				+ " WHERE PURCHASEORDERID = ? ORDER BY LABEL", Long.valueOf((String) req.getAttribute("POID"))));
	}

	private BigDecimal getTotal(Long poId) throws Exception {
		// COALESCE turns a PO with no items into 0 instead of null. Going through toString builds
		// the BigDecimal from whatever numeric type H2 returns; for example, items 2 × 300 and 1 ×
		// 50 give 650.
		return new BigDecimal(db.getValue("SELECT COALESCE(SUM(QUANTITY * PRICE), 0) FROM PurchaseOrderItem WHERE PURCHASEORDERID = ?", poId)
				.toString());
	}
}
