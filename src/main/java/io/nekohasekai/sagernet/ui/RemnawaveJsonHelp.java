/*
 * Holds a JSON rule as text. The rule tells a subscription panel to answer with the XRAY_JSON
 * response type when the request's user-agent header starts with the client's name and a slash,
 * matched case-insensitively.
 */
package io.nekohasekai.sagernet.ui;

/**
 * Remnawave Subscription Page — XRAY_JSON response modification rules for TrueSlash.
 */
public final class RemnawaveJsonHelp {

    /**
     * Java turns each four-backslash run into two, and JSON turns those into one, so the panel
     * receives a pattern that matches the name followed by a literal slash. The text ends with a
     * comma, so it is a list entry rather than a standalone JSON document.
     */
    public static final String RULE_BLOCK =
            "{\n" +
                    "  \"name\": \"TrueSlash Xray JSON\",\n" +
                    "  \"description\": \"Return XRAY_JSON for TrueSlash client\",\n" +
                    "  \"enabled\": true,\n" +
                    "  \"operator\": \"AND\",\n" +
                    "  \"conditions\": [\n" +
                    "    {\n" +
                    "      \"headerName\": \"user-agent\",\n" +
                    "      \"operator\": \"REGEX\",\n" +
                    "      \"value\": \"^TrueSlash\\\\/\",\n" +
                    "      \"caseSensitive\": false\n" +
                    "    }\n" +
                    "  ],\n" +
                    "  \"responseType\": \"XRAY_JSON\",\n" +
                    "  \"responseModifications\": {\n" +
                    "    \"additionalExtendedClientsRegex\": [\n" +
                    "      \"^TrueSlash\\\\/\"\n" +
                    "    ]\n" +
                    "  }\n" +
                    "},";

    public static final RemnawaveJsonHelp INSTANCE = new RemnawaveJsonHelp();

    public String getRULE_BLOCK() {
        return RULE_BLOCK;
    }

    private RemnawaveJsonHelp() {
    }
}
