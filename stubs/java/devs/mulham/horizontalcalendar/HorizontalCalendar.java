// Stand-in for the HorizontalCalendar library (devs.mulham.horizontalcalendar 1.3.x), which no
// registry here serves. It keeps only the members the app calls. The view shows a row of
// datesNumberOnScreen days with the selected day in the middle (clamped to the range); tapping a
// day selects it, re-centres the row and reports it to the listener; goToday does the same for
// today.
package devs.mulham.horizontalcalendar;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

public class HorizontalCalendar {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final HorizontalCalendarView calendarView;
    private final Calendar startDate, endDate;
    private final int numberOfDatesOnScreen;
    private Calendar selectedDate;
    private HorizontalCalendarListener calendarListener;

    private HorizontalCalendar(Builder builder) {
        calendarView = (HorizontalCalendarView) builder.activity.findViewById(builder.viewId);
        startDate = day(builder.startDate);
        endDate = day(builder.endDate);
        numberOfDatesOnScreen = builder.numberOfDatesOnScreen;
        selectedDate = clamp(day(Calendar.getInstance()));
        refresh();
    }

    public void setCalendarListener(HorizontalCalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    /**
     * Selects today and reports it, as the library does when immediate is true.
     */
    public void goToday(boolean immediate) {
        // The immediate argument is ignored, so the row is rebuilt around today at once either
        // way, whereas the library scrolls smoothly to today when it is false.
        select(clamp(day(Calendar.getInstance())));
    }

    private void select(Calendar date) {
        selectedDate = date;
        refresh();
        if (calendarListener != null) {
            calendarListener.onDateSelected((Calendar) date.clone(), positionOf(date));
        }
    }

    private void refresh() {
        calendarView.removeAllViews();

        int total = positionOf(endDate) + 1;
        int count = Math.min(numberOfDatesOnScreen, total);
        int first = Math.max(0, Math.min(positionOf(selectedDate) - count / 2, total - count));
        SimpleDateFormat format = new SimpleDateFormat("MMM\ndd\nEEE", Locale.ENGLISH);

        for (int i = first; i < first + count; i++) {
            final Calendar date = (Calendar) startDate.clone();
            date.add(Calendar.DAY_OF_MONTH, i);
            final int position = i;
            final boolean selected = position == positionOf(selectedDate);

            TextView tvDay = new TextView(calendarView.getContext());
            tvDay.setText(format.format(date.getTime()));
            tvDay.setGravity(Gravity.CENTER);
            tvDay.setPadding(0, 8, 0, 8);
            tvDay.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tvDay.setBackgroundColor(selected ? 0x33000000 : 0x00000000);
            tvDay.setSelected(selected);
            tvDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selected) {
                        select(date);
                    }
                }
            });
            tvDay.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return calendarListener != null && calendarListener.onDateLongClicked((Calendar) date.clone(), position);
                }
            });
            calendarView.addView(tvDay, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private int positionOf(Calendar date) {
        // Rounded, so a 23 or 25 hour day (daylight saving) still counts as one.
        return (int) Math.round((date.getTimeInMillis() - startDate.getTimeInMillis()) / (double) DAY_MS);
    }

    private Calendar clamp(Calendar date) {
        if (date.before(startDate)) return (Calendar) startDate.clone();
        if (date.after(endDate)) return (Calendar) endDate.clone();
        return date;
    }

    private static Calendar day(Calendar source) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH));
        return date;
    }

    public static class Builder {
        private final Activity activity;
        private final int viewId;
        private Calendar startDate, endDate;
        private int numberOfDatesOnScreen = 5;

        public Builder(Activity activity, int viewId) {
            this.activity = activity;
            this.viewId = viewId;
        }

        public Builder range(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder datesNumberOnScreen(int numberOfDatesOnScreen) {
            this.numberOfDatesOnScreen = numberOfDatesOnScreen;
            return this;
        }

        public HorizontalCalendar build() {
            return new HorizontalCalendar(this);
        }
    }
}
