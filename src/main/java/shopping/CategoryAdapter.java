/*
 * Shows each category as a vertical list row with a title and a horizontal strip of products.
 * setCategories replaces the whole list and sends RecyclerView change notices sized from the old
 * and new counts. Each bind gives the row's inner RecyclerView its own non-compact ProductAdapter.
 */
package shopping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.R;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

    /**
     * Owned list filled only by setCategories; getItemCount and binding read from it.
     */
    private final List<Category> categories = new ArrayList<>();
    private final Context context;

    public CategoryAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_category_row, parent, false);
        return new CategoryHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        Category category = categories.get(position);
        holder.titleView.setText(category.getName());
        // A fresh horizontal layout manager and adapter are set on every bind, so a recycled row
        // never keeps the previous category's products.
        holder.productList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        ProductAdapter adapter = new ProductAdapter(category.getProducts(), context);
        holder.productList.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Going from 3 to 5 categories marks rows 0–2 changed and inserts rows 3–4; going from 5 to 2
     * marks rows 0–1 changed and removes rows 2–4. The old size must be read before the clear,
     * because the counts come from the same list.
     */
    public void setCategories(List<Category> categories) {
        int oldSize = this.categories.size();
        this.categories.clear();
        this.categories.addAll(categories);
        int newSize = this.categories.size();
        if (oldSize == 0) {
            notifyItemRangeInserted(0, newSize);
        } else if (newSize > oldSize) {
            notifyItemRangeChanged(0, oldSize);
            notifyItemRangeInserted(oldSize, newSize - oldSize);
        } else if (newSize < oldSize) {
            notifyItemRangeChanged(0, newSize);
            notifyItemRangeRemoved(newSize, oldSize - newSize);
        } else {
            notifyItemRangeChanged(0, newSize);
        }
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        RecyclerView productList;

        CategoryHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.categoryTitle);
            productList = v.findViewById(R.id.productList);
        }
    }
}
