/*
 * An adapter that always uses the compact tile layout and holds filter state: a filter text and a
 * showAll flag that starts true and can only be turned off.
 */
package app.bookmark;

import android.content.Context;

class FilteredItemAdapter extends ItemAdapter {
    private String filterText = "";
    private boolean showAll = true;
    FilteredItemAdapter(Context context) {
        super(context);
        super.setCompact(true);
    }
    @Override
    public void addPlaceholder(boolean isOfficialMode) {
        // The placeholder tile is left out only when showAll is off and the filter text is
        // non-empty.
        if(this.showAll || this.filterText.isEmpty())
            super.addPlaceholder(isOfficialMode);
    }
    String getFilterText() {
        return this.filterText;
    }
    boolean isShowAll() {
        return this.showAll;
    }
    void setFilterText(String filterText) {
        this.filterText = filterText;
    }
    void disableShowAll() {
        this.showAll = false;
    }
}
