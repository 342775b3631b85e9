/*
 * Turns a DASH manifest into the Mpd, Period, AdaptationSet, Representation and SegmentList tree,
 * and writes that tree back as XML. parse reads the attributes of the MPD element and of its first
 * Period, then handles each Representation: it takes mimeType and codecs from the set when the
 * Representation has none, resolves BaseURL elements level by level, and expands the segments into
 * a flat url list. segments runs on the instance after its attributes are read, because the live
 * branch uses type, availabilityStartTime and timeShiftBufferDepth. toLocalMpdFile always writes
 * explicit SegmentList elements, so parsing its output again takes the SegmentList branch and
 * needs no template expansion.
 */
package com.jalriro.download.mpd;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import media.mpd.MpdMerger;

/**
 * A parsed DASH manifest, first Period only. String fields are the MPD element's attributes. Every
 * Representation gets a SegmentList, whether the manifest gave a SegmentList or a SegmentTemplate.
 * Parsed with a base url, segment urls come out absolute; parsed with "", they stay as written.
 */
public class Mpd {
    public String type;
    public String mediaPresentationDuration;
    public String minimumUpdatePeriod;
    public String availabilityStartTime;
    public String timeShiftBufferDepth;
    public String minBufferTime;
    public String profiles;
    public Period period;

    /**
     * Group 1 is the identifier and group 3 the optional width, so "$Number%05d$" gives "Number"
     * and "5"; a plain "$$" does not match and is handled later in fill.
     */
    private static final Pattern TEMPLATE = Pattern.compile("\\$(RepresentationID|Number|Bandwidth|Time)(%0(\\d+)d)?\\$");

    /**
     * Reads the manifest that was saved as taskDir + "manifest.mpd" and parses it with url as base.
     */
    public static Mpd readMpdFromFile(String taskDir, String url) throws IOException, DocumentException {
        // taskDir is joined to the file name as is, so it must already end with a path separator.
        return parse(url, FileUtils.readFileToString(new File(taskDir + "manifest.mpd"), StandardCharsets.UTF_8));
    }

    /**
     * Throws IOException when the root is not MPD or has no Period child; Period elements after
     * the first are ignored.
     */
    public static Mpd parse(String baseUrl, String xml) throws IOException, DocumentException {
        // The text is trimmed because XML parsers reject whitespace before the XML declaration.
        Element root = DocumentHelper.parseText(xml.trim()).getRootElement();
        Element periodElement = root.element("Period");
        if (!"MPD".equals(root.getName()) || periodElement == null) {
            throw new IOException("not a mpd manifest");
        }
        Mpd mpd = new Mpd();
        MpdMerger.readAttributes(mpd, root);
        mpd.period = new Period();
        MpdMerger.readAttributes(mpd.period, periodElement);
        String base = resolve(resolve(baseUrl, root), periodElement);
        // The Period's own duration comes first, then the whole presentation's; it is only used to
        // count segments of a SegmentTemplate that has no SegmentTimeline.
        String duration = mpd.period.duration != null ? mpd.period.duration : mpd.mediaPresentationDuration;
        for (Element setElement : periodElement.elements("AdaptationSet")) {
            AdaptationSet set = new AdaptationSet();
            MpdMerger.readAttributes(set, setElement);
            for (Element element : setElement.elements("Representation")) {
                Representation r = new Representation();
                MpdMerger.readAttributes(r, element);
                // A value on the Representation wins, and an empty attribute counts as missing, so
                // the set's value fills in.
                r.mimeType = StringUtils.defaultIfEmpty(r.mimeType, set.mimeType);
                // codecs is read straight from the set element because AdaptationSet keeps no
                // codecs field.
                r.codecs = StringUtils.defaultIfEmpty(r.codecs, setElement.attributeValue("codecs"));
                r.adaptationSet = set;
                r.segmentList = mpd.segments(resolve(resolve(base, setElement), element), r, element, setElement, duration);
                set.representationList.add(r);
            }
            // For example, a first mimeType of "video/mp4" gives contentType "video"; a set with
            // no Representations keeps a null contentType.
            if (set.contentType == null && !set.representationList.isEmpty()) {
                set.contentType = StringUtils.substringBefore(set.representationList.get(0).mimeType, "/");
            }
            mpd.period.adaptationSetList.add(set);
        }
        return mpd;
    }

