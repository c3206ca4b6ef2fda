package mic.app.gastosdiarios_clasico.models;

/** An icon: its drawable name (as stored in table_categories.icon) and resource id. */
public class ModelIcon {

    private final String name;
    private final int resource;

    public ModelIcon(String name, int resource) {
        this.name = name;
        this.resource = resource;
    }

    public String getName() {
        return name;
    }

    public int getResource() {
        return resource;
    }
}
