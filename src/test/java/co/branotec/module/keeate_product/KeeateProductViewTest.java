/*
 * Builds a KeeateProductView inside a bare Robolectric activity, fetches its data from a content
 * server on a local port, and walks it from the category grid to a product grid and then to one
 * product's detail panel. Replies arrive on the main looper, so await pumps it until a grid's
 * adapter has items. The labels and text helpers read what the view actually draws, so the checks
 * cover the adapters and the detail binding, not just the fetched objects.
 */
package co.branotec.module.keeate_product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import co.branotec.R;
import co.branotec.StandIn;
import co.branotec.application.MyApplication;
import co.branotec.model.Campaign;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class KeeateProductViewTest {

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(0, StandIn.DATA);
        // Only the keeate API base is set, because this view makes no other server calls in the
        // test.
        System.setProperty("keeate_api_url", server.baseUrl() + "/app/index.php/api/thirdparty/v1/");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("keeate_api_url");
        server.stop();
    }

    /** Runs the main looper, where Volley delivers, until done holds (at most 10 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds with a 50 ms sleep give the 10 s ceiling. idle runs the deliveries already
        // queued on the main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The grid's item labels, as its adapter draws them. */
    private static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.lblItem)).getText().toString());
        return labels;
    }

    private static String text(View root, int id) {
        TextView label = root.findViewById(id);
        // A hidden label counts as empty, so a check for "" passes whether the label is hidden or
        // blank.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    @Test
    public void listsCategoriesThenTheirProductsThenAProductsDetail() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Campaign campaign = new Campaign();
        campaign.setOrientation(Campaign.ORIENTATION_LANDSCAPE);
        // A landscape campaign is made current on the application before the view is built.
        MyApplication.getInstance().setCurrentCampaign(campaign);

        // as TimelineView builds feature 26: the timeline's api_key and num_of_column
        KeeateProductView shop = new KeeateProductView(activity, "sample-shop-key", 2);
        activity.setContentView(shop);
        // Both grids come from the view's own layout, found by their ids.
        GridView categories = shop.findViewById(R.id.gridView), products = shop.findViewById(R.id.productGridView);
        await(() -> categories.getAdapter().getCount() > 0);
        assertEquals(List.of("Drinks", "Snacks"), labels(categories));

        // Clicking the first category loads its products into the second grid, which must then be
        // visible.
        categories.performItemClick(null, 0, 0);
        await(() -> products.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, products.getVisibility());
        assertEquals(List.of("Orange juice", "Iced tea"), labels(products));

        // Clicking the first product opens the detail panel. It shows the promotion price as the
        // price, the normal price in brackets, and one child in the slider layout.
        products.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.viewDetail).getVisibility());
        assertEquals("Orange juice", text(shop, R.id.lblName));
        assertEquals("Code: D-001", text(shop, R.id.lblProductCode));
        assertEquals("Price: 39.00", text(shop, R.id.lblPrice));
        assertEquals("(45.00)", text(shop, R.id.lblNormalPrice));
        assertEquals(1, ((ViewGroup) shop.findViewById(R.id.sliderLayout)).getChildCount());

        // a product without a promotion price shows its normal price
        shop.findViewById(R.id.cardViewBackButtonFromDetail).performClick();
        products.performItemClick(null, 1, 1);
        assertEquals("Price: 30.00", text(shop, R.id.lblPrice));
        // Without a promotion price, the normal price label is hidden, and text reads it as "".
        assertEquals("", text(shop, R.id.lblNormalPrice));
    }
}
