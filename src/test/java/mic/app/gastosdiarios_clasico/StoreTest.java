/*
 * Tests ActivityStore's icon-pack purchase: the store starts, the first pack's row is tapped, and
 * BillingClient accepts or refuses the purchase as each test sets it. Ownership is checked in
 * three places: the pack-id flag in shared preferences, the price label of row 0, and whether
 * IconFactory lists a section titled with the pack's name among purchased packs. After each test
 * the billing switch goes back to refusing.
 */
package mic.app.gastosdiarios_clasico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import mic.app.gastosdiarios_clasico.activities.ActivityStore;
import mic.app.gastosdiarios_clasico.models.ModelIconStore;
import mic.app.gastosdiarios_clasico.models.Section;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.IconFactory;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private ActivityStore activity;
    /**
     * The pack behind row 0, taken from IconFactory's list so that its id and name match what the
     * row sells.
     */
    private ModelIconStore pack;

    @After
    public void resetBilling() {
        BillingClient.acceptPurchasesForTest(false);
    }

    /** Starts the store (connection and product query answered) and taps the first pack's row. */
    private void startStoreAndTapFirstPack() {
        activity = Robolectric.buildActivity(ActivityStore.class).setup().get();
        idle();
        pack = new IconFactory(activity).getListIconPack().get(0);
        tapFirstRow();
    }

    private void tapFirstRow() {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out; row 0 is
        // bound by the time the store has been idled.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    private String firstRowState() {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textPrice))
                .getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private boolean ownedInPreferences() {
        // The purchase flag is keyed by pack id and reads false when absent.
        return new Functions(activity).getSharedPreferences().getBoolean(pack.getId(), false);
    }

    private boolean inGallery() {
        // Matches a purchased section to the pack by comparing the section title with the pack
        // name.
        for (Section section : new IconFactory(activity).getSectionsFromPurchasedPacks())
            if (section.getTitle().equals(pack.getName())) return true;
        return false;
    }

    @Test
    public void buyingAPackStoresItOwnedAndAddsItToTheGallery() {
        BillingClient.acceptPurchasesForTest(true);
        startStoreAndTapFirstPack();

        assertTrue(ownedInPreferences());
        assertEquals(activity.getString(R.string.store_purchased), firstRowState());
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        // The thank-you dialog shows the pack's icon.
        assertNotNull(thanks.findViewById(R.id.imageIconPack));
        assertTrue(inGallery());

        // an owned pack opens the help instead of another purchase
        tapFirstRow();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textCategory1));
    }

    @Test
    public void unpaidPurchaseLeavesThePackUnowned() {
        startStoreAndTapFirstPack();

        // Without acceptPurchasesForTest(true) the purchase is refused, the message_purchase_01
        // toast is shown, and the row keeps its buy label.
        assertEquals(activity.getString(R.string.message_purchase_01), ShadowToast.getTextOfLatestToast());
        assertFalse(ownedInPreferences());
        assertEquals(activity.getString(R.string.store_buy), firstRowState());
        assertFalse(inGallery());
    }
}
