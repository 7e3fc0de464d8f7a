/*
 * Formats dates and times for display, using the app language in Utils.language and a stored
 * DATE_FORMAT index. Most date methods build a pattern of %token% placeholders and pass it, with a
 * locale, to format(Calendar, String, Locale). That method works out the value of every token with
 * SimpleDateFormat and then swaps the values into the pattern. For "ko" and "ja" the methods use
 * fixed Korean or Japanese layouts and locales. Every other language uses Locale.US and a layout
 * chosen by DATE_FORMAT. The rest turn 24-hour times into 12-hour form and count days between
 * dates.
 */
package com.garvevik.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.garvevik.habitx.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/**
 * All members are static and read Utils.language and the DATE_FORMAT preference on every call, so
 * a change to either shows up on the next call without any reset.
 */
public class DateUtils {

    /**
     * Same as the three-argument form with englishOnly false, so the output follows the device's
     * default language when a locale for it is available.
     */
    public static String format(Calendar cal, String pattern)
    {
        return format(cal, pattern, false);
    }

    /**
     * Takes the first entry in SimpleDateFormat.getAvailableLocales() whose language matches the
     * default locale's language, so its country part can differ from the default's. If englishOnly
     * is true or no language matches, Locale.ENGLISH is used.
     */
    public static String format(Calendar cal, String pattern, boolean englishOnly)
    {
        Locale tempLocale = Locale.ENGLISH;

        if(!englishOnly) {
            String language = Locale.getDefault().getLanguage();
            Locale[] locales = SimpleDateFormat.getAvailableLocales();

            for (Locale locale : locales) {
                if (locale.getLanguage().equals(language)) {
                    tempLocale = locale;
                    break;
                }
            }
        }
        return format(cal, pattern, tempLocale);
    }

    /**
     * Formats the calendar's date in the given locale and the calendar's time zone by replacing
     * the following placeholders in the pattern (in the order of the 'Placeholder' enum):
     * %yy% - 4 digit year, %y% - 2 digit year, %MMM% - full month, %MM% - short month,
     * %M% - 1 character month, %mm% - 2 digit numeric month, %m% - 1-2 digit numeric month,
     * %DDD% - full day name, %DD% - short day name, %D% - 1 character day (uppercase),
     * %dd% - 2 digit numeric day, %d% - 1-2 digit numeric day, %dy% - day of year,
     * %dw% - integer day of week, %wm% - week of month, %wy% - week of year
     */
    public static String format(final Calendar cal, final String pattern,
            final Locale locale)
    {
        // Holds one string per placeholder that the replace loop below looks up, keyed in enum
        // order.
        final Map<Placeholder, String> placeholderValues = new EnumMap<Placeholder, String>(
                Placeholder.class);
        // Only the instant is taken from cal. Setting the formatter's zone to cal's zone makes
        // every text field below show the same wall-clock date that cal's own fields hold.
        final Date date = new Date(cal.getTimeInMillis());
        final SimpleDateFormat sdf = new SimpleDateFormat("", locale);
        sdf.setTimeZone(cal.getTimeZone());
        final Calendar calTemp = sdf.getCalendar();
        // The formatter's calendar drives the W and w fields. A minimum of 1 day means the week
        // holding January 1 is week 1, and day 1 (Sunday) starts each week. For example, if
        // January 1 is a Saturday, January 2 already falls in week 2.
        calTemp.setMinimalDaysInFirstWeek(1);
        calTemp.setFirstDayOfWeek(1);
        calTemp.set(calTemp.get(Calendar.YEAR), calTemp.get(Calendar.MONTH), calTemp.get(Calendar.DAY_OF_MONTH));
        // Year
        placeholderValues.put(Placeholder.yy, Integer.toString(cal.get(Calendar.YEAR)));
        // Keeps the year text after its first two characters, so "2016" gives "16".
        placeholderValues.put(Placeholder.y, placeholderValues.get(Placeholder.yy).substring(2));
        // Month
        sdf.applyLocalizedPattern("MMMM");
        placeholderValues.put(Placeholder.MMM, sdf.format(date));
        sdf.applyLocalizedPattern("MMM");
        placeholderValues.put(Placeholder.MM, sdf.format(date));
        // The first character of the short month name, so "Dec" gives "D".
        placeholderValues.put(Placeholder.M, placeholderValues.get(Placeholder.MM).substring(0, 1));
        sdf.applyLocalizedPattern("MM");
        placeholderValues.put(Placeholder.mm, sdf.format(date));
        sdf.applyLocalizedPattern("M");
        placeholderValues.put(Placeholder.m, sdf.format(date));
        // Day
        sdf.applyLocalizedPattern("EEEE");
        placeholderValues.put(Placeholder.DDD, sdf.format(date));
        sdf.applyLocalizedPattern("EEE");
        final String dd = sdf.format(date);
        placeholderValues.put(Placeholder.DD, dd);
        // The first character of the short day name, upper-cased, so "Fri" gives "F".
        placeholderValues.put(Placeholder.D, dd.substring(0, 1).toUpperCase());
        sdf.applyLocalizedPattern("dd");
        placeholderValues.put(Placeholder.dd, sdf.format(date));
        sdf.applyLocalizedPattern("d");
        placeholderValues.put(Placeholder.d, sdf.format(date));
        sdf.applyLocalizedPattern("D");
        placeholderValues.put(Placeholder.dy, sdf.format(date));
        // Week
        placeholderValues.put(Placeholder.dw, Integer.toString(cal.get(Calendar.DAY_OF_WEEK)));
        sdf.applyLocalizedPattern("W");
        placeholderValues.put(Placeholder.wm, sdf.format(date));
        sdf.applyLocalizedPattern("w");
        placeholderValues.put(Placeholder.wy, sdf.format(date));
        // Replace each placeholder in the pattern with its value
        String output = pattern;
        // Each pass matches the whole %name% token with its percent signs, so %y% never matches
        // inside %yy%, and %d% never matches inside %dd%.
        for (final Placeholder p : Placeholder.values()) {
            output = output.replaceAll("%" + p.name() + "%", placeholderValues.get(p));
        }
        return output;
    }

