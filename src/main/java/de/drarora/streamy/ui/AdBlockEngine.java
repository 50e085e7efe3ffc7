/*
 * Decides which web requests to block and which page elements to hide, using filter rules in the
 * Adblock Plus style. get returns one shared instance per process. start launches a daemon thread
 * running load, which refreshes any list file older than a day, reads every line and publishes the
 * parsed Rules through a volatile field. shouldBlock and cosmeticCssFor read that one snapshot
 * without locking, and until it exists they answer "don't block" and "". Network rules are indexed
 * by the host they are anchored to, so a request checks only the rules for its own host, its
 * parent domains and the unanchored "" bucket.
 */
package de.drarora.streamy.ui;

import android.content.Context;
import android.net.Uri;

import de.drarora.streamy.data.HttpClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The browser's ad blocker: Adblock Plus network and element-hiding rules from EasyList,
 * EasyPrivacy and EasyList Germany. The lists are kept in app storage and fetched again once a day.
 */
final class AdBlockEngine {
    /**
     * Each address's last path segment names its stored file, so the segments must differ between
     * lists.
     */
    private static final String[] LISTS = {
            "https://easylist.to/easylist/easylist.txt",
            "https://easylist.to/easylist/easyprivacy.txt",
            "https://easylist.to/easylistgermany/easylistgermany.txt"
    };
    /**
     * 24 hours in milliseconds, which is 86,400,000.
     */
    private static final long FRESH_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * A size cap of 8 MiB, passed on to downloadToFile for each list.
     */
    private static final int MAX_LIST_BYTES = 8 * 1024 * 1024;
    private static AdBlockEngine instance;

    private final Context context;
    /**
     * Volatile so that reader threads see the complete Rules object that load publishes.
     */
    private volatile Rules rules;
    /**
     * loading and loadedAt are guarded by this instance's monitor, both in start and in the block
     * at the end of load.
     */
    private boolean loading;
    private long loadedAt;

    private AdBlockEngine(Context context) {
        this.context = context;
    }

    static synchronized AdBlockEngine get(Context context) {
        if (instance == null) instance = new AdBlockEngine(context.getApplicationContext());
        return instance;
    }

    /**
     * Loads the lists in the background; returns at once and does nothing while a load runs or
     * while the published rules are fresh.
     */
    synchronized void start() {
        // With rules loaded at time T, a call one hour later returns at once, while a call 25
        // hours later starts a new load. load always sets rules, so the freshness test applies
        // after the first load even when every list failed.
        if (loading || (rules != null && System.currentTimeMillis() - loadedAt < FRESH_MILLIS)) return;
        loading = true;
        Thread thread = new Thread(this::load, "Streamy-AdBlock");
        thread.setDaemon(true);
        thread.start();
    }

