/*
 * Parses schedule strings into day sets and minute ranges, then answers two questions from them:
 * whether a moment falls inside any entry, and when the next entry start or end comes. The
 * constructor parses each string once through parse, keeps the valid entries in order and logs the
 * rest. isActive and nextBoundary only read that list, so an instance does not change after
 * construction. Both read time through Calendar.getInstance, so they follow the device's local
 * time zone.
 */
package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The entries of app.schedule, such as "1-7 09:00-17:00" or "2,4 08:00-12:00" (days 1 = Sunday …
 * 7 = Saturday): tracking is on within an entry's hours on its days.
 */
public class Schedule {
    /**
     * A day list, then HH:MM-HH:MM. The regex allows only digits 1 to 7 joined by - or , and hours
     * of one or two digits, and leaves range checks to parse.
     */
    private static final Pattern ENTRY = Pattern.compile("^\\s*([1-7](?:\\s*[-,]\\s*[1-7])*)\\s+(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})\\s*$");

    private static final class Entry {
        /**
         * Indexed by Calendar.DAY_OF_WEEK, 1 to 7; index 0 stays unused.
         */
        final boolean[] days = new boolean[8];
        int startMinute;
        int endMinute;
    }

    private final List<Entry> entries = new ArrayList<>();

    /**
     * An entry it cannot read is logged and skipped.
     */
    public Schedule(List<String> schedule) {
        for (String text : schedule) {
            Entry entry = parse(text);
            if (entry == null) TSLog.logger.warn("Schedule entry skipped, unreadable: " + text);
            else entries.add(entry);
        }
    }

    private static Entry parse(String text) {
        Matcher m = ENTRY.matcher(text);
        if (!m.matches()) return null;
        Entry entry = new Entry();
        // "2-4,6" splits into "2-4" and "6"; a single day gives from equal to to.
        for (String part : m.group(1).replace(" ", "").split(",")) {
            String[] range = part.split("-");
            int from = Integer.parseInt(range[0]);
            int to = Integer.parseInt(range[range.length - 1]);
            // Rejects reversed ranges such as "5-3" and chained ones such as "1-3-5", and the days
            // marked by earlier parts are discarded with the entry.
            if (range.length > 2 || from > to) return null;
            for (int d = from; d <= to; d++) entry.days[d] = true;
        }
        int startHour = Integer.parseInt(m.group(2));
        int endHour = Integer.parseInt(m.group(4));
        int startMin = Integer.parseInt(m.group(3));
        int endMin = Integer.parseInt(m.group(5));
        // The end hour may be 24, so "09:00-24:00" becomes minutes 540 to 1440 and covers the rest
        // of the day.
        if (startHour > 23 || endHour > 24 || startMin > 59 || endMin > 59) return null;
        entry.startMinute = startHour * 60 + startMin;
        entry.endMinute = endHour * 60 + endMin;
        // An empty range or one that crosses midnight, such as 22:00-06:00, is rejected; it can be
        // written as two entries on consecutive days instead.
        return entry.startMinute < entry.endMinute ? entry : null;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** Whether time (epoch ms, local time zone) lies within an entry. */
    public boolean isActive(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int day = c.get(Calendar.DAY_OF_WEEK);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        for (Entry entry : entries) {
            // The end is exclusive: at 17:00 an entry 09:00-17:00 is no longer active.
            if (entry.days[day] && minute >= entry.startMinute && minute < entry.endMinute) return true;
        }
        return false;
    }

    /**
     * The first start or end of an entry after time, within the next eight days; -1 when none.
     */
    public long nextBoundary(long time) {
        // Starts from local midnight of the given day, so today's boundaries that are still ahead
        // are found first.
        long next = -1;
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(time);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Scans today and eight more days, nine in all, and returns at the first day that yields a
        // boundary. Only that day's times are compared, and the earliest of them wins.
        for (int i = 0; i <= 8; i++) {
            int day = midnight.get(Calendar.DAY_OF_WEEK);
            for (Entry entry : entries) {
                if (!entry.days[day]) continue;
                for (int minute : new int[]{entry.startMinute, entry.endMinute}) {
                    Calendar c = (Calendar) midnight.clone();
                    // Adds minutes from midnight, so an end of 1440 lands on the next midnight.
                    c.add(Calendar.MINUTE, minute);
                    long t = c.getTimeInMillis();
                    if (t > time && (next < 0 || t < next)) next = t;
                }
            }
            if (next > 0) return next;
            midnight.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Still -1 only when no boundary lies ahead in the scanned days, as with an empty
        // schedule.
        return next;
    }
}
