/*
 * Lists the categories stored in table_categories for one account (or for every account) and one
 * sign, income or expense, and lets the user add, rename, delete, re-icon, copy and bulk-delete
 * them. The tab index picks the sign and accountName picks the account filter, and getCursor
 * combines both for every listing. The row the user touched is kept in pointer, and the edit
 * dialog, the icon gallery and saveCategory share it with accountEdit, oldCategory, iconName and
 * iconResource. Bulk selection is kept in the database's "selected" column rather than in memory.
 * Each change ends in updateAdapter, which queries again and swaps the adapter's cursor.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterEditCategories;
import mic.app.gastosdiarios_clasico.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.ItemClickSupport;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.models.Section;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityEditCategories extends Activity {

    private static final String TAG = "ICON_STORE";
    /**
     * Tab values kept in index and saved under "fragment_categories_list"; getSign maps 0 to "+"
     * and any other value to "-".
     */
    private static final int CATEGORIES_FOR_INCOME = 0;
    private static final int CATEGORIES_FOR_EXPENSE = 1;
    /**
     * Positions in the menu built by showDialogMenu: the first two rows come from
     * functions.getListActions(false), then "remove icon" and "change icon" are appended, so 2 and
     * 3 line up only while that list holds exactly two entries.
     */
    private static final int CATEGORY_EDIT = 0;
    private static final int CATEGORY_DELETE = 1;
    private static final int CATEGORY_ICON_REMOVE = 2;
    private static final int CATEGORY_CHANGE_ICON = 3;
    /**
     * Modes for showDialogAccounts(TextView, int): NORMAL changes the screen's account filter and
     * offers the "all accounts" row; SHORT only writes the chosen name into a copy-target button.
     */
    private static final int GET_ACCOUNT_NORMAL = 0;
    private static final int GET_ACCOUNT_SHORT = 1;
    private TextView textSelectIncome, textSelectExpense;
    private AdapterEditCategories adapter;
    private Button spinnerAccount;
    private ImageButton buttonAdd, buttonCopy, buttonDelete, buttonUndo;
    private ImageView imageCategory;
    private Database database;
    private Theme theme;
    private IconFactory iconFactory;
    /**
     * While true, a tap toggles a row's "selected" flag instead of opening the action menu.
     */
    private boolean selectMode = false;
    private CustomDialog customDialog;
    private PurchaseManager purchaseManager;
    private SharedPreferences preferences;
    private Functions functions;
    /**
     * accountName is the list filter and may equal the R.string.account_all label; accountEdit is
     * the account chosen inside the edit dialog; oldCategory is the name before an edit, used to
     * rename dependent records; iconName is the icon key written to the row.
     */
    private String iconName, accountName, oldCategory, accountEdit;
    /**
     * pointer is the _id of the last tapped or long-pressed row, reset to 0 when adding;
     * iconResource is the drawable shown as preview; index is the current tab.
     */
    private int pointer, iconResource, index;

    //==============================================================================================
    //                                PRIVATE METHODS
    //==============================================================================================

    private void addCategoryAllAccounts(String newCategory, String newIconName) {
        // Writes one row per account with id 0, the same id showDialogEdit gives pointer for a new
        // category, all under the current tab's sign.
        String sign = getSign();
        List<String> listAccounts = database.getListAccounts();
        for (String account : listAccounts)
            database.writeCategory(0, account, newCategory, newIconName, sign, false);
    }

    /**
     * Walks the current listing and copies every selected row into the target account unless a
     * category with that name and sign already exists there. The row's own sign equals the tab
     * sign because getCursor already filters by it. Example: three rows selected, one already in
     * the target, gives two writes, qty 2 and a toast. An empty listing shows the attention dialog
     * and nothing is written.
     */
    private void copyItems(String target) {
        String sign = getSign();
        Cursor cursor = getCursor();
        int qty = 0;
        if (cursor.moveToFirst()) {
            do {
                String category = database.getString(cursor, "category");
                String icon = database.getString(cursor, "icon");
                String itemSign = database.getString(cursor, "sign");
                boolean selected = database.getBoolean(cursor, "selected");
                if (selected)
                    if (!database.existCategory(category, target, sign)) {
                        qty++;
                        database.writeCategory(0, target, category, icon, itemSign, false);
                    }
            } while (cursor.moveToNext());
        } else
            customDialog.showDialog(R.string.message_attention_23,"", R.layout.dialog_attention);
        cursor.close();
        // The screen then switches to the target account, so the user sees the copied rows;
        // selections are cleared and select mode ends before the reload.
        accountName = target;
        spinnerAccount.setText(target);
        unSelectAllCategories();
        setSelectMode(false);
        updateAdapter();
        // The toast appears only when at least one row was written; a copy in which every name
        // already existed stays silent.
        if (qty > 0)
            functions.toast(R.string.message_toast_01);
    }

    private void delete(View view) {
        // Stores the "delete_category" marker under "new_category", the same key saveCategory
        // fills with a newly added name.
        preferences.edit().putString("new_category", "delete_category").apply();
        database.delete("table_categories", "_id='" + pointer + "'");
        functions.toast(R.string.message_toast_02);
        // The row view plays the delete animation first, and the list is reloaded only after
        // functions.getAnimationDelay, so the view is not replaced mid-animation.
        Animation animDel = AnimationUtils.loadAnimation(this, R.anim.delete);
        view.startAnimation(animDel);
        int delay = functions.getAnimationDelay();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::updateAdapter, delay);
    }

    /**
     * Deletes each selected row of the current listing by its _id, then leaves select mode and
     * reloads; an empty listing shows the attention dialog instead.
     */
    private void deleteItems() {
        Cursor cursor = getCursor();
        int qty = 0;
        if (cursor.moveToFirst()) {
            do {
                int id = database.getInteger(cursor, "_id");
                boolean selected = database.getBoolean(cursor, "selected");
                if (selected) {
                    qty++;
                    database.delete("table_categories", "_id='" + id + "'");
                }
            } while (cursor.moveToNext());
        } else
            customDialog.showDialog(R.string.message_attention_23,"", R.layout.dialog_attention);
        cursor.close();
        setSelectMode(false);
        updateAdapter();
        if (qty > 0)
            functions.toast(R.string.message_toast_02);
    }

    /**
     * Returns one column of the row with this _id, also requiring the current tab's sign; when no
     * row matches (for example a row of the other sign) it returns "".
     */
    private String getCategory(int id, String field) {
        String sign = getSign();
        String filter = "_id='" + id + "' AND sign='" + sign + "'";
        Cursor cursor = database.getCursorWhere("table_categories", field, filter, "");
        String category = "";
        if (cursor.moveToFirst())
            category = cursor.getString(0);
        cursor.close();
        return category;
    }

    /**
     * With the "all accounts" label the filter is only the sign, so every account's rows appear;
     * sorting by category then account keeps same-named categories of different accounts together.
     */
    private Cursor getCursor() {
        String sign = getSign();
        Cursor cursor;
        if (accountName.equals(getString(R.string.account_all))) {
            String filter = "sign='" + sign + "'";
            cursor = database.getCursorWhere("table_categories", "*", filter, "category, account");
        } else {
            String filter = "account='" + accountName + "' AND sign='" + sign + "'";
            cursor = database.getCursorWhere("table_categories", "*", filter, "category, account");
        }
        return cursor;
    }

    /**
     * Builds a comma-separated list of the selected names in the current listing. Example: "Food"
     * and "Rent" selected builds "Food, Rent, " and the last two characters are cut, giving "Food,
     * Rent".
     */
    private String getSelectedItems() {
        Cursor cursor = getCursor();
        StringBuilder builder = new StringBuilder();
        int selectedCount = 0;
        String items;
        if (cursor.moveToFirst()) {
            do {
                boolean selected = database.getBoolean(cursor, "selected");
                if (selected) {
                    selectedCount++;
                    String category = database.getString(cursor, "category");
                    builder.append(category).append(", ");
                }
            } while (cursor.moveToNext());
            cursor.moveToFirst();
        }
        cursor.close();
        // With nothing selected the attention dialog is shown here and "" is returned, so callers
        // only test isEmpty before opening their own dialog.
        if (selectedCount == 0) {
            customDialog.showDialog(R.string.message_attention_30,"", R.layout.dialog_attention);
            items = "";
        } else if (selectedCount > 0) {
            items = builder.substring(0, builder.length() - 2);
        } else
            items = "";
        return items;
    }

    /**
     * Example: index 0 (income tab) gives "+", index 1 gives "-".
     */
    private String getSign() {
        return (index == CATEGORIES_FOR_INCOME) ? "+" : "-";
    }

    /**
     * The cancel handlers only dismiss; they take the clicked view so they fit the click-listener
     * lambdas.
     */
    private static void cancelDelete(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void cancelDeleteItems(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void cancelEdit(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void cancelRemoveIcon(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void cancelCopy(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Dismisses before deleting so the row view passed on can animate on the visible list.
     */
    private void confirmDeleteCategory(Dialog dialog, View view, View categoryView) {
        dialog.dismiss();
        delete(categoryView);
    }

    private void confirmDeleteItems(Dialog dialog, View view) {
        deleteItems();
        dialog.dismiss();
    }

    /**
     * While the target button still shows the R.string.spinner_text placeholder no account was
     * picked, so an attention dialog opens and the copy dialog stays up.
     */
    private void confirmCopy(Button target, Dialog dialog, View view) {
        String targetAccount = target.getText().toString();
        if (targetAccount.equals(getString(R.string.spinner_text)))
            customDialog.showDialog(R.string.message_attention_17,"", R.layout.dialog_attention);
        else {
            copyItems(targetAccount);
            dialog.dismiss();
        }
    }

    private void confirmRemoveIcon(Dialog dialog, View view) {
        remove();
        dialog.dismiss();
    }

    /**
     * position indexes listAccounts directly, so this must be the same list given to the adapter,
     * including any row added or removed in showDialogAccounts. NORMAL changes the filter and
     * reloads; SHORT only sets the copy target's text.
     */
    private void onAccountSelected(List<ModelAccounts> listAccounts, int code, TextView view,
                                   Dialog dialog, AdapterView<?> parent, View itemView, int position, long id) {
        String account = listAccounts.get(position).getAccount();
        switch (code) {
            case GET_ACCOUNT_NORMAL:
                accountName = account;
                view.setText(account);
                updateAdapter();
                break;
            case GET_ACCOUNT_SHORT:
                view.setText(account);
                break;
        }
        dialog.dismiss();
    }

    /**
     * Opened from the edit dialog, so the chosen icon only updates the preview until Save.
     */
    private void onChangeIconClicked(View view) {
        showGalleryIcons(true);
    }

    private void onCopyClicked(View view) {
        showDialogCopy();
    }

    private void onCopyAccountClicked(Button spinner, View view) {
        showDialogAccounts(spinner, GET_ACCOUNT_SHORT);
    }

    private void onDeleteClicked(View view) {
        showDialogDelete();
    }

    private void onAddClicked(View view) {
        showDialogEdit(true);
    }

    private void onUndoClicked(View view) {
        // Leaving select mode first restores the buttons; unSelectAllCategories then clears every
        // flag and reloads the list.
        setSelectMode(false);
        unSelectAllCategories();
    }

    private void onEditAccountClicked(TextView view, View textView) {
        // The one-argument overload feeds accountEdit, the account the edit dialog saves into.
        showDialogAccounts(view);
    }

    /**
     * Adds the slide-out transition to the normal back behaviour.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void selectExpenseTab(View view) {
        setSelectCategories(CATEGORIES_FOR_EXPENSE);
    }

    private void selectIncomeTab(View view) {
        setSelectCategories(CATEGORIES_FOR_INCOME);
    }

    /**
     * accountEdit becomes the account saveCategory writes to and checks for duplicates in.
     */
    private void selectEditAccount(List<ModelAccounts> listAccounts, TextView view, Dialog dialog,
                                   AdapterView<?> parent, View itemView, int position, long id) {
        accountEdit = listAccounts.get(position).getAccount();
        view.setText(accountEdit);
        dialog.dismiss();
    }

    /**
     * The tapped menu row is matched against the CATEGORY_ constants; the menu is dismissed after
     * the follow-up dialog has been built.
     */
    private void onMenuItemSelected(final View categoryView, Dialog dialog, AdapterView<?> parent,
                                    View itemView, int position, long id) {
        switch (position) {
            case CATEGORY_EDIT:
                showDialogEdit(false);
                break;
            case CATEGORY_DELETE:
                showDialogDelete(categoryView);
                break;
            case CATEGORY_ICON_REMOVE:
                showDialogRemoveIcon();
                break;
            case CATEGORY_CHANGE_ICON:
                showGalleryIcons(false);
                break;
        }
        dialog.dismiss();
    }

    /**
     * From the edit dialog (fromEdit true) only the preview changes and the icon is stored on
     * Save; from the row menu the icon name is written straight into row pointer and the list
     * reloads.
     */
    private void onGalleryIconSelected(AdapterGallerySectioned adapter, boolean fromEdit, Dialog dialog,
                                       RecyclerView gridView, int position, View itemView) {
        ModelIcon model = adapter.getItem(position);
        iconName = model.getName();
        iconResource = model.getResource();
        if (fromEdit)
            imageCategory.setImageResource(iconResource);
        else {
            String where = "_id='" + pointer + "'";
            database.update("table_categories", "icon", iconName, where);
            updateAdapter();
        }
        dialog.dismiss();
    }

    private void remove() {
        String where = "_id='" + pointer + "'";
        // "empty_image" is the no-icon marker; showDialogEdit previews it as
        // R.drawable.category_empty.
        database.update("table_categories", "icon", "empty_image", where);
        functions.toast(R.string.message_toast_01);
        updateAdapter();
    }

    /**
     * The list's item id is kept as pointer and used as the _id in later queries; in select mode
     * the tap toggles selection, otherwise it opens the row menu.
     */
    private void onCategoryClick(AdapterView<?> parent, View view, int position, long id) {
        pointer = (int) id;
        if (selectMode)
            selectCategory();
        else
            showDialogMenu(view);
    }

    /**
     * Validates and stores the edit dialog's name. Trailing text is trimmed by functions.trimEnd,
     * so "Food " becomes "Food", while a leading space as in " Food" is rejected. An apostrophe is
     * rejected because names are placed inside quoted SQL filters. Each failed check returns
     * early, so the dialog stays open.
     */
    private void saveCategory(boolean adding, EditText value, Dialog dialog) {
        String item = value.getText().toString();
        item = functions.trimEnd(item);
        boolean allAccounts = accountEdit.equals(getString(R.string.account_all));
        // ====================== Check:
        String initial = item.length() < 1 ? "" : item.substring(0, 1);// WHITE SPACE AT THE BEGIN ===
        if (initial.equals(" ")) {
            customDialog.showDialog(R.string.message_attention_03,"", R.layout.dialog_attention);
            return;
        } else if (item.contains("'")) {
            customDialog.showDialog(R.string.message_attention_19,"", R.layout.dialog_attention);
            return;
        }
        // ___ Check if already exist:
        if (adding) {
            if (database.existCategory(item, accountEdit, getSign())) {
                customDialog.showDialog(R.string.message_exist_category,"", R.layout.dialog_attention);
                return;
            }
        } else {
            if (database.existCategory(item, accountEdit, getSign(), pointer)) {
                customDialog.showDialog(R.string.message_exist_category,"", R.layout.dialog_attention);
                return;
            }
        }
        // ====================== done ===========================================================
        if (adding) {
            // Adding for "all accounts" writes a row per account; a single-account add writes one
            // row with pointer 0 and records the name and icon resource in preferences.
            if (allAccounts)
                addCategoryAllAccounts(item, iconName);
            else {
                database.writeCategory(pointer, accountEdit, item, iconName, getSign(), false);
                preferences.edit().putString("new_category", item).apply();
                preferences.edit().putInt("icon_category", iconResource).apply();
            }
        } else {
            // Read before the row is rewritten, so the records of the account the category
            // leaves are the ones renamed.
            String oldAccount = allAccounts ? accountEdit : getCategory(pointer, "account");
            // With "all accounts" the rename goes by old name through updateCategories; otherwise
            // only row pointer is rewritten, possibly into a different account.
            if (allAccounts)
                database.updateCategories(oldCategory, item, iconName);
            else
                database.writeCategory(pointer, accountEdit, item, iconName, getSign(), false);
            // Dependent tables are renamed for the old account only, or for every account when it
            // is the "all accounts" label.
            updateRecords(oldCategory, item, oldAccount);
        }
        // Toast, reload and dismiss happen only when every check passed.
        functions.toast(R.string.message_toast_01);
        updateAdapter();
        dialog.dismiss();
    }

    /**
     * Returns the index of the entry whose account equals accountName, or -1 when it is absent or
     * the list is empty.
     */
    private int search(List<ModelAccounts> listAccounts) {
        int position = -1;
        if (!listAccounts.isEmpty()) {
            for (int i = 0; i < listAccounts.size(); i++) {
                ModelAccounts model = listAccounts.get(i);
                String account = model.getAccount();
                if (accountName.equals(account)) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Toggles the "selected" flag of row pointer and reloads; if the row no longer exists nothing
     * changes.
     */
    private void selectCategory() {
        String filter = "_id='" + pointer + "'";
        Cursor cursor = database.getCursorWhere("table_categories", "*", filter, "");
        if (cursor.moveToFirst()) {
            int id = database.getInteger(cursor, "_id");
            boolean selected = database.getBoolean(cursor, "selected");
            if (selected)
                database.unSelectCategory(id);
            else
                database.selectCategory(id);
            updateAdapter();
        }
        cursor.close();
    }

    /**
     * Highlights the chosen tab, clears the other, and saves the choice so the next onCreate
     * reopens the same tab before the list is reloaded with the new sign.
     */
    private void setSelectCategories(int selection) {
        index = selection;
        if (index == CATEGORIES_FOR_INCOME) {
            textSelectIncome.setBackgroundResource(theme.getCellSundayResource());
            textSelectExpense.setBackgroundResource(0);
        }
        if (index == CATEGORIES_FOR_EXPENSE) {
            textSelectExpense.setBackgroundResource(theme.getCellSundayResource());
            textSelectIncome.setBackgroundResource(0);
        }
        preferences.edit().putInt("fragment_categories_list", index).apply();
        updateAdapter();
    }

    /**
     * In select mode Add is hidden, Copy shows only on a PRO screen, and the account button is
     * disabled so the filter cannot change while rows are selected.
     */
    private void setSelectMode(boolean selection) {
        selectMode = selection;
        if (selectMode) {
            buttonAdd.setVisibility(View.GONE);
            if (functions.isScreenPRO())
                buttonCopy.setVisibility(View.VISIBLE);
            buttonDelete.setVisibility(View.VISIBLE);
            buttonUndo.setVisibility(View.VISIBLE);
            spinnerAccount.setEnabled(false);
        } else {
            buttonAdd.setVisibility(View.VISIBLE);
            buttonCopy.setVisibility(View.GONE);
            buttonDelete.setVisibility(View.GONE);
            buttonUndo.setVisibility(View.GONE);
            spinnerAccount.setEnabled(true);
        }
    }

    private void showDialogAccounts(TextView button) {
        // The "all accounts" row is appended last and marked selected when accountEdit already
        // holds that label.
        List<ModelAccounts> listAccounts = database.getListRowAccounts(accountEdit);
        String accountAll = getString(R.string.account_all);
        boolean selected = accountEdit.equals(accountAll);
        listAccounts.add(new ModelAccounts(accountAll,  R.drawable.acc_cards, selected));
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterListAccounts adapter = new AdapterListAccounts(this, functions.isTablet(), listAccounts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                selectEditAccount(listAccounts, button, dialog, parent, itemView, position, id));
    }

    /**
     * NORMAL appends an unselected "all accounts" row; SHORT removes the current account, so a
     * copy target is never the account being copied from.
     */
    private void showDialogAccounts(TextView button, int code) {
        final Dialog dialog;
        final List<ModelAccounts> listAccounts = database.getListRowAccounts(accountName);
        dialog = customDialog.buildDialog(R.layout.dialog_listview,true);
        if (code == GET_ACCOUNT_NORMAL)
            listAccounts.add(new ModelAccounts(getString(R.string.account_all), R.drawable.acc_cards, false));
        if (code == GET_ACCOUNT_SHORT) {
            int position = search(listAccounts);
            if (position > -1)
                listAccounts.remove(position);
        }
        final ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterListAccounts adapter = new AdapterListAccounts(this, functions.isTablet(), listAccounts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                onAccountSelected(listAccounts, code, button, dialog, parent, itemView, position, id));
    }

    /**
     * Opens nothing when getSelectedItems found no selection; otherwise the dialog shows the names
     * and waits for a target account.
     */
    private void showDialogCopy() {
        String items = getSelectedItems();
        if (!items.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_paste, true);
            Button target = customDialog.setSpinnerDialog(R.id.buttonTarget);
            TextView textItems = customDialog.setTextDialog(R.id.textBody);
            View buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
            customDialog.setTextDialog(R.id.text1);
            textItems.setText(items);
            target.setOnClickListener(v -> onCopyAccountClicked(target, v));
            buttonOk.setOnClickListener(v -> confirmCopy(target, dialog, v));
            buttonCancel.setOnClickListener(v -> cancelCopy(dialog, v));
        }
    }

    private void showDialogDelete() {
        String items = getSelectedItems();
        if (!items.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
            TextView textQuestion = customDialog.setTextDialog(R.id.textBody);
            View buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            View buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
            // The confirmation text is the question followed by a blank line and the selected
            // names.
            String question = getString(R.string.message_question_11) + " \n \n" + items;
            textQuestion.setText(question);
            buttonOk.setOnClickListener(v -> confirmDeleteItems(dialog, v));
            buttonCancel.setOnClickListener(v -> cancelDeleteItems(dialog, v));
        }
    }

    /**
     * Confirms deletion of the single row pointer; the row view is passed on so it can animate.
     */
    private void showDialogDelete(View catView) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textQuestion = customDialog.setTextDialog(R.id.textBody);
        View buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textQuestion.setText(R.string.message_question_01);
        buttonOk.setOnClickListener(v -> confirmDeleteCategory(dialog, v, catView));
        buttonCancel.setOnClickListener(v -> cancelDelete(dialog, v));
    }

    /**
     * Builds the add/edit dialog and fills the state saveCategory later reads. Adding resets
     * pointer to 0, uses the empty icon, takes the account from the current filter and disables
     * Save until the text watcher enables it. Editing loads name, icon and account of row pointer
     * through getCategory, which also requires the current sign. When unlicensed the account
     * button is hidden, so accountEdit keeps the value set here.
     */
    private void showDialogEdit(boolean adding) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_category, true);
        TextView titleDialog = dialog.findViewById(R.id.titleDialog);
        // Kept in a field so onGalleryIconSelected can update this preview while the dialog is
        // open.
        imageCategory = dialog.findViewById(R.id.imageCategory);
        EditText editCategory = dialog.findViewById(R.id.editCategory);
        Button spinner = customDialog.setSpinnerDialog(R.id.spinnerAccount);
        boolean isAccountsVisible = purchaseManager.isLicensed();
        if (!isAccountsVisible)
            spinner.setVisibility(View.GONE);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        if (adding) {
            pointer = 0;
            iconName = "empty_image";
            iconResource = R.drawable.category_empty;
            editCategory.setText("");
            accountEdit = accountName;
            buttonSave.setEnabled(false);
            titleDialog.setText(R.string.category_new);
        } else {
            oldCategory = getCategory(pointer, "category");
            iconName = getCategory(pointer, "icon");
            // An unset icon is previewed as category_empty and Save keeps "empty_image" unless
            // another icon is picked.
            if (iconName.equals("empty_image")) {
                iconResource = R.drawable.category_empty;
            } else
                iconResource = iconFactory.getCategoryResource(iconName);
            editCategory.setText(oldCategory);
            accountEdit = getCategory(pointer, "account");
            titleDialog.setText(R.string.category_edit);
        }
        imageCategory.setImageResource(iconResource);
        spinner.setText(accountEdit);
        editCategory.addTextChangedListener(functions.getWatcher(editCategory, buttonSave));
        imageCategory.setOnClickListener(v -> onChangeIconClicked(v));
        spinner.setOnClickListener(v -> onEditAccountClicked(spinner, v));
        buttonSave.setOnClickListener(v -> saveCategory(adding, editCategory, dialog));
        buttonCancel.setOnClickListener(v -> cancelEdit(dialog, v));
    }

    private void showDialogMenu(final View view) {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview,true);
        // The action list gets the two icon rows appended after the shared actions, matching the
        // CATEGORY_ positions.
        List<ModelImageText> listActions = functions.getListActions(false);
        listActions.add(new ModelImageText(getString(R.string.remove_icon), R.drawable.option_remove_icon));
        listActions.add(new ModelImageText(getString(R.string.change_icon), R.drawable.option_change_icon));
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterImageText adapter = new AdapterImageText(this,functions.isTablet(), listActions, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                onMenuItemSelected(view, dialog, parent, itemView, position, id));
    }

    private void showDialogRemoveIcon() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textQuestion = customDialog.setTextDialog(R.id.textBody);
        View buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        View buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textQuestion.setText(R.string.message_question_06);
        buttonOk.setOnClickListener(v -> confirmRemoveIcon(dialog, v));
        buttonCancel.setOnClickListener(v -> cancelRemoveIcon(dialog, v));
    }

    /**
     * Purchased pack sections come first and the free pack is appended last, in a five-column
     * grid; the click position is resolved through the sectioned adapter's getItem.
     */
    private void showGalleryIcons(boolean fromEdit) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_gallery, true);
        List<Section> sections = iconFactory.getSectionsFromPurchasedPacks();
        sections.add(new Section(getString(R.string.pack_free), iconFactory.getListCategoryModel()));
        RecyclerView gridView = customDialog.setRecyclerViewDialog(R.id.recyclerView);
        gridView.setLayoutManager(new GridLayoutManager(this, 5));
        gridView.setHasFixedSize(true);
        AdapterGallerySectioned adapter = new AdapterGallerySectioned(this, sections, gridView);
        gridView.setAdapter(adapter);
        ItemClickSupport.addTo(gridView).setOnItemClickListener((recyclerView, position, itemView) ->
                onGalleryIconSelected(adapter, fromEdit, dialog, recyclerView, position, itemView));
    }

    private void unSelectAllCategories() {
        // An empty filter clears the flag on every row of the table, for all accounts and both
        // signs.
        database.update("table_categories", "selected", "0", "");
        updateAdapter();
    }

    /**
     * The adapter is told whether all accounts are shown before it receives the new cursor for the
     * current account and tab.
     */
    private void updateAdapter() {
        boolean allAccount = accountName.equals(getString(R.string.account_all));
        adapter.setAllAccounts(allAccount);
        adapter.changeCursor(getCursor());

    }

    /**
     * Example: renaming "Food" to "Meals" for account "Cash" updates rows where category='Food'
     * AND account='Cash' in movements, budgets, automatics and records; with the "all accounts"
     * label the account part is omitted.
     */
    private void updateRecords(String oldCategory, String newCategory, String oldAccount) {
        String filter = "";
        if (!oldAccount.equals(getString(R.string.account_all)))
            filter = " AND account='" + oldAccount + "'";
        String where = "category='" + oldCategory + "'" + filter;
        database.update("table_movements", "category", newCategory, where);
        database.update("table_budgets", "category", newCategory, where);
        database.update("table_automatics", "category", newCategory, where);
        database.update("table_records", "category", newCategory, where);
    }

    //==============================================================================================
    //                                LISTENERS
    //==============================================================================================

    private void openStore(View view) {
        // The store slides in from the bottom while this screen fades.
        startActivity(new Intent(this, ActivityStore.class));
        overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    private void openAccountsDialog(View view) {
        // Reopens the account list in NORMAL mode, bound to the toolbar account button.
        showDialogAccounts(spinnerAccount, GET_ACCOUNT_NORMAL);
    }

    //==============================================================================================
    //                                LIFE CYCLE
    //==============================================================================================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Helpers are created before anything reads them; accountName falls back to the first
        // selected account and index to the expense tab. Both must be set before the adapter is
        // built, because getCursor reads them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_categories);
        functions = new Functions(this);
        customDialog = new CustomDialog(this);
        database = new Database(this);
        iconFactory = new IconFactory(this);
        purchaseManager = new PurchaseManager(this);
        preferences = functions.getSharedPreferences();
        accountName = preferences.getString("account_name", database.getFirstSelectedAccount());
        index = preferences.getInt("fragment_categories_list", CATEGORIES_FOR_EXPENSE);
        theme = new Theme(this, findViewById(android.R.id.content));
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);


        theme.setTextView(R.id.text1);
        ImageButton backButton = findViewById(R.id.imageTitle);
        backButton.setOnClickListener(v -> onBackClicked(v));
        buttonAdd = theme.setImageButton(R.id.buttonAdd);
        buttonCopy = theme.setImageButton(R.id.buttonCopy);
        buttonDelete = theme.setImageButton(R.id.buttonDelete);
        buttonUndo = theme.setImageButton(R.id.buttonUndo);
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        LinearLayout layoutTabs = findViewById(R.id.layoutTabs);
        layoutTabs.setBackgroundResource(theme.getCellNormalResource());
        textSelectIncome = theme.setTextView(R.id.textSelectIncome);
        textSelectExpense = theme.setTextView(R.id.textSelectExpense);
        if (preferences.getBoolean("hide_tab_layout", false))
            layoutTabs.setVisibility(View.GONE);
        ListView listCategories = theme.setListView(R.id.listCategories);
        adapter = new AdapterEditCategories(this, getCursor(), database, iconFactory);
        listCategories.setAdapter(adapter);
        spinnerAccount.setText(accountName);
        // Stale selections from a previous visit are cleared before setSelectCategories applies
        // the tab highlight and performs the first reload.
        setSelectMode(false);
        unSelectAllCategories();
        setSelectCategories(index);
        buttonAdd.setOnClickListener(v -> onAddClicked(v));
        buttonCopy.setOnClickListener(v -> onCopyClicked(v));
        buttonDelete.setOnClickListener(v -> onDeleteClicked(v));
        buttonUndo.setOnClickListener(v -> onUndoClicked(v));
        spinnerAccount.setOnClickListener(v -> openAccountsDialog(v));
        textSelectIncome.setOnClickListener(v -> selectIncomeTab(v));
        textSelectExpense.setOnClickListener(v -> selectExpenseTab(v));
        listCategories.setOnItemClickListener((parent, view, position, id) ->
                onCategoryClick(parent, view, position, id));
        // Only licensed users get long-press selection and the account selector; selection is
        // refused in the "all accounts" view, where it is only logged.
        if (purchaseManager.isLicensed()) {
            listCategories.setOnItemLongClickListener((parent, view, position, id) -> {
                // pointer is set before selectCategory, which toggles that row right after select
                // mode turns on.
                pointer = (int) id;
                if (accountName.equals(getString(R.string.account_all)))
                    Log.e(TAG, "Selection is not possible!");
                else {
                    setSelectMode(true);
                    selectCategory();
                }
                return true;
            });
        } else
            findViewById(R.id.layoutAccount).setVisibility(View.GONE);
        Button buttonIconStore = theme.setButton(R.id.buttonIconStore);
        buttonIconStore.setOnClickListener(v -> openStore(v));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed();
        return false;
    }

    @Override
    public void onResume() {
        // A new SetAnalytics is created on every resume.
        super.onResume();
        new SetAnalytics(this);
    }

}
