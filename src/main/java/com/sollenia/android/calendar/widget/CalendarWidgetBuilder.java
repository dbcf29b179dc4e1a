/*
 * Turns one widget's saved settings and loaded events into a RemoteViews tree for the home screen.
 * The static buildWidget creates a builder, and buildViews inflates the layout, paints the rounded
 * background, then fills the month section, the settings button and the agenda section as the
 * layout allows. Every bind helper writes into the shared views field, so they may only run after
 * buildViews has assigned it. Day cells, navigation buttons and the agenda get click
 * PendingIntents that broadcast back through WidgetUpdater. The nonce fields are static, so their
 * state is shared by all builders in the process.
 */
package com.sollenia.android.calendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.sollenia.android.calendar.R;
import com.sollenia.android.calendar.calendar.model.CalendarDay;
import com.sollenia.android.calendar.calendar.model.CalendarEvent;
import com.sollenia.android.calendar.helper.BitmapTinter;
import com.sollenia.android.calendar.helper.ColorIconRenderer;
import com.sollenia.android.calendar.helper.DateFormatter;
import com.sollenia.android.calendar.helper.PermissionHelper;
import com.sollenia.android.calendar.helper.WidgetBorderRenderer;
import com.sollenia.android.calendar.license.SaleConfig;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.model.DaySummary;
import com.sollenia.android.calendar.model.MonthGrid;
import com.sollenia.android.calendar.widgetsettings.WidgetOptions;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CalendarWidgetBuilder {
    /**
     * Created lazily on the first nextNonce call and then reused.
     */
    static private Random random;
    /**
     * Seven weekday header cells, indexed by column position in the grid's weekday order.
     */
    static private final int[] weekDayIds = new int[]{ R.id.weekDay0TextView, R.id.weekDay1TextView, R.id.weekDay2TextView,
            R.id.weekDay3TextView, R.id.weekDay4TextView, R.id.weekDay5TextView, R.id.weekDay6TextView};
    /**
     * One cell per grid row, six in all; bindWeekNumbers reads weekNumbers[0..5], so that array
     * needs at least six entries when week numbers are shown.
     */
    static private final int[] weekNumIds = new int[]{ R.id.weekNum0TextView,
            R.id.weekNum1TextView, R.id.weekNum2TextView, R.id.weekNum3TextView, R.id.weekNum4TextView, R.id.weekNum5TextView };
    /**
     * 42 day cells in row-major order, 6 rows by 7 columns, so index ix in bindMonth is the same
     * index into MonthGrid.getDays(); a grid with more than 42 days would overrun this array.
     */
    static private final int[] dayTextIds = new int[] { R.id.day00TextView, R.id.day01TextView, R.id.day02TextView, R.id.day03TextView,
            R.id.day04TextView, R.id.day05TextView, R.id.day06TextView, R.id.day10TextView, R.id.day11TextView,
            R.id.day12TextView, R.id.day13TextView, R.id.day14TextView, R.id.day15TextView, R.id.day16TextView,
            R.id.day20TextView, R.id.day21TextView, R.id.day22TextView, R.id.day23TextView, R.id.day24TextView,
            R.id.day25TextView, R.id.day26TextView, R.id.day30TextView, R.id.day31TextView, R.id.day32TextView,
            R.id.day33TextView, R.id.day34TextView, R.id.day35TextView, R.id.day36TextView, R.id.day40TextView,
            R.id.day41TextView, R.id.day42TextView, R.id.day43TextView, R.id.day44TextView, R.id.day45TextView,
            R.id.day46TextView, R.id.day50TextView, R.id.day51TextView, R.id.day52TextView, R.id.day53TextView,
            R.id.day54TextView, R.id.day55TextView, R.id.day56TextView
    };
    /**
     * Parallel to dayTextIds: the image behind each day cell takes the background colour and the
     * event mark, and entries 0 and 41 also hold the previous and next month buttons.
     */
    static private final int[] dayImageIds = new int[] { R.id.day00ImageView, R.id.day01ImageView, R.id.day02ImageView, R.id.day03ImageView,
            R.id.day04ImageView, R.id.day05ImageView, R.id.day06ImageView, R.id.day10ImageView, R.id.day11ImageView,
            R.id.day12ImageView, R.id.day13ImageView, R.id.day14ImageView, R.id.day15ImageView, R.id.day16ImageView,
            R.id.day20ImageView, R.id.day21ImageView, R.id.day22ImageView, R.id.day23ImageView, R.id.day24ImageView,
            R.id.day25ImageView, R.id.day26ImageView, R.id.day30ImageView, R.id.day31ImageView, R.id.day32ImageView,
            R.id.day33ImageView, R.id.day34ImageView, R.id.day35ImageView, R.id.day36ImageView, R.id.day40ImageView,
            R.id.day41ImageView, R.id.day42ImageView, R.id.day43ImageView, R.id.day44ImageView, R.id.day45ImageView,
            R.id.day46ImageView, R.id.day50ImageView, R.id.day51ImageView, R.id.day52ImageView, R.id.day53ImageView,
            R.id.day54ImageView, R.id.day55ImageView, R.id.day56ImageView
    };
    /**
     * Ten placeholder agenda lines; bindAgendaLines shows only the first getAgendaLinesCount of
     * them.
     */
    static private final int[] agendaLineIds = new int[] {
            R.id.fakeAgendaLine0TextView, R.id.fakeAgendaLine1TextView, R.id.fakeAgendaLine2TextView,
            R.id.fakeAgendaLine3TextView, R.id.fakeAgendaLine4TextView, R.id.fakeAgendaLine5TextView,
            R.id.fakeAgendaLine6TextView, R.id.fakeAgendaLine7TextView, R.id.fakeAgendaLine8TextView,
            R.id.fakeAgendaLine9TextView
    };
    /**
     * 7 horizontal lines plus 8 vertical separators in each of the 6 rows, 55 views in all, each
     * painted with the grid colour.
     */
    static private final int[] gridIds = new int[] {
            R.id.gridHoriz0View, R.id.gridHoriz1View, R.id.gridHoriz2View, R.id.gridHoriz3View,
            R.id.gridHoriz4View, R.id.gridHoriz5View, R.id.gridHoriz6View, R.id.gridVert00View,
            R.id.gridVert01View, R.id.gridVert02View, R.id.gridVert03View, R.id.gridVert04View,
            R.id.gridVert05View, R.id.gridVert06View, R.id.gridVert07View,
            R.id.gridVert10View, R.id.gridVert11View, R.id.gridVert12View, R.id.gridVert13View,
            R.id.gridVert14View, R.id.gridVert15View, R.id.gridVert16View, R.id.gridVert17View,
            R.id.gridVert20View, R.id.gridVert21View, R.id.gridVert22View, R.id.gridVert23View,
            R.id.gridVert24View, R.id.gridVert25View, R.id.gridVert26View, R.id.gridVert27View,
            R.id.gridVert30View, R.id.gridVert31View, R.id.gridVert32View, R.id.gridVert33View,
            R.id.gridVert34View, R.id.gridVert35View, R.id.gridVert36View, R.id.gridVert37View,
            R.id.gridVert40View, R.id.gridVert41View, R.id.gridVert42View, R.id.gridVert43View,
            R.id.gridVert44View, R.id.gridVert45View, R.id.gridVert46View, R.id.gridVert47View,
            R.id.gridVert50View, R.id.gridVert51View, R.id.gridVert52View, R.id.gridVert53View,
            R.id.gridVert54View, R.id.gridVert55View, R.id.gridVert56View, R.id.gridVert57View
    };

    /**
     * Time of the latest nextNonce call, used to decide whether the nonce is renewed.
     */
    static private long nonceTime;
    static private int nonceValue;

    private Context context;
    private WidgetSettings config;
    private WidgetOptions theme;
    /**
     * Null until buildViews creates it.
     */
    private RemoteViews views;

    private CalendarWidgetBuilder(Context context, WidgetSettings config) {
        this.context = context;
        this.config = config;
        this.theme = config.getOptions();
    }

    /**
     * The default branch is reached only by a WidgetLayout value this switch does not list.
     */
    private int layoutResource(WidgetLayout layout) {
        switch (layout) {
            case MONTH_AGENDA:
                return R.layout.widget_month_agenda;
            case AGENDA:
                return R.layout.widget_agenda;
            case MONTH:
                return R.layout.widget_month;
            default:
                throw new RuntimeException("unknown layout: " + layout);
        }
    }

    /**
     * Day cells pass their index as suffix, giving actions such as "cal_app_5". Intent equality
     * for PendingIntent ignores extras, and every PendingIntent here shares the widget id as
     * request code, so without distinct actions FLAG_UPDATE_CURRENT would make all cells share one
     * PendingIntent whose beginDate is the last one written.
     */
    private PendingIntent createDatePendingIntent(long date, boolean todayBtnClick, String suffix) {
        String action = (todayBtnClick ? "cal_app_agenda" : "cal_app");
        Intent intent = WidgetUpdater.createIntent(context, action, "widget", new int[] {config.getWidgetId()});
        if (!TextUtils.isEmpty(suffix)) {
            intent.setAction(intent.getAction() + "_" + suffix);
        }
        intent.putExtra("beginDate", date);
        return createBroadcast(intent);
    }

    /**
     * The widget id is the request code, so two widgets with the same action get separate
     * PendingIntents; FLAG_UPDATE_CURRENT replaces the extras of an existing match.
     */
    private PendingIntent createBroadcast(Intent intent) {
        return PendingIntent.getBroadcast(context, config.getWidgetId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createActionIntent(String action) {
        Intent intent = WidgetUpdater.createIntent(context, action, "widget", new int[] {config.getWidgetId() });
        return createBroadcast(intent);
    }

    /**
     * The theme's text scale is passed along with the colour when decoding the drawable.
     */
    private Bitmap createBitmap(int resId, int color) {
        return BitmapTinter.decodeTintedBitmap(context, resId, color, theme.getTextScale());
    }

    /**
     * views must be assigned first because every bind helper below writes into this field.
     */
    private RemoteViews buildViews() {
        views = new RemoteViews(context.getPackageName(), layoutResource(config.getLayout()));

        WidgetBorderRenderer.applyRoundedBackground(views,
                context.getResources().getDimension(R.dimen.border_width),
                theme.getWidgetBgColor(),
                theme.getWidgetBorderColor(),
                theme.getWidgetCornerRadius());

        if (config.getLayout().showsMonth()) {
            // Month
            bindMonthHeader();
            // Weekdays
            bindWeekdays(config.getWeekRange());
            // Month days
            bindMonth(config.getWeekRange());
            // Month navigation
            bindNavButtons();
            // Grid
            bindGridLines();
        }

        // A transparent icon hides the button only visually: its click intent is still set below.
        int settingsImgColor = (theme.isHideSettingsButton() ? Color.TRANSPARENT : theme.getSecondaryTextColor());
        int settingsImgResId = R.drawable.settings;
        // The permission warning wins over both the hidden setting and the sale icon. Example: a
        // hidden button with calendar permission missing and the warning not dismissed still shows
        // settings_warning in the secondary text colour.
        if (!PermissionHelper.hasCalendarPermission(context) && !config.isPermissionWarningHidden()) {
            settingsImgColor = theme.getSecondaryTextColor();
            settingsImgResId = R.drawable.settings_warning;
        } else {
            // Reached only when no permission warning is due; the sale icon replaces the hidden or
            // normal icon in a fixed red.
            if (SaleConfig.shouldShow(TrialManager.getState(context), config.getSaleIndex())) {
                settingsImgColor = 0xFFFF5555;
                settingsImgResId = R.drawable.sale;
            }
        }
        Bitmap settingsIcon = createBitmap(settingsImgResId, settingsImgColor);
        views.setImageViewBitmap(R.id.settingsButtonImageView, settingsIcon);
        views.setOnClickPendingIntent(R.id.settingsButton, createActionIntent("settings"));

        // Agenda
        if (config.getLayout().showsAgenda()) {
            if (theme.isShowAgenda()) {
                bindToday();
                setBackgroundColor(R.id.gridVertAgendaView, theme.getGridColor());
                bindAgendaLines();
                bindAgendaList();

                // The agenda tap opens the first timed event that begins on the active date, or
                // else the active date with its 12-hour HOUR field set to 8, which keeps the
                // calendar's AM/PM half.
                long time;
                CalendarEvent todayEvent = findTodayEvent();
                if (todayEvent != null) {
                    time = todayEvent.getBegin();
                } else {
                    Calendar calendar = config.getActiveDate().toCalendar();
                    calendar.set(Calendar.HOUR, 8);
                    time = calendar.getTimeInMillis();
                }
                views.setOnClickPendingIntent(R.id.agendaRootView, createDatePendingIntent(time, true, null));
            } else {
                views.setViewVisibility(R.id.agendaRootView, View.GONE);
            }
        }

        return views;
    }

    static public RemoteViews buildWidget(Context context, WidgetSettings config) {
        return new CalendarWidgetBuilder(context, config)
                .buildViews();
    }

    /**
     * Only today's number is bold; the caller passes isToday as isSelected.
     */
    private CharSequence formatDayNumber(int dayOfMonth, boolean isSelected) {
        SpannableString str = new SpannableString(String.valueOf(dayOfMonth));
        if (isSelected) {
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), 0);
        }
        return str;
    }

    /**
     * Colours each day cell, chooses its event mark and points its tap at that day. Days without
     * an event begin are targeted at hour 8 of that day, taken from tempCalendar with year, month
     * and day overwritten per cell.
     */
    private void bindMonth(MonthGrid month) {
        Map<CalendarDay, DaySummary> summary = DaySummary.summarize(config.getEvents(), month.getStart(), month.getEnd());
        Calendar tempCalendar = config.getActiveMonth().toCalendar();
        tempCalendar.set(Calendar.HOUR, 8);
        int days = month.getDays().length;
        Set<Integer> weekendDays = theme.getHighlightWeekends();
        ColorIconRenderer iconRenderer = new ColorIconRenderer(context.getResources().getDisplayMetrics().density,
                theme.getTextScale());

        // An event mark colour of 2 selects per-day icons drawn from each day's colours by hour;
        // any other value renders one single-colour icon here and reuses it for every day of the
        // active month.
        int eventColor = theme.getEventMarkColor();
        Bitmap singleColorIcon = null;
        if (eventColor != 2) {
            singleColorIcon = iconRenderer.getIcon(Collections.singletonList(eventColor));
        }
        // Days outside the active month get a faint icon: the secondary text colour's RGB with 30
        // percent of the mark colour's alpha. Example: mark 0xFF2196F3 has alpha 255, round(76.5)
        // is 77 (0x4D), so secondary 0xFF888888 becomes 0x4D888888.
        int grayEventColor = theme.getSecondaryTextColor();
        grayEventColor = (grayEventColor & 0x00FFFFFF);
        grayEventColor |= (Math.round(0.3f * Color.alpha(eventColor == 2 ? theme.getSecondaryTextColor() : eventColor)) << 24);
        Bitmap grayIcon = iconRenderer.getIcon(Collections.singletonList(grayEventColor));

        CalendarDay[] dayCells = month.getDays();
        for (int ix = 0; ix < dayCells.length; ix++) {
            CalendarDay dt = dayCells[ix];

            int dayViewId = dayTextIds[ix];
            boolean isCurrentMonth = config.getActiveMonth().equals(dt.getMonth());
            // Today here means the settings' active date, compared day by day.
            boolean isToday = config.getActiveDate().equals(dt);

            int[] weekdays = month.getWeekdays();
            // A day counts as weekend when the weekday value for its column is in the highlighted
            // weekends set; ix % length maps cell index to column.
            boolean isWeekend = weekendDays.contains(weekdays[ix % weekdays.length]);

            CharSequence text = formatDayNumber(dt.getDay(), isToday);
            views.setTextViewText(dayViewId, text);
            int textColor;
            // Days from neighbouring months ignore weekend colouring and use the secondary text
            // colour.
            if (!isCurrentMonth) {
                textColor = theme.getSecondaryTextColor();
            } else {
                textColor = (isWeekend ? theme.getWeekendTextColor() : theme.getPrimaryTextColor());
            }
            views.setTextColor(dayViewId, textColor);
            setTextSize(dayViewId, R.dimen.text_size_date);
            int dayBgId = dayImageIds[ix];
            int cellColor;
            // Background precedence is today, then weekend, then ordinary weekday.
            if (isToday) {
                cellColor = theme.getTodayBgColor();
            } else if (isWeekend) {
                cellColor = theme.getWeekendBgColor();
            } else {
                cellColor = theme.getWeekdayBgColor();
            }
            setBackgroundColor(dayBgId, cellColor);

            // the first and last cells hold the navigation buttons
            if (ix > 0 && ix < (days - 1)) {
                tempCalendar.set(Calendar.YEAR, dt.getMonth().getYear());
                tempCalendar.set(Calendar.MONTH, dt.getMonth().getMonth());
                tempCalendar.set(Calendar.DAY_OF_MONTH, dt.getDay());
                long date = tempCalendar.getTimeInMillis();

                // A summary begin time replaces the 8 o'clock default as the tap target; a mark is
                // drawn only when the day has events.
                DaySummary daysummary = summary.get(dt);
                Bitmap bitmap = null;
                if (daysummary != null) {
                    if (daysummary.hasBegin()) {
                        date = daysummary.getBegin();
                    }
                    if (daysummary.hasEvents()) {
                        bitmap = (isCurrentMonth ?
                                (singleColorIcon != null ? singleColorIcon : iconRenderer.getIcon(daysummary.getColorsByHours()))
                                : grayIcon);
                    }
                }
                // Without events the cell gets the empty drawable, so no mark is shown.
                if (bitmap != null) {
                    views.setImageViewBitmap(dayBgId, bitmap);
                } else {
                    views.setImageViewResource(dayBgId, R.drawable.empty);
                }

                // The cell index as action suffix keeps each day's PendingIntent and its beginDate
                // distinct.
                PendingIntent pendingIntent = createDatePendingIntent(date, false, String.valueOf(ix));
                views.setOnClickPendingIntent(dayViewId, pendingIntent);
            }
        }

        bindWeekNumbers(month.getWeekNumbers());
    }

    /**
     * When week numbers are off, all six cells are set to GONE and weekNumbers is not read.
     */
    private void bindWeekNumbers(int[] weekNumbers) {
        boolean visible = theme.isShowWeekNumbers();
        for (int ix = 0; ix < weekNumIds.length; ix++) {
            int weekNumId = weekNumIds[ix];
            if (visible) {
                views.setTextViewText(weekNumId, String.valueOf(weekNumbers[ix]));
                views.setTextColor(weekNumId, theme.getSecondaryTextColor());
                views.setViewVisibility(weekNumId, View.VISIBLE);
                setTextSize(weekNumId, R.dimen.text_size_week_number);
            } else {
                views.setViewVisibility(weekNumId, View.GONE);
            }
        }
    }

    /**
     * Scans from the active date's calendar time up to one day later and returns the first event
     * there that is not all-day. The break at the first begin at or past the window end assumes
     * events sorted by begin; events before the window are skipped without stopping. Returns null
     * when nothing matches, including an empty list.
     */
    private CalendarEvent findTodayEvent() {
        Calendar calendar = config.getActiveDate().toCalendar();
        long startRange = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, 1);
        long endRange = calendar.getTimeInMillis();

        List<CalendarEvent> events = config.getEvents();
        for (int ix = 0; ix < events.size(); ix++) {
            CalendarEvent event = events.get(ix);
            if (event.getBegin() >= startRange && event.getBegin() < endRange) {
                if (!event.isAllDay()) {
                    return event;
                }
            } else if (event.getBegin() >= endRange) {
                break;
            }
        }

        return null;
    }

    /**
     * Below Jelly Bean this does nothing and the layout's own size stays. Otherwise the pixel
     * dimension is scaled: 14 px at scale 1.2 becomes 16.8 px.
     */
    private void setTextSize(int viewId, int dimenResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            float origSize = context.getResources().getDimension(dimenResId);
            views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, origSize * theme.getTextScale());
        }
    }

    /**
     * getShortWeekdays is indexed by Calendar day constants (SUNDAY is 1, index 0 empty), so the
     * grid's weekdays must hold those values; names follow the default locale.
     */
    private void bindWeekdays(MonthGrid month) {
        int[] weekdays = month.getWeekdays();
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        for (int ix = 0; ix < weekdays.length; ix++) {
            int viewId = weekDayIds[ix];
            views.setTextViewText(viewId, dayNames[weekdays[ix]]);
            views.setTextColor(viewId, theme.getSecondaryTextColor());
            setTextSize(viewId, R.dimen.text_size_weekday);
        }
    }

    /**
     * The value changes only when more than a minute has passed since the previous call, and
     * nonceTime moves on every call. Calls at 0 s, 50 s and 100 s return the same value; a call at
     * 170 s draws a new one in 0..99. The first call always draws, since nonceTime starts at 0.
     */
    private synchronized int nextNonce() {
        if (random == null) {
            random = new Random();
        }
        long now = System.currentTimeMillis();
        if (now - nonceTime > DateUtils.MINUTE_IN_MILLIS) {
            // new nonce once a minute has passed since the previous call
            nonceValue = random.nextInt(100);
        }
        nonceTime = now;
        return nonceValue;
    }

    /**
     * RemoteViews invokes the view's setBackgroundColor(int) by name on the host side.
     */
    private void setBackgroundColor(int viewId, int color) {
        views.setInt(viewId, "setBackgroundColor", color);
    }

    /**
     * Capitalizes only the first character; an empty formatted string would throw from charAt(0).
     */
    @SuppressLint("SimpleDateFormat")
    private String formatMonthTitle() {
        String str = DateFormatter.formatMonthYear(config.getActiveMonth().toCalendar().getTime());
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * Binds the agenda ListView to AgendaItemsService for this widget. Putting the intent's own
     * URI into its data makes intents that differ only in extras, such as widget id or nonce,
     * compare unequal. The nonce is added only where needsNonce holds, and it changes at most once
     * a minute.
     */
    private void bindAgendaList() {
        Intent intent = new Intent(context, AgendaItemsService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, config.getWidgetId());
        if (needsNonce()) {
            intent.putExtra("nonce", nextNonce());
        }
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.agendaListView, intent);
        // Each rebuild scrolls the agenda list back to the top.
        views.setScrollPosition(R.id.agendaListView, 0);

        // Item clicks use this template, merged with each item's fill-in intent, under the
        // "cal_app_event" action.
        PendingIntent template = createBroadcast(WidgetUpdater.createIntent(context, "cal_app_event", "widget", new int[] {config.getWidgetId()}));
        views.setPendingIntentTemplate(R.id.agendaListView, template);
    }

    /**
     * Placeholder lines are shown for every layout except AGENDA. A count above ten shows all ten
     * lines and a count of zero or less hides them all; the last line is resized either way.
     */
    private void bindAgendaLines() {
        if (config.getLayout() != WidgetLayout.AGENDA) {
            views.setViewVisibility(R.id.fakeLinesParentView, View.VISIBLE);
            int linesCount = theme.getAgendaLinesCount();
            for (int ix = 0; ix < agendaLineIds.length; ix++) {
                int lineId = agendaLineIds[ix];
                if (ix < linesCount) {
                    setTextSize(lineId, R.dimen.text_size_agenda);
                    views.setViewVisibility(lineId, View.VISIBLE);
                } else {
                    views.setViewVisibility(lineId, View.GONE);
                }
            }
            setTextSize(R.id.fakeAgendaLineLastTextView, R.dimen.text_size_agenda_last);
        } else {
            views.setViewVisibility(R.id.fakeLinesParentView, View.GONE);
        }
    }

    /**
     * Holds only on devices whose manufacturer is "huawei" in any case, running API 26 (O) or
     * later.
     */
    private boolean needsNonce() {
        return "huawei".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void bindGridLines() {
        for (int id : gridIds) {
            setBackgroundColor(id, theme.getGridColor());
        }
    }

    /**
     * Tapping the title sends "curr_month". The current-month icon is decoded only when another
     * month is shown and hidden otherwise.
     */
    private void bindMonthHeader() {
        views.setTextViewText(R.id.monthTextView, formatMonthTitle());
        views.setTextColor(R.id.monthTextView, theme.getPrimaryTextColor());
        views.setOnClickPendingIntent(R.id.monthTitleView, createActionIntent("curr_month"));
        setTextSize(R.id.monthTextView, R.dimen.text_size_month_title);

        if (!config.isActiveMonthCurrent()) {
            Bitmap bmp = createBitmap(R.drawable.current_month, theme.getSecondaryTextColor());
            views.setImageViewBitmap(R.id.currentMonthImageView, bmp);
        }
        views.setViewVisibility(R.id.currentMonthImageView, (config.isActiveMonthCurrent() ? View.GONE : View.VISIBLE));
    }

    /**
     * One flag hides the three date views and the agenda divider; buildViews colours that divider
     * after this call. The date shown comes from getNow, not from the active date.
     */
    private void bindToday() {
        int visibility = theme.isHideTodayDate() ? View.GONE : View.VISIBLE;
        views.setViewVisibility(R.id.agendaDateView, visibility);
        views.setViewVisibility(R.id.agendaDateView1, visibility);
        views.setViewVisibility(R.id.agendaDateView3, visibility);
        views.setViewVisibility(R.id.gridVertAgendaView, visibility);

        if (!theme.isHideTodayDate()) {
            long time = config.getNow();
            views.setTextViewText(R.id.todayWeekdayTextView, DateFormatter.formatWeekday(time));
            views.setTextViewText(R.id.todayDateTextView, DateFormatter.formatDayOfMonth(time));
            views.setTextViewText(R.id.todayMonthTextView, DateFormatter.formatMonthName(time));
            views.setTextColor(R.id.todayWeekdayTextView, theme.getPrimaryTextColor());
            views.setTextColor(R.id.todayDateTextView, theme.getPrimaryTextColor());
            views.setTextColor(R.id.todayMonthTextView, theme.getPrimaryTextColor());

            setTextSize(R.id.todayWeekdayTextView, R.dimen.text_size_cur_weekday);
            setTextSize(R.id.todayDateTextView, R.dimen.text_size_cur_date);
            setTextSize(R.id.todayMonthTextView, R.dimen.text_size_cur_month);
        }
    }

    /**
     * Runs after bindMonth, which skips images and clicks for cells 0 and 41, so these two cells
     * become the previous and next buttons sending "prev_month" and "next_month".
     */
    private void bindNavButtons() {
        int btnPrev = dayImageIds[0];
        int btnNext = dayImageIds[dayImageIds.length - 1];

        Bitmap icon = createBitmap(R.drawable.previous, theme.getSecondaryTextColor());
        views.setImageViewBitmap(btnPrev, icon);
        views.setViewVisibility(btnPrev, View.VISIBLE);
        views.setOnClickPendingIntent(btnPrev, createActionIntent("prev_month"));

        icon = createBitmap(R.drawable.next, theme.getSecondaryTextColor());
        views.setImageViewBitmap(btnNext, icon);
        views.setViewVisibility(btnNext, View.VISIBLE);
        views.setOnClickPendingIntent(btnNext, createActionIntent("next_month"));
    }
}
