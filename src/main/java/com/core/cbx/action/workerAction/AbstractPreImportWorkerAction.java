/*
 * Base class for import worker actions: it holds the DynamicEntity being worked on, plus a
 * MessageLogger that subclasses reach directly through the protected field.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.imp.MessageLogger;

public abstract class AbstractPreImportWorkerAction implements ImportWorkerAction{
  protected MessageLogger msgLogger;
  private DynamicEntity entity;

  public DynamicEntity getEntity(){
    return entity;
  }

  public void setEntity(DynamicEntity entity){
    this.entity = entity;
  }

  public void setMsgLogger(MessageLogger msgLogger){
    this.msgLogger = msgLogger;
  }
}
