/*
 * Checks rules the app keeps independently of any screen. The format masks in resources must match
 * their validation patterns. The masked and phone watchers must trim typed characters. A
 * requisite's unpaid fines must be grouped with divider rows, and its rate must depend on expired
 * fines and the region's pay fields. Fines must expire after the configured period and map status
 * codes to states. The helpers build models from small JSON strings through the app's Gson, so
 * parsing is exercised too.
 */
package ru.lanmeno.shtrafy;

import android.content.res.Resources;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;
import org.junit.Test;

import ru.lanmeno.shtrafy.datatable.ServicedRegionsTable;
import ru.lanmeno.shtrafy.datatable.VariablesTable;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.model.network.response.VariablesResponseData;
import ru.lanmeno.shtrafy.model.network.response.user.UserViewResponseData;
import ru.lanmeno.shtrafy.model.network.response.user.UserViewResponseData.UserStatus;
import ru.lanmeno.shtrafy.util.MaskedTextWatcher;
import ru.lanmeno.shtrafy.util.PhoneTextWatcher;
import ru.lanmeno.shtrafy.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's own rules; AppTestCase drops the tables' singletons set here. */
public class RulesTest extends AppTestCase {

    @Test
    public void masksOfTheResourcesFitThePatternsAndTypingKeepsValidPrefixes() {
        Resources res = mApp.getResources();
        // The licence masks are kept in their own array because the watchers below reuse it.
        String[] licences = res.getStringArray(R.array.driver_license_formats);
        List<String> masks = new ArrayList<>(Arrays.asList(licences));
        masks.addAll(Arrays.asList(res.getStringArray(R.array.driver_license_full_formats)));
        masks.add(res.getString(R.string.hint_driver_license_format));
        masks.add(res.getString(R.string.hint_registration_full_license_format));
        // Every example mask shown to the user must pass the pattern that validates that field.
        // Otherwise a user copying a hint would be rejected.
        for (String mask : masks) {
            assertMatches(Constants.PATTERN_DRIVER_LICENSE, mask);
        }
        assertMatches(Constants.PATTERN_AUTO_NUMBER, res.getString(R.string.hint_auto_number_format));
        assertMatches(Constants.PATTERN_REGISTRATION_LICENSE, res.getString(R.string.hint_registration_license_format));
        assertMatches(Constants.PATTERN_OKATO, res.getString(R.string.hint_ta_okato_format));
        assertMatches(Constants.PATTERN_FIO, res.getString(R.string.hint_fio_format));

        // The plate watcher is given the plate hint as its only mask.
        EditText plate = field(new MaskedTextWatcher(Constants.PATTERN_AUTO_NUMBER,
                new String[]{res.getString(R.string.hint_auto_number_format)}));
        // The leading digit and the trailing letter are both dropped, leaving the six characters
        // that fit the mask.
        assertEquals("a123bc", type(plate, "1a123bcХ"));
        assertEquals("7777", type(field(new MaskedTextWatcher(Constants.PATTERN_DRIVER_LICENSE, licences)), "7777"));
        // The characters that fit are kept: "77А" stays and the final "1" is rejected.
        assertEquals("77А", type(field(new MaskedTextWatcher(Constants.PATTERN_DRIVER_LICENSE, licences)), "77А1"));

        EditText phone = field(new PhoneTextWatcher());
        // The digits are laid out in the phone format, and those beyond its 11 digits are dropped.
        assertEquals("7 (916) 123-45-67", type(phone, "79161234567890"));
        // Text set in one change, with a leading plus and spaces, keeps the plus and is
        // reformatted. The result must still match PATTERN_PHONE.
        phone.setText("+7 916 123 45 67");
        assertEquals("+7 (916) 123-45-67", phone.getText().toString());
        assertMatches(Constants.PATTERN_PHONE, phone.getText().toString());
    }

