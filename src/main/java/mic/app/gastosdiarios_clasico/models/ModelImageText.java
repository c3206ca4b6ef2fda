package mic.app.gastosdiarios_clasico.models;

/** A list entry made of a text and an image. */
public class ModelImageText {

    private final String text;
    private final int resource;

    public ModelImageText(String text, int resource) {
        this.text = text;
        this.resource = resource;
    }

    public String getText() {
        return text;
    }

    public int getResource() {
        return resource;
    }
}
