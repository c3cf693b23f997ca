/*
 * Returns a cached value by cache name and key, and fills the cache on a miss. On a miss it stores
 * the context's initial value under that key and returns it, so the next call finds that value.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetCacheValue;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.exception.DataException;

public class GetCacheValueAction extends BaseAction<GetCacheValue> {

	@Override
	protected void process(GetCacheValue actionContext) throws ActionException {
		try {
			Object value = GenericCacheManager.getInstance().get(
					actionContext.getCacheName(), actionContext.getKey());
			// A null lookup counts as a miss; after the put, the initial value is returned in
			// "result" without reading the cache again.
			if (value == null) {
				// initialize
				GenericCacheManager.getInstance().put(
						actionContext.getCacheName(), actionContext.getKey(),
						actionContext.getIniValue());
				value = actionContext.getIniValue();
			}
			actionContext.setResult("result", value);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}
}
