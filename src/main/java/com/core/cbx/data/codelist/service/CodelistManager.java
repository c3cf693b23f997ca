/*
 * Loads versioned code-list books and their items, keeping each book in an in-memory map keyed by
 * book name and domain and then by version. A lookup by version or by effective date checks that
 * map first, and on a miss runs a storage query for "CodelistBook" and adds the result to the map.
 * Item lookups resolve a book this way and then scan or query its "codelists" items. Saving a new
 * version is followed by updatePreviousVersionCodelist, which closes the previous version's
 * effective range.
 */
package com.core.cbx.data.codelist.service;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityCacheManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public final class CodelistManager {
   
   /**
    * Each cache entry is keyed "name@domainId" and holds a map from version number to book entity.
    * putBookIntoCache and getDomainBooksFromCache share this layout.
    */
   public static final String CACHE_NAME_DOMAIN_CODELIST_BOOK = "domainCodelistBookCache";
   private static final CNTLogger LOGGER = LogFactory.getLogger(CodelistManager.class);
   
   private CodelistManager(){
       //do nothing
   }
   
   /**
    * Load single codelist entity from code list book
    * @param bookName
    * @param domainId
    * @param version
    * @param code
    * @return
    * @throws DataException
    */
   public static DynamicEntity loadCodelistItem(String bookName, String domainId, int version, String code)
         throws DataException{
      // Scans the book's items in list order and returns the first one whose "code" equals the
      // argument. StringUtils.equals is null-safe, so a null code matches only an item whose code
      // is null. Returns null when the book or its list is missing.
      DynamicEntity codelistR = null;
      final DynamicEntity codelistBook = loadCodelistByVersion(bookName, domainId, version);
      if (codelistBook != null && codelistBook.get("codelists") != null) {
         final List<DynamicEntity> codelistItems = (List<DynamicEntity>) (codelistBook.get(
               "codelists"));
         for (DynamicEntity codelist : codelistItems) {
            if (StringUtils.equals(code, (String) codelist.get("code"))) {
               codelistR = codelist;
               break;
            }
         }
      }
      return codelistR;
   }
   
   /**
    * Get corresponding codelist item based on effective date
    * @param bookName
    * @param domainId
    * @param date 
    * @param code
    * @return code list item
    * @throws DataException
    */
   public static DynamicEntity loadCodelistItem(String bookName, String domainId, DateTime date, String code)
         throws DataException{
      // Same scan as the version overload, but the book is chosen by the date on which it is
      // effective.
      DynamicEntity codelistR = null;
      final DynamicEntity codelistBook = loadCodelistByDate(bookName, domainId, date);
      if (codelistBook != null && codelistBook.get("codelists") != null) {
         final List<DynamicEntity> codelistItems = (List<DynamicEntity>) (codelistBook.get(
               "codelists"));
         for (DynamicEntity codelist : codelistItems) {
            if (StringUtils.equals(code, (String) codelist.get("code"))) {
               codelistR = codelist;
               break;
            }
         }
      }
      return codelistR;
   }
   
   /**
    * load Codelist Book based on book name, domain id and version
    * @param bookName
    * @param domainId
    * @param version
    * @return codelistBookEntity
    * @throws DataException
    */
   @Deprecated
   public static DynamicEntity loadCodelistByVerison(String bookName, String domainId, int version)
         throws DataException {
      return loadCodelistByVersion(bookName, domainId, version);
   }
   
   public static DynamicEntity loadCodelistByVersion(String bookName, String domainId, int version)
         throws DataException {
      DynamicEntity codelistBook = null;
      // The cached map lookup avoids a query whenever this version was loaded or saved through
      // putBookIntoCache before.
      codelistBook = getBookFromCache(bookName, domainId, version);
      if (codelistBook != null) {
         return codelistBook; // loaded from cache
      }
      
      final Criterion criterion = new Criterion("CodelistBook");
      criterion.addRestriction(Restriction.eq("name", bookName));
      criterion.addRestriction(Restriction.eq("domainId", domainId));
      criterion.addRestriction(Restriction.eq("version", version));
      criterion.addRestriction(Restriction.isNotNull("isLatest"));
      
      // A book that is not found yields null. putBookIntoCache ignores null, so every later call
      // for a missing version queries storage again.
      codelistBook = DynamicEntityModel.findUniqueBy(criterion, true);
      putBookIntoCache(codelistBook);
      
      return codelistBook;
   }

   /**
    * load Codelist Book based on effective date
    * @param bookName
    * @param domainId
    * @param date
    * @return
    * @throws DataException
    */
   public static DynamicEntity loadCodelistByDate(String bookName, String domainId, DateTime date)
         throws DataException {
      DynamicEntity codelistBook = null;
      codelistBook = getBookFromCache(bookName, domainId, date);
      if (codelistBook != null) {
         return codelistBook; // loaded from cache
      }

      // Built by createDateCriterion, whose bounds match the cached date check in
      // getBookFromCache.
      final Criterion criterion = createDateCriterion(bookName, domainId, date);

      codelistBook = DynamicEntityModel.findUniqueBy(criterion, true);
      putBookIntoCache(codelistBook);

      return codelistBook;
   }
   
   /**
    * load Codelist Book based on pk
    * @param id
    * @return
    * @throws DataException
    */
   public static DynamicEntity loadCodelistById(String id)
         throws DataException {
      // Only the entity cache is consulted here. A book loaded from storage by this method is not
      // added to either cache.
      DynamicEntity codelistBook = DynamicEntityCacheManager.get(
            "CodelistBook", id);
      if (codelistBook != null) {
         LOGGER.info("Load CodelistBook From Cache:" + id);
         return codelistBook;
      }

      codelistBook = DynamicEntityModel.getFullEntity("CodelistBook", id);

      return codelistBook;
   }

   /**
    * update previous codelist Book version
    * 2.1 if(0 == currentVersion)
    *          version = 0; not exists
    *    2.2 if (null == previous codelist book)
    *    2.3 Fill the last effective date 
    * @param bookName
    * @param domainId
    * @param currentVersion
    * @throws DataException
    */
   public static void updatePreviousVersionCodelist(String bookName, String domainId, int currentVersion)
         throws DataException {
      // Version 0 has no predecessor, so there is nothing to close.
      if (0 == currentVersion) {
         return;
      }
      final DynamicEntity preEntity = loadCodelistByVersion(bookName, domainId, currentVersion - 1);
      final DynamicEntity curEntity = loadCodelistByVersion(bookName, domainId, currentVersion);
      if (preEntity != null && curEntity != null) {
         DateTime dateFrom = (DateTime) curEntity.get("effectiveFrom");
         if (dateFrom != null) {
            // The previous version ends one day before the current one starts. If version 3 is
            // effective from day D, version 2 is saved with effectiveTo set to D minus one day. No
            // save happens when either book or the start date is missing.
            dateFrom = dateFrom.minusDays(1);
            preEntity.put("effectiveTo", dateFrom);
            DynamicEntityModel.saveEntity(preEntity);
         }
      }
   }

   /**
    * load code list items by restriction
    * @param bookName
    * @param domainId
    * @param matchDate
    * @param restriction
    * @return
    * @throws DataException
    */
   public static List<DynamicEntity> loadCodelistItemByRestriction(String bookName, String domainId,
                                                                   DateTime matchDate, Restriction restriction,
                                                                   boolean loadAll)
         throws DataException {
      List<DynamicEntity> codelists = null;
      // A null date or an unknown book returns null rather than an empty list.
      if(matchDate == null){
         return codelists;
      }
      final DynamicEntity codelistBook = loadCodelistByDate(bookName, domainId, matchDate);
      if(codelistBook == null){
         return codelists;
      }
      // With a restriction, items are queried from storage as "Codelist" rows whose parentId is
      // the book's id. Disabled rows are excluded unless loadAll is set.
      if (restriction != null) {
         final String bookId = codelistBook.getId();
         final Criterion criterion = new Criterion("Codelist");
         Restriction disabledRestriction = null;
         if (!loadAll) {
            disabledRestriction = Restriction.ne("disabled", true);
         }
         criterion.addRestriction(Restriction.and(Restriction.eq("parentId", bookId),
               restriction, disabledRestriction));
         codelists = DynamicEntityModel.findEntities(criterion, false);
      } else {
         final List<DynamicEntity> cachedCodelists = (List<DynamicEntity>) codelistBook
               .get("codelists");
         // With loadAll and no restriction, the book's own item list is returned, not a copy.
         if (loadAll) {
            return cachedCodelists;
         }
         // Only enabled items are collected. If every item is disabled or the list is empty, the
         // result stays null.
         for (DynamicEntity cacheCodelist : cachedCodelists) {
            if(!cacheCodelist.getBoolean("disabled")){
               if(codelists == null){
                  codelists = new ArrayList<DynamicEntity>();
               }
               codelists.add(cacheCodelist);
            }
         }
      }
      return codelists;
   }
   
   /**
    * Load the latest version codelist books of a domain, without disabled items.
    * @param domainId
    * @return
    * @throws DataException
    */
   
   public static List<DynamicEntity> getDomainLatestBooks(String domainId)throws DataException {
      // A blank domain returns null. Otherwise the result is a list, which is empty when no book
      // matches.
      if (StringUtils.isBlank(domainId)) {
         return null;
      }
      final List<DynamicEntity> latestBooks = new ArrayList<DynamicEntity>();
      Criterion criterion = null;
      criterion = new Criterion("CodelistBook");
      criterion.addRestriction(Restriction.eq("domainId", domainId));
      criterion.addRestriction(Restriction.eq("isLatest", 1));

      final List<DynamicEntity> codelistBooks = DynamicEntityModel.findEntities(criterion, true);
      
      if (CollectionUtils.isNotEmpty(codelistBooks)) {
         for (DynamicEntity codelistBook : codelistBooks) {
            // filterDisabledItems removes disabled items from each loaded book's own list in place
            // and returns that same book, so the check for null never removes anything.
            final DynamicEntity book = filterDisabledItems(codelistBook);
            if (book != null) {
               latestBooks.add(book);
            }
         }
      }
      return latestBooks;
   }
   
   private static Criterion createDateCriterion(String bookName, String domainId, DateTime date)
         throws DataException {
      Criterion criterion = null;
      criterion = new Criterion("CodelistBook");
      criterion.addRestriction(Restriction.eq("name", bookName));
      criterion.addRestriction(Restriction.eq("domainId", domainId));
      // A book is effective when effectiveFrom <= date <= effectiveTo, and an empty effectiveTo
      // means it has no end. The cached date lookup applies the same bounds.
      criterion.addRestriction(Restriction.or(Restriction.isNull("effectiveTo"),
            Restriction.ge("effectiveTo", date)));
      criterion.addRestriction(Restriction.or(Restriction.lt("effectiveFrom", date),
            Restriction.eq("effectiveFrom", date)));
      // Same isLatest condition as the query by version.
      criterion.addRestriction(Restriction.isNotNull("isLatest"));
      
      return criterion;
   }
   
   public static void putBookIntoCache(DynamicEntity bookEntity) throws DataException {
      if (bookEntity == null) {
         return;
      }
      
      // For example, book "Color" in domain "D1" is stored under the key "Color@D1".
      String key = bookEntity.getString("name") + "@"
            + bookEntity.getString("domainId");
      Map<Integer, DynamicEntity> domainBooks = getDomainBooksFromCache(
            bookEntity.getString("name"),
            bookEntity.getString("domainId"));
      
      if (domainBooks == null) {
         domainBooks = new HashMap<Integer, DynamicEntity>();
      }
      // A version string of "3" becomes key 3. A null or non-numeric version becomes 0 through
      // NumberUtils.toInt. A book with the same version replaces the earlier entry.
      domainBooks.put(NumberUtils.toInt(bookEntity.getString("version")), bookEntity);
      // The map is written back after every change, whether it was newly created or fetched from
      // the cache.
      GenericCacheManager.getInstance().put(CACHE_NAME_DOMAIN_CODELIST_BOOK, key, domainBooks);
   }
   
   private static Map<Integer, DynamicEntity> getDomainBooksFromCache(String bookName, String domainId)
         throws DataException {
      String key = bookName + "@" + domainId;
      return (Map<Integer, DynamicEntity>) GenericCacheManager.getInstance().get(CACHE_NAME_DOMAIN_CODELIST_BOOK, key);
   }
   
   /**
    * Get the codelist book of the given version from cache
    * @param bookName
    * @param domainId
    * @param version
    * @return
    * @throws DataException
    */
   private static DynamicEntity getBookFromCache(String bookName, String domainId, int version)
         throws DataException {
      Map<Integer, DynamicEntity> domainBooks = getDomainBooksFromCache(bookName, domainId);
      DynamicEntity bookEntity = null;
      if (domainBooks != null) {
         bookEntity = domainBooks.get(version);
      }
      
      return bookEntity;
   }
   
   /**
    * Get the codelist book effective at the given date from cache
    * @param bookName
    * @param domainId
    * @param date
    * @return
    * @throws DataException
    */
   private static DynamicEntity getBookFromCache(String bookName, String domainId, DateTime date)
         throws DataException {
      DynamicEntity bookEntity = null;
      Map<Integer, DynamicEntity> domainBooks = getDomainBooksFromCache(bookName, domainId);
      if (domainBooks != null) {
         // The first book in the map's iteration order that covers the date is returned.
         for (Map.Entry<Integer, DynamicEntity> bookEntry : domainBooks.entrySet()) {
            DynamicEntity versionBook = bookEntry.getValue();
            DateTime effectiveFrom = versionBook.getDateTime("effectiveFrom");
            DateTime effectiveTo = versionBook.getDateTime("effectiveTo");
            // A book without effectiveFrom matches no date, as in the storage query.
            if (effectiveFrom == null) {
               continue;
            }
            // With no effectiveTo, the book is open-ended: any date on or after its start matches.
            if (effectiveTo == null) {
               if (effectiveFrom.lteq(date)) {
                  bookEntity = versionBook;
                  break;
               }
            } else {
               // Both bounds are inclusive. A book effective from day 1 to day 10 matches day 1
               // and day 10 but not day 11.
               if (effectiveFrom.lteq(date) && date.lteq(effectiveTo)) {
                  bookEntity = versionBook;
                  break;
               }
            }
         }
      }
      
      return bookEntity;
   }
   
   /**
    * Collects the disabled items first and then removes them with removeAll. Removing items while
    * iterating the list directly would throw ConcurrentModificationException.
    */
   private static DynamicEntity filterDisabledItems(DynamicEntity book){
      final List<DynamicEntity> codelists = new ArrayList<DynamicEntity>();
      final List<DynamicEntity> items = (List<DynamicEntity>) book.get("codelists");
      if(CollectionUtils.isNotEmpty(items)){
         for(DynamicEntity codelist : items){
            if(codelist.getBoolean("disabled")){
               codelists.add(codelist);
            }
         }
         items.removeAll(codelists);
      }
      return book;
   }
}