    private void load() {
        List<String> lines = new ArrayList<>();
        File directory = new File(context.getFilesDir(), "adblock");
        directory.mkdirs();
        for (String address : LISTS) {
            File stored = new File(directory, Uri.parse(address).getLastPathSegment());
            // Staleness is judged from the stored file's modification time. A download goes to a
            // ".part" file first and is renamed over the stored copy only after it finishes, so a
            // broken download never replaces a good list.
            if (!stored.isFile() || System.currentTimeMillis() - stored.lastModified() > FRESH_MILLIS) {
                File temp = new File(directory, stored.getName() + ".part");
                try {
                    new HttpClient().downloadToFile(address, temp, MAX_LIST_BYTES);
                    if (!temp.renameTo(stored)) temp.delete();
                } catch (Exception ignored) {
                    // The stored copy, if any, stays in use.
                    temp.delete();
                }
            }
            try {
                // A list that can't be read adds no lines, and the rest still load.
                if (stored.isFile()) lines.addAll(Files.readAllLines(stored.toPath(), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        // Rules are published before loading is cleared, so a start call in between sees either
        // the busy flag or the fresh rules.
        rules = Rules.parse(lines);
        synchronized (this) {
            loadedAt = System.currentTimeMillis();
            loading = false;
        }
    }

    /** False until the lists are loaded; never throws. */
    boolean shouldBlock(Uri url, String pageUrl) {
        Rules current = rules;
        if (current == null || url == null) return false;
        try {
            String address = url.toString();
            // A URI with no host uses "", which makes matches look only in the unanchored bucket.
            String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
            String pageHost = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
            if (pageHost != null) pageHost = pageHost.toLowerCase(Locale.ROOT);
            // A request is blocked only when some blocking rule matches and no exception rule
            // matches.
            return current.matches(current.blocking, address, host, pageHost)
                    && !current.matches(current.exceptions, address, host, pageHost);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** The element-hiding rules for the page's host, as CSS; "" when none applies. */
    String cosmeticCssFor(String url) {
        Rules current = rules;
        if (current == null || url == null) return "";
        try {
            String host = Uri.parse(url).getHost();
            host = host == null ? "" : host.toLowerCase(Locale.ROOT);
            // LinkedHashSet keeps the first-seen order and drops duplicate selectors; unhiding
            // rules then remove the selectors they name for this host.
            Set<String> selectors = new LinkedHashSet<>();
            for (Cosmetic rule : current.hiding) {
                if (rule.appliesTo(host)) selectors.add(rule.selector);
            }
            for (Cosmetic rule : current.unhiding) {
                if (rule.appliesTo(host)) selectors.remove(rule.selector);
            }
            StringBuilder css = new StringBuilder();
            // Each selector gets its own rule; for example ".ad" becomes
            // ".ad{display:none!important}".
            for (String selector : selectors) css.append(selector).append("{display:none!important}");
            return css.toString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /** True when host is the domain or one of its subdomains. */
    private static boolean within(String host, String domain) {
        // "ads.example.com" is within "example.com", but "badexample.com" is not, because a dot
        // has to precede the domain.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /** The last two labels, standing in for the registrable domain. */
    private static String site(String host) {
        // "cdn.news.example.org" gives "example.org", and a host with no inner dot, such as
        // "localhost", is returned unchanged.
        int last = host.lastIndexOf('.');
        int previous = last <= 0 ? -1 : host.lastIndexOf('.', last - 1);
        return previous < 0 ? host : host.substring(previous + 1);
    }

    private static final class Rules {
        final Map<String, List<Network>> blocking = new HashMap<>();
        final Map<String, List<Network>> exceptions = new HashMap<>();
        final List<Cosmetic> hiding = new ArrayList<>();
        final List<Cosmetic> unhiding = new ArrayList<>();

        /**
         * Blank lines, "!" comments and "[" header lines are skipped. "#@#" is checked before
         * "##", and lines containing "#?#" or "#$#" are ignored. Any other line is a network rule,
         * an exception when it starts with "@@". For example, "example.com##.banner" becomes a
         * hiding rule for example.com with the selector ".banner".
         */
        static Rules parse(List<String> lines) {
            Rules rules = new Rules();
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("!") || line.startsWith("[")) continue;
                int unhide = line.indexOf("#@#");
                int hide = line.indexOf("##");
                if (unhide >= 0) {
                    rules.unhiding.add(new Cosmetic(line.substring(0, unhide), line.substring(unhide + 3)));
                } else if (hide >= 0) {
                    rules.hiding.add(new Cosmetic(line.substring(0, hide), line.substring(hide + 2)));
                } else if (!line.contains("#?#") && !line.contains("#$#")) {
                    boolean exception = line.startsWith("@@");
                    Network rule = Network.parse(exception ? line.substring(2) : line);
                    if (rule != null) {
                        Map<String, List<Network>> target = exception ? rules.exceptions : rules.blocking;
                        // Rules are grouped by their anchor host, and rules without one go into
                        // the "" bucket.
                        target.computeIfAbsent(rule.anchorHost, key -> new ArrayList<>()).add(rule);
                    }
                }
            }
            return rules;
        }

        /** Rules anchored to a host are looked up by the host and its parents; the rest by "". */
        boolean matches(Map<String, List<Network>> index, String address, String host, String pageHost) {
            // For the host "a.b.com", the buckets checked in turn are "a.b.com", "b.com", "com"
            // and finally "", after which the walk stops with false.
            String domain = host;
            while (true) {
                for (Network rule : index.getOrDefault(domain, Collections.<Network>emptyList())) {
                    if (rule.matches(address, host, pageHost)) return true;
                }
                if (domain.isEmpty()) return false;
                int dot = domain.indexOf('.');
                domain = dot < 0 ? "" : domain.substring(dot + 1);
            }
        }
    }

    private static final class Network {
        final Pattern pattern;
        final String anchorHost;
        /**
         * Null means the rule ignores whether the request is third-party.
         */
        final Boolean thirdParty;
        final List<String> domains = new ArrayList<>();
        final List<String> excludedDomains = new ArrayList<>();

        private Network(Pattern pattern, String anchorHost, Boolean thirdParty) {
            this.pattern = pattern;
            this.anchorHost = anchorHost;
            this.thirdParty = thirdParty;
        }

        /** Null for regular-expression rules and rules with options that can't be honoured. */
        static Network parse(String text) {
            String body = text;
            Boolean thirdParty = null;
            List<String> domains = new ArrayList<>();
            int dollar = text.lastIndexOf('$');
            if (dollar >= 0) {
                body = text.substring(0, dollar);
                for (String option : text.substring(dollar + 1).split(",")) {
                    String value = option.trim().toLowerCase(Locale.ROOT);
                    if (value.equals("third-party")) thirdParty = true;
                    else if (value.equals("~third-party")) thirdParty = false;
                    else if (value.startsWith("domain=")) domains.addAll(java.util.Arrays.asList(value.substring(7).split("\\|")));
                    else return null;
                }
            }
            if (body.isEmpty() || (body.length() > 1 && body.startsWith("/") && body.endsWith("/"))) return null;
            StringBuilder regex = new StringBuilder();
            String anchorHost = "";
            int index = 0;
            if (body.startsWith("||")) {
                // Matches a scheme, "://" and any run of subdomain labels in front of the rule's
                // host.
                regex.append("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?");
                index = 2;
                int end = index;
                while (end < body.length() && "^/*|:".indexOf(body.charAt(end)) < 0) end++;
                // A wildcard inside the host leaves the rule unanchored.
                anchorHost = end < body.length() && body.charAt(end) == '*' ? ""
                        : body.substring(index, end).toLowerCase(Locale.ROOT);
            } else if (body.startsWith("|")) {
                regex.append('^');
                index = 1;
            }
            for (; index < body.length(); index++) {
                char c = body.charAt(index);
                if (c == '*') regex.append(".*");
                else if (c == '^') regex.append("(?:[^\\w.%-]|$)");
                else if (c == '|' && index == body.length() - 1) regex.append('$');
                else regex.append(Pattern.quote(String.valueOf(c)));
            }
            // Matching ignores case, so "ADS.example.com" still matches a rule written in lower
            // case.
            Network rule = new Network(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE),
                    anchorHost, thirdParty);
            for (String domain : domains) {
                // Entries starting with "~" become exclusions and empty entries are dropped, so
                // "domain=a.com|~b.a.com" includes a.com but excludes b.a.com.
                if (domain.startsWith("~")) rule.excludedDomains.add(domain.substring(1));
                else if (!domain.isEmpty()) rule.domains.add(domain);
            }
            return rule;
        }

        boolean matches(String address, String host, String pageHost) {
            boolean conditional = thirdParty != null || !domains.isEmpty() || !excludedDomains.isEmpty();
            // A rule with a third-party or domain condition never matches when the page host is
            // unknown.
            if (conditional && (pageHost == null || pageHost.isEmpty())) return false;
            if (thirdParty != null && thirdParty != !site(host).equals(site(pageHost))) return false;
            for (String domain : excludedDomains) {
                // An excluded domain always wins over an included one.
                if (within(pageHost, domain)) return false;
            }
            if (!domains.isEmpty()) {
                boolean included = false;
                for (String domain : domains) included |= within(pageHost, domain);
                if (!included) return false;
            }
            // find rather than matches, so an unanchored pattern can hit anywhere in the address.
            return pattern.matcher(address).find();
        }
    }

    private static final class Cosmetic {
        final String selector;
        final List<String> domains = new ArrayList<>();
        final List<String> excludedDomains = new ArrayList<>();

        /**
         * The domain list is lowercased and split on commas. An empty list makes the rule generic,
         * so "~example.com##.ad" applies everywhere except example.com and its subdomains.
         */
        Cosmetic(String domainList, String selector) {
            this.selector = selector.trim();
            for (String domain : domainList.toLowerCase(Locale.ROOT).split(",")) {
                String value = domain.trim();
                if (value.startsWith("~")) excludedDomains.add(value.substring(1));
                else if (!value.isEmpty()) domains.add(value);
            }
        }

        boolean appliesTo(String host) {
            for (String domain : excludedDomains) {
                if (within(host, domain)) return false;
            }
            if (domains.isEmpty()) return true;
            for (String domain : domains) {
                if (within(host, domain)) return true;
            }
            return false;
        }
    }
}
