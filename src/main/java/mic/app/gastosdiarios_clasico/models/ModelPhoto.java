package mic.app.gastosdiarios_clasico.models;

/** One photo of a movement, by file name. */
public class ModelPhoto {

    private final String name;

    public ModelPhoto(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