    /**
     * An explicit SegmentList wins over a SegmentTemplate, and each is looked up on the
     * Representation before the set; when neither exists, the returned list is empty.
     */
    private SegmentList segments(String base, Representation r, Element element, Element setElement, String duration) throws IOException {
        SegmentList list = new SegmentList();
        Element segmentList = child(element, setElement, "SegmentList");
        Element template = child(element, setElement, "SegmentTemplate");
        if (segmentList != null) {
            MpdMerger.readAttributes(list, segmentList);
            Element init = segmentList.element("Initialization");
            if (init != null) {
                list.initialization = new Initialization();
                // A missing sourceURL stays null, because resolve passes a null url through.
                list.initialization.sourceURL = resolve(base, init.attributeValue("sourceURL"));
            }
            for (Element url : segmentList.elements("SegmentURL")) {
                add(list, resolve(base, url.attributeValue("media")));
            }
        } else if (template != null) {
            MpdMerger.readAttributes(list, template);
            String media = template.attributeValue("media");
            // startNumber defaults to 1 and counts up across every segment of the template.
            long number = Long.parseLong(StringUtils.defaultIfEmpty(template.attributeValue("startNumber"), "1"));
            if (template.attributeValue("initialization") != null) {
                list.initialization = new Initialization();
                // The initialization template gets Number and Time 0, so only $RepresentationID$
                // and $Bandwidth$ give meaningful values there.
                list.initialization.sourceURL = resolve(base, fill(template.attributeValue("initialization"), r, 0, 0));
            }
            Element timeline = template.element("SegmentTimeline");
            if (timeline != null) {
                // time runs on from one S element to the next and is reset only by an explicit t.
                long time = 0;
                for (Element s : timeline.elements("S")) {
                    if (s.attributeValue("t") != null) time = Long.parseLong(s.attributeValue("t"));
                    long d = Long.parseLong(s.attributeValue("d"));
                    // r counts extra repeats: t=0, d=100, r=2 with startNumber 1 gives Time 0,
                    // 100, 200 and Number 1, 2, 3.
                    int repeat = Integer.parseInt(StringUtils.defaultIfEmpty(s.attributeValue("r"), "0"));
                    for (int i = 0; i <= repeat; i++, time += d) {
                        add(list, resolve(base, fill(media, r, number++, time)));
                    }
                }
            } else if (list.duration != null) {
                // Segment length in seconds: duration 180000 with timescale 90000 gives 2.0; a
                // missing timescale counts as 1.
                double seconds = Double.parseDouble(list.duration) / Long.parseLong(StringUtils.defaultIfEmpty(list.timescale, "1"));
                // For a static manifest, count rounds up, so PT61S with 2-second segments gives 31
                // segments; with no duration at all there are none.
                long first = 0, count = duration != null ? (long) Math.ceil(durationSeconds(duration) / seconds) : 0;
                if ("dynamic".equals(type) && availabilityStartTime != null) {
                    // Live: the segments completed since availabilityStartTime that are still
                    // inside timeShiftBufferDepth (three segments when it is absent).
                    long done = (long) ((System.currentTimeMillis() - Instant.parse(availabilityStartTime).toEpochMilli()) / 1000.0 / seconds);
                    // Example: 100 seconds after availabilityStartTime with 2-second segments,
                    // done is 50; a depth of PT10S gives first 45 and count 5.
                    first = Math.max(0, done - (timeShiftBufferDepth != null ? (long) (durationSeconds(timeShiftBufferDepth) / seconds) : 3));
                    count = done - first;
                }
                for (long i = first; i < first + count; i++) {
                    // Number is startNumber + i and Time is i times the duration in timescale
                    // units; with startNumber 1, i = 45 and duration 180000, that is Number 46 and
                    // Time 8100000.
                    add(list, resolve(base, fill(media, r, number + i, (long) (i * Double.parseDouble(list.duration)))));
                }
            }
        }
        return list;
    }

    /**
     * Segments are appended in play order, so the list order is the merge order.
     */
    private static void add(SegmentList list, String media) {
        SegmentURL url = new SegmentURL();
        url.media = media;
        list.segmentURLList.add(url);
    }

