package com.core.cbx.imp;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.workerAction.AbstractPreImportWorkerAction;
import com.core.cbx.action.workerAction.ImportWorkerAction;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Provides utilities function to load {@link PreImportWorkerAction} of one specific domain
 *
 */
public final class PreImportWorkerActionLoader {

	private static final CNTLogger LOGGER = LogFactory.getLogger(ActionDispatcher.class);
	private static final String PKG_COM_CORE = "com.core.";
	private static final String PKG_COM_CORE_CNT = "com.core.cbx.";
	private static final String PKG_WORKER_ACTION = "workerAction.";
	private static final String ACTION_NAME = "PreImportWorkerAction";
	private static final String ROOT_DOMAIN = "/";
	private static final String NO_CLASS_FOUND = "NO CLASS FOUND";

	private PreImportWorkerActionLoader() {
		// All methods in this class are static
	}

	/**
	 * Gets the worker action
	 * 
	 * @deprecated use {@link #getPreImportWorkerAction(String, String)} instead
	 * @param domainId the domain ID
	 * @param moduleId the module ID
	 * @return the worker action
	 */
	@Deprecated
	public static AbstractPreImportWorkerAction getWorkerAction(String domainId, String moduleId) {
		return (AbstractPreImportWorkerAction) getPreImportWorkerAction(domainId, moduleId);
	}

	/**
	 * Gets the worker action
	 * 
	 * @param domainId the domain ID
	 * @param moduleId the module ID
	 * @return the worker action, return null if no action found
	 */
	public static ImportWorkerAction getPreImportWorkerAction(String domainId, String moduleId) {
		// A found class that cannot be instantiated is reported to the caller; any other failure
		// is logged at info level and returns null.
		try {
			Class<? extends ImportWorkerAction> clazz = getClassFromClassPath(domainId, moduleId);

			if (clazz == null) {
				return null;
			}

			return clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException(String.format("Cannot instantiate the PreImportWorkerAction for domainId = %1$s, moduleId = %2$s", domainId, moduleId), e);
		} catch (Exception e) {
			LOGGER.info(String.format("Error when finding PreImportWorkerAction for domainId = %1$s, moduleId =%2$s", domainId, moduleId), e);
		}
		return null;
	}

	/**
	 * Gets the import worker action from class-path
	 * 
	 * @param domainId the domain ID
	 * @param moduleId the module ID
	 * @return the class of import worker action, return null if no class found
	 * @throws DataException in case of error when reading from the cache
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends ImportWorkerAction> getClassFromClassPath(String domainId, String moduleId) throws DataException {
		String domainIdLower = StringUtils.lowerCase(domainId);
		String moduleIdLower = StringUtils.lowerCase(moduleId);
		// Try to get in the cache
		GenericCacheManager cacheManager = GenericCacheManager.getInstance();
		String cacheKey = cacheManager.generateCacheKey(domainIdLower, moduleIdLower);
		Object cacheResult = cacheManager.get("preImportClassCache", cacheKey);
		// The cache stores either the Class or the NO_CLASS_FOUND string, so lookups that found
		// nothing are not retried on later calls.
		if (cacheResult instanceof Class<?>) { // It's OK
			return (Class<? extends ImportWorkerAction>) cacheResult;
		}
		// If get string in the cache values is "NO CLASS FOUND", return null
		if (cacheResult instanceof String && NO_CLASS_FOUND.equals(cacheResult)) {
			return null;
		}

		// Create the action String name
		String strActionClass = getImportWorkerActionClassFullPath(domainIdLower, moduleIdLower);
		LOGGER.debug(String.format("Load the import worker action class: %1$s", strActionClass));
		Class<? extends ImportWorkerAction> result = getClass(strActionClass);

		// Falls back to the root domain just once; the recursive call runs with ROOT_DOMAIN, so it
		// cannot recurse again. The fallback result is cached under the original domain's key too.
		if (!ROOT_DOMAIN.equals(domainIdLower) && result == null) {
			// If no action found and the domain is other than root, try to look from root
			LOGGER.debug("Load the import worker action from ROOT domain");
			result = PreImportWorkerActionLoader.getClassFromClassPath(ROOT_DOMAIN, moduleId);
		}
		putResultToCache(cacheManager, cacheKey, result);
		return result;
	}

	/**
	 * Example: domain "abc" and module "order" give
	 * com.core.abc.order.workerAction.PreImportWorkerAction; the root domain "/" gives
	 * com.core.cbx.order.workerAction.PreImportWorkerAction.
	 */
	private static String getImportWorkerActionClassFullPath(String domainIdLower, String moduleIdLower) {
		return new StringBuilder().append( //
				ROOT_DOMAIN.equals(domainIdLower)
						// if root domain, use the default package instead of the domainId
						? PKG_COM_CORE_CNT
						// Otherwise, consider domainId as normal
						: PKG_COM_CORE + domainIdLower + "."
		)
				// Append with module case
				.append(StringUtils.isBlank(moduleIdLower) ? "" : moduleIdLower + ".")
				.append(PKG_WORKER_ACTION)
				.append(ACTION_NAME) // workerAction.PreImportWorkerAction
				.toString();
	}

	/**
	 * Puts the result to cache
	 * 
	 * @param cacheManager cache manager
	 * @param cacheKey     cache key
	 * @param result       the result
	 * @throws DataException in case of error when writing the cache
	 */
	private static void putResultToCache(GenericCacheManager cacheManager, String cacheKey, Class<? extends ImportWorkerAction> result) throws DataException {
		cacheManager.put("preImportClassCache", cacheKey, result == null ? NO_CLASS_FOUND : result);
	}

	/**
	 * Gets the class of import worker action
	 * 
	 * @param className the class name
	 * @return the class object, returns null if no class found
	 */
	private static Class<? extends ImportWorkerAction> getClass(String className) {
		try {
			// The unchecked cast is not checked at runtime here; a class that is found but does
			// not implement ImportWorkerAction only fails later, when it is used.
			return ClassUtils.getClass(className);
		} catch (ClassNotFoundException e) {
			LOGGER.debug(String.format("Cannot find the import worker action class: %1$s", className));
		} catch (Exception e) {
			LOGGER.warn("warn", String.format("Error when finding the import worker action class : %1$s", className), e);
		}
		return null;
	}

}
