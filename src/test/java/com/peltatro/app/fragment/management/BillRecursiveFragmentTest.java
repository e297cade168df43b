/*
 * Covers management's recurring bills for unit A-3-01, reached through the Fee Payment tile, the
 * unit row, and then the right menu button. The first test fills the monthly form and checks that
 * the due-date picker cannot go before the start date. It then saves and checks the stored record
 * and the new list row, and removes the bill through the list dialog. The second test shows that a
 * missing amount is refused and that the third currency choice is stored as an ISO 4217 code.
 * `row`, `find`, `tap`, `type`, `pick`, `date`, `ymd`, `days` and `dialogSaying` come in by static
 * import from BookingFragmentTest.
 */
package com.peltatro.app.fragment.management;

import android.app.DatePickerDialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.*;

import static com.peltatro.app.fragment.BookingFragmentTest.*;
import static org.junit.Assert.*;

/** J26: management opens a unit's recurring bills, creates a monthly one and removes it. */
public class BillRecursiveFragmentTest extends PortalTest {

    @Test
    public void managementCreatesMonthlyRecurringBillAndRemovesIt() throws Exception {
        MainActivity manager = mainAs("manager@example.com", "management", "p1");
        tile(manager, "Fee Payment");
        row(find(manager, R.id.lvListView), R.id.tvUnitNo, "A-3-01").performClick();
        tap(manager, R.id.ivMenuRightButton);
        assertTrue(shown(manager) instanceof BillRecursiveFragment);
        // Before any change the unit has one recurring bill, Maintenance Fee at MYR 150.00.
        assertEquals("MYR 150.00", text(row(find(manager, R.id.lvListView), R.id.tvTitle, "Maintenance Fee"), R.id.tvAmount));

        tap(manager, R.id.ivMenuRightButton);
        assertTrue(shown(manager) instanceof BillRecursiveFormFragment);
        View form = shown(manager).getView();
        form.findViewById(R.id.tvMonthly).performClick();
        type(form, R.id.etTitle, "Parking Fee");
        ((Spinner) form.findViewById(R.id.acsCurrency)).setSelection(1);
        type(form, R.id.etAmount, "80");
        pick(form.findViewById(R.id.etDate), date(3));
        form.findViewById(R.id.etDueDate).performClick(); // the due date can't precede the start
        // Parsing "yyyy-MM-dd" gives local midnight of the start day, which must equal the
        // due-date picker's minimum.
        long start = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(ymd(3)).getTime();
        assertEquals(start, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate());
        pick(form.findViewById(R.id.etDueDate), date(10));
        form.findViewById(R.id.ivMenuRightButton).performClick();
        dialogSaying(manager, "Create Successfully");
        JSONObject bill = record("recurring_bills", "title", "Parking Fee");
        assertEquals("monthly", bill.getString("type"));
        assertEquals("SGD", bill.getString("currency"));
        assertEquals(80.0, bill.getDouble("amount"), 0);
        // The start date is stored as renew_datetime and the due date as due_datetime, both at
        // midnight; only the prefix is compared because the time-zone offset follows it.
        assertTrue(bill.getString("renew_datetime").startsWith(ymd(3) + "T00:00:00"));
        assertTrue(bill.getString("due_datetime").startsWith(ymd(10) + "T00:00:00"));

        idleUntil(() -> shown(manager) instanceof BillRecursiveFragment);
        ListView again = find(manager, R.id.lvListView);
        View added = row(again, R.id.tvTitle, "Parking Fee");
        assertEquals("SGD 80.00", text(added, R.id.tvAmount));
        // The row's month label comes from the start date, formatted as "MMM yyyy".
        assertEquals(new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(days(3).getTime()), text(added, R.id.tvMonthYear));
        added.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        dialogSaying(manager, "Remove Successfully.");
        assertNull(record("recurring_bills", "title", "Parking Fee"));
        // Only Maintenance Fee remains after the removal.
        assertEquals(1, again.getAdapter().getCount());
    }

    @Test
    public void emptyAmountIsRefusedAndTheThirdCurrencyIsAnIsoCode() throws Exception {
        MainActivity manager = mainAs("manager@example.com", "management", "p1");
        tile(manager, "Fee Payment");
        row(find(manager, R.id.lvListView), R.id.tvUnitNo, "A-3-01").performClick();
        tap(manager, R.id.ivMenuRightButton);
        // This lookup only waits for the list to load before the form is opened.
        row(find(manager, R.id.lvListView), R.id.tvTitle, "Maintenance Fee");
        tap(manager, R.id.ivMenuRightButton);
        View form = shown(manager).getView();
        type(form, R.id.etTitle, "Levy");
        ((Spinner) form.findViewById(R.id.acsCurrency)).setSelection(2);
        pick(form.findViewById(R.id.etDate), date(1));
        pick(form.findViewById(R.id.etDueDate), date(5));
        form.findViewById(R.id.ivMenuRightButton).performClick();
        // With no amount typed, the save is refused and the form stays, so typing an amount and
        // saving again succeeds.
        dialogSaying(manager, "Create Failed");
        type(form, R.id.etAmount, "12");
        form.findViewById(R.id.ivMenuRightButton).performClick();
        dialogSaying(manager, "Create Successfully");
        // Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217, so
        // this call is the assertion.
        Currency.getInstance(record("recurring_bills", "title", "Levy").getString("currency"));
    }
}
