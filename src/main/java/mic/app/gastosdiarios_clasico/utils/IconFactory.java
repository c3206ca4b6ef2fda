package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.ModelIconStore;
import mic.app.gastosdiarios_clasico.models.Section;

/**
 * Category icons: the free pack (symbol_1 … symbol_10) and the packs sold in the icon store. A pack
 * is owned when its product id is true in the preferences (ActivityStore.savePurchase).
 */
public class IconFactory {

    private static final int[] FREE = {R.drawable.symbol_1, R.drawable.symbol_2, R.drawable.symbol_3,
            R.drawable.symbol_4, R.drawable.symbol_5, R.drawable.symbol_6, R.drawable.symbol_7,
            R.drawable.symbol_8, R.drawable.symbol_9, R.drawable.symbol_10};

    private final Context context;
    private final SharedPreferences preferences;

    public IconFactory(Context context) {
        this.context = context;
        preferences = new Functions(context).getSharedPreferences();
    }

    /** The drawable of an icon name; "empty_image" and unknown names give category_empty. */
    public int getCategoryResource(String name) {
        List<ModelIcon> icons = getListCategoryModel();
        for (ModelIconStore pack : getListIconPack())
            icons.addAll(pack.getIcons());
        for (ModelIcon icon : icons)
            if (icon.getName().equals(name))
                return icon.getResource();
        return R.drawable.category_empty;
    }

    /** The free pack. */
    public List<ModelIcon> getListCategoryModel() {
        List<ModelIcon> icons = new ArrayList<>();
        for (int i = 0; i < FREE.length; i++)
            icons.add(new ModelIcon("symbol_" + (i + 1), FREE[i]));
        return icons;
    }

    /** A section per owned pack, in store order. */
    public List<Section> getSectionsFromPurchasedPacks() {
        List<Section> sections = new ArrayList<>();
        for (ModelIconStore pack : getListIconPack())
            if (pack.isPurchased())
                sections.add(new Section(pack.getName(), pack.getIcons()));
        return sections;
    }

    /** The packs of the icon store, each marked purchased when owned. */
    public List<ModelIconStore> getListIconPack() {
        List<ModelIconStore> packs = new ArrayList<>();
        packs.add(pack("icon_pack_food", R.string.uicore_pack_food, R.drawable.pack_food, "food",
                R.drawable.food_1, R.drawable.food_2, R.drawable.food_3));
        packs.add(pack("icon_pack_travel", R.string.uicore_pack_travel, R.drawable.pack_travel, "travel",
                R.drawable.travel_1, R.drawable.travel_2, R.drawable.travel_3));
        return packs;
    }

    private ModelIconStore pack(String id, int name, int image, String prefix, int... resources) {
        List<ModelIcon> icons = new ArrayList<>();
        for (int i = 0; i < resources.length; i++)
            icons.add(new ModelIcon(prefix + "_" + (i + 1), resources[i]));
        return new ModelIconStore(id, context.getString(name), image, icons, preferences.getBoolean(id, false));
    }
}
