// Stand-in for the HorizontalCalendar library (devs.mulham.horizontalcalendar 1.3.x), which no
// registry here serves. A plain horizontal LinearLayout; HorizontalCalendar fills it with days.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HorizontalCalendarView extends LinearLayout {
    public HorizontalCalendarView(Context context) {
        this(context, null);
    }

    public HorizontalCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
}
