/*
 * Runs every action through one fixed lifecycle: a client IP check, a caller check, then the init,
 * pre-authorize, preprocess, validate, process, post-authorize, postprocess and destroy hooks in
 * that order, each on the same context object. Subclasses supply process and may override the
 * other hooks, but cannot change the order because execute is final. Both authorize hooks call the
 * same ACL routine. That routine can skip checking, enforce document locks for actions marked
 * CheckDocLockByOthers, and throw ActionDenyException unless access is ACTION_ALLOW. Validation
 * errors and results are passed back through the context's result map.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.Logout;
import com.core.cbx.action.exception.ActionDenyException;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.DocLockedByOthersException;
import com.core.cbx.action.exception.IPChangeActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.AuthorizationUtil;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.security.session.CntSessionInfo;
import com.core.cbx.security.session.SessionUtil;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.ValidationModel;
import com.core.cbx.validation.entity.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Base class for all actions; T is the context type carrying the document, object id, object type
 * and the result map.
 */
public abstract class BaseAction<T extends BaseActionContext> implements Action<T> {

	/**
	 * Only the part from index 2 on is used as the exception id, so "02010044" becomes "010044".
	 */
	public static final String VALIDATION_ERROR_ID = "02010044";

	/**
	 * Built from the runtime class, so each subclass logs under its own name.
	 */
	protected final CNTLogger logger = LogFactory.getLogger(this.getClass());

	@Override
	public final void execute(T actionContext) throws ActionException {
		// Runs before any hook, so a changed IP logs the user out before init or authorization can
		// run.
		verifyClientIP(actionContext);

		// Only logs a warning and never throws, so a call from outside the dispatcher still runs.
		verifyCallerClass();

		init(actionContext);
		preAuthorize(actionContext);
		preprocess(actionContext);
		validate(actionContext);
		process(actionContext);
		postAuthorize(actionContext);
		postprocess(actionContext);
		destroy(actionContext);
	}

	protected void init(T actionContext) throws ActionException {

	}

	protected void preAuthorize(T actionContext) throws ActionException {
        logger.info("Begin pre-authorize.");        
		aclChecking(actionContext);
		logger.info("End pre-authorize.");
	}

	protected void preprocess(T actionContext) throws ActionException {

	}

	/**
	 * Does nothing when the context has no document; otherwise it validates the document against
	 * the action id and fails the action on any error.
	 */
	protected void validate(T actionContext) throws ActionException {
		DynamicEntity doc = actionContext.getDoc();
		if (doc != null) {
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("actionId", actionContext.getBaseActionId());
			// Reuses errors already stored under "validationError" so earlier ones are kept; an
			// empty or missing list is replaced with a new list.
			List<ValidationError> errors = (List<ValidationError>) actionContext
					.getResultValue("validationError");
			if (CollectionUtils.isEmpty(errors)) {
				errors = new ArrayList<ValidationError>();
			}
			boolean valid = true;
			try {
				valid = ValidationModel.validate(doc, errors, context);
			} catch (ValidationException e) {
				throw new ActionException(
						"010043",
						"Error occured during validation.", e);
			}
			// The errors are stored on the context before throwing, so the caller can read them
			// from "validationError" after catching the exception.
			if (!valid) {
				// validation error
				logger.debug("Validation errors: " + errors);
				actionContext.setResult("validationError", errors);
				throw new ActionException(StringUtils.substring(
						VALIDATION_ERROR_ID, 2),
						"The document does not pass validation.");
			}
		}
	}

	protected abstract void process(T actionContext) throws ActionException;

	protected void postAuthorize(T actionContext) throws ActionException {
        logger.info("Begin post-authorize.");
		aclChecking(actionContext);
        logger.info("End post-authorize.");
	}

	protected void postprocess(T actionContext) throws ActionException {

	}

	protected void destroy(T actionContext) throws ActionException {

	}

	/**
	 * Checks run in order: the global skip flag, object type "system" or "view", then the
	 * document's entity type; the first match decides.
	 */
	private boolean skipAclChecking(T actionContext) {
		if (AuthorizationUtil.skipAuthorizationChecking()) {
			return true;
		}		
		
		if ("system".equals(actionContext.getObjectType())) {
			return true;
		}
		
		if ("view".equals(actionContext.getObjectType())) {
			return true;
		}
		// A missing document is not skipped, so aclChecking still runs for actions without a
		// document.
		if (actionContext.getDoc() == null) {
			return false;
		}
		try {
			EntityDefinition entDef = EntityDefManager
					.getLatestEntityDefinition(actionContext.getDoc()
							.getEntityName());
			// Only entities whose definition type is "main" are checked; child or other entity
			// types skip ACL checking.
			if (StringUtils.equals("main", entDef.getType())) {
				return false;
			} else {
				logger.debug("Skip action ACL checking for non-main entity: "
						+ entDef.getEntityName());
				return true;
			}
		} catch (DataException e) {
			// If the definition cannot be loaded, checking is not skipped, so a lookup failure
			// never bypasses authorization.
			logger.warn(e.getId(), e.getMessage()
					+ actionContext.getDoc().getEntityName());
			return false;
		}
	}

