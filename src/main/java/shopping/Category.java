/*
 * Holds a category's display name and its product list, both set at construction and returned by
 * the getters as stored.
 */
package shopping;

import java.util.List;

public class Category {
    private final String name;
    private final List<Product> products;

    public Category(String name, List<Product> products) {
        this.name = name;
        this.products = products;
    }

    public String getName() {
        return name;
    }

    public List<Product> getProducts() {
        return products;
    }
}
