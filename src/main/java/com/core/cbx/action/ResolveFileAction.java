/*
 * Opens a file by path through the file manager registered for the context's protocol and returns
 * the InputStream as the "result" value; a DataException is passed to the exception handler. The
 * stream is not closed here, so whoever reads the result must close it.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ResolveFile;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.data.exception.DataException;

import java.io.InputStream;

public class ResolveFileAction extends BaseAction<ResolveFile> {

	@Override
	protected void process(ResolveFile actionContext) throws ActionException {
		try{
			FileManager fileManager = FileManagerFactory.getInstance().getFileManager(actionContext.getProtocol());
			InputStream data = fileManager.resolveFile(actionContext.getPath());
			
			actionContext.setResult("result", data);
		}catch(DataException e){
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}
	
}
