/*
 * Only purchased can change after construction; id, name, image and icons are fixed, and getIcons
 * returns the very list passed in.
 */
package mic.app.gastosdiarios_clasico.models;

import java.util.List;

/** An icon pack of the store: product id, display name, pack image, icons and ownership. */
public class ModelIconStore {

    private final String id;
    private final String name;
    private final int image;
    private final List<ModelIcon> icons;
    /**
     * Not final, so a purchase result can mark the pack owned in place through setPurchased.
     */
    private boolean purchased;

    public ModelIconStore(String id, String name, int image, List<ModelIcon> icons, boolean purchased) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.icons = icons;
        this.purchased = purchased;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }

    public List<ModelIcon> getIcons() {
        return icons;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
