/*
 * Handles the emailed purchase-order approval link. A GET or POST first blocks retired or
 * license-expired helpdesks and may send users who are not logged in to a login servlet. It then
 * looks up the approver, level, on-behalf approver and partial-receipt flag for the requested PO
 * and approval record, and checks them against the KEY parameter or the logged-in user. Requests
 * with module=get forward to a print-preview JSP filled with PO, mail and organization attributes.
 * Any other module applies an approve or reject, then answers with JSON for widget callers or a
 * small HTML page. Each validation failure throws, and the outer catch renders notApproveMsg as
 * HTML.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.mdh.MDHSettings;
import com.manageengine.mdh.MDHThreadLocal;
import com.manageengine.servicedesk.security.SecurityUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet whose doGet does all the work. It keeps no per-request state in fields, so each request
 * builds its own POUtil and locals.
 */
public final class POApprovalAction extends HttpServlet{
	
	private static Logger logger = Logger.getLogger(POApprovalAction.class.getName());
	public POApprovalAction() throws Exception
	{
		super();
	}
	/**
	 * Sends POST to the same handling as GET, so the approve and reject forms and the plain view
	 * link share one path.
	 */
	public void doPost (HttpServletRequest req, HttpServletResponse res)
	{
		doGet (req, res);
	}
	