    /**
     * The Representation's own child comes first; the set's child serves as the shared default.
     */
    private static Element child(Element element, Element setElement, String name) {
        return element.element(name) != null ? element.element(name) : setElement.element(name);
    }

    /**
     * Fills $RepresentationID$, $Number$, $Bandwidth$ and $Time$, with an optional width such as
     * $Number%05d$, and turns $$ into $.
     */
    private static String fill(String template, Representation r, long number, long time) {
        // appendReplacement with a StringBuffer also works on Java versions that lack the
        // StringBuilder overload.
        Matcher m = TEMPLATE.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value;
            switch (m.group(1)) {
                case "RepresentationID": value = r.id; break;
                case "Bandwidth": value = r.bandwidth; break;
                case "Time": value = String.valueOf(time); break;
                // The default case is $Number$, the only identifier left.
                default: value = String.valueOf(number);
            }
            // A width pads with zeros, so $Number%05d$ with 7 gives "00007"; a longer value is not
            // cut.
            if (m.group(3) != null) value = StringUtils.leftPad(value, Integer.parseInt(m.group(3)), '0');
            // quoteReplacement keeps a $ or \ in an id from being read as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        // "$$" is turned into "$" only after every identifier is filled, so an escaped dollar
        // never becomes part of a new identifier.
        return out.toString().replace("$$", "$");
    }

    /**
     * MpdMerger.parseDurationSeconds plus the fraction of the seconds it drops, so PT5.5S gives 5.5.
     */
    private static double durationSeconds(String duration) {
        // The fraction is added only when it sits directly before S, so "PT5S" adds nothing.
        Matcher m = Pattern.compile("(\\.\\d+)S").matcher(duration);
        return MpdMerger.parseDurationSeconds(duration) + (m.find() ? Double.parseDouble(m.group(1)) : 0);
    }

    /**
     * Without a BaseURL child, the base passes through unchanged.
     */
    private static String resolve(String base, Element element) throws IOException {
        Element baseURL = element.element("BaseURL");
        return baseURL == null ? base : resolve(base, baseURL.getTextTrim());
    }

    /**
     * A base without a scheme comes from a BaseURL of a local manifest and stays relative.
     */
    private static String resolve(String base, String url) throws IOException {
        // A null url is a missing attribute and stays null; an empty base is the "" parse mode and
        // leaves every url as written.
        if (url == null || StringUtils.isEmpty(base)) return url;
        // URI.resolve keeps relative bases relative: base "video/" with "seg1.m4s" gives
        // "video/seg1.m4s".
        if (!base.contains("://")) return URI.create(base).resolve(url).toString();
        return new URL(new URL(base), url).toString();
    }

    /**
     * Writes this manifest in SegmentList form, with every String field as an attribute of its
     * element, e.g. for MpdMerger after the segment urls were replaced by local file names.
     */
    public void toLocalMpdFile(File out) throws IOException {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("MPD");
        MpdMerger.writeAttributes(this, root);
        Element periodElement = root.addElement("Period");
        MpdMerger.writeAttributes(period, periodElement);
        for (AdaptationSet set : period.adaptationSetList) {
            Element setElement = periodElement.addElement("AdaptationSet");
            MpdMerger.writeAttributes(set, setElement);
            for (Representation r : set.representationList) {
                Element element = setElement.addElement("Representation");
                MpdMerger.writeAttributes(r, element);
                // No BaseURL or SegmentTemplate is written, so the urls stored in each SegmentURL
                // are all a later reader sees.
                Element listElement = element.addElement("SegmentList");
                MpdMerger.writeAttributes(r.segmentList, listElement);
                if (r.segmentList.initialization != null) {
                    MpdMerger.writeAttributes(r.segmentList.initialization, listElement.addElement("Initialization"));
                }
                for (SegmentURL url : r.segmentList.segmentURLList) {
                    MpdMerger.writeAttributes(url, listElement.addElement("SegmentURL"));
                }
            }
        }
        // Overwrites out, as UTF-8.
        FileUtils.writeStringToFile(out, document.asXML(), StandardCharsets.UTF_8);
    }
}
