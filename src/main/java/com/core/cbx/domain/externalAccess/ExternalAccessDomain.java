/*
 * Groups a spoke domain with the records set up for it: the domain is fixed when constructed, the
 * user access rule is set afterwards, and each other kind of record sits in its own list, which
 * starts empty and grows through the list its getter returns.
 */
package com.core.cbx.domain.externalAccess;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The spoke domain of an external party, with the records made to set it up: its users, roles,
 * user groups, conditions, access objects, action rules and user access rule.
 */
public class ExternalAccessDomain {
    private final DynamicEntity domain;
    /**
     * Null until setUserAcsRule is called; unlike the other fields it can be replaced.
     */
    private DynamicEntity userAcsRule;
    /**
     * Each list is an ArrayList, so records keep the order they were added in and duplicates are
     * not dropped.
     */
    private final Collection<DynamicEntity> users = new ArrayList<DynamicEntity>();
    private final Collection<DynamicEntity> domainGroups = new ArrayList<DynamicEntity>();
    private final Collection<DynamicEntity> roles = new ArrayList<DynamicEntity>();
    private final Collection<DynamicEntity> userGroups = new ArrayList<DynamicEntity>();
    private final Collection<DynamicEntity> conditions = new ArrayList<DynamicEntity>();
    private final Collection<DynamicEntity> accessObjects = new ArrayList<DynamicEntity>();
    private final Collection<DynamicEntity> ruleActions = new ArrayList<DynamicEntity>();

    public ExternalAccessDomain(DynamicEntity domain) {
        this.domain = domain;
    }

    public DynamicEntity getDomain() {
        return domain;
    }

    public DynamicEntity getUserAcsRule() {
        return userAcsRule;
    }

    public void setUserAcsRule(DynamicEntity userAcsRule) {
        this.userAcsRule = userAcsRule;
    }

    /**
     * Gives the list itself, not a copy, so adding to it adds to this domain; the same holds for
     * the other collection getters.
     */
    public Collection<DynamicEntity> getUsers() {
        return users;
    }

    public Collection<DynamicEntity> getDomainGroups() {
        return domainGroups;
    }

    public Collection<DynamicEntity> getRoles() {
        return roles;
    }

    public Collection<DynamicEntity> getUserGroups() {
        return userGroups;
    }

    public Collection<DynamicEntity> getConditions() {
        return conditions;
    }

    public Collection<DynamicEntity> getAccessObjects() {
        return accessObjects;
    }

    public Collection<DynamicEntity> getRuleActions() {
        return ruleActions;
    }
}
