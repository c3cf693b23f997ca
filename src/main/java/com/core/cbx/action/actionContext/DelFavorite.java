/*
 * Carries a favorite entity to delete and a flag saying whether it is the default favorite. The
 * two-argument constructor chains to the one-argument form and then sets the flag, which otherwise
 * stays false.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * 删除收藏夹的ActionContext
 */
public class DelFavorite extends BaseActionContext {

    public DelFavorite(final DynamicEntity favorite) {
        super("system", "system", 1);
        this.favorite = favorite;
    }

    private final DynamicEntity favorite;

    private boolean isDefaultFavorite = false;

    public DelFavorite(final DynamicEntity favorite, final boolean isDefault) {
        this(favorite);
        this.isDefaultFavorite = isDefault;
    }

    public DynamicEntity getFavorite() {
        return favorite;
    }

    /**
     * Writes the id into the held entity itself, so every holder of that entity sees the change.
     */
    public void setFavoId(final String favoId) {
        this.favorite.setId(favoId);
    }

    @Override
    public ReferenceInfo getReferenceInfo() {
        return null;
    }

    public boolean getIsDefaultFavorite() {
        return this.isDefaultFavorite;
    }

    public void setIsDefaultFavorite(boolean isDefaultFavorite) {
        this.isDefaultFavorite = isDefaultFavorite;
    }

}
