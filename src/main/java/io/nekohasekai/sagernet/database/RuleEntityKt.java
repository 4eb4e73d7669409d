/*
 * Builds a map from app package name to outbound id, using only rules that are studio rules or
 * that set no condition besides packages. Rules are read in list order, blank package names are
 * skipped, and the first rule naming a package wins, so a rule with packages [x] and outbound 3
 * followed by one with [x, y] and outbound 5 gives {x=3, y=5}.
 */
package io.nekohasekai.sagernet.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

public final class RuleEntityKt {

    public static final Map<String, Long> wholeApplicationRoutes(final List<RuleEntity> rules) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (RuleEntity rule : rules) {
            int emptiness;
            // A rule matching on packages only routes the whole application.
            if (StringsKt.isBlank(rule.getDomains()) && StringsKt.isBlank(rule.getIp()) && StringsKt.isBlank(rule.getPort()) && StringsKt.isBlank(rule.getSourcePort()) && StringsKt.isBlank(rule.getProtocol()) && StringsKt.isBlank(rule.getSource()) && StringsKt.isBlank(rule.getNetwork()) && StringsKt.isBlank(rule.getConfig())) {
                emptiness = 1;
            } else {
                emptiness = 0;
            }
            if (rule.isStudioRule() || emptiness != 0) {
                for (String pkg : rule.getPackages()) {
                    if (!StringsKt.isBlank(pkg) && !result.containsKey(pkg)) {
                        result.put(pkg, Long.valueOf(rule.getOutbound()));
                    }
                }
            }
        }
        return result;
    }
}
