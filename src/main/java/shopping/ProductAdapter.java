/*
 * Binds a list of products to cards that show the name, formatted price, image, mall label and
 * badge, and that open the product link when tapped. The compact flag selects the grid style used
 * for search results. In that style it also reshapes the inflated card's layout params and enables
 * the badge. The non-compact form is used inside category rows.
 */
package shopping;

import app.shared.GeneralUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.compat.WebPageFragment;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductHolder> {

    private final Context context;
    private final List<Product> products;
    /**
     * Set once per adapter. The fragment creates compact adapters for its grid, and
     * CategoryAdapter uses the two-argument constructor, which passes false.
     */
    private final boolean compact;

    public ProductAdapter(List<Product> products, Context context) {
        this(products, context, false);
    }

    public ProductAdapter(List<Product> products, Context context, boolean compact) {
        this.products = products;
        this.context = context;
        this.compact = compact;
    }

    /**
     * Strips every non-digit and regroups the number with Korean locale separators, so "12900"
     * becomes "12,900원". With no digits, too many digits or a null price, the call throws and the
     * raw text is returned as is.
     */
    private String formatPrice(String price) {
        try {
            long val = Long.parseLong(price.replaceAll("[^0-9]", ""));
            return NumberFormat.getNumberInstance(Locale.KOREA).format(val) + "원";
        } catch (Exception e) {
            return price;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ProductHolder holder, int position) {
        Product p = products.get(position);

        holder.nameView.setText(p.getName());
        holder.priceView.setText(formatPrice(p.getPrice()));

        // The mall icon must not be null; the parsers always supply at least an empty string. It
        // is passed to error() only when it is non-empty.
        String mallIcon = p.getMallIcon();
        if (!mallIcon.isEmpty()) {
            // When the product image fails to load, Glide loads the mall icon into the same view
            // instead.
            Glide.with(context).load(p.getImage())
                    .error(Glide.with(context).load(mallIcon))
                    .into(holder.image);
        } else {
            Glide.with(context).load(p.getImage()).into(holder.image);
        }

        MallBadge.bindLabel(holder.mallView, p.getMall());

        // The badge appears only in compact adapters, and only for products whose flag is set;
        // otherwise bindBadge hides it.
        MallBadge.bindBadge(holder.badgeView, p.isRocket() && compact);

        // A new listener is set on every bind, so a click always opens the URL of the product now
        // bound to this holder.
        holder.itemView.setOnClickListener(v -> {
            WebPageFragment fragment = new WebPageFragment(MainActivity.getInstance(), p.getUrl(), true);
            fragment.attachView();
        });
    }

    @NonNull
    @Override
    public ProductHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_product2, parent, false);
        // The casts below require the inflated root to be a LinearLayout and its first child to
        // carry LinearLayout params; any other layout throws ClassCastException here.
        if (compact) {
            // 그리드 모드:RecyclerView 자체 그리드에서 크기 제어
            // LayoutParams를 명시적으로 설정
            androidx.recyclerview.widget.RecyclerView.LayoutParams lp =
                    new androidx.recyclerview.widget.RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            view.setBackgroundColor(0);
            view.setPadding(0, 0, 0, 0);
            // 내부 뷰 마진 제거
            View inner = (ViewGroup) ((ViewGroup) view).getChildAt(0);
            ViewGroup.MarginLayoutParams mlp = (LinearLayout.LayoutParams) inner.getLayoutParams();
            mlp.setMargins(0, 0, 0, 0);
            inner.setLayoutParams(mlp);
            // 하단 여백
            ((android.widget.LinearLayout) view).setPadding(0, 0, 0, 8);
        }
        // Runs after the compact changes, so every text view in the final card gets the shared
        // typeface.
        GeneralUtils.applyTypefaceToTextViews(view);
        return new ProductHolder(view);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    static class ProductHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView nameView;
        TextView priceView;
        TextView mallView;
        TextView badgeView;

        ProductHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.productImage);
            nameView = itemView.findViewById(R.id.productName);
            priceView = itemView.findViewById(R.id.productPrice);
            mallView = itemView.findViewById(R.id.productMall);
            badgeView = itemView.findViewById(R.id.productRocket);
        }
    }
}
