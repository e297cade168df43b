// Stand-in for the HorizontalCalendar library (devs.mulham.horizontalcalendar 1.3.x), which no
// registry here serves. Same callbacks as the library's listener; onCalendarScroll never fires,
// since the stand-in does not scroll.
package devs.mulham.horizontalcalendar.utils;

import java.util.Calendar;

import devs.mulham.horizontalcalendar.HorizontalCalendarView;

public abstract class HorizontalCalendarListener {
    public abstract void onDateSelected(Calendar date, int position);

    public void onCalendarScroll(HorizontalCalendarView calendarView, int dx, int dy) {
    }

    public boolean onDateLongClicked(Calendar date, int position) {
        return false;
    }
}
