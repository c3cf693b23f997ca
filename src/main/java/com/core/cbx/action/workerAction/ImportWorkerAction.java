package com.core.cbx.action.workerAction;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.imp.MessageLogger;

/**
 * A worker action that is given an entity and a message logger to work with.
 */
public interface ImportWorkerAction extends WorkerAction{
  /** Sets the MessageLogger instance used by this worker action to write messages.
   * @param logger
   */
  public void setMsgLogger(MessageLogger logger);

  public DynamicEntity getEntity();

  public void setEntity(DynamicEntity entity);
}
