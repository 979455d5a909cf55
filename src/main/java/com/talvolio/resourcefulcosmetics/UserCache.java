/*
 * Caches one player's owned cosmetic ids and selected id; only update marks the cache populated,
 * while the constructor and select leave that flag unchanged.
 */
package com.talvolio.resourcefulcosmetics;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class UserCache {

    private List<String> cosmetics;
    private String selected;
    private boolean populated;

    public UserCache(List<String> cosmetics, String selected) {
        this.cosmetics = cosmetics;
        this.selected = selected;
    }

    public void select(String cosmetic) {
        this.selected = cosmetic;
    }

    /**
     * A missing cosmetics array throws before anything changes; a missing selected key throws
     * after the list is replaced but before populated is set.
     */
    public void update(JsonObject json) {
        List<String> cosmetics = new ArrayList<>();
        json.getAsJsonArray("cosmetics").forEach(cosmetic -> cosmetics.add(cosmetic.getAsString()));
        this.cosmetics = cosmetics;
        this.selected = json.get("selected").isJsonNull() ? null : json.get("selected").getAsString();
        this.populated = true;
    }

    public boolean isPopulated() {
        return this.populated;
    }

    public String selected() {
        return this.selected;
    }

    public List<String> cosmetics() {
        return this.cosmetics;
    }
}
