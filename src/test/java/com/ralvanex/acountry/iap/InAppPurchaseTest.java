/*
 * Checks that each store's purchase adapter passes prices and purchase results on to the engine.
 * The store behaviour comes from the host helpers PlayStore, SamsungIap, Plasma and
 * AmazonAppTester. Each test primes a store before Device.launch, or builds an adapter directly,
 * then reads back what the engine received through Engine.calls. Prices arrive as three map
 * strings: display price, amount and currency. A purchase ends as error -20 unless payNext (or a
 * queued Plasma answer) was set first. The last test pins each adapter's table from store status
 * to engine code.
 */
package com.ralvanex.acountry.iap;

import android.app.Dialog;

import com.ralvanex.acountry.GameMain;
import com.ralvanex.host.AmazonAppTester;
import com.ralvanex.host.Device;
import com.ralvanex.host.Engine;
import com.ralvanex.host.PlayStore;
import com.ralvanex.host.SamsungIap;
import com.ralvanex.icefarm.ru.IceFarm;
import com.amazon.device.iap.model.PurchaseResponse;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PurchasedItemInformation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16 to J18: prices and purchases from each store (played by the stand-ins in stubs/host) reach
 * the engine; then the rules they rest on. The Amazon Appstore SDK is the real one, in its sandbox
 * mode.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private ActivityController<IceFarm> controller;

    /**
     * The engine record is cleared for every test, and AsyncTasks run inline on the calling
     * thread, so their results have already reached the engine when the next line asserts.
     */
    @Before
    public void setUp() throws Exception {
        Engine.reset();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        // Guards a test that failed before it launched the game.
        if (controller != null) {
            Device.close(controller);
        }
    }

    /**
     * Gives the argument list of the latest call to the method; when there was no call, get(-1)
     * throws and the test fails.
     */
    private static List<String> last(String method) throws Exception {
        List<List<String>> calls = Engine.calls(method);
        return calls.get(calls.size() - 1);
    }

    @Test
    public void googlePlayPricesAndPurchasesReachTheEngine() throws Exception {
        // The store must be installed and priced before launch so the game finds it; the idle lets
        // the connection finish, after which 0 means purchases are available.
        PlayStore.install();
        PlayStore.price("p1", "$0.99", 990000, "USD");
        controller = Device.launch();
        shadowOf(getMainLooper()).idle();
        InAppPurchase iap = GameMain.instance().getPurchaseAdapter();
        assertEquals(0, iap.isPurchaseAvailable());

        assertTrue(iap.queryPrices("{\"list\":[\"p1\"]}"));
        shadowOf(getMainLooper()).idle();
        // The amount is in micros, so $0.99 arrives as 990000; each map is keyed by product id.
        assertEquals(Arrays.asList("{p1=$0.99}", "{p1=990000}", "{p1=USD}"), last("nativeOnLoadPrices"));

        assertTrue(iap.purchase("p1"));
        // Without payNext the purchase finishes as error -20, reported with the product id.
        PlayStore.finishPurchase(controller.get());
        assertEquals(Arrays.asList("p1", "-20"), last("nativePurchaseError"));

        PlayStore.payNext();
        assertTrue(iap.purchase("p1"));
        PlayStore.finishPurchase(controller.get());
        List<String> complete = last("nativePurchaseComplete");
        assertEquals("p1", complete.get(0));
        // The third argument must be the store's signature of the purchase data passed as the
        // second.
        assertEquals(PlayStore.sign(complete.get(1)), complete.get(2));
        // An accepted purchase is consumed exactly once.
        assertEquals(1, PlayStore.CONSUMED.size());
    }

    @Test
    public void oldGooglePlayApiPurchasesReachTheEngine() throws Exception {
        PlayStore.install();
        controller = Device.launch();
        // The older adapter is built and started directly instead of through GameMain, and the
        // idle lets its start finish.
        PaymentSystemGP gp = new PaymentSystemGP(controller.get());
        gp.start();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, gp.isPurchaseAvailable());

        assertTrue(gp.purchase("p2"));
        PlayStore.finishPurchase(controller.get());
        assertEquals(Arrays.asList("p2", "-20"), last("nativePurchaseError"));

        PlayStore.payNext();
        assertTrue(gp.purchase("p2"));
        PlayStore.finishPurchase(controller.get());
        List<String> complete = last("nativePurchaseComplete");
        assertEquals("p2", complete.get(0));
        assertTrue(complete.get(1).contains("\"productId\":\"p2\""));
        assertEquals(PlayStore.sign(complete.get(1)), complete.get(2));
        // This API confirms the purchase into CONFIRMED rather than consuming it.
        assertEquals(1, PlayStore.CONFIRMED.size());
        gp.destroy();
    }

    @Test
    public void samsungPricesAndPurchasesReachTheEngine() throws Exception {
        SamsungIap.install();
        SamsungIap.item("100000100001", "000001000002", "1,99 €", 1.99, "EUR");
        // The engine's answer of "1" is what makes the launched game pick Samsung as its primary
        // store.
        Engine.answer("nativeGetPrimaryPaymentSystem", "1");
        controller = Device.launch();
        InAppPurchase iap = GameMain.instance().getPurchaseAdapter();
        assertEquals("SAMSUNG", iap.getPrimaryPaymentSystemAsString());
        // Until sign-in, availability is -15 and a progress dialog is showing; signing in hides
        // the dialog and turns availability to 0.
        assertEquals(-15, iap.isPurchaseAvailable());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        SamsungIap.signIn(controller.get());
        assertFalse(progress.isShowing());
        assertEquals(0, iap.isPurchaseAvailable());

        String crystals = "com.ralvanex.icefarm.ru.crystals_2";
        assertTrue(iap.queryPrices("{\"list\":[\"" + crystals + "\"]}"));
        shadowOf(getMainLooper()).idle();
        // Samsung gives the amount as a decimal, 1.99, rather than in micros.
        assertEquals(Arrays.asList("{" + crystals + "=1,99 €}", "{" + crystals + "=1.99}", "{" + crystals + "=EUR}"), last("nativeOnLoadPrices"));

        assertTrue(iap.purchase(crystals));
        SamsungIap.finishPurchase(controller.get());
        // Unlike the other stores, Samsung's failed purchase reports an empty product id.
        assertEquals(Arrays.asList("", "-20"), last("nativePurchaseError"));

        SamsungIap.payNext();
        assertTrue(iap.purchase(crystals));
        SamsungIap.finishPurchase(controller.get());
        List<String> complete = last("nativePurchaseComplete");
        assertEquals(crystals, complete.get(0));
        // The purchase details carry the item id the item was registered with, not the product id.
        assertTrue(complete.get(1).contains("\"item_id\": \"000001000002\""));
        assertEquals("2", complete.get(2));
    }

    @Test
    public void plasmaPurchasesReachTheEngineAndATicketIsSettledOnce() throws Exception {
        controller = Device.launch();
        // Clearing the queued answers makes the first purchase end as -20; queueTestAnswer(0) then
        // lets the next one succeed.
        Plasma.clearTestAnswers();
        PaymentSystemSamsung plasma = new PaymentSystemSamsung(controller.get());
        String crystals = "com.ralvanex.icefarm.ru.crystals_1";
        assertTrue(plasma.purchase(crystals));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(crystals, "-20"), last("nativePurchaseError"));

        Plasma.queueTestAnswer(0);
        assertTrue(plasma.purchase(crystals));
        shadowOf(getMainLooper()).idle();
        assertEquals(crystals, last("nativePurchaseComplete").get(0));
        assertEquals("1", last("nativePurchaseComplete").get(2));

        // the same transaction finished again finds no ticket: an error, not a second purchase
        plasma.onPurchaseItemFinished(2, 0, new PurchasedItemInformation("000001000001", "payment", "today"));
        assertEquals(1, Engine.calls("nativePurchaseComplete").size());
        // The second finish reports status 0 as an error with an empty id, because the ticket was
        // settled by the first.
        assertEquals(Arrays.asList("", "0"), last("nativePurchaseError"));
    }

    @Test
    public void amazonPricesAndPurchasesReachTheEngine() throws Exception {
        AmazonAppTester.enable();
        AmazonAppTester.price("a1", "USD", 0.99);
        controller = Device.launch();
        // The adapter is built directly with 2, and it reports -15 until start() has run and the
        // SDK's reply has been delivered by answer().
        InAppPurchase iap = new InAppPurchase(controller.get(), GameMain.instance().getSharedPrefs(), 2);
        assertEquals(-15, iap.isPurchaseAvailable());
        assertTrue(iap.start());
        AmazonAppTester.answer();
        assertEquals(0, iap.isPurchaseAvailable());

        assertTrue(iap.queryPrices("{\"list\":[\"a1\",\"a2\"]}"));
        AmazonAppTester.answer();
        // a2 has no price, so it is missing from every map; Amazon fills only the display price,
        // built from "USD" and 0.99 as "$0.99", and leaves the amount and currency maps empty.
        assertEquals(Arrays.asList("{a1=$0.99}", "{}", "{}"), last("nativeOnLoadPrices"));

        assertTrue(iap.purchase("a1"));
        AmazonAppTester.answer();
        assertEquals(Arrays.asList("a1", "-20"), last("nativePurchaseError"));

        AmazonAppTester.payNext();
        assertTrue(iap.purchase("a1"));
        AmazonAppTester.answer();
        List<String> complete = last("nativePurchaseComplete");
        assertEquals("a1", complete.get(0));
        // The details are JSON from the sandbox user, and their receiptId is the only one
        // fulfilled.
        JSONObject details = new JSONObject(complete.get(1));
        assertEquals("tester", details.getString("userId"));
        assertEquals(Arrays.asList(details.getString("receiptId")), AmazonAppTester.FULFILLED);
        assertEquals("2", complete.get(2));
    }

    @Test
    public void googlePlayKeepsAPurchaseTheEngineDidNotTake() throws Exception {
        PlayStore.install();
        PlayStore.price("p1", "$0.99", 990000, "USD");
        // The engine answers "false" to nativePurchaseComplete, so the purchase stays unconsumed.
        Engine.answer("nativePurchaseComplete", "false");
        controller = Device.launch();
        PlayStore.payNext();
        GameMain.instance().getPurchaseAdapter().purchase("p1");
        PlayStore.finishPurchase(controller.get());
        assertTrue(PlayStore.CONSUMED.isEmpty());
        // still owned, so the store does not sell it again
        GameMain.instance().getPurchaseAdapter().purchase("p1");
        // The second purchase fails with -4 because the product is still owned.
        assertEquals(Arrays.asList("p1", "-4"), last("nativePurchaseError"));

        // the next start gives it to the engine again, which takes it now
        Device.close(controller);
        // With the engine reset, it takes the purchase at the next launch; the owned product is
        // then delivered again and consumed once.
        Engine.reset();
        controller = Device.launch();
        shadowOf(getMainLooper()).idle();
        assertEquals("p1", last("nativePurchaseComplete").get(0));
        assertEquals(1, PlayStore.CONSUMED.size());
    }

    @Test
    public void queryPricesAsksTheStoreForTheListsNonEmptyIds() throws Exception {
        PlayStore.install();
        PlayStore.price("a", "$1", 1000000, "USD");
        PlayStore.price("b", "$2", 2000000, "USD");
        controller = Device.launch();
        shadowOf(getMainLooper()).idle();
        InAppPurchase iap = GameMain.instance().getPurchaseAdapter();
        // Broken JSON, a missing "list" key and a list of only empty ids all return false before
        // any store is asked.
        assertFalse(iap.queryPrices("{\"list\":"));
        assertFalse(iap.queryPrices("{\"items\":[\"a\"]}"));
        assertFalse(iap.queryPrices("{\"list\":[\"\",\"\"]}"));
        // Empty ids are dropped, and a and b come back in one nativeOnLoadPrices call.
        assertTrue(iap.queryPrices("{\"list\":[\"a\",\"\",\"b\"]}"));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList("{a=$1, b=$2}", "{a=1000000, b=2000000}", "{a=USD, b=USD}")),
                Engine.calls("nativeOnLoadPrices"));
    }

    @Test
    public void aMissingOrUnknownStoreSellsNothing() throws Exception {
        controller = Device.launch();
        shadowOf(getMainLooper()).idle();
        InAppPurchase play = GameMain.instance().getPurchaseAdapter();
        // With no store installed, the Play adapter reports -15 and refuses both purchases and
        // price queries.
        assertEquals(-15, play.isPurchaseAvailable());
        assertFalse(play.purchase("p1"));
        assertFalse(play.queryPrices("{\"list\":[\"p1\"]}"));

        // Built with 3, the adapter has no payment system: start fails and availability is -26.
        InAppPurchase none = new InAppPurchase(controller.get(), GameMain.instance().getSharedPrefs(), 3);
        assertEquals("NO_PAYMENT_SYSTEM", none.getPrimaryPaymentSystemAsString());
        assertFalse(none.start());
        assertEquals(-26, none.isPurchaseAvailable());
        assertFalse(none.purchase("p1"));
        assertFalse(none.queryPrices("{\"list\":[\"p1\"]}"));
        // None of these refusals reports an error to the engine.
        assertFalse(Engine.names().contains("nativePurchaseError"));
    }

    @Test
    public void storeStatusesMapToTheEnginesCodes() {
        int[] google = {0, -20, -13, -15, -14, -12, -12, -4, -1};
        for (int i = 0; i < google.length; i++) {
            assertEquals(google[i], PaymentSystemGP.getSQPurchaseStatus(i));
        }
        // Amazon statuses are matched in the order of RequestStatus.values(), so the table follows
        // the SDK's enum order, with SUCCESSFUL first mapping to 0.
        PurchaseResponse.RequestStatus[] amazon = PurchaseResponse.RequestStatus.values();
        int[] amazonCodes = {0, -20, -14, -4, -12};
        for (int i = 0; i < amazon.length; i++) {
            assertEquals(amazonCodes[i], PaymentSystemAmazon_v2.getSQPurchaseStatus(amazon[i]));
        }
        // Pairs are store code and engine code, and a code outside the table, such as 7, maps to
        // -1.
        int[][] samsung = {{0, 0}, {1, -20}, {-1000, -15}, {-1001, -10}, {-1002, -12}, {-1003, -4}, {-1004, -12},
            {-1005, -14}, {-1006, -1}, {7, -1}};
        for (int[] pair : samsung) {
            assertEquals(pair[1], PaymentSystemSamsung_V2.getSQPurchaseStatus(pair[0]));
        }
        // Two Plasma codes, 9201 and 9207, share -14, and an unknown code gives -1.
        int[][] plasma = {{0, 0}, {100, -20}, {9211, -21}, {9205, -22}, {9201, -14}, {9207, -14}, {200, -13},
            {9203, -25}, {9000, -24}, {9200, -13}, {7, -1}};
        for (int[] pair : plasma) {
            assertEquals(pair[1], PaymentSystemSamsung.getSQPurchaseStatus(pair[0]));
        }
    }
}
