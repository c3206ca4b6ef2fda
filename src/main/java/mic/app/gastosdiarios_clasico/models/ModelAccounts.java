/*
 * Holds one entry of the account list: its name, its icon resource id and whether it matched the
 * account asked for, all fixed when built.
 */
package mic.app.gastosdiarios_clasico.models;

public class ModelAccounts {

    private final String account;
    private final int resource;
    private final boolean selected;

    public ModelAccounts(String account, int resource, boolean selected) {
        this.account = account;
        this.resource = resource;
        this.selected = selected;
    }

    public String getAccount() {
        return account;
    }

    public int getResource() {
        return resource;
    }

    public boolean isSelected() {
        return selected;
    }
}
