/*
 * Pairs a category name with the drawable id resolved for it when the list was read; both values
 * are fixed once created.
 */
package mic.app.gastosdiarios_clasico.models;

public class ModelCategories {

    private final String category;
    private final int resource;

    public ModelCategories(String category, int resource) {
        this.category = category;
        this.resource = resource;
    }

    public String getCategory() {
        return category;
    }

    public int getResource() {
        return resource;
    }
}