	/**
	 * Runs the restricted-helpdesk check, the optional login redirect, approval lookup and
	 * authorization, and then either the view or the update. Each stage writes to the same
	 * PrintWriter, which the catch blocks close after writing an error page.
	 */
	public void doGet (HttpServletRequest req, HttpServletResponse res) 
	{
		res.setCharacterEncoding("UTF-8");
		PrintWriter pout = null;
		String buildNum=SDDataManager.getInstance().getBuildNumber();
		// The per-request CSP nonce is put on every inline script tag built below, so the browser
		// will run those scripts.
		String sdpNonce = SecurityUtil.getInstance().getCSPNonce(req);
		try{
			//MDH helpdesk access
			pout = res.getWriter();
			// Throwing here sends control to the catch below, which writes the restricted-access
			// page and returns.
			if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())==true){
				throw new Exception("Restricted access helpdesk exception");
			}
		}catch(Exception e){
			e.printStackTrace();
			StringBuffer buf = new StringBuffer();
			String msg = "You are trying to access the restricted helpdesk";
			try
			{
				buf.append("<html>");
				buf.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
				buf.append("<script nonce=\""+sdpNonce+"\">var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
				buf.append("<link rel=\"SHORTCUT ICON\" href=\"/favicon.ico?"+buildNum+"\"/>");
				buf.append("<script nonce=\""+sdpNonce+"\">includeSDPStyle('', '/style/style.css', '5500');</script>");
				buf.append("<div>");
				buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
				buf.append("<tr><td>&nbsp;</td></tr>");
				buf.append("<tr>");
				buf.append("<td class=\"leftsideimage\">&nbsp;</td>");
				buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+msg+"</span></td>");
				buf.append("<td class=\"rightsideimage\">&nbsp;</td>");
				buf.append("</tr>");
				buf.append("</table>");
				buf.append("</div>");
				buf.append("</html>");
			}catch(Exception exp)
			{logger.log(Level.INFO, "Exception occured while constructing the error message");
				exp.printStackTrace();
			}
			// If getWriter itself failed, pout stays null. Nothing is written, and execution falls
			// through to the approval handling below.
			if(pout!=null){
				pout.println(buf.toString());
				pout.close();
				return;
			}
		}
		try
		{
			// If the module parameter is absent, the equals call throws. The catch below only logs
			// it, and processing carries on without a redirect.
			if((req.getParameter("module").equals("get")) && (ServiceDeskUtil.getInstance().getUserId() == null) && (Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin","ApprovalAction"))))
			{
				// Saves the full URL with its query string in the session so the auth servlet can
				// send the approver back to this link after login.
				String urlToRedirect=req.getRequestURL().append("?").append(req.getQueryString()).toString();
				req.getSession().setAttribute("redirectUrl",urlToRedirect);
				res.sendRedirect("/servlet/ApprovalAuthServlet");
				return;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Exception occurs while redirecting non login approval url to Authenticated servlet ## {0}", ex);
		}
		POUtil putil = new POUtil();
		String notApproveMsg = "";
		String closeTxt = "";
		JSONObject approvalRes = new JSONObject();
		// The widget flag is "yes" only for an exact "yes", or when FROM is HOME or allApprovals.
		// For example, fromWidget=YES with no FROM becomes "no".
		String fromWidget = req.getParameter("fromWidget");
		if(fromWidget==null || !fromWidget.equals("yes")){
			fromWidget = "no";
		}
		if(req.getParameter("FROM")!=null && (req.getParameter("FROM").equals("HOME") || req.getParameter("FROM").equals("allApprovals"))){
			fromWidget = "yes";
		}
		try 
		{
			ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(req);
			// This generic message is the fallback shown by the outer catch for any failure that
			// does not set a more specific notApproveMsg.
			notApproveMsg = bnd.getString("sdp.purchase.approve.errmsg");
			closeTxt = bnd.getString("sdp.common.close");
			res.setContentType("text/html");
			pout = res.getWriter();
			String poId = null;
			String approverId = null;
			String partiallyReceived = null;
			String approvalLevel = null;
			Long oboApproverId = null;
			String fromModule = req.getParameter("FROM");
			String key = req.getParameter("KEY");
			MDHThreadLocal.setUserSkipValidation(true);
			String approval_id = null;
			
			// The approval_id parameter is required, and the literal text "null" counts as
			// missing.
			if(req.getParameter("approval_id") == null || "null".equals(req.getParameter("approval_id"))){
				notApproveMsg = bnd.getString("api.mla.not.authorized.take.action");
				throw new Exception(bnd.getString("api.mla.not.authorized.take.action"));
			}else{
				// Whenever approval_id is present, the FROM parameter is replaced, so the JSP
				// always receives "nonLogin" as FROM.
				fromModule="nonLogin";
				approval_id = req.getParameter("approval_id");
				poId = req.getParameter("id");
				req.setAttribute("approval_id", approval_id);
			}
			
			req.setAttribute("KEY",key);
			// A missing or non-numeric id makes Long.valueOf throw. The outer catch then shows the
			// generic approve error message.
			HashMap poApprovalData = getPOApprovalData(Long.valueOf(poId), Long.valueOf(approval_id));
			approverId = (String)poApprovalData.get("approverId");
			String oboApprover=(String) poApprovalData.get("oboApprId");
			// getPOApprovalData stores the on-behalf approver through String.valueOf, so an empty
			// column arrives here as the text "null" and is skipped.
			if(oboApprover!=null && !"null".equals(oboApprover)){
				oboApproverId=Long.valueOf(oboApprover);
			}
			approvalLevel = (String)poApprovalData.get("approvalLevel");
			partiallyReceived = (String)poApprovalData.get("partiallyReceived");
			
			// Without an approval key, only a logged-in user whose id equals the approver on
			// record may continue. Anyone else is forwarded to the auth error page.
			if( key == null || "null".equals(key) ){
				Long loggedUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
				if( loggedUserId != null && loggedUserId.toString().equals(approverId) ){
					if( req.getParameter("approval_level_id") != null && !"null".equals(req.getParameter("approval_level_id")) ){
						Long approval_level_id = Long.valueOf(req.getParameter("approval_level_id"));
						req.setAttribute("approval_level_id", approval_level_id);
					}
				}else{//For invalid approval url
					RequestDispatcher rd= req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");	
					rd.forward(req, res);
					return;
				}
			}
			req.setAttribute("POID", poId);
			req.setAttribute("approverId", approverId);
			req.setAttribute("approvalLevel", approvalLevel);
			req.setAttribute("oboApprId", oboApproverId);
			req.setAttribute("fromWidget", fromWidget);
			
			
			
			DataObject poDataObject = putil.getPODataObject(Long.valueOf(poId));
			boolean isPartial = false;
			if(partiallyReceived !=null && partiallyReceived.equals("true")){
				isPartial = true;
			}
			
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			// With a key, the PO and approval found through that key must match the approval_id
			// and id parameters. A logged-in user must also be the approver.
			if(key != null && !"null".equals(key) ){
				DataObject poData = getPODataFromKey(key);
				// if Login is required case
				if(loggedInUserId == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin","ApprovalAction"))){
					notApproveMsg = bnd.getString("sdp.auth.approver.notloggedin");
					throw new Exception(bnd.getString("sdp.auth.approver.notloggedin"));
				}else{
					// If no row matched the key, the result lacks these tables and the request is
					// refused.
					if( poData.containsTable("PurchaseOrder") && poData.containsTable("ApprovalDetails")){
						if(!approval_id.equals(poData.getFirstRow("ApprovalDetails").get("APPROVALID").toString())){
							notApproveMsg = bnd.getString("api.mla.not.authorized.take.action");
							throw new Exception(bnd.getString("api.mla.not.authorized.take.action"));
						}
						// if Approver is not currently loggedIn.
						if(loggedInUserId != null && !loggedInUserId.equals(Long.valueOf(approverId))){
							notApproveMsg = bnd.getString("sdp.auth.invalid.approver.loggedin");
							throw new Exception(bnd.getString("sdp.auth.invalid.approver.loggedin"));
						}
						if(!poId.equals( poData.getFirstRow("PurchaseOrder").get("PURCHASEORDERID").toString())){
							notApproveMsg = bnd.getString("api.mla.not.authorized.take.action");
							throw new Exception(bnd.getString("api.mla.not.authorized.take.action"));
						}
					}else{
						notApproveMsg = bnd.getString("api.mla.not.authorized.take.action");
						throw new Exception(bnd.getString("api.mla.not.authorized.take.action"));
					}

				}
			} else {
				// The no-key path above already demands a matching logged-in user. This check adds
				// the invalid-approver message when RequiresLogin is set.
				if(loggedInUserId != null && !loggedInUserId.equals(Long.valueOf(approverId)) && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin","ApprovalAction"))){
					notApproveMsg = bnd.getString("sdp.auth.invalid.approver.loggedin");
					throw new Exception(bnd.getString("sdp.auth.invalid.approver.loggedin"));
				}
			}
			
			// The view branch builds everything the print-preview JSP needs and forwards to it. It
			// changes nothing on the PO.
			if(req.getParameter("module").equals("get")){ //View the full PO and Approve / Reject
				HashMap<String, Object> validationResult = putil.validatePOApproval(Long.valueOf(approvalLevel), Long.valueOf(poId), Long.valueOf(approverId), oboApproverId);
				Integer errorCode = (Integer)validationResult.get("errorcode");	
				// Codes 60007, 60000 and 60002 abort with a message. 60006 only sets a flag for
				// the page. Any other code is passed to the JSP with the returned status.
				if( errorCode != null ){
					if( errorCode.intValue() == 60007 ){	
						logger.log(Level.INFO,"PO Owner as Approver has disabled in Purchase Default Values.");
						// This throw leaves notApproveMsg unchanged, so the page shows the generic
						// message set earlier rather than this bundle text.
						throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));
					}else if(errorCode.intValue() == 60000 || errorCode.intValue() == 60002){	
						logger.log(Level.INFO,"Might be approver is approving PO by old Link");
						notApproveMsg = bnd.getString("ae.purchase.approval.oldLinkMessage");
						throw new Exception(bnd.getString("ae.purchase.approval.oldLinkMessage"));
					}else if(errorCode.intValue()==60006){	
						req.setAttribute("APPROVER_EXCEEDS_LIMIT", "true");
					}
					else{
						req.setAttribute("errorcode", errorCode);
						req.setAttribute("approvalstatus", validationResult.get("status"));
					}
				}
				// PO owner and approver mail ids
				Row poRow = poDataObject.getFirstRow("PurchaseOrder");
				String ownerMailId = null;
				Object owner = poRow.get("OWNERID");
				if(owner!=null){
					ownerMailId = putil.getUserMailID(owner.toString());
				}
				
				// Joins the owner address and every approver address for this level with commas.
				// For example, owner a@x with approvers b@y and c@z gives "a@x,b@y,c@z". A blank
				// owner gives "b@y,c@z".
				ArrayList mailIds = putil.getPOApproverMailIDs(Long.valueOf(poId), Long.valueOf(approvalLevel));
				if(mailIds.size() > 0){
					String notifyto = null;
					int size = mailIds.size();
					for(int i=0;i<size;i++){
						if(notifyto==null){
							notifyto = mailIds.get(i).toString();
						}else{
							notifyto=notifyto+","+mailIds.get(i).toString();
						}
					}
					if(notifyto!=null){
						if(ownerMailId!=null && !ownerMailId.trim().equals("")){
							ownerMailId = ownerMailId + "," + notifyto;
						}else{
							ownerMailId = notifyto;
						}
					}
				}
				if(ownerMailId!= null){
				  req.setAttribute("PO_OWNER_MAILIDS", ownerMailId);
				}
				
				//shipping and billing address
				req.setAttribute("shippingAddress", poRow.get("SHIPTO"));
				req.setAttribute("billingAddress", poRow.get("BILLTO"));
				
				req.setAttribute("pageFrom", "mailView");
				req.setAttribute("mode", "view");
				req.setAttribute("currency", ServiceDeskUtil.getInstance().getDefaultCurrency());
				putil.setPODetails(req, poId, null, "view", Long.valueOf(approverId));
				putil.setAdditionalFields(req, "view");

				// Organization fields go through checkEmptyValue so the JSP receives a value even
				// when a detail is missing.
				Long orgID = ServiceDeskUtil.getInstance().getAvailableOrganization();
				Hashtable orgDetails = ServiceDeskUtil.getInstance().getOrganizationDetails(orgID);
				
				req.setAttribute("ORG_NAME", putil.checkEmptyValue(orgDetails.get("NAME")));
		        req.setAttribute("ORG_ADDRESS", putil.checkEmptyValue(putil.getOrgAddress(orgDetails,"##")));
		        req.setAttribute("EMAILID", putil.checkEmptyValue(orgDetails.get("EMAILID")));
		        req.setAttribute("LOCATION", putil.checkEmptyValue(orgDetails.get("CITY")));
		        req.setAttribute("LANDLINE", putil.checkEmptyValue(orgDetails.get("LANDLINE")));
		        req.setAttribute("MOBILE", putil.checkEmptyValue(orgDetails.get("MOBILE")));
		        req.setAttribute("FAX", putil.checkEmptyValue(orgDetails.get("FAX")));
		        req.setAttribute("WEB_URL", putil.checkEmptyValue(orgDetails.get("WEB_URL")));
	        
		        req.setAttribute("showDashBoardAndMenu","true");
				req.setAttribute("mailRecepientId",approverId);
					Long poStatusID = (Long) poRow.get("STATUSID");
					String poStatusName= putil.getStatusName(poStatusID);
				if(fromModule != null ){
					req.setAttribute("FROM",fromModule);
				}		
				req.setAttribute("APPROVEDBY",putil.getRequesterName(Long.valueOf(approverId)));
					// Ready-made approve and reject notification subjects are offered only while
					// the PO status name is exactly "Pending Approval". Each subject has $Link
					// replaced with the PO view URL.
					if("Pending Approval".equals(poStatusName)){
						String protocol = ServiceDeskUtil.getInstance().getScheme();
						String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
						String mailSubjectApproved = NotificationFactory.getInstance().getNotificationContent("POApprovedNotification",putil.getPurchaseOrderDetails(new Long(poId)))[0].replaceAll("\\$Link",protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poId);
						String mailSubjectRejected = NotificationFactory.getInstance().getNotificationContent("PORejectedNotification",putil.getPurchaseOrderDetails(new Long(poId)))[0].replaceAll("\\$Link",protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poId);
						req.setAttribute("mailSubjectApproved",mailSubjectApproved);
						req.setAttribute("mailSubjectRejected",mailSubjectRejected);
						req.setAttribute("isPendingApproval", true);
					}
				RequestDispatcher rd= req.getRequestDispatcher("/purchase/POPrintPreview.jsp");
				rd.forward(req,res);
			} else { // Approve / Reject Operation
				// An approval id is looked up only for on-behalf approvals. Otherwise null goes to
				// updatePOStatus.
				Long approvalId = null;
				if(oboApproverId!=null){
					approvalId = POUtil.getInstance().getApprovalId(Long.valueOf(poId),Long.valueOf(approverId),oboApproverId);
				}
				if(loggedInUserId == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin","ApprovalAction"))){
					notApproveMsg = bnd.getString("sdp.auth.approver.notloggedin");
					throw new Exception(bnd.getString("sdp.auth.approver.notloggedin"));
				}
				
				// The current status is read before updating. A canceled PO is never approved or
				// rejected, but the request still gets a response carrying the canceled message.
				String currentStatusName = putil.getPurchaseOrderStatus(Long.valueOf(poId));
				Boolean isMandatecomment = putil.isPurchaseApprovalCommentMandatory();
				String comments = req.getParameter("description");
                if(!"Canceled".equals(currentStatusName)){
					// A missing approval_status or description parameter makes trim throw, and the
					// catch shows the error page. A reject always needs a non-blank comment. An
					// approve needs one only when comments are configured as mandatory.
					if( "reject".equals(req.getParameter("approval_status").trim()) ){
						if( comments.trim().length() == 0){						
							throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));							
						}
						putil.updatePOStatus(Long.valueOf(poId), "Rejected", req, Long.valueOf(approverId), true, Long.valueOf(approvalLevel), approvalId);
					}else{
						if( isMandatecomment && comments.trim().length() == 0){
							throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));
						}
						// canApprovePO is checked only on approve. If it returns false, the PO
						// status is left unchanged.
						if(!putil.canApprovePO(poId,Long.valueOf(approverId))){
								logger.log(Level.SEVERE, "Cannot approve the PO , Owner has not enough permission to approve the PO, check the http://localhost:8080/AssetDefaultConfigDef.do page");
							throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));
						}
	
						putil.updatePOStatus(Long.valueOf(poId), "Approved", req, Long.valueOf(approverId), true, Long.valueOf(approvalLevel), approvalId);
					}
				}
				
				// Widget callers get a JSON object with either successmessage or failuremessage,
				// sent as an attachment named poresponse.json.
				if(fromWidget.equals("yes")){
					PrintWriter poutAsJson = res.getWriter();
					res.setContentType("application/json");
					res.setHeader( "Content-disposition", "attachment;filename=poresponse.json" );
					String msg = "";
					if(!"Canceled".equals(currentStatusName)){
						 msg = bnd.getString("ae.purchase.approval.nonLogin.thankingmessage");
						 approvalRes.put("successmessage", msg);
					}else{
						 msg = bnd.getString("sdp.purchase.status.canceled.information");
						 approvalRes.put("failuremessage", msg);
					}
					
					poutAsJson.print(approvalRes);
					poutAsJson.close();
				}else{
					StringBuffer buf = new StringBuffer();
					buf.append("<html>");
					buf.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
					buf.append("<script nonce=\""+sdpNonce+"\">var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
					buf.append("<link rel=\"SHORTCUT ICON\" href=\"/favicon.ico?"+buildNum+"\"/>");
					buf.append("<script nonce=\""+sdpNonce+"\">var isMSP='false';includeSDPStyle('', '/style/style.css', '5500');</script>");
					buf.append("<div>");
					buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
					buf.append("<tr><td>&nbsp;</td></tr>");
					buf.append("<tr>");
					buf.append("<td class=\"leftsideimage\">&nbsp;</td>");
					if(!"Canceled".equals(currentStatusName)){
						buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+bnd.getString("ae.purchase.approval.nonLogin.thankingmessage")+"</span></td>");
					}
					else{
							buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+bnd.getString("sdp.purchase.status.canceled.information")+"</span></td>");
					}
					buf.append("<td class=\"rightsideimage\">&nbsp;</td>");
					buf.append("</tr>");
					buf.append("</table>");
					buf.append("</div>");
					buf.append("</html>");

					pout.println(buf.toString());	
				}	
				
			}
			pout.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			StringBuffer buf = new StringBuffer();
			try
			{
				buf.append("<html>");
				buf.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
				buf.append("<script nonce=\""+sdpNonce+"\">var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
				buf.append("<link rel=\"SHORTCUT ICON\" href=\"/favicon.ico?"+buildNum+"\"/>");
				buf.append("<script nonce=\""+sdpNonce+"\">includeSDPStyle('', '/style/style.css', '5500');</script>");
				buf.append("<div>");
				buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
				buf.append("<tr><td>&nbsp;</td></tr>");
				buf.append("<tr>");
				buf.append("<td class=\"leftsideimage\">&nbsp;</td>");
				buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+notApproveMsg+"</span></td>");
				buf.append("<td class=\"rightsideimage\">&nbsp;</td>");
				buf.append("</tr>");
				buf.append("</table>");
				buf.append("</div>");
				buf.append("</html>");
			}catch(Exception exp)
			{
				exp.printStackTrace();
			}
			if(pout!=null){
				pout.println(buf.toString());
				pout.close();
			}
		}
	}
	
	/**
	 * Splits a query string on '&' and then '=', keeping keys in their original order. For
	 * example, "a=1&b=2" gives {a=1, b=2}. A pair without '=' throws
	 * ArrayIndexOutOfBoundsException. Values are not URL-decoded, and only the text between the
	 * first and second '=' is kept.
	 */
	private Map getParameters(String url) throws Exception
	{
		Map parameters = new LinkedHashMap();
		String[] params = url.split("&");
		for (String param : params)
		{
			String keyValue[] = param.split("=");
			parameters.put(keyValue[0], keyValue[1]);
		}
		return parameters;
	}
	
	/**
	 * Reads the approval data loaded for the PO and returns string values under approverId,
	 * oboApprId, approvalLevel and partiallyReceived. Entries are null when no matching rows
	 * exist, and partiallyReceived defaults to "false".
	 */
	private HashMap getPOApprovalData(Long poId, Long approvalId) throws Exception{
		HashMap	< String,String > approvalData = new HashMap < String,String > ();
		DataObject poData = new POUtil().getPOApprovalInfo(poId);
		Long levelInfoId = null;
		String approverId = null;
		String approvalLevel = null;
		String partiallyReceived = "false";
		Criteria cri=null;
		if( poData.containsTable("ApprovalDetails"))
		{	
			// Picks the ApprovalDetails row for the requested approval. Its approval_level_id then
			// selects the level row below.
			cri=new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"),approvalId,0);
			Row approvalRow = poData.getRow("ApprovalDetails",cri);
			if( approvalRow != null )
			{
				approverId = approvalRow.get("APPROVERID").toString();
				// String.valueOf turns a null column into the text "null", which doGet checks for.
				approvalData.put("oboApprId", String.valueOf(approvalRow.get("OBO_APPROVERID")));
				levelInfoId = (Long) approvalRow.get("approval_level_id");
			}
		}
		if( poData.containsTable("ApprovalLevel") )
		{	
			cri=new Criteria(Column.getColumn("ApprovalLevel", "id"),levelInfoId,0);
			Row levelRow = poData.getRow("ApprovalLevel",cri);
			if( levelRow != null )
			{
				// The level is stored as its decimal string, for example 2 becomes "2". doGet
				// later parses it back with Long.valueOf.
				approvalLevel = Integer.toString((int)levelRow.get("level"));
			}
		}
		// The PO counts as partially received as soon as any item has at least one PurchaseLot
		// row.
		if( poData.containsTable("PurchaseOrderItem") ){
			Iterator rows = poData.getRows("PurchaseOrderItem");
			while(rows.hasNext()){
				Row row = (Row)rows.next();
				Row purLot = poData.getRow("PurchaseLot", new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), row.get("PURCHASEORDERITEMID"), 0));
				if (purLot != null) {
					partiallyReceived = "true";
				}
			}					
		}
		approvalData.put("approverId", approverId);
		approvalData.put("approvalLevel", approvalLevel);
		approvalData.put("partiallyReceived", partiallyReceived);
		
		return approvalData;
	}
	
	/**
	 * Finds the PO and approval that own an approval key by joining PurchaseOrder to
	 * Purchase_ApprovalLevel, ApprovalLevel and ApprovalDetails, filtered on APPROVAL_KEY. Only
	 * the PO id and approval id are selected. doGet reads the first row of each table and treats
	 * missing tables as no match.
	 */
	private DataObject getPODataFromKey(String approvalKey) throws Exception{
		SelectQuery sql = new SelectQueryImpl( new Table ("PurchaseOrder"));
		sql.addJoin(new Join("PurchaseOrder","Purchase_ApprovalLevel" , new String [] { "PURCHASEORDERID" }, new String [] { "EntityID" },1));
		sql.addJoin(new Join("Purchase_ApprovalLevel","ApprovalLevel" , new String [] { "LevelID" }, new String [] { "id" },1));
		sql.addJoin(new Join("ApprovalLevel","ApprovalDetails" , new String [] { "id" }, new String [] { "approval_level_id" },1));
		sql.addSelectColumn(new Column("PurchaseOrder","PURCHASEORDERID"));
		sql.addSelectColumn(new Column("ApprovalDetails","APPROVALID"));
		
		Criteria cri=new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"),approvalKey,0);
		sql.setCriteria(cri);
		return DataAccessUtil.getInstance().get(sql);
	}
	
}