    /**
     * Token names for format(Calendar, String, Locale), written as %name% in a pattern. The
     * constants yy through wy are the ones that method fills with values.
     */
    enum Placeholder {
        yy,
        y,
        MMM,
        MM,
        M,
        mm,
        m,
        DDD,
        DD,
        D,
        dd,
        d,
        dy,
        dw,
        wm,
        wy,
        hh,
        h,
        kk,
        k,
        ii,
        i,
        AA,
        A,
        aa,
        a,
        Aa
    }

    /**
     * year month day
     */
    public static String format(int year, int month, int day, String separator, boolean isPadding, boolean isDayOfWeek) {

        // DATE_FORMAT index 0 gives year-month-day, 1 month-day-year and 2 day-month-year, all
        // joined with separator. Index 3 gives "Dec 23, 2016", and any other index, including the
        // default 4, gives "23 Dec 2016".
        String format;
        Locale locale = Locale.US;

        // Korean and Japanese ignore DATE_FORMAT and always put the year first, with the full day
        // name after it.
        switch (Utils.language) {
            case "ko":
                format = isPadding ? "%yy%" + separator + "%mm%" + separator + "%dd%" : "%yy%" + separator + "%m%" + separator + "%d%";
                if(isDayOfWeek) {
                    format += " %DDD%";
                }
                locale = Locale.KOREA;
                break;
            case "ja":
                format = isPadding ? "%yy%" + separator + "%mm%" + separator + "%dd%" : "%yy%" + separator + "%m%" + separator + "%d%";
                if(isDayOfWeek) {
                    format += " %DDD%";
                }
                locale = Locale.JAPAN;
                break;
            default:
                int index = Utils.pref.getInt("DATE_FORMAT",4);
                switch (index) {
                    case 0:
                        format = isPadding ? "%yy%" + separator + "%mm%" + separator + "%dd%" : "%yy%" + separator + "%m%" + separator + "%d%";
                        if(isDayOfWeek) {
                            // Appends the short day name and a period. For example, (2016, 11, 23,
                            // ".", true, true) gives "2016.12.23 Fri.".
                            format += " %DD%.";
                        }
                        break;
                    case 1:
                        format = isPadding ? "%mm%" + separator + "%dd%" + separator + "%yy%" : "%m%" + separator + "%d%" + separator + "%yy%";
                        if(isDayOfWeek) {
                            // Months 1 and 2 put the day name in front instead, as in "Fri.
                            // 12.23.2016".
                            format = "%DD%. " + format;
                        }
                        break;
                    case 2:
                        format = isPadding ? "%dd%" + separator + "%mm%" + separator + "%yy%" : "%d%" + separator + "%m%" + separator + "%yy%";
                        if(isDayOfWeek) {
                            format = "%DD%. " + format;
                        }
                        break;
                    case 3:
                        format = isDayOfWeek ? "%DD%. %MM% %d%, %yy%" : "%MM% %d%, %yy%";
                        break;
                    default:
                        format = isDayOfWeek ? "%DD%. %d% %MM% %yy%" : "%d% %MM% %yy%";
                        break;
                }
                break;
        }
        // Any argument of -1 keeps the current date. set() changes only year, month and day, and
        // month is zero-based, so 11 means December. With isPadding false and index 1, (2016, 0,
        // 5, "/") gives "1/5/2016".
        Calendar calendar = new GregorianCalendar();
        if(year != -1 && month != -1 && day != -1) {
            calendar.set(year, month, day);
        }
        return format(calendar, format, locale);
    }

