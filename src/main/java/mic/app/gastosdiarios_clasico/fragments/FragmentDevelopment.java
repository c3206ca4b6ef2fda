/*
 * Shows a contact-and-credits screen: a themed list of contribution credits plus three buttons
 * that lead to the FAQ, a suggestion e-mail and a translation-suggestion e-mail. The suggestion
 * path goes through a confirm dialog first, which offers the FAQ, and only cancelling it opens the
 * mail dialog. The translation path opens a dialog where a string picked from a list is copied
 * into an edit field, edited, and then sent as an e-mail showing the original and new text. The
 * picked string is kept in a field shared between the picker and the send step. onAttach must run
 * before onCreateView, because the context it stores is what Functions and CustomDialog are built
 * from.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterContribution;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelContribution;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentDevelopment extends Fragment {

    /**
     * Set in onAttach; every method here reads resources or builds helpers from it, so none of
     * them works before the fragment is attached.
     */
    private Context context;
    private Functions functions;
    private CustomDialog customDialog;
    /**
     * Holds the last string picked in the string list dialog and is compared with the edited text
     * before a translation is sent. It stays empty until the first pick and keeps its value across
     * dialogs for the life of the fragment.
     */
    private String originalString = "";

    /**
     * Order is fixed: the collaborators heading comes first, then the translation credits from 10
     * down to 01. Each entry wraps an already localized string.
     */
    private List<ModelContribution> getListContributions() {
        List<ModelContribution> contributions = new ArrayList<>();
        contributions.add(new ModelContribution(context.getString(R.string.contact_collaborators)));
        contributions.add(new ModelContribution(context.getString(R.string.contact_translation_10)));
        contributions.add(new ModelContribution(context.getString(R.string.contact_translation_09)));
        contributions.add(new ModelContribution(context.getString(R.string.contact_translation_08)));
        contributions.add(new ModelContribution(context.getString(R.string.contact_translation_07)));
        contributions.add(new ModelContribution(context.getString(R.string.contact_translation_06)));
        contributions.add(new ModelContribution(context.getString(R.string.contact_translation_05)));
        contributions.add(new ModelContribution(context.getString(R.string.contact_translation_04)));
        contributions.add(new ModelContribution(context.getString(R.string.contact_translation_03)));
        contributions.add(new ModelContribution(context.getString(R.string.contact_translation_02)));
        contributions.add(new ModelContribution(context.getString(R.string.contact_translation_01)));
        return contributions;
    }

    /**
     * The device info is appended after two line breaks. The "message/rfc822" type limits the
     * chooser to apps that take e-mail. The dialog is dismissed right after the chooser starts,
     * whether or not a mail is actually sent. There is no empty check here; the send button starts
     * disabled and is handled by the watcher set in showDialogSuggestions.
     */
    private void sendSuggestion(EditText editBody, Dialog dialog) {
        String message = editBody.getText().toString() + "\n \n" + functions.getDeviceInfo();

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {context.getString(R.string.support_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion());
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, context.getString(R.string.app_name)));

        dialog.dismiss();
    }

    /**
     * There are three cases. An empty field shows one attention dialog, and text identical to
     * originalString shows another; in both, the dialog stays open for correction. Otherwise the
     * mail is sent. For example, picking "Save" and editing it to "Store" gives a body of the
     * language string, then 'Save', then "->", then 'Store'. If nothing was picked, originalString
     * is "" and any non-empty text passes, with '' shown as the original.
     */
    private void sendSuggestionTranslation(EditText editBody, Dialog dialog) {
        if (editBody.getText().toString().isEmpty()) {
            customDialog.showDialog(R.string.message_attention_36, "",
                    R.layout.dialog_attention);
        } else if (originalString.equals(editBody.getText().toString())) {
            customDialog.showDialog(R.string.message_attention_15, "",
                    R.layout.dialog_attention);
        } else {
            String message = context.getString(R.string.language) + "\n'" + originalString + "' \n->\n'"
                    + editBody.getText().toString() + "'";

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {context.getString(R.string.support_email)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion() +
                    " translation suggestion");
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, context.getString(R.string.app_name)));

            dialog.dismiss();
        }
    }

    /**
     * OK dismisses the dialog and opens the FAQ. Cancel dismisses it and continues to the
     * suggestion dialog, so a suggestion is reached only by declining the FAQ.
     */
    private void showDialogReadFAQ() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        View buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        View buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_14);

        buttonOk.setOnClickListener(view -> {
            dialog.dismiss();
            functions.openFAQ();
        });
        buttonCancel.setOnClickListener(view -> {
            dialog.dismiss();
            showDialogSuggestions();
        });
    }

    /**
     * Reuses the send-mail layout with the subject row hidden and the recipient fixed to the
     * support address and locked. Send starts disabled, and its state afterwards is left to the
     * watcher from Functions tied to the body field.
     */
    private void showDialogSuggestions() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_send_mail, true);
        customDialog.setTextDialog(R.id.textSendTo);
        View layoutSubject = dialog.findViewById(R.id.layoutSubject);
        EditText editSendTo = dialog.findViewById(R.id.editSendTo);
        EditText editBody = dialog.findViewById(R.id.editBody);
        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        layoutSubject.setVisibility(View.GONE);
        editSendTo.setText(R.string.support_email);
        editSendTo.setEnabled(false);
        buttonSend.setEnabled(false);

        editBody.addTextChangedListener(functions.getWatcher(editBody, buttonSend));

        buttonSend.setOnClickListener(view -> sendSuggestion(editBody, dialog));

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * The same list instance is handed to the click handler, so the clicked position indexes
     * exactly the strings shown.
     */
    private void showDialogStrings(EditText editText) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> stringList = functions.getListStrings();
        ListView listView = dialog.findViewById(R.id.listView);
        ArrayAdapter<String> adapterStrings = new ArrayAdapter<>(dialog.getContext(),
                android.R.layout.simple_list_item_1, stringList);
        listView.setAdapter(adapterStrings);
        listView.setOnItemClickListener((adapterView, view, position, id) ->
                handleStringSelected(stringList, editText, dialog, adapterView, view, position, id));
    }

    /**
     * The string button opens the picker, which fills editString. The dialog itself is passed to
     * the send handler so it can be dismissed only on a successful send. Cancel just dismisses it.
     */
    private void showDialogTranslations() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_translate, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        View buttonString = customDialog.setSpinnerDialog(R.id.buttonString);
        EditText editString = dialog.findViewById(R.id.editString);
        View buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonString.setOnClickListener(view ->
                handleShowStrings(editString, view));
        buttonSend.setOnClickListener(view ->
                handleSendTranslation(editString, dialog, view));
        buttonCancel.setOnClickListener(view ->
                dismissTranslations(dialog, view));
    }

    /**
     * These one-line handlers adapt the dialog methods to the OnClickListener signature; their
     * View argument is unused.
     */
    private void handleReadFaq(View view) {
        showDialogReadFAQ();
    }

    private void handleTranslations(View view) {
        showDialogTranslations();
    }

    private void handleFaqButton(View view) {
        functions.openFAQ();
    }

    /**
     * Storing the context here is what every later call in this fragment depends on.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Functions and CustomDialog are created here rather than in onAttach, so the dialog methods
     * are only usable after the view has been created. The FAQ button opens the FAQ directly,
     * while the suggestions button goes through the FAQ prompt first.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_development, container, false);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        Theme theme = new Theme(context, root);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);
        View buttonFAQ = theme.setButton(R.id.buttonFAQ);
        View buttonSuggestions = theme.setButton(R.id.buttonSuggestions);
        View buttonTranslations = theme.setButton(R.id.buttonTranslations);
        theme.setHeaderText(R.id.textContributions);
        ListView listViewContributions = theme.setListView(R.id.listContributions);

        AdapterContribution adapterContributions = new AdapterContribution(context, getListContributions());
        listViewContributions.setAdapter(adapterContributions);

        buttonFAQ.setOnClickListener(this::handleFaqButton);
        buttonSuggestions.setOnClickListener(this::handleReadFaq);
        buttonTranslations.setOnClickListener(this::handleTranslations);

        return root;
    }

    /**
     * Writes the choice into the edit field and into originalString together, so
     * sendSuggestionTranslation can tell whether the user changed the text afterwards.
     */
    private void handleStringSelected(List<String> stringList, EditText editText, Dialog dialog,
                                      AdapterView<?> adapterView, View view, int position, long id) {
        String selectedString = stringList.get(position);
        editText.setText(selectedString);
        originalString = selectedString;
        dialog.dismiss();
    }

    private void handleShowStrings(EditText editString, View view) {
        showDialogStrings(editString);
    }

    private void handleSendTranslation(EditText editString, Dialog dialog, View view) {
        sendSuggestionTranslation(editString, dialog);
    }

    private static void dismissTranslations(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Runs on every resume, not only the first; the SetAnalytics object is not kept.
     */
    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }
}
