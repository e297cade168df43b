/*
 * Takes a unit's bills through the Fee Payment tile from both sides. A resident browses bills by
 * year and pays one with a reference, date, time and picture. Management verifies that payment,
 * removes another bill, and pays by card itself. The steps use the screen helpers imported from
 * BookingFragmentTest and are checked both on screen and in the portal's bills records.
 */
package com.peltatro.app.fragment;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.*;

import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.R;
import com.peltatro.app.fragment.management.BillUnitFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.*;

import static com.peltatro.app.fragment.BookingFragmentTest.*;
import static org.junit.Assert.*;

/** J25: a unit's bills by year; the resident pays one, management verifies it and removes another. */
public class BillFragmentTest extends PortalTest {
    /**
     * The year is read from the device clock, so the spinner and due-date checks follow the
     * current year.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    @Test
    public void residentPaysBillManagementVerifiesItAndRemovesAnother() throws Exception {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        View bills = tile(main, "Fee Payment").getView();
        // Waiting for a pending total of MYR 300.00 means the unit's bills have loaded.
        idleUntil(() -> text(bills, R.id.tvPendingAmount).equals("MYR 300.00"));
        Spinner years = bills.findViewById(R.id.acsYear);
        // The spinner lists the current year first and the year before it second.
        assertEquals(YEAR + "", years.getItemAtPosition(0));
        assertEquals(YEAR - 1 + "", years.getItemAtPosition(1));
        ListView list = bills.findViewById(R.id.lvBill);
        // Finding Sinking Fund first makes sure the list has filled before Maintenance Fee is
        // tapped.
        row(list, R.id.tvTitle, "Sinking Fund");
        row(list, R.id.tvTitle, "Maintenance Fee").performClick();
        idleUntil(() -> visible(main, R.id.llPending));
        // A resident gets no remove button.
        assertFalse(visible(main, R.id.btnRemove));

        tap(main, R.id.btnMakePayment);
        View pay = shown(main).getView();
        assertEquals("ONLINE BANKING", text(pay, R.id.tvPaymentMethod1));
        // The second method is chosen instead of online banking; the portal stores it as atm and
        // the view shows ATM.
        pay.findViewById(R.id.tvPaymentMethod2).performClick();
        type(pay, R.id.etReference, "TXN-777");
        pick(pay.findViewById(R.id.etDate), date(-1));
        // 14:05 is shown in 12-hour form as 2:05 PM and stored as T14:05:00 on the chosen day.
        pick(pay.findViewById(R.id.etTime), 14, 5);
        assertEquals("2:05 PM", text(pay, R.id.etTime));
        attachPicture(main, (GridView) pay.findViewById(R.id.gvMedia), portal.file("sample.png"));
        pay.findViewById(R.id.ivMenuRightButton).performClick();
        dialogSaying(main, "Paid Successfully");
        JSONObject bill = record("bills", "id", "bl1");
        assertEquals("paid", bill.getString("status"));
        assertEquals("atm", bill.getString("payment_type"));
        assertEquals("TXN-777", bill.getString("payment_refer"));
        assertTrue(bill.getString("payment_datetime").startsWith(ymd(-1) + "T14:05:00"));
        // The attachment name stored on the bill must resolve to a file the portal holds.
        assertNotNull(portal.file(bill.getJSONArray("attachments").getString(0)));
        idleUntil(() -> shown(main) instanceof BillViewFragment && visible(main, R.id.llPaid));
        assertEquals("TXN-777", text(shown(main).getView(), R.id.tvPaymentRefer));
        assertEquals("ATM", text(shown(main).getView(), R.id.tvPaymentType));
        assertFalse(visible(main, R.id.btnVerify));

        MainActivity manager = mainAs("manager@example.com", "management", "p1");
        assertTrue(tile(manager, "Fee Payment") instanceof BillUnitFragment);
        ListView units = find(manager, R.id.lvListView);
        View u1 = row(units, R.id.tvUnitNo, "A-3-01");
        // For management each unit row carries its block, floor and a status, and the status for
        // A-3-01 reads OVERDUE here.
        assertEquals("Block A", text(u1, R.id.tvBlock));
        assertEquals("Floor 3", text(u1, R.id.tvFloor));
        assertEquals("OVERDUE", text(u1, R.id.tvStatus));
        u1.performClick();
        row(find(manager, R.id.lvBill), R.id.tvTitle, "Maintenance Fee").performClick();
        idleUntil(() -> visible(manager, R.id.btnVerify));
        tap(manager, R.id.btnVerify);
        confirm(manager, "Are you sure to verify?");
        dialogSaying(manager, "Verify Successfully.");
        assertEquals("verified", record("bills", "id", "bl1").getString("status"));
        assertFalse(visible(manager, R.id.btnVerify));

        // Two left-menu taps lead back from the bill through the bill list to the unit list.
        tap(manager, R.id.ivMenuLeftButton);
        tap(manager, R.id.ivMenuLeftButton);
        row(find(manager, R.id.lvListView), R.id.tvUnitNo, "A-5-02").performClick();
        row(find(manager, R.id.lvBill), R.id.tvTitle, "Maintenance Fee").performClick();
        idleUntil(() -> visible(manager, R.id.btnRemove));
        tap(manager, R.id.btnRemove);
        confirm(manager, "Are you sure to remove?");
        dialogSaying(manager, "Remove Successfully.");
        // The removed bill no longer exists on the portal, and the screen returns to the bill
        // list.
        assertNull(record("bills", "id", "bl5"));
        idleUntil(() -> shown(manager) instanceof BillFragment);
    }

    @Test
    public void lastYearsOverdueBillHasRedBarAndVerifiedBillNoDueDate() {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        View bills = tile(main, "Fee Payment").getView();
        ListView list = bills.findViewById(R.id.lvBill);
        row(list, R.id.tvTitle, "Sinking Fund");
        ((Spinner) bills.findViewById(R.id.acsYear)).setSelection(1);
        // Selecting the second spinner entry switches to last year's bills.
        View verified = row(list, R.id.tvTitle, "Water Bill");
        // A verified bill hides its due date, while an overdue one shows it along with a
        // themeColor9 left bar.
        assertEquals(View.GONE, verified.findViewById(R.id.tvDueDate).getVisibility());
        View overdue = row(list, R.id.tvTitle, "Maintenance Fee");
        assertEquals("Due Date: 30 Jun " + (YEAR - 1), text(overdue, R.id.tvDueDate));
        assertEquals(View.VISIBLE, overdue.findViewById(R.id.tvDueDate).getVisibility());
        assertEquals(ContextCompat.getColor(main, R.color.themeColor9), ((ColorDrawable) overdue.findViewById(R.id.flLeftBar).getBackground()).getColor());
    }

    @Test
    public void managementPaysByCardAndTheBillIsVerifiedAtOnce() throws Exception {
        MainActivity manager = mainAs("manager@example.com", "management", "p1");
        tile(manager, "Fee Payment");
        row(find(manager, R.id.lvListView), R.id.tvUnitNo, "A-5-02").performClick();
        row(find(manager, R.id.lvBill), R.id.tvTitle, "Maintenance Fee").performClick();
        idleUntil(() -> visible(manager, R.id.llPending));
        tap(manager, R.id.btnMakePayment);
        View pay = shown(manager).getView();
        // For management the two methods are cash and card, in place of the resident's online
        // banking.
        assertEquals("CASH", text(pay, R.id.tvPaymentMethod1));
        assertEquals("CREDIT CARD / DEBIT CARD", text(pay, R.id.tvPaymentMethod2));
        pay.findViewById(R.id.tvPaymentMethod2).performClick();
        pay.findViewById(R.id.ivMenuRightButton).performClick();
        dialogSaying(manager, "Paid Successfully");
        JSONObject bill = record("bills", "id", "bl5");
        // A payment made by management is verified at once, and with no date picked it is dated
        // today.
        assertEquals("verified", bill.getString("status"));
        assertEquals("card", bill.getString("payment_type"));
        assertTrue(bill.getString("payment_datetime").startsWith(ymd(0)));
    }

    @Test
    public void paymentDatedWithoutATimeKeepsTheChosenDay() throws Exception {
        MainActivity manager = mainAs("manager@example.com", "management", "p1");
        tile(manager, "Fee Payment");
        row(find(manager, R.id.lvListView), R.id.tvUnitNo, "A-5-02").performClick();
        row(find(manager, R.id.lvBill), R.id.tvTitle, "Maintenance Fee").performClick();
        idleUntil(() -> visible(manager, R.id.llPending));
        tap(manager, R.id.btnMakePayment);
        // Only a date three days back is picked, with no time; the stored datetime must still
        // start with that day rather than today.
        pick(find(manager, R.id.etDate), date(-3));
        tap(manager, R.id.ivMenuRightButton);
        dialogSaying(manager, "Paid Successfully");
        assertTrue(record("bills", "id", "bl5").getString("payment_datetime").startsWith(ymd(-3)));
    }
}