    /**
     * yyyy mm
     */
    public static String format(String year, String month) {
        // Builds a month-and-year label from year and month text. Month is 1-based, so ("2016",
        // "3") gives "Mar 2016" under the default DATE_FORMAT and "2016.03" under index 0.
        String format;
        Locale locale = Locale.US;
        switch(Utils.language) {
            case "ko":
                format = "%yy%" + "년" + " " + "%m%" + "월";
                locale = Locale.KOREA;
                break;
            case "ja":
                format = "%yy%" + "年" + " " + "%m%" + "月";
                locale = Locale.JAPAN;
                break;
            default:
                int index = Utils.pref.getInt("DATE_FORMAT",4);
                switch (index) {
                    case 0:
                        format = "%yy%" + "." + "%mm%";
                        break;
                    case 1:
                    case 2:
                        format = "%mm%" + "." + "%yy%";
                        break;
                    default:
                        format = "%MMM%" + " " + "%yy%";
                        break;
                }
                break;
        }
        try {
            Calendar calendar = new GregorianCalendar();
            // Converts the month to Calendar's zero-based value. Day 15 is fixed, and only the
            // year and month reach the output.
            calendar.set(Integer.parseInt(year), Integer.parseInt(month) - 1, 15);
            return format(calendar, format, locale);
        } catch (NumberFormatException e) {
            // Reached when either string is not a plain integer. It joins them as "year_month" and
            // parses that leniently. For example, "2016" and "03x" still parse as March 2016,
            // because parsing stops after the two month digits. It returns "" if that parse fails
            // too.
            SimpleDateFormat dateFormat;

            switch(Utils.language) {
                case "ko":
                    dateFormat = new SimpleDateFormat("yyyy년 M월", Locale.KOREA);
                    break;
                case "ja":
                    dateFormat = new SimpleDateFormat("yyyy年M月", Locale.JAPAN);
                    break;
                default:
                    int index = Utils.pref.getInt("DATE_FORMAT",4);
                    switch (index) {
                        case 0:
                            dateFormat = new SimpleDateFormat("yyyy.MM", Locale.US);
                            break;
                        case 1:
                        case 2:
                            dateFormat = new SimpleDateFormat("MM.yyyy", Locale.US);
                            break;
                        default:
                            dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.US);
                            break;
                    }
                    break;
            }

            try {
                return dateFormat.format(new SimpleDateFormat("yyyy_MM", Locale.US).parse(year + "_" + month));
            } catch (ParseException e1) {
                return "";
            }
        }
    }

    /**
     * 2016-12-23
     */
    public static String format2(String date) {
        // Expects "yyyy-MM-dd". The result is zero-padded with "." as the separator, so
        // "2016-12-23" gives "2016.12.23" under index 0. Null or empty input gives "".
        if(!TextUtils.isEmpty(date)) {
            String[] temp = date.split("-");
            return DateUtils.format(Integer.parseInt(temp[0]), Integer.parseInt(temp[1]) - 1, Integer.parseInt(temp[2]), ".", true, false);
        } else {
            return "";
        }
    }

    /**
     * yyyyMMddHHmm, e.g. 201612241900
     */
    public static String format3(String datetime) {
        // Needs at least 12 characters in the form yyyyMMddHHmm. "201612241900" gives "2016/12/24
        // 07:00 PM" under index 0 with an English language, with two spaces before the time.
        if(!TextUtils.isEmpty(datetime)) {
            String year = datetime.substring(0,4);
            String month = datetime.substring(4,6);
            String day = datetime.substring(6,8);
            String time = datetime.substring(8,10) + ":" + datetime.substring(10,12);

            return DateUtils.format(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), "/", true, false) +
                    "  " + format12hour(time);
        } else {
            return "";
        }
    }

    /**
     * Month and year only. Korean and Japanese always put the numeric year first. Index 3 and
     * above give the short month name, as in "Dec 2016".
     */
    public static String format4(Date date) {
        String format;
        Locale locale = Locale.US;
        switch(Utils.language) {
            case "ko":
                format = "%yy%" + "." + "%mm%";
                locale = Locale.KOREA;
                break;
            case "ja":
                format = "%yy%" + "." + "%mm%";
                locale = Locale.JAPAN;
                break;
            default:
                int index = Utils.pref.getInt("DATE_FORMAT",4);
                switch (index) {
                    case 0:
                        format = "%yy%" + "." + "%mm%";
                        break;
                    case 1:
                    case 2:
                        format = "%mm%" + "." + "%yy%";
                        break;
                    default:
                        format = "%MM%" + " " + "%yy%";
                        break;
                }
                break;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        return format(calendar, format, locale);
    }

    /**
     * yyyyMMdd, e.g. 20130527
     */
    public static String format7(String date) {
        // Expects at least 8 characters in the form yyyyMMdd, so "20130527" gives "2013.05.27"
        // under index 0. Null or empty input gives "".
        if(!TextUtils.isEmpty(date)) {
            String year = date.substring(0,4);
            String month = date.substring(4,6);
            String day = date.substring(6,8);
            return DateUtils.format(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), ".", true, false);
        } else {
            return "";
        }
    }

    /**
     * Same order as format(int, int, int, ...) but always zero-padded with "/" separators. Korean
     * writes the year, month and day with their unit characters, as in "2013년 05월 27일".
     */
    public static String format7(Calendar calendar) {
        String format;
        Locale locale = Locale.US;

        switch(Utils.language) {
            case "ko":
                format = "%yy%" + "년" + " " + "%mm%" + "월" + " " + "%dd%" + "일";
                locale = Locale.KOREA;
                break;
            case "ja":
                format = "%yy%" + "年" + "%mm%" + "月" + "%dd%" + "日";
                locale = Locale.JAPAN;
                break;
            default:
                int index = Utils.pref.getInt("DATE_FORMAT",4);
                switch (index) {
                    case 0:
                        format = "%yy%" + "/" + "%mm%" + "/" + "%dd%";
                        break;
                    case 1:
                        format = "%mm%" + "/" + "%dd%" + "/" + "%yy%";
                        break;
                    case 2:
                        format = "%dd%" + "/" + "%mm%" + "/" + "%yy%";
                        break;
                    case 3:
                        format = "%MM%" + " " + "%d%" + ", " + "%yy%";
                        break;
                    default:
                        format = "%d%" + " " + "%MM%" + " " + "%yy%";
                        break;
                }
                break;
        }

        return format(calendar, format, locale);
    }

    /**
     * Fixed ISO-style "2013-05-27" in Locale.US whatever the language. This is the dash form that
     * format2, format9 and dateBetweenDays parse.
     */
    public static String format8(Calendar calendar) {
        return format(calendar, "%yy%-%mm%-%dd%", Locale.US);
    }

    /**
     * Turns a numeric month such as "3" into "Mar", but only for a non-Korean, non-Japanese
     * language with DATE_FORMAT 3 or above. In every other case, or when parsing fails, it returns
     * the input unchanged.
     */
    public static String format5(String month) {

        switch (Utils.language) {
            case "ko":
            case "ja":
                break;
            default:
                int index = Utils.pref.getInt("DATE_FORMAT",4);
                switch (index) {
                    case 0:
                    case 1:
                    case 2:
                        break;
                    default:
                        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM", Locale.US);
                        SimpleDateFormat sdf2 = new SimpleDateFormat("M", Locale.US);
                        try {
                            month = sdf1.format(sdf2.parse(month));
                        } catch (ParseException ignored) {
                        }
                        break;
                }
                break;
        }

        return month;
    }

    /**
     * Full day name plus month/day, as in "Monday 05/27". Index 2 and anything above 3 swap the
     * order to day/month, as in "Monday 27/05". Korean and Japanese put the day name last.
     */
    public static String format6(Date date) {
        String format;
        Locale locale = Locale.US;

        switch(Utils.language) {
            case "ko":
                format = "%mm%" + "/" + "%dd%" + " " + "%DDD%";
                locale = Locale.KOREA;
                break;
            case "ja":
                format = "%mm%" + "/" + "%dd%" + " " + "%DDD%";
                locale = Locale.JAPAN;
                break;
            default:
                int index = Utils.pref.getInt("DATE_FORMAT",4);
                switch (index) {
                    case 0:
                    case 1:
                    case 3:
                        format = "%DDD%" + " " + "%mm%" + "/" + "%dd%";
                        break;
                    default:
                        format = "%DDD%" + " " + "%dd%" + "/" + "%mm%";
                        break;
                }
                break;
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        return format(calendar, format, locale);
    }

    /**
     * Expects "yyyy-MM-dd" and shows only the zero-padded month and day, so "2013-05-27" gives
     * "05/27", or "27/05" for index 2 and above 3. Text that does not split into three integers
     * throws.
     */
    public static String format9(String yearMonthDay) {
        String format;
        Locale locale = Locale.US;

        switch(Utils.language) {
            case "ko":
                format = "%mm%" + "." + "%dd%";
                locale = Locale.KOREA;
                break;
            case "ja":
                format = "%mm%" + "." + "%dd%";
                locale = Locale.JAPAN;
                break;
            default:
                int index = Utils.pref.getInt("DATE_FORMAT",4);
                switch (index) {
                    case 0:
                    case 1:
                    case 3:
                        format = "%mm%" + "/" + "%dd%";
                        break;
                    default:
                        format = "%dd%" + "/" + "%mm%";
                        break;
                }
                break;
        }

        Calendar calendar = new GregorianCalendar();
        String[] ymdSplit = yearMonthDay.split("-");
        int year = Integer.parseInt(ymdSplit[0]);
        int month = Integer.parseInt(ymdSplit[1]) - 1;
        int day = Integer.parseInt(ymdSplit[2]);
        calendar.set(year, month, day);

        return format(calendar, format, locale);
    }

    /**
     * Returns only the full day name in the language's locale. Month is zero-based, so (2013, 4,
     * 27) gives "Monday".
     */
    public static String format4(int year, int month, int day) {
        Locale locale = Locale.US;
        switch(Utils.language) {
            case "ko":
                locale = Locale.KOREA;
                break;
            case "ja":
                locale = Locale.JAPAN;
                break;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.set(year, month, day);

        return format(calendar, "%DDD%", locale);
    }

    /**
     * Reads a 24-hour "HH:mm" string, so "19:00" gives "07:00 PM" for English. Korean and Japanese
     * put their locale's AM/PM marker first. If parsing fails, it prints the stack trace and
     * returns the input unchanged.
     */
    public static String format12hour(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            Date date = dateFormat.parse(time);
            switch (Utils.language) {
                case "ko":
                    time = new SimpleDateFormat("aa hh:mm", Locale.KOREA).format(date);
                    break;
                case "ja":
                    time = new SimpleDateFormat("aahh:mm", Locale.JAPAN).format(date);
                    break;
                default:
                    time = new SimpleDateFormat("hh:mm aa", Locale.US).format(date);
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String getBestDateTime(Locale locale, String template, Calendar calendar) {
        // getBestDateTimePattern adapts the template skeleton to the given locale's field order.
        // The formatter, though, is built with the default locale, so names such as months come
        // from the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, template));
        return formatter.format(calendar.getTime());
    }

    /**
     * "0" stands for no date and gives 0. Otherwise it returns the number of whole days from
     * targetDate ("yyyy-MM-dd") to today, positive when targetDate is in the past, so yesterday
     * gives 1.
     */
    public static int dateBetweenDays(String targetDate) {
        if (targetDate.equals("0")) {
            return 0;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = formatter.parse(targetDate);
            // Formatting today's date and parsing it back drops the time of day, so both dates sit
            // at local midnight and their difference is a multiple of a day apart from
            // daylight-saving shifts.
            endDate = formatter.parse(formatter.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long diff = endDate.getTime() - startDate.getTime();
        // Rounded: a day of a daylight-saving change lasts 23 or 25 hours.
        return (int) Math.round(diff / (1000 * 60 * 60 * 24.0));
    }

    public static String timeFormat(Context context, String time) {
        if(time.equals("0")) {
            time = context.getString(R.string.todo_013);
        } else {
            if(!Utils.pref.getBoolean("TIME_FORMAT", false)) {
                SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.US);
                SimpleDateFormat time12 = new SimpleDateFormat("hh:mm aa", Locale.US);
                try {
                    // Lower-cases the AM/PM marker. If parsing fails, the stack trace is printed
                    // and the original text is returned.
                    time = time12.format(hourFormat.parse(time)).toLowerCase();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return time;
    }
}
