/*
 * Parses a fixed fleet settings JSON into FleetParams and checks both the parsed values and the
 * defaults kept for keys it leaves out. It then writes the params with toJson, reads that back,
 * and expects the same values from assertFleet and the same JSON text. A last case feeds a
 * mobile-only object to show that a fleet's explicit values override the defaults.
 */
package com.dorsavia.passenger.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.dorsavia.passenger.constant.CommonParams.DROPOFF_MODE;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_MODE;
import com.dorsavia.passenger.util.BookingScheduleHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fleet settings as the app reads and keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Wrapped in "data", while the strict case below passes an unwrapped object, so updateFromJson
     * is expected to accept both forms. Three payment methods are listed, the colors come as a
     * four-element array and a three-element array, and strings exist only for "en".
     */
    private static final String SETTINGS = "{\"data\":{"
            + "\"name\":\"Test Fleet\",\"moto\":\"Fast cabs\",\"api_url\":\"http://127.0.0.1:18080/\","
            + "\"luggage_adjustment_option_enabled\":false,"
            + "\"android\":{\"app_id\":\"com.example.other\",\"client_id\":\"cid\",\"client_secret\":\"sec\"},"
            + "\"mobile\":{\"payment_mode\":\"postpaid\",\"dropoff_mode\":\"required\","
            + "\"support_email_enabled\":true,\"support_email\":\"help@example.com\","
            + "\"colors\":{\"bottom_button_background_color\":[255,25,118,210],\"text_color\":[10,20,30]},"
            + "\"strings\":{\"en\":{\"title_attention\":\"Heads up\"}},"
            + "\"payment\":{\"methods\":[{\"type\":\"cash\"},{\"type\":\"braintree\",\"payment_gateway_operator\":\"braintree\"},"
            + "{\"type\":\"paypal_disabled\",\"paypal_client_id\":\"pp-client\"}],"
            + "\"card_options\":{\"cvv_required\":true}}}}}";

    @Test
    public void fleetSettingsAreReadWithDefaultsAndWrittenBack() throws Exception {
        FleetParams fleet = FleetParams.create();
        fleet.updateFromJson(new JSONObject(SETTINGS));

        assertFleet(fleet);
        // keys the fleet leaves out keep the app's defaults: terms must be accepted, notes allowed,
        // booking as soon as possible only, no remote monitoring
        assertTrue(fleet.isTosRequired());
        assertTrue(fleet.isMobileNoteEnabled());
        assertEquals("auto", fleet.getEtaMode());
        // The schedule helper derives its answer from the fleet; with no scheduling keys set, only
        // immediate pickup is allowed.
        assertFalse(new BookingScheduleHelper(fleet).isPickupTimeSelectable());
        assertFalse(fleet.toJson().getJSONObject("android").getBoolean("remote_monitoring_enabled"));

        // what the app writes back reads in again to the same settings
        JSONObject written = fleet.toJson();
        FleetParams reread = FleetParams.create();
        reread.updateFromJson(written);
        assertFleet(reread);
        // Comparing the text as well as the values checks that toJson gives identical output for
        // identical settings.
        assertEquals(written.toString(), reread.toJson().toString());

        // a fleet's explicit "no" overrides the defaults
        FleetParams strict = FleetParams.create();
        // Only two mobile keys and no "data" wrapper; every other value comes from the defaults.
        strict.updateFromJson(new JSONObject("{\"mobile\":{\"tos_required\":false,\"dropoff_mode\":\"optional\"}}"));
        assertFalse(strict.isTosRequired());
        // "optional" still counts as drop-off enabled.
        assertTrue(strict.isDropoffEnabled());
        // With no payment_mode given, the mode falls back to PREPAID, unlike the POSTPAID read
        // from SETTINGS.
        assertEquals(PAYMENT_MODE.PREPAID, strict.getPaymentMode());
    }

    /**
     * Shared by the first parse and the reread, so both must yield these exact values.
     */
    private static void assertFleet(FleetParams fleet) {
        assertEquals("Fast cabs", fleet.getMoto());
        assertTrue(fleet.hasAndroidAppId());
        assertEquals("com.example.other", fleet.getAndroidAppId());
        assertFalse(fleet.isLuggageAdjustmentEnabled());
        assertEquals(PAYMENT_MODE.POSTPAID, fleet.getPaymentMode());
        assertEquals(DROPOFF_MODE.REQUIRED, fleet.getDropoffMode());
        assertTrue(fleet.isSupportEmailEnabled());
        assertEquals("help@example.com", fleet.getSupportEmail());

        assertTrue(fleet.isCashPaymentEnabled());
        assertTrue(fleet.isCreditCardPaymentEnabled());
        // The "paypal_disabled" type leaves PayPal off, yet its client id is still read.
        assertFalse(fleet.isPaypalPaymentEnabled());
        assertEquals("pp-client", fleet.getPayPalClientId());
        // Two enabled methods: cash, plus braintree counted as card; the disabled PayPal entry is
        // excluded.
        assertEquals(2, fleet.countEnabledPaymentMethods());
        assertEquals(PAYMENT_METHOD.CASH, fleet.getDefaultPaymentMethod());
        assertTrue(fleet.getMobileParams().paymentMethods.getCardOptions().isCvvRequired());

        // [255,25,118,210] is read alpha first and must equal the opaque Color.rgb(25,118,210);
        // the three-element [10,20,30] is expected as opaque too.
        assertEquals(Color.rgb(25, 118, 210), fleet.getMobileParams().getColors().getBottomButtonBackgroundColorArgb());
        assertEquals(Color.rgb(10, 20, 30), fleet.getMobileParams().getColors().getTextColorArgb());
        assertEquals("Heads up", fleet.resolveMobileString("en", "GB", "title_attention"));
        // Only "en" has strings, so "de" gives null rather than falling back to the English text.
        assertNull(fleet.resolveMobileString("de", "DE", "title_attention"));
    }
}
