/*
 * Runs the whole start-up once with the back-end flag cleared, then checks what it leaves behind:
 * the JTA log base name property, an initiated cache already holding a codelist book saved
 * beforehand, and no logged-in user.
 */
package com.core.cbx.startup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.TestDatabase;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.DataCoreTest;
import com.core.cbx.security.AuthenticationUtil;

import org.junit.Test;

public class BaseStartUpTest {

    @Test
    public void runsEveryStepAndPreloadsTheCachesOfAFrontEndProcess() throws Exception {
        TestDatabase.start();
        // Saved before start-up so the preload has a book to cache, under the key name@domain,
        // "PRELOADED@D5".
        DynamicEntity book = DataCoreTest.saveBook("PRELOADED", "D5");
        System.clearProperty("cbx.backendProcess");

        BaseStartUp.run();

        assertNotNull(System.getProperty("cbx.JTALogBaseName"));
        assertTrue(GenericCacheManager.getInstance().isInitiated());
        assertNotNull(GenericCacheManager.getInstance().get(CodelistManager.CACHE_NAME_DOMAIN_CODELIST_BOOK,
                "PRELOADED@D5"));
        assertNull("the temporary login ends with the start-up", AuthenticationUtil.getUser());
        assertNotNull(book.getId());
    }
}
