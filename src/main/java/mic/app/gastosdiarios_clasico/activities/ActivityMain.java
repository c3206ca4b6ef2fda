package mic.app.gastosdiarios_clasico.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.FillDatabase;
import mic.app.gastosdiarios_clasico.fragments.FragmentDevelopment;
import mic.app.gastosdiarios_clasico.fragments.FragmentHelp;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * The start: a list naming the project's screens above a container that shows Help or Development.
 * Positions follow R.array.main_screens.
 */
public class ActivityMain extends FragmentActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView listScreens = findViewById(R.id.listScreens);
        listScreens.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_screens)));
        listScreens.setOnItemClickListener((parent, view, position, id) -> openScreen(position));

        if (savedInstanceState == null)
            showFragment(new FragmentHelp());
    }

    private void openScreen(int position) {
        switch (position) {
            case 0:
                showFragment(new FragmentHelp());
                break;
            case 1:
                showFragment(new FragmentDevelopment());
                break;
            case 2:
                // ActivityEditRecords hides the tabs before it opens the categories; shown from here they are visible.
                new Functions(this).getSharedPreferences().edit().putBoolean("hide_tab_layout", false).apply();
                startActivity(new Intent(this, ActivityEditCategories.class));
                break;
            case 3:
                startActivity(new Intent(this, ActivityStore.class));
                break;
            case 4:
                startActivity(new Intent(this, ActivityLicensePurchase.class));
                break;
            case 5:
                startActivity(new Intent(this, ActivityDropboxSettings.class));
                break;
            case 6:
                new FillDatabase(this).executeOnBackground();
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
