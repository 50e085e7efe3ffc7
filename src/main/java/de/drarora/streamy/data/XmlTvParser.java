/*
 * Reads an XMLTV document with a pull parser and stores in a Catalog the programmes that belong to
 * the given channels and fall within a window around the current time. A set of wanted keys is
 * built first from each channel's tvg id and name. Each <channel> block yields display names that
 * serve as aliases, and each <programme> is kept if its channel attribute or those aliases hit the
 * wanted set. After the stream ends, provider ids and display names are linked to the stored
 * schedules, all schedules are sorted, and each requested channel gets its own copy under its own
 * keys.
 */
package de.drarora.streamy.data;

import android.util.Xml;

import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.Programme;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public final class XmlTvParser {
    /**
     * Caps how many programmes one parse stores. The counter is checked before it is incremented,
     * and programmes beyond the cap are dropped while parsing continues.
     */
    private static final int MAX_PROGRAMMES = 240_000;

    // Zeitfenster um den aktuellen Zeitpunkt, in dem Sendungen übernommen werden.
    private static final long PAST_WINDOW_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * A programme is kept when it ends after now minus the past window and starts no later than
     * now plus this window. With 24 and 48 hours, a show that ended 23 hours ago stays and one
     * that ended 25 hours ago is dropped.
     */
    private static final long FUTURE_WINDOW_MILLIS = 48L * 60L * 60L * 1000L;

    public void parse(byte[] xml, List<MediaEntry> channels, Catalog catalog) throws Exception {
        parse(new ByteArrayInputStream(xml), channels, catalog);
    }

    public void parse(InputStream input, List<MediaEntry> channels, Catalog catalog) throws Exception {
        // Each channel contributes its name, and its tvg id only if non-empty, both in lowercase
        // and in EpgChannelKey.normalize form, so a provider key matches whichever form it shares
        // with the channel.
        Set<String> wanted = new HashSet<>();
        for (MediaEntry channel : channels) {
            if (!channel.getTvgId().isEmpty()) {
                wanted.add(channel.getTvgId().toLowerCase(Locale.ROOT));
                wanted.add(EpgChannelKey.normalize(channel.getTvgId()));
            }
            String name = channel.getName().toLowerCase(Locale.ROOT);
            wanted.add(name);
            wanted.add(EpgChannelKey.normalize(name));
        }
        XmlPullParser parser = Xml.newPullParser();
        // DOCTYPE processing is switched off where the parser supports the feature; a parser that
        // rejects the feature keeps its default.
        try { parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false); } catch (Exception ignored) {}
        // A null encoding lets the parser detect the encoding from the document itself.
        parser.setInput(input, null);
        Map<String, List<String>> channelNames = new HashMap<>();
        // State for the <channel> or <programme> element currently open. Nulling the programme
        // fields marks the current programme as skipped.
        String channelId = null;
        List<String> names = null;
        String programmeChannel = null;
        String programmeStart = null;
        String programmeStop = null;
        String title = "";
        String description = "";
        int programmes = 0;
        long now = System.currentTimeMillis();
        long earliest = now - PAST_WINDOW_MILLIS;
        long latest = now + FUTURE_WINDOW_MILLIS;
        // A channel's aliases are known only once its </channel> tag has been read, so a programme
        // that appears before its channel block is matched by its channel attribute alone.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("channel".equals(name)) {
                    channelId = parser.getAttributeValue(null, "id");
                    names = new ArrayList<>();
                } else if ("display-name".equals(name) && channelId != null) {
                    // Display names are collected only inside a channel with an id attribute;
                    // nextText leaves the parser on the element's end tag.
                    names.add(parser.nextText().trim());
                } else if ("programme".equals(name)) {
                    programmeChannel = parser.getAttributeValue(null, "channel");
                    programmeStart = parser.getAttributeValue(null, "start");
                    programmeStop = parser.getAttributeValue(null, "stop");
                    // An unwanted programme clears programmeChannel, which makes its title, desc
                    // and end tag be ignored.
                    if (!isWanted(programmeChannel, channelNames.get(programmeChannel), wanted)) {
                        programmeChannel = null; programmeStart = null; programmeStop = null;
                    }
                    // Later title or desc elements are read only while the field is still empty,
                    // so the first non-empty title and description win.
                    title = ""; description = "";
                } else if ("title".equals(name) && programmeChannel != null && title.isEmpty()) {
                    title = parser.nextText().trim();
                } else if ("desc".equals(name) && programmeChannel != null && description.isEmpty()) {
                    description = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("channel".equals(name) && channelId != null) {
                    // A channel without display names still gets an empty list, so isWanted can
                    // test its id and the map never holds null.
                    if (names == null) names = new ArrayList<>();
                    // Only wanted channels are remembered; channelNames later drives alias
                    // registration.
                    if (isWanted(channelId, names, wanted)) channelNames.put(channelId, names);
                    channelId = null; names = null;
                } else if ("programme".equals(name) && programmeChannel != null) {
                    if (programmes <= MAX_PROGRAMMES
                            && isWanted(programmeChannel, channelNames.get(programmeChannel), wanted)) {
                        long start = parseTime(programmeStart);
                        long stop = parseTime(programmeStop);
                        // parseTime returns 0 for anything unparseable. The start > 0 test
                        // therefore drops a bad start, and stop > start drops a bad or reversed
                        // stop.
                        if (start > 0L && stop > start && stop > earliest && start <= latest) {
                            Programme programme = new Programme(title, description, start, stop, false, "");
                            programmes++;
                            catalog.addProgramme(programmeChannel, programme);
                        }
                    }
                    // Reset in every case so a title or desc outside a programme is not attributed
                    // to this one.
                    programmeChannel = null; programmeStart = null; programmeStop = null;
                }
            }
        }
        // Each stored channel id is linked to its normalized form and to every display name, raw
        // and normalized. addProgrammeAlias ignores ids that received no programmes, and when two
        // channels share a name, the one visited later in map order takes it.
        for (Map.Entry<String, List<String>> entry : channelNames.entrySet()) {
            catalog.addProgrammeAlias(entry.getKey(), EpgChannelKey.normalize(entry.getKey()));
            for (String name : entry.getValue()) {
                catalog.addProgrammeAlias(entry.getKey(), name);
                catalog.addProgrammeAlias(entry.getKey(), EpgChannelKey.normalize(name));
            }
        }
        catalog.sortProgrammeSchedules();
        // scheduleFor resolves the parsed list through the channel's keys and returns a copy.
        // replaceSchedule then stores a sorted copy under the channel's tvg id and name keys.
        // Channels with an empty result are left alone.
        for (MediaEntry channel : channels) {
            List<Programme> schedule = catalog.scheduleFor(channel);
            if (!schedule.isEmpty()) { catalog.replaceSchedule(channel, schedule); EpgDiagnostics.mapped(schedule); }
        }
    }

    /**
     * Tests the key and then each alias against the wanted set, first lowercased and then
     * normalized. An empty normalized form is never looked up.
     */
    private static boolean isWanted(String key, List<String> aliases, Set<String> wanted) {
        if (key != null) {
            String lowered = key.toLowerCase(Locale.ROOT);
            if (wanted.contains(lowered)) return true;
            String normalized = EpgChannelKey.normalize(lowered);
            if (!normalized.isEmpty() && wanted.contains(normalized)) return true;
        }
        if (aliases != null) for (String alias : aliases) {
            String lowered = alias.toLowerCase(Locale.ROOT);
            if (wanted.contains(lowered)) return true;
            String normalized = EpgChannelKey.normalize(lowered);
            if (!normalized.isEmpty() && wanted.contains(normalized)) return true;
        }
        return false;
    }

    /**
     * Reads an XMLTV timestamp. The first whitespace-separated part holds date and time; twelve
     * characters get 00 seconds appended, and any length other than fourteen then yields 0. An
     * optional second part is read as a numeric offset such as +0100; without it the formatter's
     * default time zone applies. Strict parsing with a ParsePosition makes invalid text return
     * null, and so 0, instead of throwing.
     */
    private static long parseTime(String value) {
        if (value == null || value.trim().isEmpty()) return 0L;
        String[] parts = value.trim().split("\\s+");
        String base = parts[0];
        if (base.length() == 12) base += "00";
        if (base.length() != 14) return 0L;
        SimpleDateFormat format;
        String text = base;
        if (parts.length > 1) {
            text += " " + parts[1];
            format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        } else {
            format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        }
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date == null ? 0L : date.getTime();
    }
}
