/*
 * Themes views found under one root. Text setters colour text black, background setters paint a
 * white colour resource, and cell-style setters add the cell_normal drawable. Colours are resolved
 * once in the constructor, and every setter returns the view so callers can go on configuring it.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;

/**
 * The app's one plain theme: each setter finds a view under the root, gives it the theme's colours
 * (dark text on light backgrounds) and returns it.
 */
public class Theme {

    private final View root;
    /**
     * Resolved once from resources, so a theme object keeps the colours of the context it was
     * built with.
     */
    private final int textColor;
    private final int hintColor;

    public Theme(Context context, View root) {
        this.root = root;
        textColor = context.getColor(R.color.black);
        hintColor = context.getColor(R.color.grey_600);
    }

    /**
     * T comes from the caller's declared return type. A view of another class fails with
     * ClassCastException at the call, and an id absent under root gives null and fails at
     * setTextColor.
     */
    private <T extends TextView> T text(int id) {
        T view = root.findViewById(id);
        view.setTextColor(textColor);
        return view;
    }

    private View background(int id) {
        View view = root.findViewById(id);
        // getBackgroundColor returns a colour resource id, which setBackgroundResource accepts as
        // a drawable.
        view.setBackgroundResource(getBackgroundColor());
        return view;
    }

    public ImageButton setToolbarImage(int id) {
        return setImageButton(id);
    }

    public TextView setToolbarTitle(int id) {
        return text(id);
    }

    public TextView setTextView(int id) {
        return text(id);
    }

    public TextView setTitleDialog(int id) {
        return text(id);
    }

    public TextView setSelector(int id) {
        TextView view = text(id);
        view.setBackgroundResource(getCellNormalResource());
        return view;
    }

    public TextView setHeaderText(int id) {
        TextView view = text(id);
        view.setBackgroundResource(getCellNormalResource());
        return view;
    }

    public View setLayoutMain(int id) {
        return background(id);
    }

    public View setRelativeLayoutMain(int id) {
        return background(id);
    }

    public View setScrollMain(int id) {
        return background(id);
    }

    /**
     * Button is a TextView, so the text helper serves; buttons get no background here.
     */
    public Button setButton(int id) {
        return text(id);
    }

    public Button setSpinner(int id) {
        Button view = text(id);
        view.setBackgroundResource(getCellNormalResource());
        return view;
    }

    public ImageButton setImageButton(int id) {
        ImageButton view = root.findViewById(id);
        // Image buttons get no text colour, only a transparent background.
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    public ListView setListView(int id) {
        // The cast fails if the id is not a ListView.
        return (ListView) background(id);
    }

    public EditText setEditText(int id) {
        EditText view = text(id);
        view.setHintTextColor(hintColor);
        return view;
    }

    /** Background of ordinary cells and tab strips. */
    public int getCellNormalResource() {
        return R.drawable.cell_normal;
    }

    /** Background of highlighted cells (selected tab, Sundays). */
    public int getCellSundayResource() {
        return R.drawable.cell_sunday;
    }

    public int getBackgroundColor() {
        return R.color.white;
    }
}
