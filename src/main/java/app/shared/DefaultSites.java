package app.shared;

import java.util.ArrayList;

import app.bookmark.SiteItem;

/**
 * The sites a new bookmark list and a new home screen start with. The first commit carries no
 * list of default sites, so both start empty (and no site icon is fetched before the user adds
 * one).
 */
public class DefaultSites {
    public ArrayList<SiteItem> getDefaults() {
        return new ArrayList<>();
    }
}
