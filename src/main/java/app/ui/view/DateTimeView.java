/*
 * Builds a labelled date and time entry from a TimeoutRequest and reads it back as epoch
 * milliseconds. create appends a label, a DatePicker and a 24-hour TimePicker to the given layout,
 * then returns a DateTimeView. The pickers are kept in static fields, so getTimeLong and the
 * static getters see whichever pickers were stored last. A static tmpCalendar, when set, receives
 * the picked values in place of a fresh GMT calendar.
 */
package app.ui.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.models.dto.TimeoutRequest;

import app.motion.LayoutFactory;
import app.ui.config.ThemeValues;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeView extends FrameLayout implements ThemeValues {


  /**
   * Static, so one picker pair serves all instances, and each new view replaces the previous pair.
   */
  private static DatePicker datePicker;
  private static TimePicker timePicker;

  private static Calendar nowCalendar;
  /**
   * When non-null, getTimeLong writes the picked date and time into this calendar, which keeps its
   * own time zone, seconds and milliseconds.
   */
  private static Calendar tmpCalendar;


  /**
   * Private, so instances come only from create, with the current activity as context.
   */
  private DateTimeView(DatePicker datePicker, TimePicker timePicker) {
    super(DPMobileApplication.getCurrentActivity());

    DateTimeView.datePicker = datePicker;
    DateTimeView.timePicker = timePicker;

    this.setFilterTouchesWhenObscured(true);
  }


  @SuppressLint("NewApi")
  public static DateTimeView create(TimeoutRequest req, Calendar timeout, LinearLayout ll) {

    TextView tv = TextViewFactory.createTextView(
        DPMobileApplication.getCurrentActivity(), req.getLabel().getText(),
        req.getLabel().getStyle(), null);

    tv.setPadding(0, LayoutFactory.scaleByPercent(8), 0, LayoutFactory.scaleByPercent(8));

    ll.addView(tv);

    DatePicker datePicker = new DatePicker(DPMobileApplication.getCurrentActivity());
    TimePicker timePicker = new TimePicker(DPMobileApplication.getCurrentActivity());

    final Calendar calendar;

    // With a non-null timeout the pickers start from that argument.
    if (timeout != null) {
      calendar = timeout;
    } else {
      // Otherwise the start point is the request's timeout read in GMT, so the pickers show GMT
      // date and time.
      calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      calendar.setTimeInMillis(req.getTimeoutMillis());
    }
    // Calendar months are 0-based like DatePicker's, so the month passes unchanged; no change
    // listener is set.
    datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

    datePicker.setPadding(
        TextViewFactory.getDatePickerPadding().getLeft(),
        TextViewFactory.getDatePickerPadding().getTop(),
        TextViewFactory.getDatePickerPadding().getRight(),
        TextViewFactory.getDatePickerPadding().getBottom());


    timePicker.setIs24HourView(true);
    // setHour and setMinute exist from API 23, so earlier devices use the older setters.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
      timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    } else {
      timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
      timePicker.setMinute(calendar.get(Calendar.MINUTE));
    }

    timePicker.setPadding(
        TextViewFactory.getTimePickerPadding().getLeft(),
        TextViewFactory.getTimePickerPadding().getTop(),
        TextViewFactory.getTimePickerPadding().getRight(),
        TextViewFactory.getTimePickerPadding().getBottom());

    // The pickers are added to ll, not to the returned view; constructing the view stores them in
    // the static fields.
    final DateTimeView dateTimeView = new DateTimeView(datePicker, timePicker);

    ll.addView(datePicker);
    ll.addView(timePicker);

    return dateTimeView;
  }


  /**
   * Makes getTimeLong fall back to a fresh GMT calendar.
   */
  public static void resetTmpCalendar() {
    DateTimeView.tmpCalendar = null;
  }


  public static DatePicker getDatePicker() {
    return DateTimeView.datePicker;
  }

  public static TimePicker getTimePicker() {
    return DateTimeView.timePicker;
  }

  public static Calendar getTmpCalendar() {
    return DateTimeView.tmpCalendar;
  }

  public static void setDatePicker(DatePicker datePicker) {
    DateTimeView.datePicker = datePicker;
  }

  public static void setTmpCalendar(Calendar tmpCalendar) {
    DateTimeView.tmpCalendar = tmpCalendar;
  }


  /**
   * Writes the picker values into a calendar and returns its epoch milliseconds. Calendar.set
   * leaves seconds and milliseconds as they were, so on the nowCalendar path they come from the
   * current time. For example, picking 10:30 gives 10:30 GMT plus the current seconds.
   */
  @SuppressLint("NewApi")
  public long getTimeLong() {

    // Recreated on each call, so it starts at the current GMT time.
    DateTimeView.nowCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    int hour;
    int minute;

    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      hour = timePicker.getCurrentHour();
      minute = timePicker.getCurrentMinute();
    } else {
      hour = timePicker.getHour();
      minute = timePicker.getMinute();
    }


    if (DateTimeView.tmpCalendar != null) {

      DateTimeView.tmpCalendar.set(
          datePicker.getYear(),
          datePicker.getMonth(),
          datePicker.getDayOfMonth(),
          hour,
          minute);

      return DateTimeView.tmpCalendar.getTimeInMillis();

    } else {

      DateTimeView.nowCalendar.set(
          datePicker.getYear(),
          datePicker.getMonth(),
          datePicker.getDayOfMonth(),
          hour,
          minute);

      return DateTimeView.nowCalendar.getTimeInMillis();
    }
  }
}
