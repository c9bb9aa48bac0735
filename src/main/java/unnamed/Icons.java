package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Traffic icons and colours. An event's kind (TrafficEvent.flags: 1 construction, 2 closure,
 * otherwise incident) picks its type icon, as on the incident detail screen; its level
 * (TrafficEvent.level: 1 severe, 2 moderate, 3 or unknown minor) picks the severity icon and colour.
 */
public final class Icons {
    /** delay colours, from no delay to the route's longest delay: green, yellow, orange, red. */
    public static int[] delayColors = { 0x00b050, 0xffff00, 0xff9900, 0xff0000 };
    /** colours by severity level 1..3. */
    public static int[] severityColors = { 0xff0000, 0xff9900, 0xffff00 };

    /** The type icon for event flags, or with bySeverity the icon for severity level 1..3. */
    public static Image iconFor(int code, boolean bySeverity) {
        int id;
        if (bySeverity) {
            id = code == 1 ? Config.resources.incidentSevereIcon
                    : code == 2 ? Config.resources.incidentModerateIcon : Config.resources.incidentMinorIcon;
        } else {
            id = code == 1 ? Config.resources.constructionIcon
                    : code == 2 ? Config.resources.closureIcon : Config.resources.incidentIcon;
        }
        return ImageCache.loadResource(id);
    }

    public static Image get(int code, boolean bySeverity) {
        return iconFor(code, bySeverity);
    }

    public static Image getIcon(int code, boolean bySeverity) {
        return iconFor(code, bySeverity);
    }

    public static Image loadIcon(int code, boolean bySeverity) {
        return iconFor(code, bySeverity);
    }

    /** Severity level of one event: 1 severe, 2 moderate, 3 minor. */
    public static int levelOf(TrafficEvent event) {
        return event.level >= 1 && event.level <= 3 ? event.level : 3;
    }

    /** The most severe event, or null when there is none. */
    public static TrafficEvent worstOf(TrafficEvent[] events) {
        TrafficEvent worst = null;
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                if (events[i] != null && (worst == null || levelOf(events[i]) < levelOf(worst))) {
                    worst = events[i];
                }
            }
        }
        return worst;
    }

    /** The most severe level among the events, 0 when there is none. */
    public static int severityOf(TrafficEvent[] events) {
        TrafficEvent worst = worstOf(events);
        return worst == null ? 0 : levelOf(worst);
    }

    /** The most severe event of all the segments, or null when there is none. */
    public static TrafficEvent worstOf(IncidentInfo[] segments) {
        TrafficEvent worst = null;
        if (segments != null) {
            for (int i = 0; i < segments.length; i++) {
                TrafficEvent e = worstOf(segments[i].points);
                if (e != null && (worst == null || levelOf(e) < levelOf(worst))) {
                    worst = e;
                }
            }
        }
        return worst;
    }

    /** The most severe level among the incidents of all the segments, 0 when there is none. */
    public static int severityOf(IncidentInfo[] segments) {
        TrafficEvent worst = worstOf(segments);
        return worst == null ? 0 : levelOf(worst);
    }

    /** The icon of the most severe event (by severity or by its type), null when there is none. */
    public static Image imageFor(TrafficEvent[] events, boolean bySeverity) {
        return imageOf(worstOf(events), bySeverity);
    }

    public static Image imageFor(IncidentInfo[] segments, boolean bySeverity) {
        return imageOf(worstOf(segments), bySeverity);
    }

    private static Image imageOf(TrafficEvent worst, boolean bySeverity) {
        if (worst == null) {
            return null;
        }
        return iconFor(bySeverity ? levelOf(worst) : worst.flags, bySeverity);
    }

    /** The colour of the most severe event, -1 (no colour) when there is none. */
    public static int colorOf(TrafficEvent[] events) {
        int level = severityOf(events);
        return level == 0 ? -1 : severityColors[level - 1];
    }
}