    @Test
    public void requisiteGroupsUnpaidFinesAndRatesItsExpiredOnes() {
        // Fines dated 20 days ago or more count as expired from here on.
        variables(20);
        Requisite car = new Requisite();
        // The arguments are id, obtained_by, status, days ago and sum. Fine 5 has status 4 and is
        // left out. Fine 3, with obtained_by 0, comes first without a divider. Fine 2 sits under
        // DRIVER. Fines 1, 4 and 6 sit under AUTO, followed by SUM.
        car.setFines(Arrays.asList(fine(1, 1, 1, 0, 100), fine(2, 2, 1, 0, 100), fine(3, 0, 1, 0, 100),
                fine(4, 3, 11, 0, 100), fine(5, 2, 4, 0, 100), fine(6, 1, 1, 0, 100)));
        assertEquals(Arrays.asList("3", "DRIVER", "2", "AUTO", "1", "4", "6", "SUM"), rows(car));
        // One payable fine among several gets no SUM row.
        car.setFines(Arrays.asList(fine(1, 1, 1, 0, 100), fine(2, 1, 11, 0, 100), fine(3, 2, 4, 0, 100)));
        assertEquals(Arrays.asList("AUTO", "1", "2"), rows(car));

        // Gson's default lenient reading accepts the single-quoted JSON. Region 77 lists a payFine
        // field; region 78 lists none.
        ServicedRegionsTable.getInstance().setServicedRegions(Utils.getGson().fromJson(
                "{'77': {'getFines': ['auto_number'], 'payFine': ['fio']}, '78': {'getFines': ['auto_number'], 'payFine': []}}",
                new TypeToken<java.util.Map<String, ru.lanmeno.shtrafy.model.ServicedRegion>>() { }.getType()));
        // Two expired fines (one paid); 300 payable of 600 in all.
        car.setFines(Arrays.asList(fine(1, 1, 1, 30, 100), fine(2, 1, 1, 1, 200), fine(3, 1, 4, 40, 300)));
        car.setRegionId("77");
        // Region 77 expects the two expired fines times the 300 payable times 100, which is 60000.
        // Region 78 expects 2 × 600 = 1200.
        assertEquals(2 * 300 * 100, car.getRate(), 0.001);
        car.setRegionId("78");
        assertEquals(2 * 600, car.getRate(), 0.001);
        // A single fine from one day ago is not expired, so the rate is 0.
        car.setFines(Arrays.asList(fine(1, 1, 1, 1, 200)));
        assertEquals(0, car.getRate(), 0.001);
    }

    @Test
    public void fineExpiresAfterThePeriodOfTheVariablesAndStatusCodesGiveStates() {
        // Checks that the status string maps to its enum value through the shared Gson.
        assertEquals(UserStatus.INACTIVE, Utils.getGson().fromJson("{'status': 'inactive'}", UserViewResponseData.class).getStatus());

        variables(20);
        // 20 days ago is exactly at the 20-day period and counts as expired. 19 days ago does not.
        assertTrue(fine(1, 1, 1, 20, 100).isExpired());
        assertFalse(fine(1, 1, 1, 19, 100).isExpired());
        // A fine parsed without a date is never expired.
        assertFalse(Utils.getGson().fromJson("{'status': 1}", Fine.class).isExpired());
        variables(30);
        // With a 30-day period, the same 20-day-old fine is no longer expired.
        assertFalse(fine(1, 1, 1, 20, 100).isExpired());

        // Status 1 payable, 11 unpayable, 4 and 5 paid, others none of these.
        List<String> states = new ArrayList<>();
        for (int status : new int[]{1, 11, 4, 5, 2}) {
            Fine fine = fine(1, 1, status, 0, 100);
            // Each entry reads "state:payable unpayable paid", so a single list comparison checks
            // all three flags for each status.
            states.add(fine.getState() + ":" + fine.isPayable() + fine.isUnPayable() + fine.isPayed());
        }
        assertEquals(Arrays.asList("NOT_PAYED:truefalsefalse", "UNPAYABLE:falsetruefalse", "PAYED:falsefalsetrue",
                "PAYED2:falsefalsetrue", "null:falsefalsefalse"), states);
    }

    private static void assertMatches(Pattern pattern, String text) {
        assertTrue(pattern + " should match " + text, pattern.matcher(text).matches());
    }

    private EditText field(TextWatcher watcher) {
        EditText field = new EditText(mApp);
        field.addTextChangedListener(watcher);
        return field;
    }

    /** Types the characters one by one and returns what the field then holds. */
    private static String type(EditText field, String chars) {
        // Appending one character at a time fires the watcher once per keystroke, as typing does.
        // A single setText would fire it only once.
        for (char c : chars.toCharArray()) {
            field.append(String.valueOf(c));
        }
        return field.getText().toString();
    }

    /**
     * Replaces the cached variables with a single field. AppTestCase clears the cache after the
     * test.
     */
    private static void variables(int expirationDays) {
        VariablesTable.getInstance().setVariablesResponseData(Utils.getGson().fromJson(
                "{'fine_expiration_period': " + expirationDays + "}", VariablesResponseData.class));
    }

    private static Fine fine(int id, int obtainedBy, int status, int daysAgo, int sum) {
        // LocalDate.toString gives yyyy-MM-dd, and daysAgo 0 means today.
        return Utils.getGson().fromJson("{'fine_id': " + id + ", 'obtained_by': " + obtainedBy + ", 'status': " + status
                + ", 'sum': " + sum + ", 'date': '" + new LocalDate().minusDays(daysAgo) + "'}", Fine.class);
    }

    private static List<String> rows(Requisite car) {
        List<String> rows = new ArrayList<>();
        for (Fine fine : car.getNotPayedFinesWithDividers()) {
            // Divider rows show their enum name and fine rows their id, so a grouping compares as
            // a plain list of strings.
            rows.add(fine.isDivider() ? fine.getDivider().name() : String.valueOf(fine.getFineId()));
        }
        return rows;
    }
}
