/*
 * Styles the small mall label and the optional badge on product cards with a rounded colored
 * background and density-scaled padding; both static helpers are called from every product bind.
 */
package shopping;

/**
 * 상품 카드의 쇼핑몰 표시와 로켓 배지
 */
public enum MallBadge {
    COUPANG("쿠팡", 0xFFE74011);

    private final String label;
    private final int color;

    MallBadge(String label, int color) {
        this.label = label;
        this.color = color;
    }

    public static void bindLabel(android.widget.TextView view, String mall) {
        // A null or empty mall falls back to a fixed generic label, so the view never shows blank
        // text.
        view.setText(mall == null || mall.isEmpty() ? "쇼핑" : mall);
        view.setTextColor(0xFFFFFFFF);
        float density = view.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xBB000000);
        bg.setCornerRadius(3 * density);
        view.setBackground(bg);
        // Padding is 5 by 2 density-independent pixels, so at density 3 it is 15 by 6 pixels.
        int hp = (int)(5 * density), vp = (int)(2 * density);
        view.setPadding(hp, vp, hp, vp);
    }

    public static void bindBadge(android.widget.TextView view, boolean visible) {
        if (!visible) {
            view.setVisibility(android.view.View.GONE);
            return;
        }
        // Set to VISIBLE explicitly because a recycled card may have been hidden by an earlier
        // bind.
        view.setVisibility(android.view.View.VISIBLE);
        view.setTextColor(0xFFFFFFFF);
        float density = view.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFF3D6EFE);
        bg.setCornerRadius(3 * density);
        view.setBackground(bg);
        int hp = (int)(5 * density), vp = (int)(2 * density);
        view.setPadding(hp, vp, hp, vp);
    }
}