	/**
	 * Shared by preAuthorize and postAuthorize, so the document state can differ between the two
	 * runs, since process has already run before the second one.
	 */
	private void aclChecking(T actionContext) throws ActionException {
		try {
			DynamicEntity doc = actionContext.getDoc();
			// This value is only a label for logs and lock lookup; for a null or new document it
			// is a placeholder text, not a real id.
			String docId = null == doc ? "Doc is null"
					: (doc.isNewEntity() ? "New Document" : doc.getId());
			String objectId = actionContext.getObjectId();
			String objType = actionContext.getObjectType();
			// The action id comes from the context class name, e.g. a context class DelFavorite
			// gives "delFavorite".
			String actionId = StringUtils.uncapitalize(actionContext.getClass()
					.getSimpleName());

			if (this.skipAclChecking(actionContext)) {
				logger.info("Skip Action ACL checking, Object ID: "
						+ objectId + ", Object Type: "
						+ objType + ", Action ID: "
						+ actionId);
				return;
			}
			
            // Doc Lock checking, doc locked by others will throw DocLockedByOthersException
			if (this instanceof CheckDocLockByOthers) {
				try {
					DynamicEntity docLockEntity = DocLockManager.getDocLock(docId);
					Criterion criterion = new Criterion("User");
					if (DocLockManager.isLockedByOtherUser(docLockEntity,
							AuthenticationUtil.getUser().getId())) {
						String lockDocUserId = docLockEntity.getString("userId");
						criterion.addRestriction(Restriction.eq("id", lockDocUserId));
						DynamicEntity userEntity = DynamicEntityModel
								.findUniqueBy(criterion, false);
						// An exception is thrown only when the locking user's record is found; if
						// that user cannot be found, the check passes silently.
						if (userEntity != null) {
							String lockDocUserName = userEntity.getString("firstName") 
									+ " " + userEntity.getString("lastName");
							throw new DocLockedByOthersException(
									"Doc lock checking, Doc Id: " + docId + "is locked by another user: "
											+ lockDocUserName, lockDocUserName);
						}
					}
				} catch (DataException e) {
					throw new ActionException(
							"015021",
							"Error occured during checking lock doc.", e);
				}
			}
             
			// Defaults to version 1; only "form" objects with a document use the document's entity
			// version.
			int objVersion = 1;
			try{
				if(StringUtils.equals(objType, "form") && doc != null){
					objVersion = doc.getEntityVersion();
				}
				// The return value is not used; the call only tests that an access object exists,
				// and if none is found ACL checking is skipped with a warning.
				AuthorizationUtil.getAccessObjId(objectId, objType, objVersion);
			}catch(AuthorizationException e){
				logger.warn("WARN", "Skip Action ACL checking as accessObjId cannot be found. "
						+ "Object ID: " + objectId + ", "
						+ "Object Type: " + objType + ", "
						+ "Action ID: " + actionId);
				return;
			}
			
			AccessRight accessRight = AuthorizationUtil.authorizeAction(doc,
					objectId, objType, actionId);
			logger.info("[Access Right]: " + accessRight + ", "
					+ "DOC ID: " + docId + ", "
					+ "Object ID: " + objectId + ", "
					+ "Object Type: " + objType + ", "
					+ "Action ID: " + actionId);
			// Any right other than ACTION_ALLOW denies the action.
			if (AccessRight.ACTION_ALLOW != accessRight) {
				throw new ActionDenyException("[Action Deny]: "
						+ "DOC ID: " + docId + ", "
						+ "Object ID: " + objectId + ", "
						+ "Object Type: " + objType + ", "
						+ "Action ID: " + actionId);
			}
		} catch (AuthorizationException e) {
			throw new ActionException(
					"012002",
					"Exception happen when doing action postAuthorize. ", e);
		}
	}

	private void verifyCallerClass() {

		String callerClassName = getCallerClassName();

		// A null caller means no frame outside BaseAction was found; nothing is logged then.
		if (callerClassName == null) {
			return;
		}

		if (callerClassName.equals(ActionDispatcher.class.getName())) {
			return;
		} else {
			logger.warn(
					"WARN",
					"Action not called from ActionDispather. This will be prohibited in future. Caller = "
							+ callerClassName);
		}
	}

	/**
	 * Walks the current thread's stack top-down, marks the first BaseAction frame, and returns the
	 * first later frame from another class. Because execute is final and declared here, that class
	 * is the one that called execute.
	 */
	private String getCallerClassName() {
		StackTraceElement[] stackTraceElements = Thread.currentThread()
				.getStackTrace();
		String currentClassName = BaseAction.class.getName();

		boolean foundCurrentClass = false;
		for (StackTraceElement element : stackTraceElements) {
			String callerName = element.getClassName();
			if (currentClassName.equals(callerName)) {
				foundCurrentClass = true;
			} else if (foundCurrentClass
					&& !currentClassName.equals(callerName)) {
				return callerName;
			}
		}

		return null;
	}

	/**
	 * Compares the request's remote address with the address stored at logon. On a mismatch it
	 * dispatches a Logout action and then throws. A blank remote address or no session skips the
	 * check.
	 */
	private void verifyClientIP(T actionContext) throws ActionException{
		CntSessionInfo curSessionInfo = SessionUtil.getCurrentUserSessionInfo();
		
		if (curSessionInfo == null) {
			return;
		}
		
		// Logout contexts are exempt; otherwise dispatching Logout below would run this same check
		// again and trigger another Logout.
		if (actionContext instanceof Logout) {
			return;
		}
		
		String remoteIp = curSessionInfo.getRemoteAddr();
		if (StringUtils.isNotBlank(remoteIp)) {
			String logonIp = curSessionInfo.getIpAddress();
			if (!StringUtils.equals(remoteIp, logonIp)) {
				logger.info("the ip address of current request : " + remoteIp + ", the logon ip address : " + logonIp);
				ActionDispatcher.execute(new Logout());
				throw new IPChangeActionException("IP change detected.");
			}
		}
	}
}
