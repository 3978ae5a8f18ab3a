package app.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.models.config.form.Label;
import com.cyvevex.dp4mobile.common.models.dto.TimeoutRequest;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * DateTimeView shows a TimeoutRequest's text, date and time, and gives back the time that its pickers show.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimeViewTest {

    @Test
    public void showsTheRequestsDateAndTimeAndGivesThemBack() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DPMobileApplication.setCurrentActivity(activity);
        final LinearLayout layout = new LinearLayout(activity);
        // clear() zeroes every field first, so seconds and milliseconds are 0 and the value is a
        // whole minute.
        final Calendar timeout = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        timeout.clear();
        timeout.set(2030, Calendar.MAY, 17, 13, 45);

        // create adds its views to the layout in order: the label, then the date picker, then the
        // time picker.
        final DateTimeView view = DateTimeView.create(new TimeoutRequest(new Label("Valid until"), timeout.getTimeInMillis()),
                null, layout);

        assertEquals("Valid until", ((TextView) layout.getChildAt(0)).getText().toString());
        final DatePicker date = (DatePicker) layout.getChildAt(1);
        assertEquals(2030, date.getYear());
        assertEquals(Calendar.MAY, date.getMonth());
        assertEquals(17, date.getDayOfMonth());
        final TimePicker time = (TimePicker) layout.getChildAt(2);
        assertEquals(13, time.getHour());
        assertEquals(45, time.getMinute());
        // The time read back is the one shown, to the minute.
        assertEquals(timeout.getTimeInMillis() / 60000, view.getTimeLong() / 60000);
    }

    @Test
    public void showsTheTimeoutGivenInPlaceOfTheRequests() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DPMobileApplication.setCurrentActivity(activity);
        final LinearLayout layout = new LinearLayout(activity);
        final Calendar timeout = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        timeout.clear();
        timeout.set(2031, Calendar.JUNE, 2, 8, 5);

        // The request's own time is 0. The Calendar passed here is what the pickers must show.
        DateTimeView.create(new TimeoutRequest(new Label("Valid until"), 0), timeout, layout);

        final DatePicker date = (DatePicker) layout.getChildAt(1);
        assertEquals(2031, date.getYear());
        assertEquals(Calendar.JUNE, date.getMonth());
        assertEquals(2, date.getDayOfMonth());
        assertEquals(8, ((TimePicker) layout.getChildAt(2)).getHour());
    }
}
