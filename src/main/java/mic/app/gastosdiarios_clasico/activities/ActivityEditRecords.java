/*
 * Edits one stored movement, or copies it into a new one, as chosen by the "id" and "copy_record"
 * extras of the launching intent. onCreate styles the views through Theme and wires every picker
 * and button, then calls updateView. updateView reads the row from table_movements into the
 * activity's fields and fills the form. The category, account, date and time pickers write back
 * into those fields and buttons, and saveMovement validates the form and writes either a transfer
 * update or a full movement. Photos go through CapturePhotos, with permission results and activity
 * results for camera and gallery routed to it by request code.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.ads.BannerManager;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalculator;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalendar;
import mic.app.gastosdiarios_clasico.files.CapturePhotos;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelPhoto;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityEditRecords extends FragmentActivity {

    private static final String TAG = "ACTIVITY_EDIT_RECORDS";

    private CapturePhotos capture;

    private Database database;
    private Functions functions;
    private CustomDialog customDialog;
    private BannerManager bannerManager;
    private SharedPreferences preferences;

    private EditText editAmount;
    private EditText editDetail;

    private ImageView imageAmount;
    private TextView textAdd;

    private Button spinnerCategory;
    private Button spinnerAccount;
    private Button spinnerDate;
    private Button spinnerTime;
    private Button buttonCategories;

    private RelativeLayout relativeLayoutPhotos;

    /**
     * Values of the loaded record. sign, dateIdx and isoCode are only read from the row and passed
     * back unchanged on save. category, account, detail and date also follow the user's edits.
     */
    private String category;
    private String sign;
    private String account;
    private String detail;
    private String date;
    private String dateIdx;
    private String isoCode;

    /**
     * Flags read from the row. isTransfer picks the save path in saveMovement and locks the
     * category, account and date pickers; isConfirmed is written back as it was loaded.
     */
    private boolean isTransfer;
    private boolean isConfirmed;
    /**
     * Row id from the intent. It is 0 when the extra is missing (its default), and updateView also
     * sets it to 0 when the record is being copied.
     */
    private long id;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_records);

        // Add photo
        capture = new CapturePhotos(this);
        // Database
        database = new Database(this);
        // Custom dialog
        customDialog = new CustomDialog(this);
        // Functions
        functions = new Functions(this);
        // getSelectedAccount queries the database, so the database must be created before this
        // line. This account is only a fallback: updateView replaces it with the record's account
        // when the row is found.
        account = getSelectedAccount();
        preferences = functions.getSharedPreferences();
        View view = findViewById(android.R.id.content);
        // Theme
        Theme theme = new Theme(this, view);
        // ToolBar
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);
        // Content
        relativeLayoutPhotos = findViewById(R.id.relativeLayoutPhotos);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setScrollMain(R.id.scrollMain);
        // text01 is kept as textAdd so setTypeAdd can switch its label between income and expense.
        textAdd = theme.setTextView(R.id.text01);
        theme.setTextView(R.id.text02);
        theme.setTextView(R.id.text03);
        theme.setTextView(R.id.text04);
        // Banner
        View frame = findViewById(R.id.layoutBanner);
        frame.setBackgroundResource(theme.getBackgroundColor());
        // The banner container starts hidden; BannerManager is set up at the end of onCreate.
        frame.setVisibility(View.GONE);
        // Amount
        ImageView imageCalculator = findViewById(R.id.imageCalculator);
        imageAmount = findViewById(R.id.imageAmount);
        // The expense artwork is only a default; setTypeAdd swaps it according to the record's
        // sign once updateView runs.
        imageAmount.setImageResource(R.drawable.cristal_add_expense);
        editAmount = theme.setEditText(R.id.editAmount);
        // Detail
        editDetail = theme.setEditText(R.id.editDetail);
        // Spinner
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        spinnerDate = theme.setSpinner(R.id.spinnerDate);
        spinnerTime = theme.setSpinner(R.id.spinnerTime);
        // Photos
        capture.setPhotoViews(view);
        ImageButton buttonCamera = theme.setImageButton(R.id.buttonCamera);
        ImageButton buttonGallery = theme.setImageButton(R.id.buttonGallery);
        // Toolbar
        ImageButton imageButton = findViewById(R.id.imageTitle);
        // Listeners
        buttonCamera.setOnClickListener(v -> capture.takePhotoFromCamera());
        buttonGallery.setOnClickListener(v -> capture.takePhotoFromGallery());
        imageButton.setOnClickListener(v -> onBackPressed());
        // The calculator opens with the current amount text, and only a non-empty result replaces
        // it, so an empty result leaves the field unchanged.
        imageCalculator.setOnClickListener(v -> {
            String amountString = editAmount.getText().toString();
            FragmentManager fragmentManager = getSupportFragmentManager();
            DialogCalculator dialog = DialogCalculator.newInstance(this, amountString, value -> {
                if (!value.isEmpty()) {
                    editAmount.setText(value);
                }
            });
            dialog.show(fragmentManager, "DIALOG_FRAGMENT_CALCULATOR");
        });
        // updateView replaces these three listeners for transfers, which is why it must run after
        // they are set here.
        spinnerCategory.setOnClickListener(v -> showDialogCategories());
        spinnerAccount.setOnClickListener(v -> showDialogAccounts());
        spinnerDate.setOnClickListener(v -> showDialogCalendar());
        // The time picker is not locked for transfers; saveMovement reads the time back from this
        // button's text.
        spinnerTime.setOnClickListener(v -> customDialog.showDialogTime(spinnerTime));
        buttonCategories = theme.setButton(R.id.buttonCategories);
        buttonCategories.setOnClickListener(v -> editCategories());
        theme.setButton(R.id.buttonSave).setOnClickListener(v -> saveMovement());
        // Admob
        bannerManager = new BannerManager(this);
        bannerManager.initializeAdMob();
        bannerManager.setBanner(R.string.id_admob_banner_edit);
        // Update
        updateView();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.i(TAG, "requestCode: " + requestCode);

        // 1003 and 1004 are the camera and gallery permission requests. On denial, the permission
        // dialog gets 1001 or 1002, the same codes onActivityResult uses for camera and gallery.
        switch (requestCode) {

            case 1003:
                // Only an explicit denial in the first result shows the dialog; an empty
                // grantResults array is not treated as a denial and reaches the else branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    customDialog.showDialogPermission(1001);
                } else {
                    capture.dispatchIntentCamera();
                }
                break;

            case 1004:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    customDialog.showDialogPermission(1002);
                } else {
                    capture.dispatchIntentGallery();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onPause() {
        // The banner is paused and destroyed before the superclass call, and resumed after it in
        // onResume.
        bannerManager.setPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerManager.setResume();
        // A new SetAnalytics is built on each resume, and the instance is not kept.
        new SetAnalytics(this);
    }

    @Override
    public void onDestroy() {
        bannerManager.setDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation is applied after the superclass handles the back press.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed so the same animation plays; false is returned
        // for every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult()");
        // Results other than RESULT_OK are ignored. 1001 is the camera and 1002 the gallery, and
        // only the gallery handler receives the returned intent.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    capture.attendImageFromCamera();
                    break;
                case 1002:
                    capture.attendImageFromGallery(data);
                    break;
            }
        }
    }

    /**
     * Reads the form into the fields, validates it and writes it. The checks run in order, and
     * only the first failure is shown: an empty string, "0" or any "-" gives attention 01; the
     * placeholder category gives 03; text that isNotValidDouble rejects gives 01 with message 46.
     * For example, "-5" fails the first check, while "0.00" passes it because only the exact
     * string "0" is rejected there.
     */
    private void saveMovement() {

        boolean validForm = true;
        String categoryDefault = getString(R.string.spinner_category);
        String amountString = editAmount.getText().toString();
        String timeString = spinnerTime.getText().toString();
        // The time is converted from its displayed form to the app format before saving.
        String time = functions.getTimeApp(timeString);
        // account and category are taken from the button text, so the last choice in each picker
        // is what gets saved.
        account = spinnerAccount.getText().toString();
        category = spinnerCategory.getText().toString();
        detail = editDetail.getText().toString();

        if (amountString.equals("") || amountString.equals("0") || amountString.contains("-")) {
            customDialog.showDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
            validForm = false;
        } else if (category.equals(categoryDefault)) {
            customDialog.showDialog(R.string.message_attention_03, "", R.layout.dialog_attention);
            validForm = false;
        } else if (functions.isNotValidDouble(amountString)) {
            String textToDialog = getString(R.string.message_attention_46);
            customDialog.showDialog(R.string.message_attention_01, textToDialog, R.layout.dialog_attention);
            validForm = false;
        }

        // getFormattedValue normalises the amount text before it is written.
        String amount = functions.getFormattedValue(amountString);

        if (validForm) {
            if (isTransfer) {
                // Transfers update by the dateIdx and isoCode loaded from the row. Category,
                // account, sign and photos are not passed, which matches the locked pickers and
                // the hidden photo area.
                database.updateTransfer(amount, detail, date, time, dateIdx, isoCode);
                Log.i(TAG, "update transfer: " + dateIdx);
            } else {
                // This local dateIdx shadows the field, so a non-transfer gets a fresh index from
                // the chosen date and time instead of the loaded one.
                String dateIdx = database.getUniqueDateIdx(date, time);
                // Temporary photos are saved before getPhotoNames is read for the row.
                capture.saveTempPhotos();
                // In copy mode id is 0 here, because updateView reset it; otherwise it is the
                // loaded row's id.
                database.writeMovement((int) id, account, category, amount, sign, detail, date, time, dateIdx, capture.getPhotoNames(), "", isConfirmed, isTransfer);
            }
            functions.toast(R.string.message_toast_01);
            // The activity closes only after a write; on invalid input it stays open behind the
            // attention dialog.
            finish();
        }

    }

    /**
     * Loads the row named by the intent's id and fills the form, or shows the error dialog when
     * the id is not positive or no row matches. The cursor is closed in both cases.
     */
    private void updateView() {

        Intent inputIntent = getIntent();
        String query;
        boolean isCopy;
        double amount;
        int iconAccount, iconCategory;
        TextView textInput;

        isCopy = inputIntent.getBooleanExtra("copy_record", false);
        id = inputIntent.getLongExtra("id", 0L);
        query = "SELECT * FROM table_movements WHERE _id = '" + id + "'";
        Cursor c = database.getCursor(query);
        Log.i(TAG, "id: " + id);

        // id > 0 is checked first, so the default 0 from a missing extra goes straight to the
        // error dialog.
        if (id > 0 && c.moveToFirst()) {

            Currency currency = new Currency(this);

            // Get data
            Log.i(TAG, "sql: " + query);
            category = database.getString(c, "category");
            account = database.getString(c, "account");
            amount = database.getDouble(c, "amount");
            sign = database.getString(c, "sign");
            detail = database.getString(c, "detail");
            date = database.getString(c, "date");
            String time = database.getString(c, "time");
            isoCode = database.getString(c, "iso_code");
            dateIdx = database.getString(c, "date_idx");
            isTransfer = database.getBoolean(c, "transfer");
            isConfirmed = database.getBoolean(c, "confirmed");

            // Icons are looked up from the loaded values; the category icon depends on sign,
            // account and the transfer flag as well as on the name.
            iconAccount = database.getAccountIcon(account);
            iconCategory = database.getCategoryIcon(category, sign, account, isTransfer);

            // Set photos
            capture.setPhotos(getPhotos(c));
            capture.loadPhotos();

            // If it is to duplicate
            if (isCopy) {
                // Clearing id makes saveMovement pass 0 to writeMovement. The title reads "copy
                // income" for sign "+" and "copy expense" for any other sign.
                id = 0;
                int rString = sign.equals("+") ? R.string.dialog_copy_income : R.string.dialog_copy_expense;
                textInput = findViewById(R.id.textTitle);
                textInput.setText(rString);
            }

            // If it is transfer
            if (isTransfer) {
                // Transfers hide the photo area and swap three picker listeners for an explanation
                // dialog, while time, amount and detail stay editable.
                relativeLayoutPhotos.setVisibility(View.GONE);
                spinnerCategory.setOnClickListener(view -> showDialogMessage());
                spinnerAccount.setOnClickListener(view -> showDialogMessage());
                spinnerDate.setOnClickListener(view -> showDialogMessage());
            }

            // Set data
            setAccount(account, iconAccount);
            setCategory(category, iconCategory, R.color.black);
            setTypeAdd(sign, textAdd, imageAmount, buttonCategories);

            // Set spinners
            // Amount is shown rounded by Currency; saveMovement reformats whatever text is here
            // with getFormattedValue.
            editAmount.setText(currency.roundDouble(amount));
            editDetail.setText(detail);
            spinnerAccount.setText(account);
            spinnerCategory.setText(category);
            // date keeps its stored form in the field; only the display text goes on the button.
            spinnerDate.setText(functions.getDateToDisplay(date));
            spinnerTime.setText(functions.getTimeToDisplay(time));

        } else {
            showDialogError();
        }
        c.close();

    }

    /**
     * Reports that the record could not be loaded and shows the id. The close button dismisses the
     * dialog and also finishes the activity.
     */
    @SuppressLint("SetTextI18n")
    private void showDialogError() {

        TextView textLine1;
        TextView textLine2;
        Button button;
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, true);
        textLine1 = customDialog.setTextDialog(R.id.textLine1);
        textLine2 = customDialog.setTextDialog(R.id.textLine2);
        textLine1.setText(R.string.message_error_try_again);
        textLine2.setText("id = " + id);
        button = customDialog.setButtonDialog(R.id.buttonOk);
        button.setText(R.string.button_close);
        button.setOnClickListener(view -> {
            dialog.dismiss();
            finish();
        });

    }

    private void showDialogMessage() {
        int rTitle = R.string.message_transfer_01;
        String textToDialog = getString(R.string.message_transfer_02);
        customDialog.showDialog(rTitle, textToDialog, R.layout.dialog_attention);
    }

    /**
     * Lists categories for the current sign and account, also passing the spinner's current text.
     * An empty list opens the prompt to create categories for this account instead.
     */
    private void showDialogCategories() {
        String categoryCustom = spinnerCategory.getText().toString();
        ArrayList<ModelCategories> listCategories = database.getListRowCategories(categoryCustom, sign, account, false);
        if (!listCategories.isEmpty()) {
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterListCategories adapter = new AdapterListCategories(this, functions.isTablet(), listCategories);
            listView.setAdapter(adapter);
            // The lambda's id parameter shadows the field, which stays untouched.
            listView.setOnItemClickListener((adapterView, view, which, id) -> {
                ModelCategories model = listCategories.get(which);
                setCategory(model.getCategory(), model.getResource(), R.color.black);
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogCreateCategories(account);
        }
    }

    /**
     * Stores the account and the hide_tab_layout flag in preferences before opening the categories
     * editor.
     */
    private void editCategories() {
        preferences.edit().putString("account_name", account).apply();
        preferences.edit().putBoolean("hide_tab_layout", true).apply();
        Intent intent = new Intent(ActivityEditRecords.this, ActivityEditCategories.class);
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Choosing an account requires a license. Picking one updates the account field and, through
     * setAccount, resets the category, so a new category must be chosen before saveMovement's
     * placeholder check passes.
     */
    private void showDialogAccounts() {
        ArrayList<ModelAccounts> accounts = database.getListRowAccounts(account);
        PurchaseManager purchaseManager = new PurchaseManager(this);
        if (purchaseManager.isLicensed()) {
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterListAccounts adapter = new AdapterListAccounts(this, functions.isTablet(), accounts);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((adapterView, view, which, id) -> {
                ModelAccounts model = accounts.get(which);
                this.account = model.getAccount();
                setAccount(model.getAccount(), model.getResource());
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogLicenseRequired();
        }
    }

    /**
     * The drawable is set inside a try, so a missing resource only logs, and the text and colour
     * set above still apply.
     */
    private void setCategory(String category, int rDrawable, int rColor) {
        spinnerCategory.setText(category);
        spinnerCategory.setTextColor(getResources().getColor(rColor));
        try {
            spinnerCategory.setCompoundDrawablesWithIntrinsicBounds(rDrawable, 0, R.drawable.down_simple, 0);
        } catch (Resources.NotFoundException e) {
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Also saves the account name to preferences, and every call resets the category to its
     * placeholder.
     */
    private void setAccount(String account, int rDrawable) {
        preferences.edit().putString("account_name", account).apply();
        spinnerAccount.setText(account);
        spinnerAccount.setCompoundDrawablesWithIntrinsicBounds(rDrawable, 0, R.drawable.down_simple, 0);
        resetSpinnerCategory();
    }

    /**
     * The placeholder is shown in grey with the empty icon; its text is the same string
     * saveMovement rejects as a category.
     */
    private void resetSpinnerCategory() {
        String category = getString(R.string.spinner_category);
        int rColor = R.color.grey_600;
        setCategory(category, R.drawable.category_empty, rColor);
    }

    private void showDialogCalendar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only a non-empty result changes date. The field keeps the picked value, and the button
        // shows getDateToDisplay of it.
        DialogCalendar dialog = DialogCalendar.newInstance(this, date, tag -> {
            if (!tag.isEmpty()) {
                date = tag;
                spinnerDate.setText(functions.getDateToDisplay(tag));
            }
        });
        dialog.show(fragmentManager, "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Falls back when the first selected account is the "all" entry: the first listed account is
     * used, or the cash string if there are none. For example, with "all" selected and accounts
     * [Bank, Wallet], Bank is returned.
     */
    private String getSelectedAccount() {
        String account = database.getFirstSelectedAccount();
        if (account.equals(getString(R.string.all))) {
            List<String> listAccount = database.getListAccounts();
            if (!listAccount.isEmpty()) {
                account = listAccount.get(0);
            } else {
                account = getString(R.string.cash);
            }
        }
        return account;
    }

    /**
     * Any sign other than "+" is treated as an expense. fragment_categories_list is stored as 0
     * for income and 1 for expense.
     */
    private void setTypeAdd(String sign, TextView textAdd, ImageView imageAdd, Button buttonCategories) {
        if (sign.equals("+")) {
            buttonCategories.setCompoundDrawablesWithIntrinsicBounds(R.drawable.categories_income, 0, 0, 0);
            buttonCategories.setText(R.string.dialog_categories_income);
            imageAdd.setImageResource(R.drawable.cristal_add_income);
            textAdd.setText(R.string.add_income);
            preferences.edit().putInt("fragment_categories_list", 0).apply();
        } else {
            buttonCategories.setCompoundDrawablesWithIntrinsicBounds(R.drawable.categories_expense, 0, 0, 0);
            buttonCategories.setText(R.string.dialog_categories_expense);
            imageAdd.setImageResource(R.drawable.cristal_add_expense);
            textAdd.setText(R.string.add_expense);
            preferences.edit().putInt("fragment_categories_list", 1).apply();
        }
    }

    /**
     * Splits the picture column with stringToList and wraps each name in a ModelPhoto; the list is
     * empty when stringToList yields no names.
     */
    private List<ModelPhoto> getPhotos(Cursor c) {
        String imagesString = database.getString(c, "picture");
        List<String> list = functions.stringToList(imagesString);
        List<ModelPhoto> picturesArray = new ArrayList<>();
        for (String s : list) {
            picturesArray.add(new ModelPhoto(s));
        }
        return picturesArray;
    }

}
