/*
 * Wraps one text value that never changes after construction.
 */
package mic.app.gastosdiarios_clasico.models;

public class ModelContribution {

    private final String text;

    public ModelContribution(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
