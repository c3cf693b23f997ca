/*
 * Drives a document through a multi-stage approval workflow stored as an AprvProfile entity whose
 * "stages" each hold a list of "approvers". requestForApproval creates and activates a profile.
 * approveStage and rejectStage record one approver's decision on the profile held in aprvProfile,
 * then close stages or advance to the next ones. On rejection, rejectReturnTo may build a
 * restarted copy of the profile. Each change is persisted by a lock, save, reload, read-mark and
 * unlock sequence, after which notifications are sent and an approval-changes event carries before
 * and after snapshots. Handler classes named in the profile are resolved, cached and invoked on
 * final approval or rejection.
 */
package com.core.cbx.approval;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.helper.MasterActionHelper;
import com.core.cbx.action.workerAction.ConfirmDocWorkerAction;
import com.core.cbx.action.workerAction.DocReadMarkWorkerAction;
import com.core.cbx.action.workerAction.LoadDocWorkerAction;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.SaveDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.approval.exception.ApprovalException;
import com.core.cbx.approval.exception.ApprovalProfileExistException;
import com.core.cbx.approval.exception.NotApprovalStageException;
import com.core.cbx.approval.exception.NotApproverException;
import com.core.cbx.approval.handler.ApprovalProfileEventHandler;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.event.EventDispatcher;
import com.core.cbx.master.MasterProfileModel;
import com.core.cbx.notification.NotificationModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.UserUtil;
import com.core.cbx.util.UrlUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ApprovalProcessor {

	/**
	 * Name prefix of approver fields that hold custom decision values; resetStagesToPending nulls
	 * every such field when a stage is restarted.
	 */
	private static final String              CUST                     = "cust";
	/**
	 * Key under which initParams places the loaded target document in the notification parameter
	 * map.
	 */
	private static final String              FREEMARKER_CURRENT_DOC   = "currentDoc";
	
	/**
	 * Package pieces for building handler class names in createApprovalProfileEventHandler:
	 * PKG_COM_CORE is followed by the working domain id, and PKG_COM_CORE_ROOT is the fallback
	 * core package.
	 */
	private static final String				 PKG_COM_CORE			  = "com.core.";
	private static final String				 PKG_COM_CORE_ROOT 		  = PKG_COM_CORE + "cbx.";
	private static final String				 PKG_APPROVAL_HANDLER	  = "approval.handler.";	
	/**
	 * Working domain id for which no domain-specific handler package is tried.
	 */
	private static final String				 ROOT_DOMAIN			  = "/";
				
	/**
	 * Orders stages by their "seq" value, ascending or descending. A stage without seq compares as
	 * 0, so ascending order sorts seq 3, missing, 1 as missing, 1, 3.
	 */
	private static final class StageSeqComparator implements Comparator<DynamicEntity>, Serializable {

		private static final long serialVersionUID = 1L;

		private boolean isAscending = true;

		public StageSeqComparator(boolean isAscending) {
			this.isAscending = isAscending;
		}

		public int compare(DynamicEntity entity1, DynamicEntity entity2) {
			Long seqLong1 = entity1.getLong("seq", 0L);
			Long seqLong2 = entity2.getLong("seq", 0L);
			if (isAscending) {
				return seqLong1.compareTo(seqLong2);
			} else {
				return seqLong2.compareTo(seqLong1);
			}
		}
	};

	/**
	 * Keys of the map built by getCurrStageApproverMap: the matched approver, the stage holding
	 * it, and all stages currently flagged as current.
	 */
	private static final String              CURR_APPROVER            = "currApprover";
	private static final String              CURR_STAGE               = "currStage";
	private static final String              CURR_STAGE_LIST          = "currStageList";

	private static final CNTLogger           LOGGER                   = LogFactory.getLogger(ApprovalProcessor.class);

	/**
	 * The profile this processor reads and mutates. It is replaced by the reloaded entity after
	 * each save, so later steps see persisted state.
	 */
	private DynamicEntity aprvProfile;

	/**
	 * Accepts only a non-null entity named AprvProfile; anything else fails with
	 * ApprovalProfileExistException before the field is set.
	 */
	public ApprovalProcessor (DynamicEntity aprvProfile) throws ApprovalException {
		if (aprvProfile == null || (!"AprvProfile".equals(aprvProfile.getEntityName()))) {
			throw new ApprovalProfileExistException("000009", "need approval profile in ApprovalProcessor.");
		}
		this.aprvProfile = aprvProfile;
	}

	/**
	 * Finds the processor for the profile that owns the approver named in decisionInfo, walking
	 * parentId links from approver to stage to profile. Returns null when the approver id is blank
	 * or no approver matches. Any DataException or RuntimeException during the lookups is wrapped
	 * in ApprovalException.
	 */
	public static ApprovalProcessor retrieveApprovalProcessor(DecisionInfo decisionInfo) throws ApprovalException {

		try {

			ApprovalProcessor approvalProcessor = null;
			String approverId = decisionInfo.getAprvStageApproverId();
			if (StringUtils.isNotBlank(approverId)) {

				DynamicEntity approver = DynamicEntityModel.findUniqueEntityBy("AprvStageApprover", "id", approverId, false);
				if (approver != null) {

					String stageId = ObjectUtils.toString(approver.get("parentId"));
					DynamicEntity stage = DynamicEntityModel.findUniqueEntityBy("AprvStage", "id", stageId, false);
					String profileId = ObjectUtils.toString(stage.get("parentId"));
					DynamicEntity profile = DynamicEntityModel.findUniqueEntityBy("AprvProfile", "id", profileId, true);
					approvalProcessor = new ApprovalProcessor(profile);

				}

			}

			return approvalProcessor;

		} catch (DataException e) {
			throw new ApprovalException("010001", "Fail to retrieve ApprovalProcessor.", e);
		} catch (RuntimeException e) {
			throw new ApprovalException("010001", "Fail to retrieve ApprovalProcessor.", e);
		}

	}


	/**
	 * Starts approval for doc and returns a processor holding the reloaded profile. It refuses
	 * when a pending profile already exists for the same doc id and entity name. Otherwise it
	 * builds a new profile from the template, activates its first stages, persists it, and
	 * notifies the stages that are now current.
	 */
	public static ApprovalProcessor requestForApproval(DynamicEntity doc, String approvalTemplateId) throws ApprovalException {
		try {

			if (doc == null) {
				throw new ApprovalProfileExistException("000010", "document should not be blank.");
			}

			String docId = ObjectUtils.toString(doc.getId());
			String docEntityName = ObjectUtils.toString(doc.getEntityName());

			Criterion criterion = new Criterion("AprvProfile");
			// Only a profile with status pending blocks a new request; approved or rejected
			// profiles for the same document do not.
			criterion.addRestriction(Restriction.eq("docId", docId));
			criterion.addRestriction(Restriction.eq("docEntityName", docEntityName));
			criterion.addRestriction(Restriction.eq("status", "pending"));
			DynamicEntity aprvProfile = DynamicEntityModel.findUniqueBy(criterion, false);
			if (aprvProfile != null) {
				throw new ApprovalProfileExistException("000011", "approval profile has exists.");
			}

			DynamicEntity newApprovalProfile = ApprovalUtil.createApprovalProfile(doc, approvalTemplateId);
			ApprovalProcessor approvalProcessor = new ApprovalProcessor(newApprovalProfile);
			// moveNextStage only flags stages in memory. False means no stage is pending, so the
			// profile is never saved.
			boolean success = approvalProcessor.moveNextStage();
			if (!success) {
				throw new NotApprovalStageException("000012", "can not move to next stage in requestForApproval.");
			}
			// Persist cycle used throughout: lock, save, reload the saved entity, then unlock in
			// finally. The reloaded entity replaces the processor's profile before notifications
			// run.
			lockDoc(newApprovalProfile);
			try {
				SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(newApprovalProfile);
				saveDocWorkerAction.execute();
				DynamicEntity savedEntity = saveDocWorkerAction.getEntity();
				LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(savedEntity);
				loadDocWorkerAction.execute();
				DynamicEntity loadedEntity = loadDocWorkerAction.getEntity();
				newApprovalProfile = loadedEntity;
				approvalProcessor.aprvProfile = newApprovalProfile;
			} finally {
				unlockDoc(newApprovalProfile);
			}
			// Runs after the save so the notifications read the reloaded profile's flags and
			// current stages.
			approvalProcessor.notifyStageAvailable();
			return approvalProcessor;

		} catch (DataException e) {
			throw new ApprovalException("000020", "data exception in requestForApproval.", e);
		} catch (ActionException e) {
			throw new ApprovalException("000021", "action exception in requestForApproval.", e);
		}
	}


	/**
	 * Records an approval by the approver in decisionInfo. The approver must be pending in a
	 * pending current stage, and the user must be its assignee. Approval counts per assignee
	 * group, so all approvers sharing the group key become approved. The stage closes when every
	 * group has approved or when at least minApproved groups have. A closing last stage approves
	 * the whole profile, and a closing mandatory stage opens the next stages. Changes are saved,
	 * then notifications and the change event follow.
	 */
	public void approveStage(DecisionInfo decisionInfo) throws ApprovalException {
		try {
			if (decisionInfo == null) {
				throw new NotApprovalStageException("000013", "decision info should not be blank.");
			}
			String currApproverId = decisionInfo.getAprvStageApproverId();
			Map<String, Object> currMap = getCurrStageApproverMap(currApproverId);
			if (MapUtils.isEmpty(currMap) || MapUtils.isEmpty((DynamicEntity) currMap.get(CURR_APPROVER))) {
				throw new NotApprovalStageException("000014", "can not found approver.");
			}
			DynamicEntity currApprover = (DynamicEntity) currMap.get(CURR_APPROVER);
			DynamicEntity currStage = (DynamicEntity) currMap.get(CURR_STAGE);
			if (!isOpenAprvStageApprover(currApprover, currStage)) {
				throw new NotApprovalStageException("000018", "this is not a to-be approved stage.");
			}

			if (!isAssignee(decisionInfo.getUserId(), currApprover)) {
				throw new NotApproverException("000019", "the user is not the assignee.");
			}

			// Snapshot taken before any mutation so the dispatched event can compare the profile
			// before and after the decision.
			DynamicEntity beforeAprvProfile = aprvProfile.clone();

			// The group key is "assigneeGroupId-assigneeGroupType"; setGroupStatus and both group
			// counters build it the same way.
			String currGroupKey = ObjectUtils.toString(currApprover.get("assigneeGroupId")) + "-" + ObjectUtils.toString(currApprover.get("assigneeGroupType"));

			setGroupStatus(currStage, currGroupKey, "approved");
			setApproverValueByDecisionInfo(currApprover, decisionInfo);
			long currMinApproved = currStage.getLong("minApproved", 0L);
			long groupNo = getStageGroupNo(currStage);
			long approvedGroupNo = getStageApprovedGroupNo(currStage);
			boolean currStageApproved = false, movedToNextStage = false, profileApproved = false;
			// Example: approvers in groups G1-1, G1-1 and G2-1 give groupNo 2. After one G1
			// approval, approvedGroupNo is 1, so the stage closes only if minApproved is 1. With
			// minApproved unset (0), both groups must approve.
			if (groupNo == approvedGroupNo || (currMinApproved > 0 && approvedGroupNo >= currMinApproved)) {
				// set current stage status to approved
				currStage.put("status", "approved");
				currStageApproved = true;
				currStage.put("currentStage", false);
				boolean mandatory = BooleanUtils.toBoolean(ObjectUtils.toString(currStage.get("mandatory")));
				boolean lastStage = BooleanUtils.toBoolean(ObjectUtils.toString(currStage.get("lastStage")));
				// Closing a mandatory stage clears the current flag on every current stage,
				// including parallel non-mandatory ones, so moveNextStage starts from an empty
				// current set.
				if (mandatory) {
					clearCurrentStage(currMap);
				}
				// lastStage is checked first, so a last stage that is also mandatory approves the
				// profile without moving on. A stage that is neither simply leaves the current set
				// while the other current stages stay open.
				if (lastStage) {
					// if currentStage is lastStage set the approvalProfile value is approved and set the currentDoc status is confirmed
					this.approveProfile();
					profileApproved = true;
				} else if (mandatory) {
					// if currentStage is mandatory stage set next stage of currentStage value is current stage
					this.moveNextStage();
					movedToNextStage = true;
				}
			}

			// The finally unlocks whichever entity aprvProfile refers to at that moment: the
			// original if the save or load threw, the reloaded one otherwise.
			lockDoc(aprvProfile);
			try {
				SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(aprvProfile);
				saveDocWorkerAction.execute();
				DynamicEntity resultEntity = saveDocWorkerAction.getEntity();
				LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(resultEntity);
				loadDocWorkerAction.execute();
				DynamicEntity entity = loadDocWorkerAction.getEntity();
				DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(entity);
				docReadMarkWorkerAction.execute();
				aprvProfile = entity;
			} finally {
				unlockDoc(aprvProfile);
			}

			

			// notification
			if (currStageApproved) {
				this.notifyStageApproved(currStage);
			}
			// The profile-approved notice follows the stage-approved one; both receive the stage
			// instance read before the reload.
			if (profileApproved) {
				this.notifyProfileApproved(currStage);
			}
			if (movedToNextStage) {
				this.notifyStageAvailable();
			}
			
			// Listeners receive the pre-decision clone and the reloaded profile.
			EventDispatcher.dispatchApprovalChangesEvent(beforeAprvProfile, aprvProfile);

		} catch (DataException e) {
			throw new ApprovalException("000015", "data exception in approveStage.", e);
		} catch (ActionException e) {
			throw new ApprovalException("000017", "action exception in approveStage.", e);
		}
	}


	/**
	 * Sets currentStage to false on every stage listed under CURR_STAGE_LIST. Does nothing when no
	 * stage was current, since the key is then absent.
	 */
	private void clearCurrentStage(Map<String, Object> currStageMap) {
		List<DynamicEntity> currStageList = (List<DynamicEntity>) currStageMap.get(CURR_STAGE_LIST);
		if (CollectionUtils.isNotEmpty(currStageList)) {
			for (DynamicEntity stage : currStageList) {
				stage.put("currentStage", false);
			}
		}
	}


	/**
	 * Counts distinct group keys among approvers whose status is approved, so several approvers of
	 * one group count once. Expects "approvers" to be a non-null list.
	 */
	private long getStageApprovedGroupNo(DynamicEntity stage) {
		Map<String, String> approvedGroupMap = new HashMap<String, String>();
		List<DynamicEntity> approvals = (List<DynamicEntity>) stage.get("approvers");
		for (DynamicEntity approval : approvals) {
			String groupId = ObjectUtils.toString(approval.get("assigneeGroupId"));
			String groupType = ObjectUtils.toString(approval.get("assigneeGroupType"));
			String groupKey = groupId + "-" + groupType;
			if ("approved".equals(ObjectUtils.toString(approval.get("status")))) {
				approvedGroupMap.put(groupKey, groupKey);
			}
		}
		return approvedGroupMap.size();
	}


	/**
	 * Counts distinct group keys across all approvers of the stage, whatever their status. This is
	 * the total that approveStage compares the approved count against.
	 */
	private long getStageGroupNo(DynamicEntity stage) {
		Map<String, String> groupMap = new HashMap<String, String>();
		List<DynamicEntity> approvals = (List<DynamicEntity>) stage.get("approvers");
		for (DynamicEntity approval : approvals) {
			String groupId = ObjectUtils.toString(approval.get("assigneeGroupId"));
			String groupType = ObjectUtils.toString(approval.get("assigneeGroupType"));
			String groupKey = groupId + "-" + groupType;
			groupMap.put(groupKey, groupKey);
		}
		return groupMap.size();
	}


	/**
	 * Writes the deciding user, comment, reject reason and current time onto the approver, then
	 * copies decisionInfo's custom fields over it. A custom field with the same name therefore
	 * overrides the values set above.
	 */
	private void setApproverValueByDecisionInfo(DynamicEntity approver, DecisionInfo decisionInfo) {
		approver.put("userId", decisionInfo.getUserId());
		approver.put("approvalComment", decisionInfo.getComment());
		approver.put("approvalDate", DateTime.now());
		approver.put("rejectReason", decisionInfo.getRejectReason());

		approver.putAll(decisionInfo.getCustomFields());
	}


	/**
	 * Sets status on every approver of the stage whose group key matches, so one member's decision
	 * settles the whole group.
	 */
	private void setGroupStatus(DynamicEntity stage, String approvedGroupKey, String status) {
		List<DynamicEntity> approvals = (List<DynamicEntity>) stage.get("approvers");
		for (DynamicEntity approval : approvals) {
			String groupId = ObjectUtils.toString(approval.get("assigneeGroupId"));
			String groupType = ObjectUtils.toString(approval.get("assigneeGroupType"));
			String groupKey = groupId + "-" + groupType;
			if (approvedGroupKey.equals(groupKey)) {
				approval.putValue("status", status);
			}
		}
	}


	/**
	 * Scans all stages, collecting those flagged current and finding the approver whose id equals
	 * currApproverId, together with its stage. If the id occurs in several stages, the last match
	 * in list order wins. The map lacks CURR_APPROVER when no approver matches and lacks
	 * CURR_STAGE_LIST when no stage is current.
	 */
	private Map<String, Object> getCurrStageApproverMap(String currApproverId) {
		Map<String, Object> currStageApproverMap = new HashMap<String, Object>();
		List<DynamicEntity> stages = (List<DynamicEntity>) aprvProfile.get("stages");
		List<DynamicEntity> currentStages = new ArrayList<DynamicEntity>();
		if (CollectionUtils.isNotEmpty(stages)) {
			for (DynamicEntity stage : stages) {
				boolean currentStage = BooleanUtils.toBoolean(ObjectUtils.toString(stage.get("currentStage")));
				if (currentStage) {
					currentStages.add(stage);
				}
				List<DynamicEntity> approvals = (List<DynamicEntity>) stage.get("approvers");
				if (CollectionUtils.isNotEmpty(approvals)) {
					for (DynamicEntity approval : approvals) {
						if (currApproverId.equals(approval.getId())) {
							currStageApproverMap.put(CURR_APPROVER, approval);
							currStageApproverMap.put(CURR_STAGE, stage);
						}
					}
				}
			}
		}
		if (CollectionUtils.isNotEmpty(currentStages)) {
			currStageApproverMap.put(CURR_STAGE_LIST, currentStages);
		}

		return currStageApproverMap;
	}


	/**
	 * Records a rejection: the approver's whole group and the stage become rejected, all current
	 * stages are cleared, and rejectProfile decides what follows. Returns the processor of the
	 * restarted profile, or null when no restart happens. This processor's profile stays rejected
	 * and is saved. Stage and profile rejection notices go out from this processor, and
	 * stage-available notices from the new one.
	 */
	public ApprovalProcessor rejectStage(DecisionInfo decisionInfo) throws ApprovalException {

		ApprovalProcessor newApprovalProcessor = null;
		try {
			if (decisionInfo == null) {
				throw new NotApprovalStageException("000013", "decision info should not be blank.");
			}
			String currApproverId = decisionInfo.getAprvStageApproverId();
			Map<String, Object> currMap = getCurrStageApproverMap(currApproverId);
			if (MapUtils.isEmpty(currMap) || MapUtils.isEmpty((DynamicEntity) currMap.get(CURR_APPROVER))) {
				throw new NotApprovalStageException("000014", "can not found approver.");
			}
			DynamicEntity currApprover = (DynamicEntity) currMap.get(CURR_APPROVER);
			DynamicEntity currStage = (DynamicEntity) currMap.get(CURR_STAGE);
			if (!isOpenAprvStageApprover(currApprover, currStage)) {
				throw new NotApprovalStageException("000018", "this is not a to-be approved stage.");
			}

			if (!isAssignee(decisionInfo.getUserId(), currApprover)) {
				throw new NotApproverException("000019", "the user is not the assignee.");
			}

			DynamicEntity beforeAprvProfile = aprvProfile.clone();
			
			String currGroupKey = ObjectUtils.toString(currApprover.get("assigneeGroupId")) + "-" + ObjectUtils.toString(currApprover.get("assigneeGroupType"));
			setGroupStatus(currStage, currGroupKey, "rejected");
			setApproverValueByDecisionInfo(currApprover, decisionInfo);
			currStage.put("status", "rejected");
			currStage.put("currentStage", false);
			// Unlike approval, rejection always clears every current stage, mandatory or not.
			clearCurrentStage(currMap);
			// Must run before this profile is saved, because it sets the profile status to
			// rejected and may persist a separate restarted profile.
			newApprovalProcessor = rejectProfile();
			
			lockDoc(aprvProfile);
			try {
				SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(aprvProfile);
				saveDocWorkerAction.execute();
				DynamicEntity resultEntity = saveDocWorkerAction.getEntity();
				LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(resultEntity);
				loadDocWorkerAction.execute();
				DynamicEntity entity = loadDocWorkerAction.getEntity();
				DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(entity);
				docReadMarkWorkerAction.execute();
				aprvProfile = entity;
			} finally {
				unlockDoc(aprvProfile);
			}
			
			// notification
			this.notifyStageRejected(currStage);
			this.notifyProfileRejected(currStage);
			if (newApprovalProcessor != null) {
				newApprovalProcessor.notifyStageAvailable();
			}
			
			EventDispatcher.dispatchApprovalChangesEvent(beforeAprvProfile, aprvProfile);

			return newApprovalProcessor;

		} catch (DataException e) {
			throw new ApprovalException("000016", "data exception in rejectStage.", e);
		} catch (ActionException e) {
			throw new ApprovalException("000022", "action exception in rejectStage.", e);
		}

	}


	/**
	 * Marks the profile approved and confirms the target document found by docId and
	 * docEntityName. A document with no editingStatus gets pending before the confirm worker runs.
	 * The approved handler runs next, then a master document gets its update applied, and finally
	 * the document goes through the lock, save, reload, read-mark cycle. The profile itself
	 * changes only in memory here; approveStage saves it.
	 */
	private void approveProfile() throws DataException, ActionException {
		aprvProfile.put("status", "approved");
		String docId = ObjectUtils.toString(aprvProfile.get("docId"));
		String docEntityName = ObjectUtils.toString(aprvProfile.get("docEntityName"));
		DynamicEntity doc = DynamicEntityModel.findUniqueEntityBy(docEntityName, "id", docId, true);
		if (doc.get("editingStatus") == null) {
			doc.putValue("editingStatus", "pending");
		}
		ConfirmDocWorkerAction confirmDocWorkerAction = new ConfirmDocWorkerAction(doc);
		confirmDocWorkerAction.execute();

		// invoke the configured approved handler
		if (aprvProfile.getBoolean("invokeApproved", false) && StringUtils.isNotEmpty(aprvProfile.getString("invokeApprovedClass"))) {
			ApprovalProfileEventHandler handler = createApprovalProfileEventHandler(aprvProfile.getString("invokeApprovedClass"));
			if (handler != null) {
				handler.execute(doc, aprvProfile);
			}
		}
		
		// applyUpdate works on the same in-memory document that is saved just below.
		if (MasterProfileModel.isMasterEntity(doc)) {
			MasterActionHelper.applyUpdate(doc);
		}

		lockDoc(doc);
		try {
			SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(doc);
			saveDocWorkerAction.execute();
			DynamicEntity resultEntity = saveDocWorkerAction.getEntity();
			LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(resultEntity);
			loadDocWorkerAction.execute();
			DynamicEntity entity = loadDocWorkerAction.getEntity();
			DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(entity);
			docReadMarkWorkerAction.execute();
		} finally {
			unlockDoc(doc);
		}

	}


	/**
	 * Marks the profile rejected, runs the rejected handler, then applies rejectReturnTo. Case 1
	 * resets every stage, 2 resets the stages chosen by getPreviousStages, 3 resets those chosen
	 * by getReturnToStages, and 4 sets the document's editingStatus to draft. The document is then
	 * saved in every case.
	 */
	private ApprovalProcessor rejectProfile() throws DataException, ApprovalException, ActionException {
		aprvProfile.put("status", "rejected");
		// rejectReturnTo defaults to 4 when unset. A value outside 1 to 4 matches no case, so
		// editingStatus is left as it was and null is returned.
		int rejectReturnTo = aprvProfile.getLong("rejectReturnTo", 4L).intValue();
		String docId = ObjectUtils.toString(aprvProfile.get("docId"));
		String docEntityName = ObjectUtils.toString(aprvProfile.get("docEntityName"));
		DynamicEntity doc = DynamicEntityModel.findUniqueEntityBy(docEntityName, "id", docId, false);
		// invoke the configured rejected handler
		if (aprvProfile.getBoolean("invokeRejected", false) && StringUtils.isNotEmpty(aprvProfile.getString("invokeRejectedClass"))) {
			ApprovalProfileEventHandler handler =
				createApprovalProfileEventHandler(aprvProfile.getString("invokeRejectedClass"));
			if (handler != null) {
				handler.execute(doc, aprvProfile);
			}
		}
		ApprovalProcessor newApprovalProcessor = null;
		switch (rejectReturnTo) {
		case 1:
			newApprovalProcessor = restartFromFirstStage();
			break;
		case 2:
			newApprovalProcessor = restartFromPreviousStage();
			break;
		case 3:
			newApprovalProcessor = restartFromRejectReturnToStage();
			break;
		case 4:
			// return to draft
			doc.putValue("editingStatus", "draft");
			break;
		}
		
		lockDoc(doc);
		try {
			SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(doc);
			saveDocWorkerAction.execute();
			DynamicEntity resultEntity = saveDocWorkerAction.getEntity();
			LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(resultEntity);
			loadDocWorkerAction.execute();
			DynamicEntity entity = loadDocWorkerAction.getEntity();
			DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(entity);
			docReadMarkWorkerAction.execute();
		} finally {
			unlockDoc(doc);
		}

		return newApprovalProcessor;
	}


	/**
	 * Flags the stages chosen by getNextStages as current and returns true if there was at least
	 * one. It changes nothing else and saves nothing.
	 */
	private boolean moveNextStage () {
		boolean ret = false;
		List<DynamicEntity> stages = (List<DynamicEntity>) aprvProfile.get("stages");
		if (CollectionUtils.isNotEmpty(stages)) {
			List<DynamicEntity> nextStages = getNextStages(stages);
			if (CollectionUtils.isNotEmpty(nextStages)) {
				ret = true;
				for (DynamicEntity stage : nextStages) {
					stage.put("currentStage", true);
				}
			}
		}
		return ret;
	}


	/**
	 * Sorts the list in place by ascending seq, then collects pending stages in order up to and
	 * including the first mandatory one. Example: seq 1 approved, 2 pending non-mandatory, 3
	 * pending mandatory, 4 pending gives stages 2 and 3. Non-pending stages are skipped wherever
	 * they sit.
	 */
	private List<DynamicEntity> getNextStages(List<DynamicEntity> stages) {
		ascSortStagesBySeq(stages);
		List<DynamicEntity> nextStages = new ArrayList<DynamicEntity>();
		for (DynamicEntity stage : stages) {
			boolean mandatory = BooleanUtils.toBoolean(ObjectUtils.toString(stage.get("mandatory")));
			String status = ObjectUtils.toString(stage.get("status"));
			if (!"pending".equals(status)) {
				continue;
			} else {
				nextStages.add(stage);
				if (mandatory) {
					break;
				}
			}
		}
		return nextStages;
	}


	private void ascSortStagesBySeq(List<DynamicEntity> stages) {
		Collections.sort(stages, new StageSeqComparator(true));
	}


	/**
	 * Descending order makes getPreviousStages and getReturnToStages walk from the highest seq
	 * downward.
	 */
	private void descSortStagesBySeq(List<DynamicEntity> stages) {
		Collections.sort(stages, new StageSeqComparator(false));
	}


	/**
	 * Builds a restarted profile from aprvProfile.copy() while aprvProfile is already rejected.
	 * Audit fields are cleared throughout, the status becomes pending, the comment is emptied, and
	 * every stage and approver is reset. The first stages are then activated and the copy is
	 * persisted. The returned processor holds the reloaded copy.
	 */
	@SuppressWarnings("unchecked")
	private ApprovalProcessor restartFromFirstStage() throws ApprovalException, DataException, ActionException {
		DynamicEntity newAprvProfile = aprvProfile.copy();
		cleanCreatedAndUpdatedInfo(newAprvProfile);
		newAprvProfile.put("status", "pending");
		newAprvProfile.put("approvalComment", "");
		List<DynamicEntity> stages = (List<DynamicEntity>) newAprvProfile.get("stages");
		ApprovalProcessor approvalProcessor = new ApprovalProcessor(newAprvProfile);
		// The list comes from inside newAprvProfile, so this reset is exactly what moveNextStage
		// sees next.
		resetStagesToPending(stages);
		approvalProcessor.moveNextStage();
		lockDoc(newAprvProfile);
		try {
			SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(newAprvProfile);
			saveDocWorkerAction.execute();
			DynamicEntity resultEntity = saveDocWorkerAction.getEntity();
			LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(resultEntity);
			loadDocWorkerAction.execute();
			DynamicEntity entity = loadDocWorkerAction.getEntity();
			DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(entity);
			docReadMarkWorkerAction.execute();
			newAprvProfile = entity;
			approvalProcessor.aprvProfile = newAprvProfile;
		} finally {
			unlockDoc(newAprvProfile);
		}
		
		return approvalProcessor;
	}


	/**
	 * Returns each given stage to pending and not current. Each approver's decision fields are
	 * cleared, plus any field whose name starts with CUST, so a restarted stage can be decided
	 * afresh.
	 */
	private void resetStagesToPending(List<DynamicEntity> stages) {
		if (CollectionUtils.isNotEmpty(stages)) {
			for (DynamicEntity stage : stages) {
				stage.put("status", "pending");
				stage.put("currentStage", false);
				List<DynamicEntity> approvers = (List<DynamicEntity>) stage.get("approvers");
				if (CollectionUtils.isNotEmpty(approvers)) {
					for (DynamicEntity approver : approvers) {
						approver.put("status", "pending");
						approver.put("userId", "");
						approver.put("rejectReason", "");
						approver.put("approvalComment", "");
						approver.put("approvalDate", null);
						// Custom decision fields (cust*) of the approver are cleared too.
						for (String key : approver.keySet()) {
							if (StringUtils.startsWith(key, CUST)) {
								approver.put(key, null);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Like restartFromFirstStage, but only the stages chosen by getPreviousStages are reset; the
	 * others keep their status. moveNextStage then activates pending stages from the lowest seq
	 * upward.
	 */
	private ApprovalProcessor restartFromPreviousStage() throws DataException, ApprovalException, ActionException {
		DynamicEntity newAprvProfile = aprvProfile.copy();
		cleanCreatedAndUpdatedInfo(newAprvProfile);
		newAprvProfile.put("status", "pending");
		newAprvProfile.put("approvalComment", "");
		List<DynamicEntity> stages = (List<DynamicEntity>) newAprvProfile.get("stages");
		if (CollectionUtils.isNotEmpty(stages)) {
			List<DynamicEntity> previousStages = getPreviousStages(stages);
			resetStagesToPending(previousStages);
		}
		ApprovalProcessor approvalProcessor = new ApprovalProcessor(newAprvProfile);
		approvalProcessor.moveNextStage();
		lockDoc(newAprvProfile);
		try {
			SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(newAprvProfile);
			saveDocWorkerAction.execute();
			DynamicEntity resultEntity = saveDocWorkerAction.getEntity();
			LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(resultEntity);
			loadDocWorkerAction.execute();
			DynamicEntity entity = loadDocWorkerAction.getEntity();
			DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(entity);
			docReadMarkWorkerAction.execute();
			newAprvProfile = entity;
			approvalProcessor.aprvProfile = newAprvProfile;
		} finally {
			unlockDoc(newAprvProfile);
		}
		
		return approvalProcessor;
	}


	/**
	 * Nulls the created/updated audit fields on the entity, and recursively on every entity inside
	 * any collection-valued field. Each Collection field is therefore expected to be a list of
	 * DynamicEntity. A null entity is ignored.
	 */
	private void cleanCreatedAndUpdatedInfo(DynamicEntity entity) {
		if (entity != null) {
			entity.putValue("createdOn", null);
			entity.putValue("createUser", null);
			entity.putValue("updatedOn", null);
			entity.putValue("updateUser", null);

			for(Object obj: entity.values()) {
				if (obj != null && obj instanceof Collection<?>) {
					@SuppressWarnings("unchecked")
					List<DynamicEntity> childs = (List<DynamicEntity>) obj;
					for (DynamicEntity childEntity : childs) {
						cleanCreatedAndUpdatedInfo(childEntity);
					}
				}
			}
		}
	}


	/**
	 * Walks stages from the highest seq down. Before the first approved stage, every non-pending
	 * stage, such as the rejected one, is collected. The first approved stage is collected too.
	 * After it, non-mandatory stages are collected until a mandatory one stops the walk. Example:
	 * seq 4 pending, 3 rejected, 2 approved, 1 non-mandatory, 0 mandatory gives 3, 2, 1.
	 */
	private List<DynamicEntity> getPreviousStages(List<DynamicEntity> stages) {

		descSortStagesBySeq(stages);
		List<DynamicEntity> previousStages = new ArrayList<DynamicEntity>();
		boolean has = false;

		for (DynamicEntity stage : stages) {
			boolean mandatory = BooleanUtils.toBoolean(ObjectUtils.toString(stage.get("mandatory")));
			String status = ObjectUtils.toString(stage.get("status"));

			if (!has) {
				if("approved".equals(status)) {
					previousStages.add(stage);
					has = true;
				} else if (!"pending".equals(status)){
					previousStages.add(stage);
				}
			} else {
				if (mandatory) {
					break;
				} else {
					previousStages.add(stage);
				}
			}
		}
		return previousStages;
	}


	/**
	 * Like restartFromPreviousStage, but the stages to reset come from getReturnToStages, anchored
	 * at rejectReturnStageSeq. A missing or non-numeric value becomes 0 through
	 * NumberUtils.toLong.
	 */
	private ApprovalProcessor restartFromRejectReturnToStage() throws ApprovalException, DataException, ActionException {
		DynamicEntity newAprvProfile = aprvProfile.copy();
		cleanCreatedAndUpdatedInfo(newAprvProfile);
		newAprvProfile.put("status", "pending");
		newAprvProfile.put("approvalComment", "");
		long returnTo = NumberUtils.toLong(ObjectUtils.toString(newAprvProfile.get("rejectReturnStageSeq")));
		List<DynamicEntity> stages = (List<DynamicEntity>) newAprvProfile.get("stages");
		if (CollectionUtils.isNotEmpty(stages)) {
			List<DynamicEntity> returnToStages = getReturnToStages(stages, returnTo);
			resetStagesToPending(returnToStages);
		}
		ApprovalProcessor approvalProcessor = new ApprovalProcessor(newAprvProfile);
		approvalProcessor.moveNextStage();
		lockDoc(newAprvProfile);
		try {
			SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(newAprvProfile);
			saveDocWorkerAction.execute();
			DynamicEntity resultEntity = saveDocWorkerAction.getEntity();
			LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(resultEntity);
			loadDocWorkerAction.execute();
			DynamicEntity entity = loadDocWorkerAction.getEntity();
			DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(entity);
			docReadMarkWorkerAction.execute();
			newAprvProfile = entity;
			approvalProcessor.aprvProfile = newAprvProfile;
		} finally {
			unlockDoc(newAprvProfile);
		}
		
		return approvalProcessor;
	}


	/**
	 * Works like getPreviousStages, but the anchor is the stage whose seq equals
	 * rejectReturnStageSeq. If that stage is still pending there is nothing to rewind to, so the
	 * result falls back to the previous-stage rule. If no seq matches, only non-pending stages are
	 * returned.
	 */
	private List<DynamicEntity> getReturnToStages(List<DynamicEntity> stages, long returnTo) {

		descSortStagesBySeq(stages);
		List<DynamicEntity> returnToStages = new ArrayList<DynamicEntity>();
		boolean has = false;
		for (DynamicEntity stage : stages) {
			boolean mandatory = BooleanUtils.toBoolean(ObjectUtils.toString(stage.get("mandatory")));
			long seq = NumberUtils.toLong(ObjectUtils.toString(stage.get("seq")));
			String status = ObjectUtils.toString(stage.get("status"));
			if (!has) {
				// Example with returnTo 2 and seq 4 pending, 3 rejected, 2 approved, 1 mandatory:
				// 3 is collected as non-pending, 2 matches and is collected, and 1 stops the walk,
				// giving 3 and 2.
				if (seq == returnTo) {
					if("pending".equals(status)) {
						return this.getPreviousStages(stages);
					} else {
						returnToStages.add(stage);
						has = true;
					}
				} else if (!"pending".equals(status)) {
					returnToStages.add(stage);
				}
			} else {
				if (mandatory) {
					break;
				} else {
					returnToStages.add(stage);
				}
			}
		}
		return returnToStages;

	}


	/**
	 * Compares the approver's assigneeId directly with userId for a single user, and asks UserUtil
	 * for group membership. Any other assigneeType, including a missing one read as 0, gives
	 * false.
	 */
	private boolean isAssignee(String userId, DynamicEntity aprvStageApprover) throws DataException {

		boolean ret = false;
		if (aprvStageApprover != null) {
			String assigneeId = ObjectUtils.toString(aprvStageApprover.get("assigneeId"));
			long assigneeType = NumberUtils.toLong(ObjectUtils.toString(aprvStageApprover.get("assigneeType")));

			// 1 = single user, 2 = user group
			if (1L == assigneeType) {
				if (assigneeId.equals(userId)) {
					ret = true;
				}
			} else if (2L == assigneeType) {
				ret = UserUtil.isGroupUser(assigneeId, userId);
			}
		}

		return ret;
	}


	/**
	 * True only when the approver and its stage are both pending and the stage is flagged current.
	 * An approver already decided, or one in a stage outside the current set, cannot take a
	 * decision.
	 */
	private boolean isOpenAprvStageApprover(DynamicEntity aprvStageApprover, DynamicEntity stage) {

		boolean ret = false;
		String approverStatus = ObjectUtils.toString(aprvStageApprover.get("status"));
		String stageStatus = ObjectUtils.toString(stage.get("status"));
		boolean currentStage = BooleanUtils.toBoolean(ObjectUtils.toString(stage.get("currentStage")));

		if ("pending".equals(approverStatus)) {
			if ("pending".equals(stageStatus)) {
				if (currentStage) {
					ret = true;
				} else {
					ret = false;
				}
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Only stages whose currentStage value is a Boolean true count; the field is cast directly
	 * rather than read through its string form.
	 */
	private List<DynamicEntity> findCurrentStages() {

		List<DynamicEntity> currentStages = new ArrayList<DynamicEntity>();
		List<DynamicEntity> stages = (List<DynamicEntity>) aprvProfile.get("stages");
		if (CollectionUtils.isEmpty(stages)) {
			return currentStages;
		}
		for (DynamicEntity stage : stages) {
			Boolean isCurrentStage = (Boolean) stage.get("currentStage");
			if (isCurrentStage != null && isCurrentStage) {
				currentStages.add(stage);
			}
		}
		return currentStages;
	}

	private void notifyStageApproved(DynamicEntity approvalStage) throws DataException {
		this.sendNotification(approvalStage, "notifyStageApproved", "notifyStageApprovedProfiles");
	}


	private void notifyStageRejected(DynamicEntity approvalStage) throws DataException {
		this.sendNotification(approvalStage, "notifyStageRejected", "notifyStageRejectedProfiles");
	}


	/**
	 * Sends the stage-available notice once per stage currently flagged in aprvProfile, so it must
	 * run after aprvProfile holds the newly activated stages.
	 */
	private void notifyStageAvailable() throws DataException {
		List<DynamicEntity> currentStages = findCurrentStages();
		for (DynamicEntity stage : currentStages) {
			this.sendNotification(stage, "notifyStageAvailable", "notifyStageAvailableProfiles");
		}
	}


	private void notifyProfileApproved(DynamicEntity approvalStage) throws DataException {
		this.sendNotification(approvalStage, "notifyProfileApproved", "notifyProfileApprovedProfiles");
	}


	private void notifyProfileRejected(DynamicEntity approvalStage) throws DataException {
		this.sendNotification(approvalStage, "notifyProfileRejected", "notifyProfileRejectedProfiles");
	}


	/**
	 * Sends only when the profile's boolean field named checkNotify is true. Each entry of the
	 * list field notifyProfilesFieldId points through "ref" to a notification profile; entries
	 * without one are logged and skipped. A DataException from one send is logged so the remaining
	 * profiles are still notified. The stage and the shared params are passed to
	 * NotificationModel.sendNotification.
	 */
	private void sendNotification(DynamicEntity approvalStage, String checkNotify, String notifyProfilesFieldId) throws DataException {

		// Params are built from the profile before the flag check, and initParams then adds to
		// this same map.
		Map<String, Object> params = UrlUtil.buildURLParams(aprvProfile);
		Boolean needNotify = (Boolean) aprvProfile.get(checkNotify);
		if (needNotify != null && needNotify) {

			this.initParams(params);

			List<DynamicEntity> selectionFields = (List<DynamicEntity>) aprvProfile.get(notifyProfilesFieldId);
			for (DynamicEntity selectionField : selectionFields) {
				DynamicEntity notificationProfile = (DynamicEntity) selectionField.get("ref");
				if (notificationProfile == null) {
					LOGGER.info("Notification profile is null. (aprvProfile.id=" + aprvProfile.getId()
							+ ", field=" + notifyProfilesFieldId + ")");
					continue;
				}
				try {
					NotificationModel.sendNotification(notificationProfile.getId(), approvalStage, params);

				} catch (DataException e) {
					LOGGER.warn("Notify fail", "Fail to notify. (aprvProfile.id=" + aprvProfile.getId() +
							", profile field=" + notifyProfilesFieldId + ", notificationProfile.id=" + notificationProfile.getId() + ")");
				}
			}

		}
	}


	/**
	 * Adds the target document header under currentDoc when it is found. sysWebSiteHash is always
	 * added, built from the document, its entity name and the current user's domain, even when the
	 * header lookup returned null. Returns the map it was given.
	 */
	private Map<String, Object> initParams (Map<String, Object> params) throws DataException {

		String docId = aprvProfile.getString("docId");
		String docEntityName = aprvProfile.getString("docEntityName");
		DynamicEntity doc = DynamicEntityModel.getEntityHeaderById(docEntityName, docId);
		String domainId = AuthenticationUtil.getUser().getDomainId();
		if (doc != null) {
			params.put(FREEMARKER_CURRENT_DOC, doc);
		}

		params.put("sysWebSiteHash", UrlUtil.constructDocUrlHash(doc, docEntityName, domainId));
		return params;
	}


	/**
	 * Runs the lock worker on the entity and returns the worker's result flag.
	 */
	private static boolean lockDoc(DynamicEntity doc) throws ActionException {

		LockDocWorkerAction lockWorker = new LockDocWorkerAction(doc);
		lockWorker.execute();
		return lockWorker.isResult();
	}


	private static void unlockDoc(DynamicEntity doc) throws ActionException {

		UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
		unlockWorker.execute();
	}


	/**
	 * Returns the current profile, which is the reloaded entity after any save this processor
	 * performed.
	 */
	public DynamicEntity getProfile() {
		return aprvProfile;
	}

	/**
	 * A name containing a dot is used as a full class name. Otherwise the lowercased working
	 * domain id selects com.core.<domain>.approval.handler first, falling back to
	 * com.core.cbx.approval.handler; for the root domain only the latter is tried. Example: domain
	 * "ABC" and name "OnApprove" try com.core.abc.approval.handler.OnApprove, then
	 * com.core.cbx.approval.handler.OnApprove. Returns null when nothing resolves.
	 */
	private ApprovalProfileEventHandler createApprovalProfileEventHandler(String clazzName) {
		if(StringUtils.contains(clazzName, ".")) {
			// Class name is full name
			return getApprovalProfileEventHandlerInstance(clazzName);
		} else {
			String domainPkg = StringUtils.lowerCase(AuthenticationUtil.getUserWorkingDomainId());
			String fullPathClassName = null;
			if(!StringUtils.equals(domainPkg, ROOT_DOMAIN)) {
				// First search namespace com.core.<domain>.approval.handler
				fullPathClassName = PKG_COM_CORE + domainPkg + "." + PKG_APPROVAL_HANDLER + clazzName;
				ApprovalProfileEventHandler result = getApprovalProfileEventHandlerInstance(fullPathClassName);
				if(result == null) {
					// Okay, search at com.core.cbx.approval.handler namespace
					fullPathClassName = PKG_COM_CORE_ROOT + "approval.handler." + clazzName;
					result = getApprovalProfileEventHandlerInstance(fullPathClassName);
				}
				return result;
			} else {
				// Try at com.core.cbx
				fullPathClassName = PKG_COM_CORE_ROOT + "approval.handler." + clazzName;
				return getApprovalProfileEventHandlerInstance(fullPathClassName);
			}
		}
	}
	
	/**
	 * Instantiates the class through its no-argument constructor. A missing class or failed
	 * instantiation is logged at debug and becomes null, so callers just skip the handler.
	 */
	private static ApprovalProfileEventHandler getApprovalProfileEventHandlerInstance(String className) {
		Class<? extends ApprovalProfileEventHandler> clazz = getApprovalProfileEventHandlerClass(className);
		if(clazz != null) {
			try {
				return clazz.newInstance();
			} catch(InstantiationException e) {
				LOGGER.debug("Class cannot be instantiate: " + className);
				return null;
			} catch(IllegalAccessException e) {
				LOGGER.debug("Class cannot be accessed: " + className);
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Looks the class up in the approvalEventHandler cache region first, loads it with ClassUtils
	 * on a miss, and caches only a successful load. A blank name returns null. A cache error is
	 * logged and gives null, and a class that is not found is logged at debug and gives null.
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends ApprovalProfileEventHandler> getApprovalProfileEventHandlerClass(String className) {
		if(StringUtils.isBlank(className)) {
			return null;
		}
		
		try {
			GenericCacheManager cacheManager = GenericCacheManager.getInstance();
			String cacheKey = cacheManager.generateCacheKey(className);
			Class<? extends ApprovalProfileEventHandler> result = (Class<? extends ApprovalProfileEventHandler>) 
					cacheManager.get("approvalEventHandler", cacheKey);
			if(result != null) {
				return result;
			}
			result = (Class<? extends ApprovalProfileEventHandler>) ClassUtils.getClass(className);
			if(result == null) {
				return null;
			}
			cacheManager.put("approvalEventHandler", cacheKey, result);
			return result;
		} catch(DataException e) {
			LOGGER.error(e.getId(), e.getMessage(), e);
			return null;
		} catch(ClassNotFoundException e) {
			LOGGER.debug("Class cannot found: " + className);
			return null;
		}
	}
}
