package com.core.cbx.imp;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records which imported record refers to which, and orders the main records so that the ones
 * referred to come first. Either side may be a child record; it counts as its main record
 * (followed up through ImportConstants.FIELD_PARENT when the order is taken).
 */
public class DependencyResolver {
    /**
     * Keyed by identity: records are changed while importing, and two equal-looking rows are still
     * different records.
     */
    private final Map<DynamicEntity, List<DynamicEntity>> dependencies =
            new IdentityHashMap<DynamicEntity, List<DynamicEntity>>();

    /**
     * The dependent record refers to the dependency, which is to be handled first.
     */
    public void addDependency(DynamicEntity dependent, DynamicEntity dependency) {
        List<DynamicEntity> list = dependencies.get(dependent);
        if (list == null) {
            list = new ArrayList<DynamicEntity>();
            dependencies.put(dependent, list);
        }
        // Duplicates are kept; a dependency added twice gives the same rank.
        list.add(dependency);
    }

    /**
     * Orders main records by the length of their longest chain of dependencies (a cycle is cut
     * where it closes); records of equal rank compare equal, so a stable sort keeps their order.
     */
    public Comparator<DynamicEntity> getEntityComparator() {
        // A snapshot taken when the comparator is made; dependencies added after that are not seen
        // by it.
        final Map<DynamicEntity, List<DynamicEntity>> mainDependencies =
                new IdentityHashMap<DynamicEntity, List<DynamicEntity>>();
        for (Map.Entry<DynamicEntity, List<DynamicEntity>> entry : dependencies.entrySet()) {
            DynamicEntity dependent = getMainEntity(entry.getKey());
            for (DynamicEntity dependency : entry.getValue()) {
                DynamicEntity mainDependency = getMainEntity(dependency);
                // References within one main record, such as to its own children, add no rank.
                if (mainDependency != dependent) {
                    List<DynamicEntity> list = mainDependencies.get(dependent);
                    if (list == null) {
                        list = new ArrayList<DynamicEntity>();
                        mainDependencies.put(dependent, list);
                    }
                    list.add(mainDependency);
                }
            }
        }
        // Ranks are cached for the comparator's whole life and shared by all compare calls.
        final Map<DynamicEntity, Integer> ranks = new IdentityHashMap<DynamicEntity, Integer>();
        return new Comparator<DynamicEntity>() {
            @Override
            public int compare(DynamicEntity entity1, DynamicEntity entity2) {
                return Integer.compare(getRank(entity1), getRank(entity2));
            }

            private int getRank(DynamicEntity entity) {
                return rank(entity, mainDependencies, ranks,
                        Collections.newSetFromMap(new IdentityHashMap<DynamicEntity, Boolean>()));
            }
        };
    }

    private static int rank(DynamicEntity entity, Map<DynamicEntity, List<DynamicEntity>> mainDependencies,
            Map<DynamicEntity, Integer> ranks, Set<DynamicEntity> visiting) {
        Integer known = ranks.get(entity);
        if (known != null) {
            return known;
        }
        // The record is already on the current path, so a cycle closes here and counts 0. Because
        // ranks are cached, the ranks inside a cycle depend on which record was ranked first.
        if (!visiting.add(entity)) {
            return 0;
        }
        int rank = 0;
        List<DynamicEntity> list = mainDependencies.get(entity);
        if (list != null) {
            for (DynamicEntity dependency : list) {
                // For example, with A referring to B and B to C: C is 0, B is 1 and A is 2, so C
                // sorts first.
                rank = Math.max(rank, rank(dependency, mainDependencies, ranks, visiting) + 1);
            }
        }
        visiting.remove(entity);
        ranks.put(entity, rank);
        return rank;
    }

    private static DynamicEntity getMainEntity(DynamicEntity entity) {
        DynamicEntity main = entity;
        // Climbs until the parent field no longer holds a record.
        while (main.get(ImportConstants.FIELD_PARENT) instanceof DynamicEntity) {
            main = (DynamicEntity) main.get(ImportConstants.FIELD_PARENT);
        }
        return main;
    }
}
