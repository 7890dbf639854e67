/*
 * Immutable record of one product card: name, price text, image and mall icon addresses, link,
 * mall name and a flag. The two parsers create it, and ProductAdapter reads it through the
 * getters.
 */
package shopping;

public class Product {
    private final String name;
    /**
     * Kept as text. The parsers fill it with the decimal form of an integer, and both display and
     * sorting strip non-digits before parsing it.
     */
    private final String price;
    private final String image;
    private final String mallIcon;
    private final String url;
    private final String mall;
    private final boolean rocket;

    public Product(String name, String price, String image, String mallIcon, String url, String mall, boolean rocket) {
        this.name = name;
        this.price = price;
        this.image = image;
        this.mallIcon = mallIcon;
        this.url = url;
        this.mall = mall;
        this.rocket = rocket;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getMall() {
        return mall;
    }

    public String getMallIcon() {
        return mallIcon;
    }

    public String getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }

    public boolean isRocket() {
        return rocket;
    }
}
